/*
 * Serializes stream loading for list fragments: a fragment must hold the manager as its client
 * before it starts a network command, and the command's ResultReceiver callback later clears
 * progress and releases it. A load asked for while another fragment holds the manager is stored as
 * a snapshot and replayed when that holder releases. A broadcast receiver, registered from
 * activity resume to activity pause, follows periodic refreshes run by SchedulerService and shows
 * their progress on the selected fragment. The selected fragment and the client are tracked
 * separately, so a periodic refresh can report to one tab while another tab holds the manager.
 */
package com.quanolor.event.ui.activities.streams;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.SchedulerService;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.tabs.GetAllEventsCommand;
import com.quanolor.event.network.commands.tabs.GetEventFeedCommand;
import com.quanolor.event.network.commands.tabs.GetFeedCommand2;
import com.quanolor.event.network.commands.tabs.GetSubscriptionCommand;
import com.quanolor.event.network.commands.tabs.GetUserFeedCommand;
import com.quanolor.event.store.Storage;
import com.quanolor.event.streams.StreamMode;

public class StreamManager {
    private final GlomperLogger log = GlomperLogger.getLogger();
    private final Activity context;
    /**
     * Guards unregisterReceiver, so a pause with no matching resume does not unregister a receiver
     * that was never registered, which Android rejects with an exception.
     */
    private boolean refreshReciverRegistered;
    private IAutoRefreshList selected = null; //selected tab, which should be used by periodic autorefresh to receive notifications
    /**
     * Null means the manager is free; acquire sets it only when null and release clears it only
     * for the same fragment.
     */
    private IAutoRefreshList client = null; //selected tab, which holds StreamManager and listen to its notifications
    /**
     * Created on the constructing thread's looper; all three ResultReceivers post their results
     * through it, so their callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set on pause and consumed by whichever of onActivityResult or onActivityResume runs first,
     * so the client's spinner is restored only once.
     */
    private boolean wasPaused;
    /**
     * Set when refresh starts the service itself; that refresh has already shown progress, so the
     * next START broadcast clears this flag instead of calling setProgress again.
     */
    private boolean refreshServiceStart;
    /**
     * True from a START broadcast, while a fragment is selected, until FINISH; FINISH hides
     * progress only when it is set, and a pause clears it.
     */
    private boolean isRefreshProgress;
    /**
     * Pending request and its fragment are written and cleared together; release replays the
     * request only while it is non-null.
     */
    private LoadCommandInfo lastLoadCommandInfo;
    private IAutoRefreshList lastLoadFragment;

    public StreamManager(Activity context) {
        this.context = context;
    }

    private Activity getActivity() {
        return context;
    }

    /**
     * Restores the progress display on a fragment that still held the manager when the activity
     * was paused.
     */
    public void onActivityResult() {
        if(wasPaused && client != null)   client.setProgress(true, false);
        wasPaused = false;
    }
    /**
     * Registers for both the START and the FINISH actions in one filter; refresh broadcasts sent
     * while paused are not received.
     */
    public void onActivityResume() {
        //subscribe to refresh service
        IntentFilter filter = new IntentFilter();
        filter.addAction(SchedulerService.ACTION_REFRESH_NOTIFY_START);
        filter.addAction(SchedulerService.ACTION_REFRESH_NOTIFY_FINISH);
        context.registerReceiver(refreshNotifyReceiver, filter);
        refreshReciverRegistered = true;
        if(wasPaused && client != null)   client.setProgress(true, false);
        wasPaused = false;
    }

    void onFragmentResume(IAutoRefreshList fragment) {
    }

    void onFragmentPause(IAutoRefreshList fragment) {
    }


    /**
     * Clearing isRefreshProgress means a FINISH seen after the next resume hides progress only if
     * a new START came first.
     */
    public void onActivityPause() {
        if(refreshReciverRegistered)
            context.unregisterReceiver(refreshNotifyReceiver);
        refreshReciverRegistered = false;

        wasPaused = true;
        isRefreshProgress = false;
    }

    /**
     * Only changes the broadcast target; it does not touch the client lock.
     */
    void setSelected(IAutoRefreshList selected) {
        boolean fragmentChanged = (this.selected != null && this.selected != selected);
        this.selected = selected;
        log.d("StreamManager: setSelected(%s)", selected);
    }

    /**
     * Clears only when the caller is still the selection, so a late call from an old tab does not
     * drop a newer one.
     */
    void clearSelected(IAutoRefreshList selected) {
        if(this.selected == selected)
            this.selected = null;
    }

    /**
     * Identity check; does not take the lock, unlike acquire.
     */
    private boolean hasLock(IAutoRefreshList fragment) {
        boolean ret = this.client == fragment;
        log.d("StreamManager: hasLock=%s", ret);
        return ret;
    }

