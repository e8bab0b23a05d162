/*
 * Static checks for contact actions and form input: whether a buddy can be acted on, e-mail
 * syntax, dates and numeric strings. Each returns false for null or blank input, except isNumeric,
 * which needs non-null text. String splitting goes through Rect.splitByChar.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

/**
 * Stores routines for validating form data.
 * 
 *
 */

public final class Validators {
	static
	{
		new Vector();
	}

	/**
	 * False for a missing buddy, a kind with no session, or a pending buddy. Kind 4 is refused
	 * only when the hub status is 6 and the buddy is online; other kinds are refused when their
	 * presence is 6.
	 */
	public static boolean isActionable(Buddy buddy)
	{
		if (buddy == null)
		{
			return false;
		}
		ContactRoster session = MessengerHub.getInstance().getSession(buddy.getKind());
		if (session == null)
		{
			return false;
		}

		if (buddy.isPending())
			return false;
		
		if (buddy.getKind() == 4)
		{
			if (MessengerHub.getInstance().getStatus() == 6 && buddy.isOnline())
				return false;
			return true;
		}

		if (buddy.getPresence() == 6 || buddy.isPending())
			return false;
		else
			return true;		
	}
	/**
	 * Validates an email address.
	 * 
	 * @param screenName
	 * @return true if email address is valid; false if email is incorrectly formatted 
	 */
	public static boolean isValidEmailAddress(byte service, String screenName)
	{
		if (screenName == null || screenName.trim().equals(""))
			return false;
		
		// The address must split into exactly two non-empty parts around '@', with a dot in the
		// domain part.
		String[] tokens = Rect.splitByChar(screenName, '@');
		
		if (tokens.length != 2)
			return false;
		
		if (tokens[0].equals("") || tokens[1].equals("") || tokens[1].indexOf('.') == -1)
			return false;

		// account names should be at most 64 chacters long.
		if (tokens[0].length() > 64)
			return false;
		// service names should be at most 48 characters long.
		if (tokens[1].length() > 48)
			return false;
		
		if (!hasOnlyValidChars(tokens[0]))
			return false;

		// Every dot-separated label of the domain must be non-empty and pass the character check.
		String[] serviceNameTokens = Rect.splitByChar(tokens[1], '.');
		for (int a = 0; a < serviceNameTokens.length; a++)
		{
			if (serviceNameTokens[a].length() == 0 || !hasOnlyValidChars(serviceNameTokens[a]))
				return false;
		}
		
		return true;
	}
	private static boolean hasOnlyValidChars(String input)
	{
		// letters, digits and _ pass; space and the listed ASCII symbols are rejected
		char[] name = new char[input.length()];
		input.getChars(0, input.length(), name, 0);
		for (int a = 0; a < name.length; a++)
		{
			if (Character.isDigit(name[a]))
				continue;
			if (Character.isUpperCase(name[a]))
				continue;
			if (Character.isLowerCase(name[a]))
				continue;		
			if (name[a]== '_')
				continue;
			// '-', '.' and the apostrophe fall outside the rejected ranges and pass, as does any
			// character above 127.
			if ((' ' <= name[a] && name[a] <= '&') || ('(' <= name[a] && name[a] <= ',') || 
				(name[a] == '/') || (':' <= name[a] && name[a] <= '@') || ('[' <= name[a] && name[a] <= '^') || 
				 (name[a] == '`') || ('{' <= name[a] && name[a] <= (char) 127))
				return false;
		}
		return true;
	}
	/**
	 * Always returns true.
	 *  
	 * @param service
	 * @return true
	 */
	public static boolean isAlwaysValid(byte service)
	{
		return true;
	}	
	/**
	 * Looser than isValidEmailAddress, with no length or character checks. It needs only two
	 * non-blank parts around '@' and non-blank first two domain labels.
	 */
	public static boolean looksLikeEmail(String value)
	{
		if (value == null || value.trim().equals(""))
			return false;
		
		String[] tokens = Rect.splitByChar(value, '@');
		if (tokens.length != 2)
			return false;
		
		if (tokens[0].trim().equals("") || tokens[1].trim().equals("") || tokens[1].indexOf('.') == -1)
			return false;
		
		String[] domain = Rect.splitByChar(tokens[1], '.');
		if (domain.length < 2)
			return false;
		
		if (domain[0].trim().equals("") || domain[1].trim().equals(""))
			return false;
		
		return true;
	}
	public static boolean isValidDate(String date)
	{
		try
		{
			if (date == null || date.trim().equals(""))
				return false;
			
			// Expects day/month/year with a 1-based month, which is converted to Calendar's
			// 0-based month below.
			String[] parts = Rect.splitByChar(date, '/');
			if (parts.length != 3)
				return false;
			
			if (parts[0].equals("") || parts[1].equals("") || parts[2].equals(""))
				return false;
			
			// Calendar.getInstance starts at the current time, so only the three fields are
			// replaced. Dates strictly after 1 January 1900 and before now are accepted. A
			// non-numeric part throws NumberFormatException, which the catch turns into false.
			Calendar input = Calendar.getInstance();
			input.set(Calendar.DAY_OF_MONTH, Integer.valueOf(parts[0]).intValue());
			input.set(Calendar.MONTH, Integer.valueOf(parts[1]).intValue()-1);
			input.set(Calendar.YEAR, Integer.valueOf(parts[2]).intValue());
			input.getTime();
			
			Calendar min = Calendar.getInstance();
			min.set(Calendar.DAY_OF_MONTH, 1);
			min.set(Calendar.MONTH, 0);
			min.set(Calendar.YEAR, 1900);
			input.getTime();
			
			Calendar max = Calendar.getInstance();

			if (input.before(max) && input.after(min))
				return true;
			return false;
		} catch (Throwable t) 
		{
			return false;
		}
	}
	public static boolean isNumeric(String text)
	{
		boolean numeric = true;
		for (int a = 0; a < text.length(); a++)
		{
			char c = text.charAt(a);
			// Only digits pass, plus '+' as the first character; an empty string returns true.
			// Example: '+123' passes, while '1+2' fails at index 1.
			numeric = (numeric && (('0' <= c && c <= '9') || (c == '+' && a == 0)));
			if (numeric == false)
				break;
		}
		return numeric;
	}
}
