/*
 * Shows a pull-to-refresh list of stream posts read from the app's content provider inside a
 * MapFragment, and drives loading of newer and older pages through a StreamManager taken from the
 * host activity. onActivityCreated reads the arguments bundle through init; onStart then issues
 * the posts query (token 16) through the shared StreamAsyncQueryHandler, whose results come back
 * in onStreamsQueryComplete, or in onMetadataQueryComplete for the metadata query (token 32). A
 * State value is moved between UNKNOWN, READY, LOADING_NEW and LOADING_OLD by the ContentObserver
 * registered in onResume, by onFirstLoaded and onOlderLoaded, by pull-to-refresh and by the scroll
 * listener that asks for older posts at the list bottom. Two counters keep the header spinner and
 * the full-list progress view visible until every start has had a stop. Subclasses supply the
 * layout and adapter and may narrow the query through the protected hooks.
 */
package com.quanolor.event.ui.activities.streams;

import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.MapFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.R;
import com.quanolor.event.network.commands.AsyncRatingCommand;
import com.quanolor.event.network.commands.RatingCommand;
import com.quanolor.event.network.commands.tabs.GetAllEventsCommand;
import com.quanolor.event.network.commands.tabs.GetEventFeedCommand;
import com.quanolor.event.network.commands.tabs.GetSubscriptionCommand;
import com.quanolor.event.network.commands.tabs.GetUserFeedCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.format.DateToDescription;
import com.markupartist.android.widget.PullToRefreshListView;

public abstract class AbsAutoRefreshListMapFragment extends MapFragment implements IAutoRefreshList {

    /**
     * UNKNOWN holds from setup until a result or change settles it, READY is idle, LOADING_NEW
     * covers a pull or timed refresh, and LOADING_OLD covers a request for an older page started
     * from scrolling.
     */
    private enum State {UNKNOWN, READY, LOADING_NEW, LOADING_OLD}

    /**
     * Each ARG_ key below is this package name plus a suffix.
     */
    private static final String PACKAGE = AbsAutoRefreshListMapFragment.class.getPackage().getName();
    private static final GlomperLogger log = GlomperLogger.getLogger();

    /**
     * The key suffix reads ARG_STREAM_LOADER, but init reads the stream id as a long from it.
     */
    protected static final String ARG_STREAM_ID_LONG = PACKAGE + ".ARG_STREAM_LOADER";

    protected static final String ARG_PAGER_POSITION_INT = PACKAGE + ".ARG_PAGER_POSITION_INT";
    protected static final String ARG_USER_IDS_STRING = PACKAGE + ".ARG_USER_IDS_STRING";
    protected static final String ARG_IS_GROUP_BOOL = PACKAGE + ".ARG_IS_GROUP_BOOL";
    protected static final String ARG_FILTERS_STRING = PACKAGE + ".ARG_FILTERS_STRING";
    protected static final String ARG_FEED_MODE_ENUM = PACKAGE + ".ARG_FEED_MODE_ENUM";
    protected static final String ARG_IS_FAVORITE = PACKAGE + ".ARG_IS_FAVORITE";

    private long streamId;
    private int position;
    private boolean group;
    private String userIds;
    /**
     * Built from ARG_FILTERS_STRING; a non-empty array makes loadContent use getSelection instead
     * of the stream and mode branches.
     */
    protected StreamFilters.Filter[] filters;
    private PullToRefreshListView listView;

    /**
     * -1 means no update time is known yet, which onResume treats as due for a refresh.
     */
    private long updatedAt = -1;

    private State state = State.UNKNOWN;
    private View progress;
    private View noItems;

    private ScrollableAdapter adapter;

    /**
     * 300000 ms is five minutes; onResume refreshes a NORMAL, non-favorite stream whose update
     * time is older than this.
     */
    private static final int MAX_REFRESH_PERIOD_IN_MS = 300000;
    private DateToDescription dateFormat;
    private Uri uriMetadataPosts;
    private StreamMode mode = StreamMode.NORMAL;
    private LazyImageBinderAsync2 imageBinder;
    private StreamAsyncQueryHandler loader;
    private StreamManager manager;

    private View footer;
    private View footerEndOfStream;
    /**
     * Set true after either the loading footer or the end-of-stream footer is attached; while
     * true, addLoadingFooter adds nothing.
     */
    private boolean footerAdded = false;
    /**
     * Saved from the list in onPause and restored in onResume.
     */
    private Parcelable listState = null;