    /**
     * Not reentrant: if the same fragment already holds the manager this returns false, so a
     * second load from it is deferred like any other.
     */
    private boolean acquire(IAutoRefreshList fragment) {
        boolean ret = false;

        if(this.client == null) {
            this.client = fragment;
            ret = true;
        }

        log.d("StreamManager: acquire %s: %s; client=%s", ret, fragment, this.client);
        return ret;
    }

    /**
     * Returns true when the caller held the manager, or when nobody held it, which is logged with
     * a stack trace; a call from a non-holder returns false and keeps the lock. Example: A loads
     * and acquires, B loads and is deferred, A's result calls release(A), which runs load(B,
     * true).
     */
    boolean release(IAutoRefreshList fragment) {
        log.d("StreamManager: release: %s; client=%s", fragment, this.client);
        boolean ret = false;
        if(this.client == fragment) {
            this.client = null;
            ret = true;
        }
        else if(this.client == null) {
            log.w(new Exception(), "Releasing StreamManager without acquiring it first: %s", fragment.getStreamId());
            ret = true;
        }

        //run a load that was deferred while the manager was held
        if(ret && lastLoadCommandInfo != null) {
            load(lastLoadFragment, true);
        }

        return ret;
    }

    /**
     * Loads data for the fragment.
     * If the manager is held by another fragment, the request is remembered and run on release.
     *
     * @return true if loading can be started
     */
    public boolean load(IAutoRefreshList fragment) {
        return load(fragment, false);
    }

    /**
     * With useLastLoadCommandInfo true the stored snapshot is used and the fragment argument only
     * takes the lock; if that acquire fails, the pending request stays stored.
     */
    public boolean load(IAutoRefreshList fragment, boolean useLastLoadCommandInfo) {
        boolean ret = false;
        if(acquire(fragment)) {
            ret = true;
            log.d("StreamManager: load");
            client.setProgress(true);

            LoadCommandInfo loadCommandInfo;
            if(useLastLoadCommandInfo) {
                loadCommandInfo = lastLoadCommandInfo;
            }
            else {
                // Snapshot of the fragment's values at the moment of the call, so a deferred load
                // uses what was asked for, not later state.
                loadCommandInfo = new LoadCommandInfo(fragment.getMode(), fragment.getStreamId(), fragment.getFilter(), fragment.getLocalPostId(), fragment.getRemotePostId(), fragment.isGroup());
            }

            // Order matters: EVENTS and EVENT_FEED first, then any other non-NORMAL mode as a user
            // feed, and only NORMAL splits on isGroup; every branch reports to firstLoadReceiver.
            if(loadCommandInfo.getStreamMode() == StreamMode.EVENTS)
            {
                int count = 50;
                new GetAllEventsCommand(loadCommandInfo.getStreamId(), loadCommandInfo.getFilter(), count, 0, true, firstLoadReceiver).start(getActivity());

            }
            else if(loadCommandInfo.getStreamMode() == StreamMode.EVENT_FEED)
            {
                new GetEventFeedCommand(loadCommandInfo.getLocalPostId(), loadCommandInfo.getRemotePostId(), -1, true, -1, firstLoadReceiver).start(getActivity());
            }
            else if(loadCommandInfo.getStreamMode() != StreamMode.NORMAL)
            {
                new GetUserFeedCommand(loadCommandInfo.getLocalPostId(), 0, true, -1, loadCommandInfo.getStreamMode(), firstLoadReceiver).start(getActivity());
            }
            else if(loadCommandInfo.isGroup())
            {
                new GetSubscriptionCommand(true, 20, firstLoadReceiver).start(getActivity());
            }
            else
            {
                new GetFeedCommand2(loadCommandInfo.getStreamId(), false, firstLoadReceiver).start(getActivity());
            }

            // Pending request is cleared only once its replay has started, so a failed replay
            // keeps it for the next release.
            if(useLastLoadCommandInfo) {
                lastLoadCommandInfo = null;
                lastLoadFragment = null;
            }
        }
        else if(!useLastLoadCommandInfo) {
            lastLoadFragment = fragment;
            lastLoadCommandInfo = new LoadCommandInfo(fragment.getMode(), fragment.getStreamId(), fragment.getFilter(), fragment.getLocalPostId(), fragment.getRemotePostId(), fragment.isGroup());
        }
        return ret;
    }

    /**
     * Immutable copy of the fragment fields a load needs, used to replay a deferred load.
     */
    private class LoadCommandInfo {
        private final StreamMode streamMode;
        private final long streamId;
        private final String filter;
        private final long localPostId;
        private final long remotePostId;
        private final boolean isGroup;

