/*
 * Opens the event calendar list in a by-type mode and decides which side-menu entry it highlights.
 * The three static launchers each build an Intent for this activity with "key_by_type" set to
 * true. They differ in which extras they add (friends-only, favorite, filter text, poster name,
 * navigation id) and in which task flags they set. getCurrentMenuItem uses a one-shot inNewIntent
 * flag, inherited from CalendarListActivity, to prefer the navigation id over the favorite and
 * friends defaults.
 */
package com.quanolor.event.ui.activities.events;

import android.content.Context;
import android.content.Intent;

import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.utils.ActivitiesNavigationUtils;

public class TypedListActivity extends CalendarListActivity {
    public static void runActivityFavorite(Context context, boolean isFriendsOnly, long posterStreamId) {
        Intent intent = new Intent(context, TypedListActivity.class);
        intent.putExtra("key_by_type", true);
        intent.putExtra("key_only_friends", isFriendsOnly);
        intent.putExtra("key_favorite", true);
        intent.putExtra("KEY_POSTER_STREAM_ID", posterStreamId);
        // A poster stream id of -1 adds the reset-task flag. setFlags replaces all flags, but none
        // were set before this point.
        if (posterStreamId == -1) {
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
        context.startActivity(intent);
    }

    public static void runActivityByType(Context context, boolean isFriendsOnly, long posterStreamId) {
        // Passes navigationId 0, so the navigation extra is never written here. The clear-top and
        // single-top flags are still added by the unconditional call below.
        runActivityByType(context, isFriendsOnly, posterStreamId, 0, false);
    }

    public static void runActivityByType(Context context, boolean isFriendsOnly, long posterStreamId, int navigationId,
                                         boolean handleNextIntent) {
        Intent intent = new Intent(context, TypedListActivity.class);
        intent.putExtra("key_by_type", true);
        intent.putExtra("key_only_friends", isFriendsOnly);
        intent.putExtra("KEY_POSTER_STREAM_ID", posterStreamId);
        // The navigation flags apply only to a positive id. When handleNextIntent is true, the id
        // is left out of the extras while the flags are still set.
        if (navigationId > 0) {
            if (!handleNextIntent) {
                intent.putExtra("KEY_NAVIGATION", navigationId);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        if (posterStreamId == -1) {
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
        // Added on every path. If an instance of this activity is already on top, Android delivers
        // the intent to it instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void runActivity(Context context, String filter, String posterName, long posterStreamId) {
        Intent intent = new Intent(context, TypedListActivity.class);
        intent.putExtra("key_by_type", true);
        intent.putExtra("key_filter", filter);
        intent.putExtra("KEY_POSTER_NAME", posterName);
        intent.putExtra("KEY_POSTER_STREAM_ID", posterStreamId);
        // setFlags overwrites everything, so this launcher never adds the reset-task flag, even
        // when the stream id is -1.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public MenuEnum getCurrentMenuItem() {
        MenuEnum item;
        if (inNewIntent) {
            // Clearing the flag here means only the first call after a new intent uses
            // navigationId. Later calls fall back to the favorite and friends defaults.
            inNewIntent = false;
            // handle new intent
            item = ActivitiesNavigationUtils.getActiveMenuItem(navigationId);
        } else {
            // default
            item = isFavorite() ? MenuEnum.FAV_EVENTS : (isFriendsOnly() ? MenuEnum.FRIENDS_EVENTS : MenuEnum.NONE);
        }
        return item;
    }
}
