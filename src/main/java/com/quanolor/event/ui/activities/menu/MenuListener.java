/*
 * Turns a menu selection into navigation. Each entry maps to a NAVIGATE code, and that code goes
 * to whichever start screen Storage says to open. The calling activity must implement
 * MenuSupportActivity. After navigating, a caller that is not the task root finishes itself.
 */
package com.quanolor.event.ui.activities.menu;

import android.app.Activity;

import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.MyStreamActivity;
import com.quanolor.event.ui.activities.SettingsActivity;
import com.quanolor.event.ui.activities.events.CalendarListActivity;
import com.quanolor.event.ui.activities.events.TypedListActivity;

/**
 *
 * Listener for processing of click action in menu.
 */
public class MenuListener {

    /**
     * These codes are passed to the start screen's launch method to say which section to show.
     */
    public static final int NAVIGATE_MY_PROFILE = 1;
    public static final int NAVIGATE_SETTINGS = 2;
    public static final int NAVIGATE_CONTACTS = 3;
    public static final int NAVIGATE_FRIENDS_EVENTS = 5;
    public static final int NAVIGATE_EVENTS_CALENDAR = 6;
	public static final int NAVIGATE_ACTIVITY_FEED = 7;
	public static final int NAVIGATE_FAV_EVENTS = 8;

    private MenuSupportActivity delegate;
    private Activity activity;

    public MenuListener(Activity callerActivity) {
        super();
        activity = callerActivity;
        // Throws ClassCastException right away if the caller does not implement
        // MenuSupportActivity.
        delegate = (MenuSupportActivity) activity;
    }

    /**
     * Handler for menu item selection.
     * @param selectedMenuItem - enum of Menu item.
     */
    public final void onMenuSelected(MenuEnum selectedMenuItem) {
        // Selecting the entry that is already current does nothing; the menu is not even closed.
        if (selectedMenuItem != delegate.getCurrentMenuItem()) {
        	if (selectedMenuItem == MenuEnum.FRIENDS_EVENTS) {
        		runFromRootActivity(NAVIGATE_FRIENDS_EVENTS);
    		} else if (selectedMenuItem == MenuEnum.EVENTS_CALENDAR) {
    			runFromRootActivity(NAVIGATE_EVENTS_CALENDAR);
    		} else if (selectedMenuItem == MenuEnum.ACTIVITY_FEED) {
    			runFromRootActivity(NAVIGATE_ACTIVITY_FEED);
        	} else if (selectedMenuItem == MenuEnum.USER_NAME) {
        		runFromRootActivity(NAVIGATE_MY_PROFILE);
        	} else if (selectedMenuItem == MenuEnum.CONTACTS) {
        		runFromRootActivity(NAVIGATE_CONTACTS);
        	} else if (selectedMenuItem == MenuEnum.SETTINGS) {
        		runFromRootActivity(NAVIGATE_SETTINGS);
        	} else if (selectedMenuItem == MenuEnum.FAV_EVENTS) {
        		runFromRootActivity(NAVIGATE_FAV_EVENTS);
        	} else {
                // Only NONE reaches this branch, and it closes the menu without navigating.
                delegate.closeMenu();
            }
            // The new screen is started from the root, so a non-root caller is removed from the
            // back stack. The task root stays in place.
            if (!activity.isTaskRoot()) {
                activity.finish();
            }
        }
    }

	private void runFromRootActivity(int menuItem) {
		// The stored id is used as an index into StartScreen, so an id beyond its constants throws
		// ArrayIndexOutOfBoundsException.
		SettingsActivity.StartScreen startActivity = SettingsActivity.StartScreen.values()[Storage.getStartActivityId(activity)];
        switch(startActivity) {
            case EVENTS_CALENDAR:
            	// The last flag is true when the chosen item is the start screen itself. For
            	// example, selecting EVENTS_CALENDAR with the calendar start screen passes true.
            	CalendarListActivity.runActivity(activity, 0L, menuItem, NAVIGATE_EVENTS_CALENDAR == menuItem);
                break;
            case FRIENDS_EVENTS:
            	// Same pattern as above: the flag is true only for NAVIGATE_FRIENDS_EVENTS.
            	TypedListActivity.runActivityByType(activity, true, -1L, menuItem, NAVIGATE_FRIENDS_EVENTS == menuItem);
                break;
            default:
            	// Every other start screen falls back to the stream. The last argument tells it
            	// whether the caller is already a MyStreamActivity.
            	MyStreamActivity.start(activity, menuItem, NAVIGATE_ACTIVITY_FEED == menuItem, activity instanceof MyStreamActivity);
                break;
        }
	}
}
