package com.quanolor.event.network.commands;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a time as a JSON-style date-time in the device's time zone, e.g.
 * "2012-05-01T18:30:00+0200". format() may be called from any thread.
 */
public class LocalTimeFormatter {

	private final SimpleDateFormat format;

	public LocalTimeFormatter() {
		this("yyyy-MM-dd'T'HH:mm:ssZ");
	}

	protected LocalTimeFormatter(String pattern) {
		format = new SimpleDateFormat(pattern, Locale.US);
	}

	public synchronized String format(long time) {
		return format.format(new Date(time));
	}
}
