package com.sellenor.afriquelive.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the dates found in feeds: RSS (RFC 822) and Atom (RFC 3339 / ISO 8601), plus the
 * "yyyy-MM-dd HH:mm:ss" form of the back-end and the "EEE dd.MM.yyyy HH:mm:ss" form the app
 * displays.
 */
public class DateParser {

	/** Tried in order with Locale.ENGLISH; forms without a zone are read in the device's zone. */
	private static final String[] FORMATS = {
			// RFC 822 / 1123 (zone as "+0100" or a name such as "GMT" / "EST")
			"EEE, dd MMM yyyy HH:mm:ss Z",
			"EEE, dd MMM yyyy HH:mm:ss z",
			"EEE, dd MMM yyyy HH:mm Z",
			"EEE, dd MMM yyyy HH:mm z",
			"dd MMM yyyy HH:mm:ss Z",
			"dd MMM yyyy HH:mm:ss z",
			"EEE, dd MMM yyyy HH:mm:ss",
			"EEE dd MMM yyyy HH:mm:ss Z",
			// ISO 8601 / RFC 3339, zone normalised to "+hhmm" before parsing
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mmZ",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd HH:mm:ssZ",
			"yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd",
			// the app's own display form
			"EEE dd.MM.yyyy HH:mm:ss",
	};

	private static final Pattern ISO_ZONE = Pattern.compile("(?:Z|z|([+-]\\d{2}):?(\\d{2}))$");
	private static final Pattern ISO_FRACTION = Pattern.compile("(T\\d{2}:\\d{2}:\\d{2})\\.(\\d+)");

	/**
	 * Returns the date, or null when the text is null, empty or in none of the known forms.
	 */
	public static Date parseDate(String text) {
		if (text == null)
			return null;
		String s = text.trim().replaceAll("\\s+", " ");
		if (s.length() == 0)
			return null;
		// RFC 822 also allows "UT" for universal time
		if (s.endsWith(" UT"))
			s = s.substring(0, s.length() - 2) + "GMT";

		// ISO 8601: "Z" or "+hh:mm" become "+0000" / "+hhmm"; fractions are cut to milliseconds.
		if (s.length() > 10 && s.charAt(4) == '-' && s.charAt(7) == '-') {
			Matcher f = ISO_FRACTION.matcher(s);
			if (f.find()) {
				// Pads or cuts the fraction to three digits: ".5" becomes ".500" (500 ms, not 5),
				// and ".123456" becomes ".123".
				String frac = (f.group(2) + "00").substring(0, 3);
				s = s.substring(0, f.start()) + f.group(1) + "." + frac + s.substring(f.end());
			}
			Matcher z = ISO_ZONE.matcher(s);
			// The zone is rewritten only when the text has a time (a colon). "+01:00" becomes
			// "+0100", and "Z" becomes "+0000".
			if (z.find() && s.indexOf(':') > 0) {
				String zone = z.group(1) == null ? "+0000" : z.group(1) + z.group(2);
				s = s.substring(0, z.start()).trim() + zone;
			}
		}

		for (String format : FORMATS) {
			// A new formatter for each try, as SimpleDateFormat keeps parse state and is not
			// thread-safe.
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getDefault());
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = sdf.parse(s, pos);
			// The whole text must be consumed, so a shorter form cannot match just the start of a
			// longer text.
			if (d != null && pos.getIndex() == s.length())
				return d;
		}
		return null;
	}
}
