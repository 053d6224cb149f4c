/*
 * Turns a numeric menu item into both the MenuEnum entry to highlight and the screen to open. The
 * two switches use the same numbers, so a new item needs a case in each.
 */
package com.quanolor.event.utils;

import android.content.Context;
import android.content.Intent;

import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.MyStreamActivity;
import com.quanolor.event.ui.activities.SettingsActivity;
import com.quanolor.event.ui.activities.contacts.FriendsListActivity;
import com.quanolor.event.ui.activities.events.CalendarListActivity;
import com.quanolor.event.ui.activities.events.TypedListActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.user.UserProfileActivity;

public class ActivitiesNavigationUtils {

    public static MenuEnum getActiveMenuItem(int item) {
        // Numbers without a case, such as 4, stay NONE; 5 gives FRIENDS_EVENTS.
        MenuEnum activeItem = MenuEnum.NONE;
        switch(item){
            case 1: activeItem = MenuEnum.USER_NAME;
                    break;
            case 2: activeItem = MenuEnum.SETTINGS;
                    break;
            case 3: activeItem = MenuEnum.CONTACTS;
                    break;
            case 5: activeItem = MenuEnum.FRIENDS_EVENTS;
                    break;
            case 6: activeItem = MenuEnum.EVENTS_CALENDAR;
                    break;
            case 7: activeItem = MenuEnum.ACTIVITY_FEED;
                    break;
            case 8: activeItem = MenuEnum.FAV_EVENTS;
                    break;
        }
        return activeItem;
    }

    public static void runActivity(Context context, int item){
        // Unknown numbers start nothing. Item 5 opens the typed list with true and -1, while item
        // 8 opens the favourite list with false and -1.
        switch(item){
            // The profile opened is the current user's, whose id is read from Storage.
            case 1: UserProfileActivity.start(context, Storage.getUserLongId(context), true);
                    break;
            case 2: context.startActivity(new Intent(context, SettingsActivity.class)); break;
            case 3: FriendsListActivity.startFriendsList(context); break;
            case 5: TypedListActivity.runActivityByType(context, true, -1); break;
            case 6: CalendarListActivity.runActivity(context, -1); break;
            case 7: MyStreamActivity.start(context); break;
            case 8: TypedListActivity.runActivityFavorite(context, false, -1); break;
        }
    }
}
