package com.quanolor.event;

import android.util.Log;

/**
 * Application logger over android.util.Log. Messages are printf-style; the text is formatted only
 * when arguments are given, so already-built text that holds a '%' is logged as it is.
 */
public class GlomperLogger {

	private static final String TAG = "Events";

	private static final GlomperLogger instance = new GlomperLogger();

	public static GlomperLogger getLogger() {
		return instance;
	}

	private GlomperLogger() {
	}

	public void d(String format, Object... args) {
		Log.d(TAG, format(format, args));
	}

	public void d(Throwable t, String format, Object... args) {
		Log.d(TAG, format(format, args), t);
	}

	public void w(String format, Object... args) {
		Log.w(TAG, format(format, args));
	}

	public void w(Throwable t, String format, Object... args) {
		Log.w(TAG, format(format, args), t);
	}

	public void e(String format, Object... args) {
		Log.e(TAG, format(format, args));
	}

	public void e(Throwable t, String format, Object... args) {
		Log.e(TAG, format(format, args), t);
	}

	private static String format(String format, Object... args) {
		if (format == null || args == null || args.length == 0) {
			return String.valueOf(format);
		}
		return String.format(format, args);
	}
}
