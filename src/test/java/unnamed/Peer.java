package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: another account talking to the server stand-in with plain posts. */
public final class Peer {
	private Peer() {
	}

	/** Signs an account in; returns its session. */
	public static String login(int port, String user, String password) throws Exception {
		return value(post(port, null, "<login usn='" + user + "' pwd='" + password + "'/>"), "connected pwd");
	}

	/** The value of the first attribute of that name (e.g. "connected pwd") in an answer. */
	public static String value(String xml, String attribute) {
		Matcher m = Pattern.compile(attribute + "='([^']*)'").matcher(xml);
		if (!m.find()) {
			throw new AssertionError(attribute + " not in " + xml);
		}
		return m.group(1);
	}

	/** Posts a request body for a session (null: none) and returns the answer. */
	public static String post(int port, String session, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		c.setDoOutput(true);
		if (session != null) {
			c.setRequestProperty("X-Session", session);
		}
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		for (int n; (n = in.read(b)) > 0;) {
			answer.write(b, 0, n);
		}
		in.close();
		return answer.toString("UTF-8");
	}
}
