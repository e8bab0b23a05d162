/*
 * Loads two key=value resource files into static tables and returns text by key, filling in
 * numbered placeholders. loadMessages and loadErrors must run before any lookup, or each lookup
 * returns null. A key that is missing falls back to the UnknownError entry of the messages table,
 * and error lookups use that same fallback.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class Messages {

	private static Hashtable messages = new Hashtable();
	private static Hashtable errors = new Hashtable();
	private static String defaultErrorKey = "UnknownError";
	
	private Messages(){}
	
	/**
	 * Collects characters until a CR or LF that follows some text, so blank lines and CRLF pairs
	 * are skipped. Returns null only at end of stream with nothing collected, and rethrows an
	 * IOException unchecked through sneakyThrow.
	 */
	private static String readLine(InputStreamReader in) {
		try {
			StringBuffer sb = new StringBuffer("");
			int c=-1;
			while((c=in.read()) != -1) {
				if (((char)c) == '\r' || ((char)c) == '\n') {
					if (sb.length() > 0) {
						return sb.toString();
					}
				}
				else sb.append((char)c);
			}
			if (sb.length() > 0) {
				return sb.toString();
			}
			return null;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	public static void loadMessages() {
		InputStream in = Messages.class.getResourceAsStream("/messages.properties");
		InputStreamReader reader;
		try {
			// If the platform does not support ISO-8859-1, the reader falls back to the default
			// encoding.
			reader = new InputStreamReader(in,"ISO-8859-1");
		} catch(UnsupportedEncodingException e) {
			reader = new InputStreamReader(in);
		}
		String line = null;
		int eq;
		// reading stops at the first line without '='
		while ((line = readLine(reader)) != null && (eq = line.indexOf("=")) != -1) {
			// Splits at the first '=' only, with no trimming, so "a=b=c" gives key "a" and value
			// "b=c".
			String key = line.substring(0,eq);
			String value = line.substring(eq+1);
			messages.put(key, value);
		}
	}
	
	public static String getMessage(String key) {
		if (messages.containsKey(key)) {
			return (String) messages.get(key);
		} else {
			return (String)messages.get(defaultErrorKey);
		}
	}
	
	public static String getMessageText(String key) {
		if (messages.containsKey(key)) {
			return (String) messages.get(key);
		} else {
			return (String)messages.get(defaultErrorKey);
		}
	}
	
	public static String formatMessage(String key, String[] params) {
		String message;
		if (messages.containsKey(key)) {
			message = (String) messages.get(key);
		} else {
			message = (String)messages.get(defaultErrorKey);
		}
		// Replaces each {i} with params[i], including the fallback text. The search resumes after
		// the inserted text, so "Hi {0}" with params ["{0}x"] gives "Hi {0}x" and does not loop. A
		// later index can still expand text inserted earlier: "{0}" with ["{1}","z"] gives "z".
		for(int i=0;i<params.length;i++) {
			String param = "{" + i + "}";
			int index = message.indexOf(param);
			while (index > -1) {
				message = message.substring(0,index) + params[i] + message.substring(index + param.length());
				index = message.indexOf(param, index + params[i].length());
			}
		}
		return message;
	}
	
	public static void loadErrors() {
		InputStream in = Messages.class.getResourceAsStream("/errors.properties");
		InputStreamReader reader;
		try {
			reader = new InputStreamReader(in,"ISO-8859-1");
		} catch(UnsupportedEncodingException e) {
			reader = new InputStreamReader(in);
		}
		String line = null;
		int eq;
		// reading stops at the first line without '='
		while ((line = readLine(reader)) != null && (eq = line.indexOf("=")) != -1) {
			String key = line.substring(0,eq);
			String value = line.substring(eq+1);
			errors.put(key, value);
		}
	}
	
	public static String getError(String key) {
		if (errors.containsKey(key)) {
			return (String) errors.get(key);
		} else {
			return (String)messages.get(defaultErrorKey);
		}
	}
	
	public static String formatError(String key, String[] params) {
		String message;
		if (errors.containsKey(key)) {
			message = (String) errors.get(key);
		} else {
			// For an unknown key, the fallback is returned without placeholder substitution,
			// unlike formatMessage.
			message = (String)messages.get(defaultErrorKey);
			return message;
		}
		for(int i=0;i<params.length;i++) {
			String param = "{" + i + "}";
			int index = message.indexOf(param);
			while (index > -1) {
				message = message.substring(0,index) + params[i] + message.substring(index + param.length());
				index = message.indexOf(param, index + params[i].length());
			}
		}
		return message;
	}
	
	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic casts are erased at run time, so the checked exception passes through unchanged.
		// The RuntimeException return type is never produced and only lets callers write throw.
		throw (T) thrown;
	}
	
}
