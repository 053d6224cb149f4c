/*
 * Lists the menu entries in display order. The ordinal of each of the first seven constants is
 * both its row position in MenuView and its index into the three parallel arrays below, giving its
 * label, normal icon and selected icon. NONE has no row and no array entry.
 */
package com.quanolor.event.ui.activities.menu;

import com.quanolor.event.R;

/**
 * Enum for menu items.
 */
public enum MenuEnum {
	
	USER_NAME, //0
    ACTIVITY_FEED, //1
    EVENTS_CALENDAR, //2
	FRIENDS_EVENTS, //3
	FAV_EVENTS, //4
    CONTACTS, //5
    SETTINGS, //6
    NONE;

    /**
     * All three arrays must keep the same length and order as the constants. MenuView creates one
     * row per entry here and turns a clicked position back into a constant with
     * values()[position].
     */
    public static final int[] itemsForMenu = {
    	R.string.menu_user_name,
        R.string.menu_activity_feed,
        R.string.menu_events_calendar,
        R.string.menu_friends_events,
        R.string.menu_fav_events,
        R.string.menu_friend_list,
        R.string.menu_settings
        };
    
    public static final int[] iconsForMenu = {
    	R.drawable.menu_user_name,
        R.drawable.menu_activity_feed,
        R.drawable.menu_events_calendar,
        R.drawable.menu_events_catalog,
        R.drawable.menu_favorite_events,
		R.drawable.menu_friend_list,
        R.drawable.menu_settings
    };

    /**
     * Drawn in place of iconsForMenu for the selected row.
     */
    public static final int[] clickIconsForMenu = {
    	R.drawable.menu_user_name_active,
        R.drawable.menu_activity_feed_active,
        R.drawable.menu_events_calendar_active,
        R.drawable.menu_events_catalog_active,
        R.drawable.menu_favorite_events_active,
		R.drawable.menu_friend_list_active,
        R.drawable.menu_settings_active
    };
}
