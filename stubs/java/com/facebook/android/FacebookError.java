/*
 * Stand-in for com.facebook.android.FacebookError (old Facebook Android SDK, which can't be had):
 * an error reported by Facebook. The sign-in stand-in never raises it.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
