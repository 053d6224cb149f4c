/*
 * Runs the Facebook login screen: when a stored token is present it finishes at once with
 * RESULT_OK, otherwise it shows a splash with buttons and a hidden WebView. A tap first offers
 * single sign-on through the Facebook object; when that is not taken, the WebView loads the OAuth
 * dialog that onResume started and slides into view once the login page has loaded.
 * HideWebViewClient watches page starts for the redirect URL and turns it into a saved token or an
 * error exit. The state field and the resuestToShow flag link the user's tap to the page's loading
 * progress.
 */
package com.quanolor.event.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.quanolor.event.GlomperLogger;
import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.store.Storage;
import com.quanolor.event.utils.view.AnimUtils;

public class LoginActivity extends Activity {

	/**
	 * LOADING is set while onResume has a page in flight, LOADED once the login page finishes or
	 * when no page is loaded, and ERROR when the load-error dialog is shown.
	 */
	enum State {
		LOADING, LOADED, ERROR
	}

	private static final int FACEBOOK_REQ_CODER = 1;

	private static final GlomperLogger log = GlomperLogger.getLogger();

	private static final String ERROR_USER_DENIED = "user_denied";

	/**
	 * The caller gets the result under request code 0; CLEAR_TOP drops any activities above an
	 * existing LoginActivity in the task.
	 */
	public static void startLogin(Activity activity) {
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(intent, 0);
	}

