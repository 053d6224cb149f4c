/*
 * Stand-in for com.flurry.android.FlurryAgent (Flurry analytics SDK, which can't be had).
 * Does nothing: no session is opened and no event leaves the device.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}
}
