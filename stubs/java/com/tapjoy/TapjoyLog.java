/*
 * Stand-in for com.tapjoy.TapjoyLog (Tapjoy SDK, which can't be had). Does nothing.
 */
package com.tapjoy;

public final class TapjoyLog {

	private TapjoyLog() {
	}

	public static void enableLogging(boolean enable) {
	}
}
