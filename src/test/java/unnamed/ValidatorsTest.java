/*
 * Checks Validators on fixed samples: e-mail addresses passed with a (byte) 0 first argument,
 * dd/mm/yyyy birthdays and phone numbers.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The checks the add-contact form (e-mail address) and the contact editor (birthday, phone) run. */
public class ValidatorsTest {

	@Test
	public void addContactAcceptsOnlyWellFormedAddresses() {
		assertTrue(Validators.isValidEmailAddress((byte) 0, "john.doe_1@mail.example.com"));
		assertTrue(Validators.isValidEmailAddress((byte) 0, "a-b@x-y.org"));
		assertFalse(Validators.isValidEmailAddress((byte) 0, "  "));
		assertFalse(Validators.isValidEmailAddress((byte) 0, "john"));
		// A domain without a dot fails, as do a second @, an empty local part, doubled dots, a
		// space and a '+' in the domain.
		assertFalse(Validators.isValidEmailAddress((byte) 0, "john@localhost"));
		assertFalse(Validators.isValidEmailAddress((byte) 0, "a@b@c.com"));
		assertFalse(Validators.isValidEmailAddress((byte) 0, "@example.com"));
		assertFalse(Validators.isValidEmailAddress((byte) 0, "john@example..com"));
		assertFalse(Validators.isValidEmailAddress((byte) 0, "jo hn@example.com"));
		assertFalse(Validators.isValidEmailAddress((byte) 0, "john@exa+mple.com"));
	}

	@Test
	public void birthdayMustBeAPastDayAndPhoneOnlyDigits() {
		assertTrue(Validators.isValidDate("15/06/1980"));
		// A future year fails, and so does one as far back as 1850; a wrong part count or letters
		// also fail.
		assertFalse(Validators.isValidDate("15/06/2999"));
		assertFalse(Validators.isValidDate("15/06/1850"));
		assertFalse(Validators.isValidDate("06/1980"));
		assertFalse(Validators.isValidDate("dd/mm/aaaa"));
		// A leading + is allowed, but a '-' or a '+' further in is not.
		assertTrue(Validators.isNumeric("+34600111222"));
		assertFalse(Validators.isNumeric("600-111"));
		assertFalse(Validators.isNumeric("34+600"));
	}
}
