/*
 * Stand-in for com.tapjoy.TapjoyConnect (Tapjoy SDK, which can't be had). Connecting only keeps
 * the instance, so the app's "connect once" check holds; nothing is sent anywhere.
 */
package com.tapjoy;

import android.content.Context;

public final class TapjoyConnect {

	private static TapjoyConnect instance;

	private TapjoyConnect() {
	}

	public static synchronized void requestTapjoyConnect(Context context, String appId, String secretKey) {
		if (instance == null) {
			instance = new TapjoyConnect();
		}
	}

	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}
}
