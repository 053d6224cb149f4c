/*
 * Shows one user's post feed with a header of name, avatar and events count. create fills the
 * arguments that make the base list fragment load USER_POSTS_FEED for that single user. Each time
 * the list query completes, HeaderLoader runs two queries, one on the user's row and one counting
 * events, and fills the header when each returns. Values read there, the name and friend flag, are
 * then passed on when the events count is tapped.
 */
package com.quanolor.event.ui.activities.user;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.network.commands.tabs.GetUserFeedCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.events.UserEventsListActivity;
import com.quanolor.event.ui.activities.streams.AbsAutoRefreshListFragment;
import com.quanolor.event.ui.activities.streams.PostStreamAdapter;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.utils.view.RemoteImageView;

/**
 * A user's posts on the profile screen: the user feed (USER_POSTS_FEED) of one user, under a header
 * with the user's name, avatar and events count. The events count opens the user's events.
 */
public class UserPostsListFragment extends AbsAutoRefreshListFragment implements CreatePanelView.CreatePanelSupportedFragment {

	private CreatePanelView createPanelView;
	private HeaderLoader headerLoader;
	private TextView name;
	private RemoteImageView avatar;
	private TextView events;
	private String userName;
	private boolean isFriend;

	/**
	 * The stream id must stay below 1, so loadContent takes the mode branch and queries the posts
	 * of this one user.
	 */
	public static UserPostsListFragment create(long userId) {
		UserPostsListFragment f = new UserPostsListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_FEED_MODE_ENUM, StreamMode.USER_POSTS_FEED.name());
		args.putLong(ARG_STREAM_ID_LONG, GetUserFeedCommand.USER_FEED_ID);
		args.putBoolean(ARG_IS_GROUP_BOOL, true);
		// The user id is passed as a string; it is the only id in the user list.
		args.putString(ARG_USER_IDS_STRING, String.valueOf(userId));
		f.setArguments(args);
		return f;
	}

	@Override
	protected int getLayout() {
		return R.layout.main_profile_activity;
	}

	@Override
	protected ScrollableAdapter creaetAdapter() {
		PostStreamAdapter adapter = new PostStreamAdapter(getActivity(), null, true, getImageBinder());
		adapter.setOnStreamItemButtonsClickListener(likeListener);
		return adapter;
	}

	@Override
	public String getFilter() {
		// No JSON filter; the feed is chosen by mode and user id alone.
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((BaseActivity) getActivity()).initMenuButton();
		createPanelView = (CreatePanelView) getView().findViewById(R.id.create_panel_view);
		View header = View.inflate(getActivity(), R.layout.main_profile_photoblock, null);
		// The header is part of the list, so it scrolls away with the posts.
		getListView().addHeader(header);
		getListView().setLoadingView(getView().findViewById(R.id.screen_progress_block));
		name = (TextView) header.findViewById(R.id.user_name_text);
		avatar = (RemoteImageView) header.findViewById(R.id.avatar);
		events = (TextView) header.findViewById(R.id.events_count);
		events.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name and friend flag come from the latest header load; before it returns
				// they are still null and false. The getLocalPostId() value is what is passed as
				// the user id.
				UserEventsListActivity.start(getActivity(), getLocalPostId(), userName, isFriend);
			}
		});
		// Created here because its constructor needs the activity's content resolver.
		headerLoader = new HeaderLoader();
	}

	/**
	 * Every list result may have brought the user's row or events, so the header is read again.
	 */
	@Override
	public void onStreamsQueryComplete(Cursor cursor) {
		super.onStreamsQueryComplete(cursor);
		if (getActivity() != null) {
			// The getActivity() check skips the reload once the fragment is detached.
			headerLoader.load(getLocalPostId());
		}
	}

	private class HeaderLoader extends QuickAsyncQueryHandler {
		/**
		 * Both queries share one handler, so the token tells which result has arrived.
		 */
		private static final int TOKEN_USER = 0;
		private static final int TOKEN_EVENTS = 1;

		public HeaderLoader() {
			super(getActivity().getContentResolver());
		}

		public void load(long userId) {
			String[] args = {String.valueOf(userId)};
			startQuery(TOKEN_USER, null, GlomperStore.contentUri("users/user"),
					new String[] {"full_name", "avatar", "is_mutual_friend"}, "_id = ?", args, null);
			// Counts the user's events whose original_id is null; the same user id argument binds
			// both queries.
			startQuery(TOKEN_EVENTS, null, GlomperStore.contentUri("stream/posts"), new String[] {"count(*)"},
					"user_id = ? and is_event = 1 and original_id is null", args, null);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Results may arrive after detaching, and an empty cursor leaves the header unchanged;
			// in both cases the cursor is still closed below.
			if (getActivity() != null && cursor.moveToFirst()) {
				if (token == TOKEN_USER) {
					// Indices follow the projection: 0 is full_name, 1 avatar, 2 is_mutual_friend,
					// where only 1 counts as a friend.
					userName = cursor.getString(0);
					isFriend = cursor.getInt(2) == 1;
					name.setText(userName);
					getImageBinder().bindAvatar(cursor.getString(1), avatar);
				} else {
					int count = cursor.getInt(0);
					// For example a count of 3 is formatted into profile_events, while 0 shows the
					// profile_no_events text.
					events.setText(count == 0 ? getString(R.string.profile_no_events)
							: String.format(getString(R.string.profile_events), count));
				}
			}
			cursor.close();
		}
	}

	@Override
	public boolean isCreatePanelOpened() {
		// The panel is found in onActivityCreated, so before that the panel reads as closed.
		return createPanelView != null && createPanelView.isOpened();
	}

	@Override
	public void closeCreatePanel() {
		if (createPanelView != null) {
			createPanelView.close();
		}
	}
}
