/*
 * Extends the stored Facebook access token when the app starts into a fresh task.
 * tryToUpdateFacebookToken decides whether to do any work. recheckFacebookToken then rebuilds a
 * Facebook session from the stored expiry, token and token time. It first tries
 * extendAccessTokenIfNeeded and falls back to extendAccessTokenApi only when that call returns
 * false. On success, either path saves the new token and expiry through Storage and starts
 * UpdateFbToken with the new token; errors are ignored.
 */
package com.quanolor.event.ui.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.quanolor.event.R;
import com.quanolor.event.network.commands.users.UpdateFbToken;
import com.quanolor.event.store.Storage;
import com.quanolor.event.utils.TaskUtils;

public class FacebookHelper {

    /**
     * These permission names are not used anywhere in this file.
     */
    public static final String[] PERMISSIONS = { "xmpp_login",
            "publish_actions",
            "email",
            "publish_stream", "user_events", "create_event", "friends_events", "rsvp_event" };

    public static void tryToUpdateFacebookToken(Activity activity) {

        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        String accessToken = Storage.getTokenFromPreference(activity.getApplicationContext());

        // All three conditions must hold: the stored preference token differs from the literal
        // "ACCESS_TOKEN", this activity is the task root, and TaskUtils counts at most one
        // activity for the package.
        if (!"ACCESS_TOKEN".equals(accessToken) && activity.isTaskRoot()
                && TaskUtils.getActivitiesNumber(activityManager, activity.getPackageName()) <= 1) {
            recheckFacebookToken(activity);
        }
    }

    private static void recheckFacebookToken(final Context context) {
        // Get token and check expired time.
        // Token will be saved if it is expired.
        final Facebook facebook = new Facebook(context.getString(R.string.app_id));
        // The stored expiry, token and token time must be loaded before asking the SDK to extend,
        // since it works from this session state.
        facebook.setAccessExpires(Storage.getFBExpire(context.getApplicationContext()));
        facebook.setAccessToken(Storage.getFBAccessToken(context.getApplicationContext()),
                Storage.getFBTokenTime(context.getApplicationContext()));

        boolean useApp = facebook.extendAccessTokenIfNeeded(context, new Facebook.ServiceListener() {

            @Override
            public void onFacebookError(FacebookError e) {
            }

            @Override
            public void onError(Error e) {

            }

            @Override
            public void onComplete(Bundle values) {
                Storage.saveFb(context.getApplicationContext(), facebook.getAccessToken(), facebook.getAccessExpires(), true);
                new UpdateFbToken(null, facebook.getAccessToken()).start(context.getApplicationContext());
            }
        });
        // The API extension runs only when the first call reports it did not use the app path.
        if (!useApp) {
            facebook.extendAccessTokenApi(new Facebook.ServiceListener() {

                @Override
                public void onFacebookError(FacebookError e) {
                }

                @Override
                public void onError(Error e) {

                }

                @Override
                public void onComplete(Bundle values) {
                    Storage.saveFb(context.getApplicationContext(), facebook.getAccessToken(), facebook.getAccessExpires(), false);
                    new UpdateFbToken(null, facebook.getAccessToken()).start(context.getApplicationContext());
                }
            }, "YOUR_FACEBOOK_APP_SECRET");
        }
    }
}
