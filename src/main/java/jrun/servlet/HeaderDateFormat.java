package jrun.servlet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date format for HTTP headers: English names, GMT.
 */
public class HeaderDateFormat extends SimpleDateFormat {

	public HeaderDateFormat(String pattern) {
		super(pattern, Locale.US);
		setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public synchronized String formatDate(long time) {
		return format(new Date(time));
	}

	/**
	 * @throws IllegalArgumentException when the value is no date of this format
	 */
	public synchronized long parseDate(String value) {
		try {
			return parse(value).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(value);
		}
	}
}
