/*
 * Stand-in for com.facebook.android.Util (old Facebook Android SDK, which can't be had): the two
 * URL helpers the login screen calls.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class Util {

	private static final String UTF8 = "UTF-8";

	private Util() {
	}

	/**
	 * The Bundle's string values as "k=v&k2=v2", URL-encoded.
	 */
	public static String encodeUrl(Bundle parameters) {
		StringBuilder sb = new StringBuilder();
		try {
			for (String key : parameters.keySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				String value = parameters.getString(key);
				sb.append(URLEncoder.encode(key, UTF8)).append('=').append(URLEncoder.encode(value == null ? "" : value, UTF8));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * The parameters of the url's query and of its #fragment (a redirect carries the token there).
	 */
	public static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		int query = url.indexOf('?');
		int fragment = url.indexOf('#');
		if (query >= 0 && (fragment < 0 || query < fragment)) {
			decodeInto(url.substring(query + 1, fragment < 0 ? url.length() : fragment), values);
		}
		if (fragment >= 0) {
			decodeInto(url.substring(fragment + 1), values);
		}
		return values;
	}

	private static void decodeInto(String params, Bundle values) {
		try {
			for (String pair : params.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.putString(URLDecoder.decode(pair.substring(0, eq), UTF8), URLDecoder.decode(pair.substring(eq + 1), UTF8));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
