package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Splitting the server list of the .jad and mail recipient lists. */
public class RectTest {

	@Test
	public void splitByCharKeepsEmptyTokens() {
		assertArrayEquals(new String[] {"127.0.0.1", "8080"}, Rect.splitByChar("127.0.0.1:8080", ':'));
		assertArrayEquals(new String[] {"a@x.com", "", "b@y.com", ""}, Rect.splitByChar("a@x.com;;b@y.com;", ';'));
		assertArrayEquals(new String[] {"alone"}, Rect.splitByChar("alone", ';'));
		assertNull(Rect.splitByChar(null, ';'));
	}
}