    protected boolean isFavorite;

    public PullToRefreshListView getListView() {
        return listView;
    }

    public long getStreamId() {
        return streamId;
    }

    public boolean isGroup() {
        return group;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Parses userIds as one long; anything that is not a plain number, such as "12,15" or null,
     * throws NumberFormatException and leaves -1.
     */
    public long getLocalPostId() {
        long userId = -1;
        try {
            userId = Long.parseLong(userIds);
        } catch (NumberFormatException e) {
        }
        return userId;
    }

    public long getRemotePostId() {
        // Always 0 here.
        return 0;
    }


    /**
     * A Handler created without a Looper binds to the constructing thread's Looper, so the
     * observer's onChange runs on that thread.
     */
    private final Handler handler = new Handler();
    private final ContentObserver observer = new ContentObserver(handler) {

        // Records the change time and closes out any load in progress; READY has no case, so a
        // change while idle only updates the time and the empty message.
        public void onChange(boolean selfChange) {
            log.d("STREAM: ContentObserver.onChange %s ; " + state, streamId);
            updatedAt = System.currentTimeMillis();
            // Runs before the state changes, so in UNKNOWN it leaves the empty message untouched.
            setupNoItemsMessage();
            switch (state) {
                case UNKNOWN:
                    setListProgress(false);
                    break;

                // An older page arrived: back to READY and drop the loading footer without adding
                // the end marker.
                case LOADING_OLD:
                    state = State.READY;
                    removeLoadingFooter(false);
                    break;

                case LOADING_NEW:
                    // Ends the pull animation, re-shows the header spinner if starts are still
                    // outstanding, and stamps the new update time.
                    listView.onRefreshComplete();
                    checkProgress();
                    listView.setLastUpdated(dateFormat.dateFormatFmt(updatedAt));
                    state = State.READY;
                    break;
            }
        }
    };

    /**
     * Must run before anything reads loader, manager or mode. StreamMode.valueOf throws when the
     * mode argument is missing or names no constant, so every bundle needs ARG_FEED_MODE_ENUM.
     */
    private void init(StreamAsyncQueryHandler loader, StreamManager manager, Bundle args) {
        this.loader = loader;
        this.manager = manager;

        Bundle state = args;
        streamId = state.getLong(ARG_STREAM_ID_LONG);
        position = state.getInt(ARG_PAGER_POSITION_INT);
        group = state.getBoolean(ARG_IS_GROUP_BOOL);
        userIds = state.getString(ARG_USER_IDS_STRING);
        prepareFilters(state.getString(ARG_FILTERS_STRING));
        mode = StreamMode.valueOf(state.getString(ARG_FEED_MODE_ENUM));
        isFavorite = state.getBoolean(ARG_IS_FAVORITE);

        // Fixed metadata URI that startMetadataQuery queries.
        uriMetadataPosts = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "metadata/info/posts_0");
        initSubArguments(state);
    }

    protected StreamAsyncQueryHandler getStreamLoader() {
        return loader;
    }

    /**
     * Overridable; the default turns the serialized filter string into the filters array.
     */
    protected void prepareFilters(String filters) {
        this.filters = StreamFilters.build(filters);
    }

    /**
     * Runs last in init, after every base field has been read from the bundle.
     */
    protected void initSubArguments(Bundle state) {
    }

