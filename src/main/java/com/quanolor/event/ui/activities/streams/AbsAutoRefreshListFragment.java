/*
 * Shows a pull-to-refresh list of posts read from the content provider and keeps it in step with
 * network loads through a small state machine: UNKNOWN until the first result, READY, LOADING_NEW
 * during a pull or timed refresh, and LOADING_OLD while an older page is fetched. The owning
 * activity supplies the query handler and the stream manager. loadContent builds a posts query,
 * token 16, from the stream id, group flag and StreamMode, and onStreamsQueryComplete swaps the
 * returned cursor into the list. A ContentObserver, registered in onResume and removed in onPause,
 * closes whichever load is pending. onFirstLoaded and onOlderLoaded do the same for the manager's
 * first and older-page loads. A counter keeps the small loading indicator visible while any
 * started operation is still unbalanced.
 */
package com.quanolor.event.ui.activities.streams;

import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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

/**
 * Subclasses must supply the layout and the adapter. The order, footers, empty-list text, scroll
 * listening and event query pieces have defaults they may override.
 */
public abstract class AbsAutoRefreshListFragment extends Fragment implements IAutoRefreshList{

	/**
	 * The package-name prefix keeps these argument keys apart from other keys in the same Bundle.
	 */
	private static final String PACKAGE = AbsAutoRefreshListFragment.class.getPackage().getName();

	protected static final GlomperLogger log = GlomperLogger.getLogger();

	/**
	 * init reads these keys. ARG_FEED_MODE_ENUM must hold the exact name of a StreamMode constant,
	 * or StreamMode.valueOf throws while the activity is being created.
	 */
	protected static final String ARG_STREAM_ID_LONG = PACKAGE + ".ARG_STREAM_LOADER";
	protected static final String ARG_PAGER_POSITION_INT = PACKAGE + ".ARG_PAGER_POSITION_INT";
	protected static final String ARG_USER_IDS_STRING = PACKAGE + ".ARG_USER_IDS_STRING";
	protected static final String ARG_IS_GROUP_BOOL = PACKAGE + ".ARG_IS_GROUP_BOOL";
	protected static final String ARG_FILTERS_STRING = PACKAGE + ".ARG_FILTERS_STRING";
	protected static final String ARG_FEED_MODE_ENUM = PACKAGE + ".ARG_FEED_MODE_ENUM";

	private static enum State {
		UNKNOWN, READY, LOADING_NEW, LOADING_OLD
	}

	private long streamId;
	private String userIds;
	private int position;
	private StreamMode mode = StreamMode.NORMAL;
	private boolean group;
	/**
	 * Set to true as soon as an older page is requested, so scrolling cannot ask again;
	 * onOlderLoaded then stores the real value.
	 */
	private boolean endOfStream;
	/**
	 * -1 means the list has never been updated, which onResume treats as stale.
	 */
	private long updatedAt = -1;
	@SuppressWarnings("unused")
	private StreamFilters.Filter[] filters;

	private State state = State.UNKNOWN;
	private StreamManager manager;

	private StreamAsyncQueryHandler loader;
	private ScrollableAdapter adapter;
	private PullToRefreshListView listView;
	private LazyImageBinderAsync2 imageBinder;
	private boolean footerAdded = false;
	private View footer;
	private View footerEndOfStream;
	private Uri uriMetadataPosts;
	private DateToDescription dateFormat;
	/**
	 * Counts setProgress(true) calls that have not yet been balanced by a setProgress(false) call.
	 */
	private int smallProgressCounter;
	private View progress;
	private View noItems;

	@Override
	public long getStreamId() {
		return streamId;
	}

	@Override
	public boolean isGroup() {
		return group;
	}
	
	public int getPosition(){
		return position;
	}

	/**
	 * Reads userIds as one number: "12" gives 12, while "12,13", an empty string or null make
	 * Long.parseLong throw NumberFormatException, so the result is -1.
	 */
	@Override
	public long getLocalPostId(){
		long userId = -1;
		try{
			userId = Long.parseLong(userIds);
		}catch(NumberFormatException ex){
		}
		return userId;
	}
	
