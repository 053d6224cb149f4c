package com.quanolor.event.network.commands;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes the server's dates: ISO-8601 date-times such as "2012-05-01T18:30:00Z". The
 * parser also accepts an offset ("+04:00" or "+0400") and fractional seconds. Instances may be
 * shared between threads.
 */
public class JsonDateParser {

	private static final Pattern DATE = Pattern.compile(
			"(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?");

	private static final ThreadLocal<SimpleDateFormat> parser = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		}
	};

	private static final ThreadLocal<SimpleDateFormat> formatter = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format;
		}
	};

	/**
	 * A date without an offset is taken as UTC. Text that is not such a date throws
	 * IllegalArgumentException.
	 */
	public Date parseJsonDate(String date) {
		Matcher m = date == null ? null : DATE.matcher(date.trim());
		if (m == null || !m.matches()) {
			throw new IllegalArgumentException("Bad date: " + date);
		}
		String zone = m.group(3);
		if (zone == null || "Z".equals(zone)) {
			zone = "+0000";
		} else {
			zone = zone.replace(":", "");
		}
		try {
			long time = parser.get().parse(m.group(1) + zone).getTime();
			if (m.group(2) != null) {
				// ".5" is half a second: only the first three digits count
				String fraction = (m.group(2).substring(1) + "00").substring(0, 3);
				time += Integer.parseInt(fraction);
			}
			return new Date(time);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Bad date: " + date, e);
		}
	}

	/**
	 * Writes UTC with second precision, in the form parseJsonDate reads.
	 */
	public String formatJsonDate(long date) {
		return formatter.get().format(new Date(date));
	}
}
