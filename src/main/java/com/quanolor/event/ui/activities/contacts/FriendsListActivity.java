/*
 * Hosts the friends list screen as a page fragment under the contacts menu item and keeps the
 * stored follower statistics current. The new-follower count is reset on create, and on leaving
 * the screen the count is reset again and the visit time is saved.
 */
package com.quanolor.event.ui.activities.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;

public class FriendsListActivity extends BaseActivity {

    private QuickAsyncQueryHandler statisticsLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statisticsLoader = new QuickAsyncQueryHandler(getContentResolver());
        Storage.resetNewFriendsMeCount(this);
    }

    @Override
    public void onBackPressed() {
        resetStat();
        super.onBackPressed();
    }

    /**
     * Saving the current time here sets the visit time that the fragment compares against follower
     * update times on the next visit.
     */
    private void resetStat() {
        Storage.resetNewFriendsMeCount(this);
        Storage.saveFriendsListVisitTime(this, System.currentTimeMillis());
    }

    @Override
    protected void onStop() {
        // Skipped when isOnBack() is true so that this step does not run again after onBackPressed
        // has already called resetStat.
        if (!isOnBack()) {
            resetStat();
        }
        super.onStop();
    }

    public static void startFriendsList(Context context) {
        Intent i = new Intent(context, FriendsListActivity.class);
        context.startActivity(i);
    }

    @Override
    protected Fragment createPageFragment() {
        return new FriendsListFragment();
    }

    @Override
    public MenuEnum getCurrentMenuItem() {
        return MenuEnum.CONTACTS;
    }
}