	private Facebook facebook;
	private WebView webView;
	private HideWebViewClient webViewClient;
	private CookieSyncManager cookieSyncManager;
	private String redirectUrl;
	private State state = State.LOADING;
	/**
	 * Set by a tap that falls back to the web login and cleared on each resume; onPageFinished
	 * reads it to reveal the WebView only after the user has asked for it.
	 */
	private boolean resuestToShow;
	private View fakeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		facebook = new Facebook(getString(R.string.app_id));
		String accessToken = Storage
				.getTokenFromPreference(getApplicationContext());
		redirectUrl = getString(R.string.redirect_url);
		// The login UI is built only when the stored token equals the literal "ACCESS_TOKEN"; any
		// other value, null included, ends here with RESULT_OK.
		if (!"ACCESS_TOKEN".equals(accessToken)) {
			log.d("SplashActivity: dont need to login");
			setResult(RESULT_OK);
			finish();
		} else {
			cookieSyncManager = CookieSyncManager
					.createInstance(getApplicationContext());
			setContentView(R.layout.login);
			findViewById(R.id.fake_button_tour).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TourActivity.startForResult(LoginActivity.this);
						}
					});
			fakeButton = findViewById(R.id.fake_button);
			fakeButton.setClickable(true);
			fakeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLogin();
				}
			});
			setupWebView();
		}
	}

	private void showFacebookLoginError(boolean isCancel) {
		new AlertDialog.Builder(this)
				.setMessage(
						isCancel ? R.string.facebook_login_cancel_error
								: R.string.facebook_login_error)
				.setPositiveButton(R.string.btn_ok, null).show();
	}

	/**
	 * When isSsoEnabled returns true, the listener below delivers the outcome; otherwise the web
	 * login is used, with the spinner shown while the page is still loading and the WebView shown
	 * at once when it has loaded.
	 */
	private void showLogin() {
		if (!facebook.isSsoEnabled(this, FacebookHelper.PERMISSIONS,
				FACEBOOK_REQ_CODER, new Facebook.DialogListener() {

					@Override
					public void onFacebookError(FacebookError e) {
						showFacebookLoginError(false);
					}

					@Override
					public void onError(DialogError e) {
						showFacebookLoginError(false);
					}

					@Override
					public void onComplete(Bundle values) {
						// true marks this token as coming from single sign-on when it is saved,
						// unlike the web redirect path, which passes false.
						onFacebookComplete(values
								.getString(Facebook.TOKEN),
								Utils.toLong(values
										.getString(Facebook.EXPIRES), 0), true);
					}

					@Override
					public void onCancel() {
						showFacebookLoginError(true);
					}
				})) {
			resuestToShow = true;
			if (state == State.LOADING) {
				showProgress();
			} else {
				showWebView();
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		cookieSyncManager.startSync();
	}

	@Override
	protected void onStop() {
		cookieSyncManager.stopSync();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the single sign-on result is passed on; results from the tour screen or other
		// requests are ignored.
		if (requestCode == FACEBOOK_REQ_CODER) {
				facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	@SuppressLint("SetJavaScriptEnable")
	private void setupWebView() {
		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebViewClient(webViewClient = new HideWebViewClient());
        // Down and up events give the WebView focus so the page's fields can take input; returning
        // false still lets the WebView handle the touch.
        webView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if(!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });
	}

	@Override
	protected void onResume() {
		super.onResume();
		resuestToShow = false;
		if (webViewClient != null) {
			webViewClient.clearError();
		}
		state = State.LOADED;
		// webView is null on the early-finish path, so nothing loads there; when the Facebook app
		// is installed no page loads and state stays LOADED, so a tap shows the WebView
		// immediately.
		if (webView != null && !facebook.isFacebookAppInstalled(this)) {
			state = State.LOADING;
			String url = buildUrl();
			log.d("SplashActivity: LoginActivity: load url=%s", url);
			webView.loadUrl(url);
		}

	}

	private String buildUrl() {
		return buildUrl(true);
	}

	/**
	 * Yields Facebook.DIALOG_BASE_URL + "oauth?" followed by the encoded display, redirect_uri,
	 * type and client_id parameters.
	 */
	private String buildUrl(boolean direct) {
		Bundle params = new Bundle();
		params.putString("display", "touch");
		params.putString("redirect_uri", redirectUrl);
		params.putString("type", "user_agent");
		params.putString("client_id", getString(R.string.app_id));
		StringBuilder url = new StringBuilder();
		url.append(Facebook.DIALOG_BASE_URL).append("oauth");
		url.append("?").append(Util.encodeUrl(params));
		return url.toString();
	}

	private void handleError(WebView view, String error, String reason,
			String description) {
		if (ERROR_USER_DENIED.equals(reason)) {
			view.loadUrl(buildUrl());
		}
	}

	// Drops query and fragment so tokens carried in redirect urls stay out of the log
	private static String urlForLog(String url) {
		if (url == null) {
			return null;
		}
		int end = url.indexOf('?');
		int hash = url.indexOf('#');
		// A '#' ahead of the '?' ends the URL sooner: for "cb#t?x" end starts at 4, hash is 2, so
		// "cb" is logged; "cb?x#t" gives "cb".
		if (end < 0 || (hash >= 0 && hash < end)) {
			end = hash;
		}
		return end < 0 ? url : url.substring(0, end);
	}

	/**
	 * isError carries a failure from onReceivedError to the onPageFinished call that follows,
	 * which then shows the error dialog instead of the page.
	 */
	private class HideWebViewClient extends WebViewClient {

		private boolean isError;

		public HideWebViewClient() {
		}

		public void clearError() {
			isError = false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			log.d("SplashActivity: onPageFinished url=%s", urlForLog(url));
			hideProgress();
			// An error takes priority; otherwise only the facebook.com/login.php page counts as
			// loaded, so intermediate pages keep the state at LOADING.
			if (isError) {
				log.d("SplashActivity: onPageFinished show error", urlForLog(url));
				showErrorDialog();
			} else if (url.contains("facebook.com/login.php")) {
				state = State.LOADED;
				if (resuestToShow) {
					log.d("SplashActivity: onPageFinished show webView", urlForLog(url));
					showWebView();
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			log.d("SplashActivity: onPageStarted url=%s", urlForLog(url));
            Log.d("LOGIN", urlForLog(url));
			// The redirect carries the result in its parameters; "error" is checked first, then
			// "error_type", and only their absence counts as success.
			if (url.startsWith(redirectUrl)) {
				Bundle values = Util.parseUrl(url);
				String error = values.getString("error");
				if (error == null) {
					error = values.getString("error_type");
				}
				if (error == null) {
					onFacebookComplete(values.getString(Facebook.TOKEN),
							Utils.toLong(values.getString(Facebook.EXPIRES), 0), false);
				} else if (error.equals("access_denied")
						|| error.equals("OAuthAccessDeniedException")) {
					onFacebookError();
				} else {
					onFacebookError();
				}
			} else if (url.startsWith("fbconnect://cancel")) {
				onFacebookError();
			} else {
				// Any other navigation is an ordinary page load, so the spinner for whichever view
				// is visible is shown.
				showProgress();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			log.d("SplashActivity: onReceivedError failingUrl=%s", urlForLog(failingUrl));
			hideProgress();
			isError = true;
		}

	}

	/**
	 * Saves the token and expiry, then returns RESULT_OK to the caller.
	 */
	private void onFacebookComplete(String token, long expire, boolean isSso) {
		log.d("SplashActivity: login complete");
		Storage.saveFb(this, token, expire, isSso);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * No result is set, so the caller receives Android's default RESULT_CANCELED.
	 */
	private void onFacebookError() {
		log.d("SplashActivity: login error");
		finish();
	}

	private void showWebView() {
		// The isShown guard keeps repeated calls from restarting the slide-in animation.
		if (!webView.isShown()) {
			webView.setVisibility(View.VISIBLE);
			webView.requestFocus(View.FOCUS_DOWN);
			Animation anim = AnimUtils.popFromBottomAnimation();
			anim.setDuration(300);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The splash is hidden only after the animation ends, so it stays behind the
					// WebView while the WebView slides up.
					findViewById(R.id.splash).setVisibility(View.GONE);
					webView.requestFocus(View.FOCUS_DOWN);
				}
			});
			webView.startAnimation(anim);
		}

	}

	private void showErrorDialog() {
		state = State.ERROR;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.load_page_error_title);
		builder.setMessage(R.string.load_page_error_msg);
		// The dialog can't be dismissed, so the only way out is OK, which ends the screen with
		// RESULT_CANCELED.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.d("SplashActivity: login error");
						setResult(RESULT_CANCELED);
						finish();
					}
				});
		builder.show();
	}

	private void hideProgress() {
		// The spinner that changes belongs to whichever layer the user currently sees, the WebView
		// or the splash.
		if (webView.isShown()) {
			findViewById(R.id.web_progress).setVisibility(View.GONE);
		} else {
			findViewById(R.id.splash_progress).setVisibility(View.GONE);
		}
	}

	private void showProgress() {
		if (webView.isShown()) {
			findViewById(R.id.web_progress).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.splash_progress).setVisibility(View.VISIBLE);
		}
	}
}