        public LoadCommandInfo(StreamMode streamMode, long streamId, String filter, long localPostId, long remotePostId, boolean isGroup) {
            this.streamMode = streamMode;
            this.streamId = streamId;
            this.filter = filter;
            this.localPostId = localPostId;
            this.remotePostId = remotePostId;
            this.isGroup = isGroup;
        }

        public StreamMode getStreamMode() {
            return streamMode;
        }

        public long getStreamId() {
            return streamId;
        }

        public String getFilter() {
            return filter;
        }

        public long getLocalPostId() {
            return localPostId;
        }

        public long getRemotePostId() {
            return remotePostId;
        }

        public boolean isGroup() {
            return isGroup;
        }
    }

    /**
     * Does not acquire; it continues under the lock already held from load, and its result goes
     * back to firstLoadReceiver, which may chain again while hasMore is true.
     */
    private boolean loadRemaining(IAutoRefreshList fragment) {
        boolean ret = false;
        if(hasLock(fragment)) {
            ret = true;
            log.d("StreamManager: load remaining");

            if(fragment.getMode() == StreamMode.EVENTS) {
                    new GetAllEventsCommand(fragment.getStreamId(), fragment.getFilter(), 50, -1, true, firstLoadReceiver).start(getActivity());
            }
            else if(fragment.getMode() == StreamMode.NORMAL) {
                new GetSubscriptionCommand(true, 20, firstLoadReceiver).start(getActivity());
            }
            else if(fragment.getMode() == StreamMode.EVENT_FEED)
            {
                new GetEventFeedCommand(fragment.getLocalPostId(), fragment.getRemotePostId(), -1, true, -1, firstLoadReceiver).start(getActivity());
            }
            else {
                new GetUserFeedCommand(fragment.getLocalPostId(), -1, true, 20, fragment.getMode(), firstLoadReceiver).start(getActivity());
            }
        }
        return ret;
    }

    /**
     * Results go to loadNewReceiver, which releases the lock; unlike load, a refused refresh is
     * not remembered.
     */
    public boolean refresh(IAutoRefreshList fragment) {
        boolean ret = false;
        if(acquire(fragment)) {
            ret = true;
            log.d("StreamManager: refresh");
            client.setProgress(true);
            client.hideNoPostMsg();

            long id = fragment.getStreamId();
            log.d("StreamManager: refresh id=%d", id);

            if(fragment.getMode() == StreamMode.EVENTS) {
                new GetAllEventsCommand(fragment.getStreamId(), fragment.getFilter(), 50, 0, true, loadNewReceiver).start(getActivity());
            }
            else if(fragment.getMode() == StreamMode.EVENT_FEED)
            {
                new GetEventFeedCommand(fragment.getLocalPostId(), fragment.getRemotePostId(), -1, true, -1, loadNewReceiver).start(getActivity());
            }
            else if(fragment.getMode() != StreamMode.NORMAL) {
                new GetUserFeedCommand(fragment.getLocalPostId(), -1, true, 20, fragment.getMode(), loadNewReceiver).start(getActivity());
            }
            else if(fragment.isGroup()) {
                // Group refresh is handed to SchedulerService: the fragment becomes the broadcast
                // target and the lock is released at once, which may also run a deferred load;
                // later progress comes from refreshNotifyReceiver.
                Bundle bundle = new Bundle();
                bundle.putBoolean("notify", true);
                SchedulerService.start(context, SchedulerService.ACTION_REFRESH_SUBSCRIPTION, bundle);
                refreshServiceStart = true;
                setSelected(fragment);
                release(fragment);
            }
            else {
                new GetFeedCommand2(id, true, loadNewReceiver).start(getActivity());
            }
        }
        return ret;
    }

    /**
     * A refused call is logged and dropped, not deferred.
     */
    boolean loadOlder(IAutoRefreshList fragment) {
        boolean ret = false;

        if(acquire(fragment)) {
            ret = true;
            client.setProgress(true);
            log.d("StreamManager: load older streamId=%s", fragment.getStreamId());
            if(fragment.getMode() == StreamMode.EVENTS) {
                new GetAllEventsCommand(fragment.getStreamId(), fragment.getFilter(), 50, -1, false, loadOlderReceiver).start(getActivity());
            }
            else if(fragment.getMode() == StreamMode.EVENT_FEED)
            {
                new GetEventFeedCommand(fragment.getLocalPostId(), fragment.getRemotePostId(), -1, false, -1, loadOlderReceiver).start(getActivity());
            }
            else if(fragment.getMode() == StreamMode.NORMAL) {
                new GetSubscriptionCommand(false, 20, loadOlderReceiver).start(getActivity());
            }
            else {
                new GetUserFeedCommand(fragment.getLocalPostId(), -1, false, 20, fragment.getMode(), loadOlderReceiver).start(getActivity());
            }

        }
        else {
            log.d("StreamManager: load older ignore");
        }
        return ret;
    }

