package com.quanolor.event.ui.activities.events;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.MapFragment;

import com.quanolor.event.ui.activities.map.BaseMapActivity;
import com.quanolor.event.ui.activities.streams.StreamAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.streams.StreamManager;

/**
 * One user's events, as a list or on the map: the host of UserEventsListFragment, which takes the
 * map, the scrollable areas and the menu counters from this activity and the stream loader and
 * manager through StreamFragmentownerDelegate.
 */
public class UserEventsListActivity extends BaseMapActivity implements StreamFragmentownerDelegate {

    private static final String KEY_USER_ID = "key_user_id";
    private static final String KEY_USER_NAME = "key_user_name";
    private static final String KEY_IS_FRIEND = "key_is_friend";

    private StreamAsyncQueryHandler loader;
    private StreamManager streamManager;

    public static void start(Context context, long userId, String userName, boolean isFriend) {
        Intent intent = new Intent(context, UserEventsListActivity.class);
        intent.putExtra(KEY_USER_ID, userId);
        intent.putExtra(KEY_USER_NAME, userName);
        intent.putExtra(KEY_IS_FRIEND, isFriend);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loader = new StreamAsyncQueryHandler(getContentResolver());
        streamManager = new StreamManager(this);
    }

    /**
     * Called when the pager first needs the page, after onCreate, so the extras are read here.
     */
    @Override
    protected MapFragment createPageFragment() {
        Intent intent = getIntent();
        return UserEventsListFragment.create(intent.getLongExtra(KEY_USER_ID, 0), intent.getStringExtra(KEY_USER_NAME),
                intent.getBooleanExtra(KEY_IS_FRIEND, false), null, CalendarListActivity.DEFAULT_SEARCH_RADIUS,
                getLocation());
    }

    @Override
    protected void onPause() {
        streamManager.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        streamManager.onActivityResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            streamManager.onActivityResult();
        }
    }

    @Override
    public StreamAsyncQueryHandler getStreamLoader() {
        return loader;
    }

    @Override
    public StreamManager getStreamManager() {
        return streamManager;
    }
}
