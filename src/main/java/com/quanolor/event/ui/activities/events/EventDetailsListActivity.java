/*
 * Shows the posts of one event. onCreate reads the local and remote event ids from the launching
 * intent, and createPageFragment passes them to EventPostsListFragment. The fragment reaches this
 * activity's query handler and StreamManager through the delegate getters. StreamManager is paused
 * and resumed along with the activity, and leaving writes a visit-history insert keyed by the
 * remote id. Callers open the screen through start(), which builds the intent.
 */
package com.quanolor.event.ui.activities.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.streams.StreamAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.streams.StreamManager;
import com.quanolor.event.ui.controls.CreatePanelView;

/**
 * Display events details list
 * @class EventDetailsListActivity
 * @package com.quanolor.event.ui.activities.events
 */
public class EventDetailsListActivity extends BaseActivity
implements StreamFragmentownerDelegate {

    /**
     * Extra data fields
     */
    private static final String EVENT_ID_EXTRA = "event_id_extra";
    /**
     * Read in onCreate with a default of 0, so an intent without this extra leaves remoteId at 0.
     */
    private static final String EVENT_REMOTE_ID_EXTRA = "EVENT_REMOTE_POST_ID_EXTRA";

    /**
     * Query handler for the stream data
     */
    private StreamAsyncQueryHandler loader;

    /**
     * Event data
     */
    private long localId;
    /**
     * start() only adds the remote extra when it is positive, so otherwise this stays 0 and
     * resetStatistics builds its URI with 0.
     */
    private long remoteId;

    /**
     * Holder used to manage user stream updates
     */
    private StreamManager streamManager;

    /**
     * Null until createPageFragment runs, which is why onBackPressed and onActivityResult check it
     * before use.
     */
    private EventPostsListFragment eventPostsListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //Extract event id from data
        if(null != getIntent()) {

            this.localId = getIntent().getLongExtra(EVENT_ID_EXTRA, 0);
            this.remoteId = getIntent().getLongExtra(EVENT_REMOTE_ID_EXTRA, 0);
        }

        // onPause, onResume and resetStatistics use these without null checks, so both must be
        // created here.
        this.loader = new StreamAsyncQueryHandler(this.getContentResolver());
        this.streamManager = new StreamManager(this);
    }

    public MenuEnum getCurrentMenuItem() {
        return MenuEnum.NONE;
    }

    @Override
    protected void onPause() {

        streamManager.onActivityPause();

        super.onPause();
    }

    @Override
    public void onBackPressed() {

        // While the create panel is open, a back press only closes it and stays on the screen. A
        // later press records the visit and leaves.
        if(null != this.eventPostsListFragment && this.eventPostsListFragment.isCreatePanelOpened()) {
            this.eventPostsListFragment.closeCreatePanel();
        }
        else {

            //Reset statistics
            resetStatistics();

            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        //Scroll to the top when post was published
        if(requestCode == CreatePanelView.REQ_CREATE_FORM &&
                Activity.RESULT_OK == resultCode &&
                null != this.eventPostsListFragment) {

            this.eventPostsListFragment.scrollToUp();
        }
    }

    @Override
    protected void onDestroy() {

        // The visit-history insert runs here only when isOnBack() is false. onBackPressed makes
        // its own call on the back path.
        if(!isOnBack()) {

            //Reset statistics
            resetStatistics();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();

        //Resume stream updates
        this.streamManager.onActivityResume();
    }

    /**
     * super is not called, so nothing is added to outState from this class.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        //State is intentionally not saved
    }

    @Override
    protected Fragment createPageFragment() {

        this.eventPostsListFragment = EventPostsListFragment.create(this.localId, this.remoteId);

        return this.eventPostsListFragment;
    }

    private void resetStatistics() {

        // Uses token 0, no cookie and null values. The target URI is built from the table name and
        // the remote event id.
        this.loader.startInsert(0, null, GlomperStore.contentUri("user_visit_history_events_posts", this.remoteId), null);
    }

    public StreamAsyncQueryHandler getStreamLoader() {

        return this.loader;
    }

    public StreamManager getStreamManager() {

        return this.streamManager;
    }

    @Override
    public void setScrollableArea(View... views) {

        super.setScrollableArea(views);
    }

    /**
     * Show single event details
     * @param context
     * @param localEventId local event identifier
     * @param remoteEventId Optional remote identifier
     */
    public static void start(Context context, long localEventId, long remoteEventId) {

        // A non-positive local id starts nothing and returns silently. The remote id is optional:
        // when it is 0 or less the extra is left out.
        if(localEventId > 0) {

            Intent intent = new Intent(context, EventDetailsListActivity.class);
            intent.putExtra(EVENT_ID_EXTRA, localEventId);

            //Save optional remote data
            if(remoteEventId > 0) {

                intent.putExtra(EVENT_REMOTE_ID_EXTRA, remoteEventId);
            }

            context.startActivity(intent);
        }
    }
}