    /**
     * Acts only while a fragment is selected; broadcasts with no selection are ignored.
     */
    private final BroadcastReceiver refreshNotifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(SchedulerService.ACTION_REFRESH_NOTIFY_START.equals(action)) {
                if(selected != null) {
                    log.d("StreamManager: refreshNotifyReceiver.onReceive: periodic refresh notification, selected %s", selected);
                    isRefreshProgress = true;
                    if(refreshServiceStart) {
                        refreshServiceStart = false;
                    }
                    else {
                        selected.setProgress(true);
                    }
                }
            }
            else if(SchedulerService.ACTION_REFRESH_NOTIFY_FINISH.equals(action)) {
                if(selected != null) {
                    log.d("StreamManager: refreshNotifyReceiver.onReceive: complete");
                    if(isRefreshProgress) {
                        selected.setProgress(false);
                        isRefreshProgress = false;
                    }
                    Storage.saveLastStreamUdpateTime(context);

                    // A missing code falls back to RESULT_EXCEPTION, so it is treated as a failure
                    // and the data bundle is not read.
                    int code = intent.getIntExtra(SchedulerService.EXTRA_REFRESH_NOTIFY_CODE, ServiceCommand.RESULT_EXCEPTION);
                    Bundle data = intent.getParcelableExtra(SchedulerService.EXTRA_REFRESH_NOTIFY_DATA);

                    if(ServiceCommand.RESULT_OK == code) {
                        // Counts are only logged; -1 marks a missing key.
                        int size = data.getInt("count", -1);
                        int newSize = data.getInt("new", -1);
                        log.d("StreamManager: refreshNotifyReceiver.onReceive: count=%d new=%d", size, newSize);
                    }
                }
            }
            else {
                log.w("StreamManager: unsupported action: %s", intent);
            }
        }
    };

    /**
     * On success with hasMore the lock stays held and loadRemaining chains another page; otherwise
     * the client is told the first load ended and released. On failure progress is hidden and the
     * client released, which can start a deferred load.
     */
    private final ResultReceiver firstLoadReceiver = new ResultReceiver(handler) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            log.d("StreamManager: firstLoadReceiver.onReceiveResult: resultCode=%d", resultCode);

            if(ServiceCommand.RESULT_OK == resultCode) {
                // Update time is saved for NORMAL streams or when no client is left.
                if (client == null || client.getMode() == StreamMode.NORMAL) {
                    Storage.saveLastStreamUdpateTime(context);
                }
                int size = resultData.getInt("count", -1);
                int newSize = resultData.getInt("new", -1);
                log.d("StreamManager: firstLoadReceiver.onReceiveResult: count=%d new=%d", size, newSize);

                boolean hasMore = resultData.getBoolean("hasMore", false);
                if(hasMore) {
                    log.d("StreamManager: has more items, loading further");
                    loadRemaining(client);
                }
                else {
                    if(client != null) {
                        client.onFirstLoaded(false);
                        release(client);
                    }
                }
            }
            else {
                if(client != null) {
                    client.setProgress(false);
                    release(client);
                }
            }
        }
    };

    /**
     * Saves the update time whatever the result code; with no client nothing is released.
     */
    private final ResultReceiver loadNewReceiver = new ResultReceiver(handler) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            log.d("StreamManager: loadNewReceiver.onReceiveResult: resultCode=%d", resultCode);

            Storage.saveLastStreamUdpateTime(context);

            if(client != null) {
                client.setProgress(false);

                if(ServiceCommand.RESULT_OK == resultCode) {
                    int size = resultData.getInt("count", -1);
                    int newSize = resultData.getInt("new", -1);
                    log.d("StreamManager: loadNewReceiver.onReceiveResult: count=%d new=%d", size, newSize);
                }
                release(client);
            }
        }
    };

    /**
     * Update time is saved for NORMAL and EVENTS clients or when no client is left, before the
     * null check returns.
     */
    private final ResultReceiver loadOlderReceiver = new ResultReceiver(handler) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            log.d("StreamManager: loadOlderReceiver.onReceiveResult: resultCode=%d resultData=%s", resultCode, resultData);

            if(client == null || client.getMode() == StreamMode.NORMAL || client.getMode() == StreamMode.EVENTS) {
                Storage.saveLastStreamUdpateTime(context);
            }

            if(client == null) {
                log.d("StreamManager: loadOlderReceiver.onReceiveResult: client is null");
                return;
            }

            if(ServiceCommand.RESULT_OK == resultCode) {
                // A missing key defaults to true, meaning more may follow; hasMore false gives
                // onOlderLoaded(true), while a failed load always passes false.
                boolean hasMore = resultData.getBoolean("hasMore", true);
                client.onOlderLoaded(!hasMore);
            }
            else {
                client.onOlderLoaded(false);
            }

            release(client);
        }
    };
}
