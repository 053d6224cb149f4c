/*
 * Stand-in for com.facebook.android.Facebook (the old Facebook Android SDK in the app's customised
 * form, which can't be had). There is no network and no Facebook app: every sign-in (isSsoEnabled,
 * authorize) succeeds at once, as if the installed Facebook app had answered, and hands the
 * listener, on the main thread, the token of one fixed local seed user:
 *
 *     access_token = "fb-token-" + SEED_FB_USER_ID = "fb-token-100001", expires_in = "0"
 *
 * The backend stand-in maps a token "fb-token-<fbUserId>" to the seed user with that Facebook id
 * (its /api/oauth/with_fb). expires_in "0" means the token never expires (accessExpires 0), so
 * it is never extended; a stored token near its expiry is. Dialogs ("apprequests") complete at
 * once as if sent.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Facebook {

	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";
	private static final long DAY = 86400000L;
	public static final String DIALOG_BASE_URL = "https://m.facebook.com/dialog/";

	/** Facebook id of the local seed user every sign-in returns. */
	public static final String SEED_FB_USER_ID = "100001";
	public static final String SEED_TOKEN = "fb-token-" + SEED_FB_USER_ID;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String accessToken;
	// ms since the epoch; 0 = never expires
	private long accessExpires;

	public Facebook(String appId) {
	}

	/**
	 * Signs in at once; true: the result comes to the listener, not through a web page.
	 */
	public boolean isSsoEnabled(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		signIn(listener);
		return true;
	}

	public boolean authorize(Activity activity, String[] permissions, DialogListener listener) {
		signIn(listener);
		return true;
	}

	/**
	 * The sign-in was delivered already by isSsoEnabled.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * The stand-in plays the installed app, so no web login page is needed.
	 */
	public boolean isFacebookAppInstalled(Context context) {
		return true;
	}

	public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
		final Bundle values = new Bundle();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	private void signIn(final DialogListener listener) {
		setAccessToken(SEED_TOKEN);
		setAccessExpires(0);
		final Bundle values = new Bundle();
		values.putString(TOKEN, accessToken);
		values.putString(EXPIRES, "0");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/**
	 * The installed app extends a token that expires within a day by 60 days and hands the new
	 * expiry to the listener; a fresh or never-expiring token is left alone (no callback). True
	 * either way: the app takes care of it.
	 */
	public boolean extendAccessTokenIfNeeded(Context context, final ServiceListener listener) {
		long now = System.currentTimeMillis();
		if (accessExpires != 0 && accessExpires - now < DAY) {
			setAccessExpires(now + 60 * DAY);
			final Bundle values = new Bundle();
			values.putString(TOKEN, accessToken);
			values.putString(EXPIRES, String.valueOf(accessExpires));
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onComplete(values);
				}
			});
		}
		return true;
	}

	/**
	 * Completes at once with the current token and expiry.
	 */
	public void extendAccessTokenApi(ServiceListener listener, String appSecret) {
		Bundle values = new Bundle();
		values.putString(TOKEN, accessToken);
		values.putString(EXPIRES, String.valueOf(accessExpires));
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	/**
	 * tokenTime (when the token was issued) is not kept: extending goes by the expiry alone.
	 */
	public void setAccessToken(String token, long tokenTime) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
