/*
 * Cross-posts messages as tweets through twitter4j, using one process-wide instance built on the
 * application context. When no access token is held, shareMsg parks the message in pending and
 * starts a login thread. That thread fetches a request token and opens LoginActivity with its
 * authorization URL. The activity hands the callback's verifier to onLoginResult, which trades it
 * for an access token on another thread, stores it and tweets the parked message. Each network
 * call runs on a new thread, shared fields are volatile, and fail resets the login state and shows
 * a toast on the main looper.
 */
package com.quanolor.event.tw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.store.Storage;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Cross-posts to the user's Twitter account from the device. Without a stored token, sharing first
 * runs the OAuth login in {@link LoginActivity} and tweets the waiting message once it is done.
 * Twitter calls run on their own threads; a failure drops the message and tells the user.
 */
public class TwitterSharing {
    private static final GlomperLogger log = GlomperLogger.getLogger();

    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    /**
     * Never loaded: the login page intercepts it to read the verifier.
     */
    static final String CALLBACK_URL = "events-twitter://callback";
    static final String EXTRA_AUTH_URL = "auth_url";

    private static TwitterSharing instance;

    private final Context context;
    private final Twitter twitter;
    /**
     * Bound to the main looper so fail, which runs on worker threads, can show its Toast on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until a login completes or a token is read from Storage; isSessionValid depends only on
     * this field.
     */
    private volatile AccessToken token;
    /**
     * Stays true from startLogin until a result, a cancel or a failure, so a second share during
     * login does not start a second OAuth flow.
     */
    private volatile boolean loginProcessing;
    /**
     * Written by the login thread before LoginActivity starts, then read when the verifier is
     * exchanged for an access token.
     */
    private volatile RequestToken requestToken;
    private volatile Message pending;

    /**
     * Synchronized so concurrent first calls build a single instance; LoginActivity also reaches
     * this same instance through init(this).
     */
    public static synchronized TwitterSharing init(Context context) {
        if (instance == null) {
            instance = new TwitterSharing(context.getApplicationContext());
        }
        return instance;
    }

    private TwitterSharing(Context context) {
        this.context = context;
        twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
        // A previously saved token lets sharing skip the OAuth login entirely.
        token = Storage.getTwToken(context);
        if (token != null) {
            twitter.setOAuthAccessToken(token);
        }
    }

    public boolean isSessionValid() {
        return token != null;
    }

    public boolean isLoginProcessing() {
        return loginProcessing;
    }

    /**
     * A message shared while the login runs replaces the waiting one.
     */
    public void shareMsg(Message msg) {
        if (isSessionValid()) {
            tweet(msg);
        } else {
            // Only the latest message waits: sharing A and then B during one login leaves B
            // pending, so only B is tweeted.
            pending = msg;
            if (!loginProcessing) {
                startLogin();
            }
        }
    }

    private void startLogin() {
        loginProcessing = true;
        new Thread("TwitterLogin") {
            @Override
            public void run() {
                try {
                    requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra(EXTRA_AUTH_URL, requestToken.getAuthorizationURL());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (TwitterException e) {
                    fail(e, "Twitter login failed");
                }
            }
        }.start();
    }

    /**
     * verifier is null when the user left or denied the login.
     */
    void onLoginResult(final String verifier) {
        // Results that arrive when no login is running are ignored, such as onDestroy reporting a
        // cancel after fail already reset the state.
        if (!loginProcessing) {
            return;
        }
        // A cancel or denial drops the waiting message without a toast.
        if (verifier == null) {
            loginProcessing = false;
            pending = null;
            return;
        }
        new Thread("TwitterLogin") {
            @Override
            public void run() {
                try {
                    AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                    Storage.saveTw(context, accessToken);
                    // The token is set before loginProcessing is cleared, so a share that sees the
                    // cleared flag tweets directly instead of starting another login.
                    token = accessToken;
                    loginProcessing = false;
                    // Pending is read and cleared together so the waiting message is tweeted only
                    // once.
                    final Message msg = pending;
                    pending = null;
                    if (msg != null) {
                        tweet(msg);
                    }
                } catch (TwitterException e) {
                    fail(e, "Twitter login failed");
                }
            }
        }.start();
    }

    private void tweet(final Message msg) {
        new Thread("TwitterShare") {
            @Override
            public void run() {
                // A message with null text is posted as an empty string.
                String text = msg.getText() != null ? msg.getText() : "";
                try {
                    twitter.updateStatus(text);
                    log.d("TwitterSharing: shared %s", text);
                } catch (TwitterException e) {
                    fail(e, "Twitter sharing failed");
                }
            }
        }.start();
    }

    private void fail(Exception e, final String message) {
        log.e(e, "TwitterSharing: %s", message);
        // Clearing these lets a later share start a fresh login.
        loginProcessing = false;
        pending = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows Twitter's authorization page and hands the verifier of the callback back.
     */
    public static class LoginActivity extends Activity {
        /**
         * Set once the callback is handled, so onDestroy does not also report a cancel.
         */
        private boolean done;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final WebView webView = new WebView(this);
            setContentView(webView);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true keeps the WebView from trying to load the custom callback
                    // scheme.
                    if (url.startsWith(CALLBACK_URL)) {
                        // A callback URL without oauth_verifier yields null, which onLoginResult
                        // treats as a cancel.
                        finishLogin(Uri.parse(url).getQueryParameter("oauth_verifier"));
                        return true;
                    }
                    return false;
                }
            });
            webView.loadUrl(getIntent().getStringExtra(EXTRA_AUTH_URL));
        }

        private void finishLogin(String verifier) {
            done = true;
            init(this).onLoginResult(verifier);
            finish();
        }

        @Override
        protected void onDestroy() {
            // Any other exit, such as a back press, reports a cancel so the waiting login is
            // released.
            if (!done) {
                init(this).onLoginResult(null);
            }
            super.onDestroy();
        }
    }
}