    protected StreamManager getManager() {
        return manager;
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The subclass layout must contain list_progress, message_empty and an android.R.id.list
        // that is a PullToRefreshListView, or the casts and lookups below fail.
        View v = inflater.inflate(getLayout(), container, false);

        progress = v.findViewById(R.id.list_progress);
        noItems = v.findViewById(R.id.message_empty);

        listView = (PullToRefreshListView) v.findViewById(android.R.id.list);
        // A zero cache colour hint and a transparent selector drawable stop the list painting its
        // own backgrounds over the rows.
        listView.getListView().setCacheColorHint(0);
        listView.getListView().setSelector(new ColorDrawable(0));
        listView.getListView().setSmoothScrollbarEnabled(false);
        listView.getListView().setFastScrollEnabled(true);

        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            public void onRefresh() {
                // Marks a pull refresh; if the manager declines it, the pull animation and state
                // are undone at once.
                state = State.LOADING_NEW;
                if (!manager.refresh(AbsAutoRefreshListMapFragment.this)) {
                    listView.onRefreshComplete();
                    checkProgress();
                    state = State.READY;
                }
            }
        });

        listView.setOnItemClickListener(onClickListener);
        return v;
    }

    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must implement StreamFragmentownerDelegate; it supplies the loader and
        // manager that init stores.
        if (!(getActivity() instanceof StreamFragmentownerDelegate)) {
            throw new IllegalArgumentException("onAttach(" + getActivity().getClass().getName()
                    + "), expected instance of" + StreamFragmentownerDelegate.class.getName());
        }
        StreamFragmentownerDelegate parent = (StreamFragmentownerDelegate) getActivity();
        init(parent.getStreamLoader(), parent.getStreamManager(), getArguments());

        dateFormat = new DateToDescription(getActivity());
        footer = LayoutInflater.from(getActivity()).inflate(getFooterLoadingLayout(), null);
        footerEndOfStream = LayoutInflater.from(getActivity()).inflate(getFooterEndOfStreamLayout(), null);
        ((TextView) footerEndOfStream.findViewById(R.id.no_more_posts)).setText(getNoMoreText());
        // Older pages load from scrolling only when group is true and isListenScroll returns true,
        // since the scroll listener is attached only then.
        if (group && isListenScroll()) {
            listView.setOnScrollListener(scrollListener);
        }
        if (isFavorite) {
            // Favorite lists cannot be pulled to refresh.
            listView.setCanPullDownToRefresh(false);
        }

        // Reset on every activity creation so the first query result is handled as initial.
        state = State.UNKNOWN;

        imageBinder = new LazyImageBinderAsync2(getActivity());
        adapter = creaetAdapter();
        adapter.setOnChangedListener(new ScrollableAdapter.ContentChangedListener() {

            public void onContentChanged() {
                AbsAutoRefreshListMapFragment.this.onContentChanged();
            }
        });
        // The loading footer is attached while the adapter is set and detached right after;
        // removeLoadingFooter(false) then calls setupNoItemsMessage, which does nothing while
        // state is UNKNOWN.
        addLoadingFooter();
        listView.setAdapter(adapter);
        removeLoadingFooter(false);

        log.d("Setup completed for stream %d", streamId);
    }

    /**
     * Clears the full-list progress and the empty message only once the adapter has at least one
     * row.
     */
    protected void onContentChanged() {
        if (getAdapter() != null && getAdapter().getCount() != 0) {
            setListProgress(false);
            hideNoPostMsg();
        }
    }


    protected int getNoMoreText() {
        return R.string.no_more_posts;
    }

    protected boolean isListenScroll() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        imageBinder.onStart();

        // The posts query is reissued each time the fragment starts.
        loadContent();
    }

    @Override
    public void onStop() {
        super.onStop();
        imageBinder.onStop();
    }

    // 16 is the token of the streams query
    protected void loadContent() {
        log.d("EventsListFragment: loadContent()");
        // A pending posts query that is cancelled never completes, so its spinner start is
        // released here to keep the counter balanced.
        if (loader.cancelOperation(16) > 0) {
            setProgress(false, false);
        }
        // The filter branch does not call setProgress(true), unlike every other branch, so no
        // header spinner start is counted for it.
        if (filters != null && filters.length > 0) {
            loader.startQuery(16, this, GlomperStore.contentUri("stream/view"),
                    null, getSelection(), getSelectionArgs(), "posts.last_id DESC");

        } else {
            // A positive streamId means a subscription: a group lists top-level posts by the
            // listed users, otherwise the feed URI carries the stream id.
            if (streamId > 0) {

                if (group) {
                    loader.startQuery(16, this, GlomperStore.contentUri("stream/view"),
                            null, "posts.original_id is null and posts.user_id in (" + userIds + ")", null,
                            "posts.last_id DESC");
                } else {
                    loader.startQuery(16, this, ContentUris.withAppendedId(
                            GlomperStore.contentUri("_feeds"), streamId), null, "posts.original_id is null", null,
                            "posts.last_id DESC");
                }
            } else {

                // With no stream id, the mode picks the selection; USER_PLANS_FEED keeps posts
                // whose start_date is at or after the current time in milliseconds.
                if (mode == StreamMode.USER_EVENTS_FEED) {
                    loader.startQuery(16, this, GlomperStore.contentUri("stream/view"),
                            null, "posts.original_id is null and posts.user_id in (" + userIds + ") and posts.is_event = 1",
                            null, getOrder());
                } else if (mode == StreamMode.USER_PLANS_FEED) {
                    loader.startQuery(16, this, GlomperStore.contentUri("stream/view"),
                            null, "posts.original_id is null and posts.user_id in (" + userIds + ") and posts.start_date >= " + System.currentTimeMillis(),
                            null, "posts.last_id DESC");
                } else if (mode == StreamMode.EVENT_FEED) {
                    loader.startQuery(16, this, GlomperStore.contentUri("stream/view"),
                            null, "posts.original_id is null and posts.event_id in (" + userIds + ")", null, "posts.last_id DESC");
                } else if (mode == StreamMode.PLACES_FEED || mode == StreamMode.USER_POSTS_FEED) {

                    // For userIds "3,7" this builds "posts.original_id is null and posts.place_id
                    // in (3,7)" in PLACES_FEED, or the same with user_id in USER_POSTS_FEED.
                    loader.startQuery(16, this, GlomperStore.contentUri("stream/view"),
                            null, "posts.original_id is null and posts." + ((mode == StreamMode.PLACES_FEED) ? "place_id" : "user_id")
                                    + " in (" + userIds + ")"
                            , null, "posts.last_id DESC");

                } else if (mode == StreamMode.EVENTS) {
                    // EVENTS adds the subclass fragment to the URI and takes selection, arguments
                    // and order from the hooks.
                    loader.startQuery(16, this,
                            GlomperStore.contentUriWithFragment("stream/view", getEventQueryFragment()),
                            null, getSelection(), getSelectionArgs(), getOrder());
                } else {
                    // NORMAL and any other mode list every top-level post, that is, every post
                    // whose original_id is null.
                    loader.startQuery(16, this, GlomperStore.contentUri("stream/view"),
                            null, "posts.original_id is null", null, "posts.last_id DESC");
                }
            }
            setProgress(true);
        }
    }

    protected String getOrder() {
        return "posts.last_id DESC";
    }

    /**
     * Without filters, EVENTS gets "posts.is_event = 1 " followed by getEventAdditionalSelection,
     * and every other mode gets an empty selection. An override's extra text is appended directly,
     * so it must continue the clause, for example by starting with "and".
     */
    protected String getSelection() {
        if (filters == null || filters.length <= 0) {
            return (mode == StreamMode.EVENTS) ? "posts.is_event = 1 " + getEventAdditionalSelection() : "";
        } else {
            return StreamFilters.getSelection(filters) +
                    ((mode == StreamMode.EVENTS) ? getEventAdditionalSelection() : "");
        }
    }

    protected String[] getSelectionArgs() {
        return null;
    }

    protected String getEventQueryFragment() {
        return null;
    }


    protected String getEventAdditionalSelection() {
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();

        // The observed URI follows the mode: a NORMAL group listens on 0 instead of its stream id,
        // EVENTS always on 0, and EVENT_FEED and the remaining modes on the userIds string.
        Uri notifyUri;
        if (mode == StreamMode.NORMAL) {
            notifyUri = Uri.withAppendedPath(GetSubscriptionCommand.URI_NOTIFY,
                    Long.toString(!group ? streamId : 0));
        } else if (mode == StreamMode.EVENTS) {
            notifyUri = Uri.withAppendedPath(GetAllEventsCommand.URI_NOTIFY,
                    Long.toString(0));
        } else if (mode == StreamMode.EVENT_FEED) {
            notifyUri = Uri.withAppendedPath(GetEventFeedCommand.URI_NOTIFY,
                    userIds);
        } else {
            notifyUri = Uri.withAppendedPath(GetUserFeedCommand.URI_NOTIFY,
                    userIds);
        }
        // With notifyForDescendants false, only notifications on exactly this URI reach the
        // observer.
        getActivity().getContentResolver().registerContentObserver(notifyUri, false, observer);

        if (listState != null) {
            listView.onRestoreInstanceState(listState);
        }
        manager.onFragmentResume(this);
        // Refreshes a NORMAL, non-favorite stream that has no time yet or is stale; an update 6
        // minutes ago gives 360000 > 300000 and triggers it. If the manager refuses, the earlier
        // state is put back.
        if (mode == StreamMode.NORMAL && !isFavorite &&
                (updatedAt == -1
                        || -1 != updatedAt && (System.currentTimeMillis() - updatedAt) > MAX_REFRESH_PERIOD_IN_MS)) {
            log.d("StreamListFragment: time to refresh data");
            State previousState = state;
            state = State.LOADING_NEW;
            if (!manager.refresh(this)) {
                state = previousState;
            }
        }
        if (mode == StreamMode.NORMAL && !isFavorite) {
            // Replaces updatedAt with the stored stream update time when one is recorded.
            updateLastUpdateTime();
        }
    }

    @Override
    public void onPause() {
        // Unregisters the observer and saves the list position, mirroring onResume.
        manager.onFragmentPause(this);

        getActivity().getContentResolver().unregisterContentObserver(observer);

        listState = listView.onSaveInstanceState();
        // Both counters are zeroed before the stop calls, so both progress views are hidden
        // however many starts are still outstanding.
        smallProgressCounter = 0;
        progressCounter = 0;
        setListProgress(false);
        setProgress(false, false);

        // Subclasses that support the create panel have it closed on pause.
        if (this instanceof CreatePanelView.CreatePanelSupportedFragment) {
            ((CreatePanelView.CreatePanelSupportedFragment) this).closeCreatePanel();
        }
        super.onPause();
    }

    private void updateLastUpdateTime() {

        // A stored value of 0 means no time is recorded, and then the label and updatedAt are left
        // alone.
        long lastTime = Storage.getLastStreamUdpateTime(getActivity());
        if (lastTime != 0) {
            updatedAt = lastTime;
            listView.setLastUpdated(dateFormat.dateFormatFmt(updatedAt));
        }
    }

    private void addLoadingFooter() {
        log.d("STREAM: addLoadingFooter try");
        if (!footerAdded) {
            log.d("STREAM: addLoadingFooter added");
            listView.addFooterView(footer);
            footerAdded = true;
        }
    }

    /**
     * Only the loading footer is removed. With endOfStream the end-of-stream footer is added in
     * its place; otherwise the empty message is updated.
     */
    private void removeLoadingFooter(boolean endOfStream) {
        log.d("STREAM: removeLoadingFooter try");
        if (footerAdded) {
            log.d("STREAM: removeLoadingFooter removed");
            listView.removeFooterView(footer);
            footerAdded = false;
        }
        if (endOfStream) {
            log.d("STREAM: removeLoadingFooter add end");
            listView.addFooterView(footerEndOfStream);
            footerAdded = true;
        } else {
            setupNoItemsMessage();
        }
    }

    /**
     * Ends a first-page load: releases one spinner start, settles LOADING_NEW or UNKNOWN to READY
     * while leaving LOADING_OLD alone, and sets the footer from endOfStream.
     */
    public void onFirstLoaded(boolean endOfStream) {
        log.d("STREAM: onFirstLoaded: " + state);
        setProgress(false);
        if (state == State.LOADING_NEW || state == State.UNKNOWN) {
            state = State.READY;
        }
        removeLoadingFooter(endOfStream);
    }

    /**
     * Blocks scroll paging while true; the scroll listener sets it while an older request is
     * pending, and onOlderLoaded replaces it with the reported value.
     */
    private boolean endOfStream;

    /**
     * Records whether the stream has ended, releases one spinner start and returns LOADING_OLD to
     * READY before updating the footer.
     */
    public void onOlderLoaded(boolean endOfStream) {
        log.d("STREAM: onOlderLoaded: state=%s, endOfStream=%s", state, endOfStream);
        this.endOfStream = endOfStream;
        setProgress(false);
        if (state == State.LOADING_OLD) {
            state = State.READY;
        }
        removeLoadingFooter(endOfStream);
    }

    // 32 is the token of the posts metadata query
    private void startMetadataQuery() {
        // Same cancel-and-release pattern as loadContent; the new start is released in
        // onMetadataQueryComplete.
        if (loader.cancelOperation(32) > 0) {
            setProgress(false, false);
        }
        setProgress(true);
        loader.startQuery(32, this, uriMetadataPosts, null, null, null, null);
    }

    public void onStreamsQueryComplete(Cursor cursor) {
        // A result that arrives after the fragment has been detached is closed here, since no
        // activity manages it.
        if (getActivity() == null) {
            cursor.close();
            return;
        }
        log.d("STREAM: onStreamsQueryComplete: " + state);
        CursorAdapter adapter = listView.getCursorAdapter();
        if (adapter != null && adapter.getCursor() != null) {
            // The old cursor is released from the activity before the new one is managed, so the
            // activity's lifecycle handling follows only the current cursor.
            getActivity().stopManagingCursor(adapter.getCursor());
        }
        getActivity().startManagingCursor(cursor);
        listView.changeCursor(cursor);

        // Only UNKNOWN and READY act here; the loading states are settled by the observer or the
        // load callbacks.
        switch (state) {
            case UNKNOWN:
            case READY:
                State oldState = state;
                if (cursor.getCount() == 0) {
                    // An empty NORMAL stream queries metadata to decide whether to fetch from the
                    // server; other modes show the empty message only when already READY.
                    if (mode == StreamMode.NORMAL) {
                        startMetadataQuery();
                    } else if (state == State.READY) {
                        setListProgress(false);
                        setupNoItemsMessage();
                    }
                } else {
                    listView.onRefreshComplete();
                    checkProgress();
                    state = State.READY;
                }
                // The first result after setup in a non-general, non-favorite mode always asks the
                // manager to load, even when rows were found, as in USER_EVENTS_FEED.
                if (oldState == State.UNKNOWN && !isGeneralMode() && !isFavorite) {
                    manager.load(this);
                }
        }
        if (cursor.getCount() != 0) {
            setListProgress(false);
            hideNoPostMsg();
        }
        // Releases one header spinner start without refreshing the time label; the counter never
        // drops below zero.
        setProgress(false, false);
    }

    public void onMetadataQueryComplete(Cursor cursor) {
        // A metadata row means the stream was fetched before: its updated_at is kept, and UNKNOWN
        // or LOADING_OLD settles to READY, while any other state is only logged.
        if (cursor.moveToFirst()) {
            updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
            switch (state) {
                case UNKNOWN:
                    state = State.READY;
                    setupNoItemsMessage();
                    break;

                case LOADING_OLD:
                    state = State.READY;
                    break;

                default:
                    log.w(new IllegalStateException("Unexpected state in onMetadataQueryComplete: "
                                    + state),
                            "unexpcted state");
            }
        } else {
            // No metadata row means the stream was never fetched, so a load is requested unless it
            // is a favorite list.
            if (!isFavorite) {
                manager.load(this);
            }
        }
        setListProgress(false);
        setProgress(false, false);
        // This cursor is closed here, unlike the posts cursor, which the activity manages.
        cursor.close();
    }

    private void setupNoItemsMessage() {
        // The empty message is left as it is until state leaves UNKNOWN, then shown exactly when
        // the list has no rows.
        if (state != State.UNKNOWN) {
            noItems.setVisibility((listView.getCount() > 0) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Same as setProgress(inProgress, true), so stopping also refreshes the update label where
     * that applies.
     */
    public void setProgress(boolean inProgress) {
        setProgress(inProgress, true);
    }

    /**
     * Each start raises the counter and each stop lowers it, never below zero, and the spinner
     * hides only at zero: two starts and one stop keep it visible. Nothing changes while detached,
     * not even the counter.
     */
    public void setProgress(boolean inProgress, boolean updateTime) {
        if (getActivity() != null) {
            View view = listView.getLoadingView();
            if (view != null) {
                if (inProgress) {
                    smallProgressCounter++;
                    view.setVisibility(View.VISIBLE);
                } else {
                    if (smallProgressCounter > 0) {
                        smallProgressCounter--;
                    }
                    if (smallProgressCounter == 0) {
                        view.setVisibility(View.GONE);
                    }
                }
            }

            // Stopping in NORMAL or EVENTS mode for a non-favorite list reloads the last-update
            // label from storage.
            if (!inProgress && updateTime && isGeneralMode() && !isFavorite) {
                updateLastUpdateTime();
            }
        }
    }

    /**
     * Re-shows the header loading view when starts are still outstanding; called right after
     * onRefreshComplete.
     */
    private void checkProgress() {
        if (smallProgressCounter > 0) {
            listView.getLoadingView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a like or an unlike for the post with this id through the rating command.
     */
    private void likePost(final int postId, final boolean actionLike) {
        new AsyncRatingCommand(RatingCommand.ObjectType.POST, postId, -1,
                actionLike ? RatingCommand.Action.LIKE : RatingCommand.Action.UNLIKE, null).start(getActivity());
    }


    /**
     * Only like clicks act, and the long position argument is narrowed to int and used as the post
     * id.
     */
    public final PostStreamAdapter.OnStreamItemButtonsClickListener likeListener = new PostStreamAdapter.OnStreamItemButtonsClickListener() {

        public void onItemClick(View view, long position) {
        }


        public void onLikeClick(View view, long position, boolean isLiked) {
            likePost((int) position, isLiked);
        }

        public void onCommentslick(View view, long position) {
        }
    };

    private final AdapterView.OnItemClickListener onClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    };

    public void scrollToUp() {
        listView.setSelectionAfterHeaderView();
    }

    public void hideNoPostMsg() {
        noItems.setVisibility(View.GONE);
    }

    public StreamMode getMode() {
        return mode;
    }

    public LazyImageBinderAsync2 getImageBinder() {
        return imageBinder;
    }

    /**
     * NORMAL and EVENTS are the general modes, which use the stored update time and skip the
     * first-result load request.
     */
    private boolean isGeneralMode() {
        return mode == StreamMode.NORMAL || mode == StreamMode.EVENTS;
    }

    public ScrollableAdapter getAdapter() {
        return adapter;
    }

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        // Takes the cursor count at the first scroll event and again whenever an older page is
        // requested.
        private int lastKnownTotalCount = -1;

        public void onScrollStateChanged(AbsListView view, final int scrollState) {
            adapter.onScrollStateChanged(scrollState);
        }

        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                             final int totalItemCount) {

            // totalCount counts cursor rows only, while totalItemCount also counts header and
            // footer views.
            int totalCount = 0;
            if (listView.getCursorAdapter() != null) {
                totalCount = listView.getCursorAdapter().getCount();
            }
            if (totalItemCount == firstVisibleItem + visibleItemCount) {

                log.d("AbsAutoRefreshListMapFragment.scrollListener.onScroll(): state=%s totalItemCount=%d totalListItemsCount=%d visibleItemCount=%d endOfStream=%s",
                        state, Integer.valueOf(totalItemCount),
                        Integer.valueOf(totalCount),
                        Integer.valueOf(visibleItemCount),
                        Boolean.valueOf(endOfStream));
            }
            if (-1 == lastKnownTotalCount) {
                lastKnownTotalCount = totalCount;
            }

            // Requests older posts when idle, the last item is visible, the list is longer than
            // the screen and the end is not reached. For example, 20 items with the first visible
            // at 12 and 8 visible gives 20 == 12 + 8 and 8 < 20, so a request is made.
            if (State.READY == state && totalCount > 0
                    && totalItemCount == firstVisibleItem + visibleItemCount
                    && visibleItemCount < totalItemCount
                    && !endOfStream) {
                // When the manager accepts, endOfStream is set true so that further scroll events
                // make no repeat request before onOlderLoaded; state moves to LOADING_OLD and the
                // loading footer is shown.
                if (manager.loadOlder(AbsAutoRefreshListMapFragment.this)) {
                    endOfStream = true;
                    lastKnownTotalCount = totalCount;
                    log.d("AbsAutoRefreshListMapFragment.scrollListener.onScroll.loadOlder()");
                    state = State.LOADING_OLD;
                    addLoadingFooter();
                }
            }
        }
    };

    /**
     * Outstanding starts of the header loading spinner.
     */
    private int smallProgressCounter;

    /**
     * Uses the same counter rule as setProgress, but for the full-list progress view and
     * progressCounter.
     */
    protected void setListProgress(boolean isProgress) {
        if (isProgress) {
            progressCounter++;
            progress.setVisibility(View.VISIBLE);
        } else {
            if (progressCounter > 0) {
                progressCounter--;
            }
            if (progressCounter == 0) {
                progress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Outstanding starts of the full-list progress view.
     */
    private int progressCounter;

    /**
     * Overridable layout for the footer shown while older posts load.
     */
    protected int getFooterLoadingLayout() {
        return R.layout.loading_row;
    }

    /**
     * Overridable layout for the end footer; it must contain R.id.no_more_posts, which receives
     * getNoMoreText.
     */
    protected int getFooterEndOfStreamLayout() {
        return R.layout.end_of_stream_row;
    }

    /**
     * Supplies the adapter set on the list; its change listener routes to onContentChanged.
     */
    protected abstract ScrollableAdapter creaetAdapter();

    /**
     * Layout inflated in onCreateView; it must hold the list and the two status views looked up
     * there.
     */
    protected abstract int getLayout();

}
