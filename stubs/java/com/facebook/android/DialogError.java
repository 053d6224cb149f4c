/*
 * Stand-in for com.facebook.android.DialogError (old Facebook Android SDK, which can't be had):
 * a dialog that failed to load. The dialog stand-in never raises it.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;
}