	/**
	 * 0 means there is no remote id, and the EVENT_FEED query then leaves out its second place_id
	 * clause.
	 */
	@Override
	public long getRemotePostId() {
		return 0;
	}

	/**
	 * Saved in onPause and re-applied in onResume, so the scroll position survives a pause.
	 */
	private Parcelable listState = null;

	protected void initSubArguments(Bundle args){
	}
	
	/**
	 * Runs from onActivityCreated, so every field it sets is ready before onStart issues the first
	 * query.
	 */
	private void init(StreamAsyncQueryHandler loader, StreamManager manager, Bundle args) {
		this.loader = loader;
		this.manager = manager;
		streamId = args.getLong(ARG_STREAM_ID_LONG);
		position = args.getInt(ARG_PAGER_POSITION_INT);
		group = args.getBoolean(ARG_IS_GROUP_BOOL);
		userIds = args.getString(ARG_USER_IDS_STRING);
		filters = StreamFilters.build(args.getString(ARG_FILTERS_STRING));
		mode = StreamMode.valueOf(args.getString(ARG_FEED_MODE_ENUM));
		uriMetadataPosts = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "metadata/info/posts_0");
		initSubArguments(args);
	}

	/**
	 * The Handler is bound to the thread that creates the fragment, and the observer posts its
	 * onChange calls to it.
	 */
	protected final Handler handler = new Handler();

	/**
	 * Fires when a network command notifies the URI chosen in onResume; it stamps the update time
	 * and ends the load that state says is pending.
	 */
	private final ContentObserver observer = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange) {
			onContentChanged();
			log.d("STREAM: ContentObserver.onChange %s ; " + state, streamId);
			updatedAt = System.currentTimeMillis();
			setupNoItemsMessage();
			switch (state) {
			case UNKNOWN:
				setListProgress(false);
				break;
			case LOADING_OLD:
				state = State.READY;
				removeLoadingFooter(false);
				break;
			// This case falls through into default, which only breaks.
			case LOADING_NEW:
				listView.onRefreshComplete();
				checkProgress();
				listView.setLastUpdated(dateFormat.dateFormatFmt(updatedAt));
				state = State.READY;
			default:
				break;
			}
		}
	};

	/**
	 * Only the like button does anything; item and comment clicks are ignored here.
	 */
	public final PostStreamAdapter.OnStreamItemButtonsClickListener likeListener = new PostStreamAdapter.OnStreamItemButtonsClickListener() {

		@Override
		public void onLikeClick(View view, long postId, boolean like) {
			likePost((int) postId, like);
		}

		@Override
		public void onItemClick(View view, long postId) {
		}

		@Override
		public void onCommentslick(View view, long postId) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(getLayout(), container, false);
		progress = v.findViewById(R.id.list_progress);
		noItems = v.findViewById(R.id.message_empty);
		listView = ((PullToRefreshListView) v.findViewById(android.R.id.list));
		// A zero cache hint and a transparent selector stop the list painting a background behind
		// rows while scrolling or on press.
		listView.getListView().setCacheColorHint(0);
		listView.getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.getListView().setSmoothScrollbarEnabled(false);
		listView.getListView().setFastScrollEnabled(true);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				state = State.LOADING_NEW;
				// A false return means no refresh was started, so the spinner is closed at once
				// and the state goes back to READY. Otherwise the content observer ends
				// LOADING_NEW when the data arrives.
				if (!manager.refresh(AbsAutoRefreshListFragment.this)) {
					listView.onRefreshComplete();
					checkProgress();
					state = State.READY;
				} else {
					AbsAutoRefreshListFragment.this.onRefresh();
				}
			}
		});
		listView.setOnItemClickListener(onClickListener);
		return v;
	}

	protected void onRefresh() {
	}

	protected abstract int getLayout();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The activity must implement StreamFragmentownerDelegate, because init takes the loader
		// and manager from it.
		if (!(getActivity() instanceof StreamFragmentownerDelegate)) {
			throw new IllegalArgumentException("onAttach(" + getActivity().getClass().getName()
					+ "), expected instance of" + StreamFragmentownerDelegate.class.getName());
		}
		StreamFragmentownerDelegate parent = (StreamFragmentownerDelegate) getActivity();
		init(parent.getStreamLoader(), parent.getStreamManager(), getArguments());

		dateFormat = new DateToDescription(getActivity());

		// Footers are inflated without a parent and are attached later by addLoadingFooter or
		// removeLoadingFooter.
		footer = LayoutInflater.from(getActivity()).inflate(getFooterLoadingLayout(), null);
		footerEndOfStream = LayoutInflater.from(getActivity()).inflate(getFooterEndOfStreamLayout(), null);
		((TextView)footerEndOfStream.findViewById(R.id.no_more_posts)).setText(getNoMoreText());

		// Older pages are requested only from this listener, so only group lists that keep
		// isListenScroll true load more rows on scroll.
		if (group && isListenScroll())
			listView.setOnScrollListener(scrollListener);

		state = State.UNKNOWN;

		imageBinder = new LazyImageBinderAsync2(getActivity());

		adapter = creaetAdapter();
		adapter.setOnChangedListener(new ScrollableAdapter.ContentChangedListener() {
			@Override
			public void onContentChanged() {
				AbsAutoRefreshListFragment.this.onContentChanged();
			}
		});

		// ListView only lets footers be added and removed after setAdapter if one was present when
		// the adapter was set, so a footer is added briefly before setAdapter and then removed.
		addLoadingFooter();
		listView.setAdapter(adapter);
		removeLoadingFooter(false);
		log.d("Setup completed for stream %d", streamId);
	}

	public void disablePullToReshresh() {
		listView.setCanPullDownToRefresh(false);
	}
	
	protected abstract ScrollableAdapter creaetAdapter();

	public StreamAsyncQueryHandler getStreamAsyncLoader(){
		return loader;
	}
	
	protected int getNoMoreText(){
		return R.string.no_more_posts;
	}
	
	protected boolean isListenScroll(){
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		imageBinder.onStart();
		// The posts query runs again on every start, so the cursor reflects whatever changed while
		// the fragment was stopped.
		loadContent();
	}

	@Override
	public void onStop() {
		super.onStop();
		imageBinder.onStop();
	}

	protected void loadContent() {
		// A cancelled token-16 query never completes, so its progress count is released here
		// without refreshing the update time.
		if (loader.cancelOperation(16) > 0) {
			setProgress(false, false);
		}

		if (streamId > 0) {
			// A group with no user ids shows subscription posts that are not events; a group with
			// ids shows those users' posts.
			if (group && TextUtils.isEmpty(userIds)) {
				loader.startQuery(16, this, GlomperStore.contentUri("stream/view"), null,
						"posts.original_id is null and posts._is_subscription = 1 and (places_table.is_event is null or places_table.is_event = 0)", null,
						getOrder());
			} else {
				if (group) {
					loader.startQuery(16, this, GlomperStore.contentUri("stream/view"), null,
							"posts.original_id is null and posts.user_id in (" + userIds + ")", null,
							getOrder());
				} else {
					loader.startQuery(16, this,
							ContentUris.withAppendedId(GlomperStore.contentUri("_feeds"), streamId), null,
							"posts.original_id is null", null, getOrder());
				}
			}
		} else {
			// With no stream id, the query is chosen by mode.
			if (mode == StreamMode.USER_EVENTS_FEED) {
				loader.startQuery(16, this, GlomperStore.contentUri("stream/view"), null,
						"posts.original_id is null and posts.user_id in (" + userIds + ") and posts.is_event = 1", 
						null, getOrder());
			} else if (mode == StreamMode.USER_PLANS_FEED) {
				// Plans are posts whose start_date is at or after the current time in
				// milliseconds.
				loader.startQuery(
						16, 
						this, 
						GlomperStore.contentUri("stream/view"), 
						null,
						"posts.original_id is null and posts.user_id in ("
								+ userIds + ") and posts.start_date >= "
								+ System.currentTimeMillis(), null, getOrder());
			} else if (mode == StreamMode.EVENT_FEED) {
				// With local id 7 and remote id 0, the selection becomes "posts.original_id is
				// null and (posts.place_id = 7 or posts.event_id = 7 or posts._id = 7)".
				loader.startQuery(
						16,
						this,
						GlomperStore.contentUri("stream/view"),
						null,
						"posts.original_id is null and " + 
						"(posts.place_id = "+ getLocalPostId() + (getRemotePostId() != 0 ? " or "+
								"posts.place_id = "+ getRemotePostId() : "") +  " or " +
								"posts" + "." + "event_id" + " = " + getLocalPostId() + " or "+
								"posts" + "." + "_id" + " = " + getLocalPostId() + 					")",
								null, 
								getOrder());
			} else if (mode == StreamMode.PLACES_FEED || mode == StreamMode.USER_POSTS_FEED) {
				loader.startQuery(
						16,
						this,
						GlomperStore.contentUri("stream/view"),
						null,
						"posts.original_id is null and posts."
								+ ((mode == StreamMode.PLACES_FEED) ? "place_id"
										: "user_id") + " in (" + userIds + ")",
								null, getOrder());
				} else if (mode == StreamMode.EVENTS) {
					// The URI fragment and the extra selection come from the subclass hooks; by
					// default they are null and empty.
					loader.startQuery(
							16,
							this,
							GlomperStore.contentUriWithFragment("stream/view", getEventQueryFragment()),
							null,
							"posts.original_id is null and posts.is_event = 1" + getEventAdditionalSelection(),
									null, 
									getOrder());
			} else {
				loader.startQuery(16, this, GlomperStore.contentUri("stream/view"), null,
						"posts.original_id is null", null, getOrder());
			}
		}
		// This one increment is balanced by the setProgress(false, false) call at the end of
		// onStreamsQueryComplete.
		setProgress(true);
	}

	protected String getOrder(){
		return "posts.last_id DESC, posts._id DESC";
	}
	
	protected String getEventQueryFragment(){
		return null;
	}
	
	protected String getEventAdditionalSelection(){
		return "";
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Uri notifyUri;

		// NORMAL mode listens on id 0 for groups and on the stream id otherwise; EVENT_FEED and
		// every other non-EVENTS mode listen on the userIds string.
		if (mode == StreamMode.NORMAL) {
			notifyUri = Uri.withAppendedPath(GetSubscriptionCommand.URI_NOTIFY, Long.toString(group ? 0 : streamId));
		}else if(mode == StreamMode.EVENTS){
			notifyUri = Uri.withAppendedPath(GetAllEventsCommand.URI_NOTIFY, Long.toString(0));
		}else if(mode == StreamMode.EVENT_FEED){
			notifyUri = Uri.withAppendedPath(GetEventFeedCommand.URI_NOTIFY, userIds);
		}else {
			notifyUri = Uri.withAppendedPath(GetUserFeedCommand.URI_NOTIFY, userIds);
		}
		
		getActivity().getContentResolver().registerContentObserver(notifyUri, false, observer);
		if (listState != null) {
			listView.onRestoreInstanceState(listState);
		}
		
		manager.onFragmentResume(this);

		// General modes refresh when they have never been updated or when more than 3 * 100 * 1000
		// = 300000 ms (five minutes) have passed since the last update.
		if (isGeneralMode()
				&& (updatedAt == -1 || (-1 != updatedAt && System.currentTimeMillis() - updatedAt > 3 * 100 * 1000))) {
			log.d("StreamListFragment: time to refresh data");
			State previousState = state;
			state = State.LOADING_NEW;
			// If the manager refuses the refresh, the observer will never fire, so the previous
			// state is put back.
			if (!manager.refresh(this)) {
				state = previousState;
			}
		}
		if (isGeneralMode()) {
			updateLastUpdateTime();
		}
	}

	@Override
	public void onPause() {
		manager.onFragmentPause(this);
		getActivity().getContentResolver().unregisterContentObserver(observer);

		listState = listView.onSaveInstanceState();

		// Resetting the counter stops pending operations from leaving the indicator stuck when the
		// fragment resumes.
		smallProgressCounter = 0;
		setListProgress(false);
		setProgress(false, false);
		
		if(this instanceof CreatePanelView.CreatePanelSupportedFragment)
			((CreatePanelView.CreatePanelSupportedFragment)this).closeCreatePanel();
		super.onPause();
	}

	/**
	 * A stored time of 0 means none was saved, so the current updatedAt and label are kept.
	 */
	private void updateLastUpdateTime() {
		long lastTime = Storage.getLastStreamUdpateTime(getActivity());
		if (lastTime != 0) {
			updatedAt = lastTime;
			listView.setLastUpdated(dateFormat.dateFormatFmt(updatedAt));
		}
	}

	/**
	 * footerAdded stops the same footer view from being added twice.
	 */
	private void addLoadingFooter() {
		log.d("STREAM: addLoadingFooter try");
		if (!footerAdded) {
			log.d("STREAM: addLoadingFooter added");
			listView.addFooterView(footer);
			footerAdded = true;
		}
	}

	/**
	 * With endOfStream, the end-of-stream row takes the place of the loading row; otherwise the
	 * empty-list message is re-evaluated.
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
		}else{
			setupNoItemsMessage();
		}
	}

	/**
	 * Leaves LOADING_OLD alone, so a first-page result cannot end a pending older-page load.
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
	 * Storing endOfStream here lets the scroll listener ask for more again when the page was not
	 * the last one.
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

	/**
	 * Token 32 is separate from the posts query, so each can be cancelled without touching the
	 * other.
	 */
	private void startMetadataQuery() {
		if (loader.cancelOperation(32) > 0) {
			setProgress(false, false);
		}
		setProgress(true);
		loader.startQuery(32, this, uriMetadataPosts, null, null, null, null);
	}

	/**
	 * If the fragment is detached, nothing will manage the cursor, so it is closed here.
	 */
	public void onStreamsQueryComplete(Cursor cursor) {
		if (getActivity() == null) {
			cursor.close();
			return;
		}

		log.d("STREAM: onStreamsQueryComplete: " + state);
		// The old cursor is released from activity management before the new one is handed over,
		// so the activity does not keep re-querying a cursor the list no longer shows.
		CursorAdapter adapter = listView.getCursorAdapter();
		if (adapter != null && adapter.getCursor() != null) {
			getActivity().stopManagingCursor(adapter.getCursor());
		}
		getActivity().startManagingCursor(cursor);
		listView.changeCursor(cursor);
		State oldState = state;
		switch (state) {
		case UNKNOWN:
		case READY:
			// In NORMAL mode an empty result starts a metadata query to find out whether this
			// stream was ever loaded. Other modes show the empty message only once READY.
			if (cursor.getCount() == 0) {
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

			// For modes other than NORMAL and EVENTS, the first result triggers one manager.load,
			// since those modes have no timed refresh.
			if (oldState == State.UNKNOWN && !isGeneralMode()) {
				manager.load(this);
			}
		default:
			break;
		}

		if (cursor.getCount() != 0) {
			setListProgress(false);
			hideNoPostMsg();
		}
		setProgress(false, false);
	}

	/**
	 * A metadata row means the stream has been loaded before and is simply empty; no row means it
	 * was never loaded, so manager.load fetches it.
	 */
	public void onMetadataQueryComplete(Cursor cursor) {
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
				log.w(new IllegalStateException("Unexpected state in onMetadataQueryComplete: " + state),
						"unexpcted state");
			}
		} else {
			manager.load(this);
		}
		setListProgress(false);
		setProgress(false, false);
		cursor.close();
	}

	/**
	 * Stays quiet in UNKNOWN so the empty message does not flash before the first result.
	 */
	private void setupNoItemsMessage() {
		if (state != State.UNKNOWN)
			noItems.setVisibility((listView.getCount() > 0) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setProgress(boolean inProgress) {
		setProgress(inProgress, true);
	}

	/**
	 * Example: two starts take the counter to 2. One stop leaves it at 1 and the indicator stays
	 * visible; a second stop takes it to 0 and hides it. Extra stops never push it below 0.
	 * Nothing is counted when the list has no loading view.
	 */
	@Override
	public void setProgress(boolean inProgress, boolean updateTime) {
		if (getActivity() == null)
			return;
		View v = listView.getLoadingView();
		if (v != null) {
			if (inProgress) {
				smallProgressCounter++;
				v.setVisibility(View.VISIBLE);
			} else {
				if (smallProgressCounter > 0)
					smallProgressCounter--;
				if (smallProgressCounter == 0)
					v.setVisibility(View.GONE);
			}
		}
		// In general modes, ending an operation refreshes the "last updated" label from Storage,
		// unless updateTime is false.
		if (!inProgress && updateTime && isGeneralMode()) {
			updateLastUpdateTime();
		}
	}

	/**
	 * After onRefreshComplete, this keeps the indicator visible while counted operations are still
	 * running.
	 */
	private void checkProgress() {
		if (smallProgressCounter > 0)
			listView.getLoadingView().setVisibility(View.VISIBLE);
	}

	private void likePost(int postId, boolean actionLike) {
		new AsyncRatingCommand(RatingCommand.ObjectType.POST, postId, -1, actionLike ? RatingCommand.Action.LIKE : RatingCommand.Action.UNLIKE, null).start(getActivity());
	}

	/**
	 * A non-empty adapter hides both the full-list progress and the empty message; an empty one
	 * leaves them as they are.
	 */
	protected void onContentChanged() {
		if (getAdapter() != null && getAdapter().getCount() != 0) {
			setListProgress(false);
			hideNoPostMsg();
		}
	}

	public void scrollToUp() {
		listView.setSelectionAfterHeaderView();
	}

	public void hideNoPostMsg() {
		noItems.setVisibility(View.GONE);
		
	}

	@Override
	public StreamMode getMode() {
		return mode;
	}

	public LazyImageBinderAsync2 getImageBinder() {
		return imageBinder;
	}

	/**
	 * NORMAL and EVENTS are the only modes with timed refreshes and a last-update label.
	 */
	private boolean isGeneralMode() {
		return (mode == StreamMode.NORMAL || mode == StreamMode.EVENTS);
	}
	

	public ScrollableAdapter getAdapter() {
		return adapter;
	}

	public PullToRefreshListView getListView(){
		return listView;
	}

	private final AdapterView.OnItemClickListener onClickListener = new AdapterView.OnItemClickListener() {

		@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
	};

	protected void setListProgress(boolean isProgress){
		if(isProgress){
			progress.setVisibility(View.VISIBLE);
		}else{
			progress.setVisibility(View.GONE);
		}
	}
	
	protected int getFooterLoadingLayout(){
		return R.layout.loading_row;
	}
	
	protected int getFooterEndOfStreamLayout(){
		return R.layout.end_of_stream_row;
	}
	
	/**
	 * Asks for the next older page when a READY list is scrolled to its last row.
	 */
	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		private int lastKnownTotalCount = -1;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			adapter.onScrollStateChanged(scrollState);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			int totalListItemsCount = 0;
			if (listView.getCursorAdapter() != null) {
				totalListItemsCount = listView.getCursorAdapter().getCount();
			}

			// The last row is visible exactly when firstVisibleItem + visibleItemCount equals
			// totalItemCount.
			if (totalItemCount == firstVisibleItem + visibleItemCount) {
				log.d("AbsAutoRefreshListMapFragment.scrollListener.onScroll(): state=%s totalItemCount=%d totalListItemsCount=%d visibleItemCount=%d endOfStream=%s", 
			               state, totalItemCount, totalListItemsCount, visibleItemCount, endOfStream);						
			}

			if (-1 == lastKnownTotalCount) {
				lastKnownTotalCount = totalListItemsCount;
			}

			if (State.READY == state) {
				if (totalListItemsCount > 0 && totalItemCount == firstVisibleItem + visibleItemCount) {
					// Requiring more rows than are on screen keeps a list that fits without
					// scrolling from loading older pages at once.
					if (visibleItemCount < totalItemCount) {
						// endOfStream is set before the result arrives, which blocks repeat
						// requests until onOlderLoaded stores the real value.
						if (!endOfStream && manager.loadOlder(AbsAutoRefreshListFragment.this)) {
							log.d("AbsAutoRefreshListFragment.scrollListener.onScroll(): loadOlder()");
							endOfStream = true;
							lastKnownTotalCount = totalListItemsCount;
							state = State.LOADING_OLD;
							addLoadingFooter();
						}
					}
				}
			}
		}
	};



}
