/*
 * Reports screen views to Flurry as a "SCREEN" event with a "Title" parameter. A static map,
 * filled once when the class loads, links activity classes to titles. onScreenOpened(Activity)
 * looks up the exact runtime class, so unmapped activities and subclasses of mapped ones log
 * nothing. Two extra entry points log fixed titles for screens that have no mapped activity. All
 * paths end in the private onScreenOpened(String), which skips empty names.
 */
package com.quanolor.event.flurry;

import android.app.Activity;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.quanolor.event.ui.activities.ImageViewActivity;
import com.quanolor.event.ui.activities.InvitePeopleActivity;
import com.quanolor.event.ui.activities.MyStreamActivity;
import com.quanolor.event.ui.activities.PostDetailsActivity;
import com.quanolor.event.ui.activities.SettingsActivity;
import com.quanolor.event.ui.activities.contacts.FriendsListActivity;
import com.quanolor.event.ui.activities.events.CalendarGridActivity;
import com.quanolor.event.ui.activities.events.CalendarListActivity;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;
import com.quanolor.event.ui.activities.events.TypedListActivity;
import com.quanolor.event.ui.activities.posters.PostersListActivity;
import com.quanolor.event.ui.activities.user.UserProfileActivity;

import java.util.HashMap;

/**
 * Helper class for track user actions in Flurry
 */
public class FlurryUtils {
    public static final String API_KEY = "YOUR_FLURRY_API_KEY";

    /**
     * Keys are exact activity classes. CalendarListActivity and TypedListActivity share the title
     * "Events List", so Flurry cannot tell them apart.
     */
    private static HashMap<Class, String> screens = new HashMap<Class, String>();

    private static final String EVENT_SCREEN = "SCREEN";

    private static final String SCREEN_TITLE = "Title";

    static {
        screens.put(PostersListActivity.class, "Posters");
        screens.put(CalendarListActivity.class, "Events List");
        screens.put(TypedListActivity.class, "Events List");
        screens.put(EventDetailsListActivity.class, "Event Details");
        screens.put(UserProfileActivity.class, "User Profile");
        screens.put(CalendarGridActivity.class, "Calendar");
        screens.put(MyStreamActivity.class, "Lifestream");
        screens.put(FriendsListActivity.class, "Contacts");
        screens.put(InvitePeopleActivity.class, "Invite People");
        screens.put(SettingsActivity.class, "Settings");
        screens.put(PostDetailsActivity.class, "Post details");
        screens.put(ImageViewActivity.class, "Gallery");
    }

    private static final String SCREEN_FAVORITE_EVENTS = "Favorite Events";

    private static final String SCREEN_MY_PROFILE = "My Profile";

    /**
     * Looks up the activity's runtime class; it logs only when that class is a key in screens.
     */
    public static void onScreenOpened(Activity activity) {
        if (screens.containsKey(activity.getClass())) {
            onScreenOpened(screens.get(activity.getClass()));
        }
    }

    public static void onFavEventsOpened() {
        onScreenOpened(SCREEN_FAVORITE_EVENTS);
    }

    public static void onMyProfileOpened() {
        onScreenOpened(SCREEN_MY_PROFILE);
    }

    /**
     * Builds a fresh single-entry parameter map each call, and ignores null or empty names.
     */
    private static void onScreenOpened(String screenName) {
        if (!TextUtils.isEmpty(screenName)) {
            HashMap<String, String> scr = new HashMap<String, String>();
            scr.put(SCREEN_TITLE, screenName);
            FlurryAgent.logEvent(EVENT_SCREEN, scr);
        }
    }

}
