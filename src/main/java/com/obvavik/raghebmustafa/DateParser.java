package com.obvavik.raghebmustafa;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that podcast feeds give: RFC 822 ("Tue, 03 Jun 2008 11:05:30 GMT"), ISO 8601
 * ("2008-06-03T11:05:30Z") or a plain day ("2008-06-03").
 */
final class DateParser {

	private static final String[] PATTERNS = {
			"EEE, d MMM yyyy HH:mm:ss zzz",
			"EEE, d MMM yyyy HH:mm:ss Z",
			"d MMM yyyy HH:mm:ss Z",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd"
	};

	private DateParser() {
	}

	/**
	 * Returns null when no pattern reads the whole string.
	 */
	static Date parse(String text) {
		String value = text.trim();
		for (String pattern : PATTERNS) {
			ParsePosition position = new ParsePosition(0);
			Date date = new SimpleDateFormat(pattern, Locale.US).parse(value, position);
			if (date != null && position.getIndex() == value.length()) {
				return date;
			}
		}
		return null;
	}
}
