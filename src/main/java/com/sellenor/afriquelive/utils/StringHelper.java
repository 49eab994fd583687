package com.sellenor.afriquelive.utils;

/**
 * String helpers.
 */
public class StringHelper {

	/**
	 * Escapes the characters that end or break a quoted SQL string literal (backslash, quotes,
	 * NUL and Ctrl-Z) with a backslash. Returns null for null.
	 */
	public static String escapeSQL(String s) {
		if (s == null)
			return null;
		// Example: it's becomes it\'s. The 16 extra chars only pre-size the buffer, which grows
		// when needed.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '\0':
				sb.append("\\0");
				break;
			case '\u001a':
				sb.append("\\Z");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
