/*
 * Shows a searchable list of the user's friends for picking, with the picked user ids kept in
 * checkedIds. Every friends query passes Utils.toString(checkedIds) as its selection and the
 * search text in the sort-order position. Two queries feed the FriendsAdapter: a background query
 * from LoadFriendsLoader, and a blocking one that UsersFilter runs on the Filter's worker thread.
 * bindView groups rows under dividers: selected rows, then registered, then the rest. Tapping a
 * row toggles its id and reloads the list, and Back returns the set as the FRIENDS_EXTRA result.
 */
package com.quanolor.event.ui.activities.posts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.network.commands.user.GetFollows;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.utils.AbstractListActivity;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.adapter.TextWatcherAdapter;
import com.quanolor.event.utils.view.RemoteImageView;

import java.util.HashSet;

public class PostFriendsActivity extends AbstractListActivity {

	public static final String FRIENDS_EXTRA = "friends";

	/**
	 * Starts empty, or is replaced in initList by the set passed in through the intent extra; it
	 * is the same object returned in onBackPressed.
	 */
	private HashSet<Long> checkedIds = new HashSet<Long>();
	private FilterTextWatcher filterTextWatcher;
	private LoadFriendsLoader friendsLoader;
	private LazyImageBinderAsync2 lazyImageBinderAsync2;

	private static final Uri friendsUri = GlomperStore.contentUri("users_friends");

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		lazyImageBinderAsync2 = new LazyImageBinderAsync2(this);


		getSearchEditText().setHint(R.string.search_people_hint);
		
		friendsLoader = new LoadFriendsLoader();

		initList(getIntent().getExtras());

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The avatar binder follows the activity's start and stop.
		lazyImageBinderAsync2.onStart();
	}
	
	@Override
	protected void onStop() {
		lazyImageBinderAsync2.onStop();
		super.onStop();
	}
	
	@Override
	protected ListAdapter createAdapter() {
		return new FriendsAdapter(this);
	}

	@Override
	protected int getListTitle() {
		return R.string.select_friends_title;
	}

	/**
	 * Starts two GetFollows commands for the current user that differ only in the boolean
	 * argument; both run without waiting for or using the local query.
	 */
	private void runUpdate() {
		// update all friends
		new GetFollows(Storage.getUserLongId(this), false, null).start(this);
		new GetFollows(Storage.getUserLongId(this), true, null).start(this);

	}


	private void initList(Bundle bundle) {

		// If the extra is missing, the empty set built at field initialisation stays in use.
		if ((bundle != null) && (bundle.getSerializable(FRIENDS_EXTRA) != null)) {
			this.checkedIds = (HashSet<Long>) bundle.getSerializable(FRIENDS_EXTRA);
		}

		// Keeps row children from taking focus, so a tap on a row goes to onItemClick.
		getListView().setItemsCanFocus(false);

		// The cast holds because createAdapter builds a FriendsAdapter; the Activity argument is
		// not stored by the watcher.
		filterTextWatcher = new FilterTextWatcher((FriendsAdapter)getAdapter(), this);
		searchEditText.addTextChangedListener(filterTextWatcher);


		friendsLoader.loadFriends();

		runUpdate();

	}

	private class LoadFriendsLoader extends QuickAsyncQueryHandler {

		public LoadFriendsLoader() {
			super(getContentResolver());
		}

		public void loadFriends() {

			// A search text that is blank after trimming is passed as null, so the query gets no
			// filter.
			String filter = searchEditText.getText().toString().trim();


			startQuery(0, null, friendsUri, null, Utils.toString(checkedIds), null, TextUtils.isEmpty(filter)? null :filter);

		}


		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

			setProgress(false);

			// An empty cursor still goes to changeCursor below, which hides the list so the empty
			// message shows.
			if(cursor.getCount() == 0){
				setupEmptyMessage(getString(R.string.picker_friends_no_result));
			}
			
			((CursorAdapter)adapter).changeCursor(cursor);
		}
	}

	public class FilterTextWatcher extends TextWatcherAdapter {

		private CursorAdapter adapter;

		public FilterTextWatcher(CursorAdapter adapter, Activity context) {
			this.adapter = adapter;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			adapter.getFilter().filter(s);
		}
	}

	private class FriendsAdapter extends CursorAdapter {

		private Filter filter;
		private int columnAvatarIdx;
		private int columnSelectedIdx;
		private int columnFullNameIdx;
		private int columnRegistredIdx;

		public FriendsAdapter(Context context) {
			super(context, null, true);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}


		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			Holder holder = (Holder) view.getTag();

			// The selected flag is the cursor's last column, whose index changeCursor records.
			boolean selected = cursor.getInt(columnSelectedIdx) > 0 ? true : false;

			boolean registred = cursor.getInt(columnRegistredIdx) > 0 ? true : false;

			// The first row always shows the rounded divider; later rows show the plain one only
			// when the group changes from the row above.
			if (cursor.isFirst()) {
				holder.divider.setVisibility(View.VISIBLE);
				holder.divider.setBackgroundResource(R.drawable.friends_selected_divider_round);
			} else {
				holder.divider.setVisibility(View.GONE);
			}

			if (!cursor.isFirst()) {
				// Steps back to read the previous row's flags, then moves forward again so the
				// name and avatar reads below come from this row. Example: previous row selected
				// and this one not gives a divider with the registered or other-friends label.
				if (cursor.moveToPrevious()) {

					boolean previousSelected = cursor.getInt(columnSelectedIdx) > 0 ? true : false;
					boolean previousRegistered = (cursor.getInt(columnRegistredIdx) > 0) ? true : false;

					cursor.moveToNext();

					if ((previousSelected && !selected) || (!selected && previousRegistered && !registred)) {
						holder.divider.setVisibility(View.VISIBLE);
						holder.divider.setBackgroundResource(R.drawable.friends_selected_divider);
					}
				}
			}

			holder.dividerLabel.setText(selected ? R.string.friends_selected
					: (registred ? R.string.friends_glomper_friends : R.string.friends_facebook_friends));
			holder.name.setText(cursor.getString(columnFullNameIdx));
			holder.name.setTextColor(getResources().getColor(selected ? R.color.friend_selected_color : R.color.friend_unselected_color));

			lazyImageBinderAsync2.bindAvatar(cursor.getString(columnAvatarIdx), holder.icon);
			// The check image's background level is 1 for selected rows and 0 otherwise.
			holder.checkBox.getBackground().setLevel(selected ? 1 : 0);
		}


		@Override
		public View newView(Context ctx, Cursor cursor, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(ctx);
			View v = inflater.inflate(R.layout.post_attach_friend_row, null, false);


			Holder holder = new Holder();
			holder.checkBox = (ImageView) v.findViewById(R.id.post_friend_check);
			holder.icon = (RemoteImageView) v.findViewById(R.id.post_friend_icon);
			holder.name = (TextView) v.findViewById(R.id.post_friend_name);
			holder.divider = v.findViewById(R.id.post_friend_divider);
			holder.dividerLabel = (TextView) v.findViewById(R.id.post_friend_divider_label);
			v.setTag(holder);

			return v;
		}

		@Override
		public Filter getFilter() {
			// Made on first use and reused after that, so all text changes go through one Filter.
			if (filter == null) {
				filter = new UsersFilter();
			}
			return filter;
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// Column indices are only read from a non-empty cursor; an empty one just hides the
			// list.
			if (cursor.getCount() == 0) {
				getListView().setVisibility(View.GONE);
			} else {
				columnSelectedIdx = cursor.getColumnCount() - 1;
				columnRegistredIdx = cursor.getColumnIndex("register");
				columnFullNameIdx = cursor.getColumnIndex("full_name");
				columnAvatarIdx = cursor.getColumnIndex("avatar");
				getListView().setVisibility(View.VISIBLE);
			}

			super.changeCursor(cursor);
		}

	}

	private class UsersFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence filter) {
			final FilterResults results = new FilterResults();

			// Unlike loadFriends, the text is not trimmed, and an empty string is passed as it is.
			String where = filter.toString();
			Uri searchUri = friendsUri;

			// Blocks on the Filter's worker thread rather than going through the async handler.
			Cursor cursor = getContentResolver().query(searchUri, null, Utils.toString(checkedIds), null, where );

			// The activity manages the new cursor until publishResults swaps it into the adapter.
			startManagingCursor(cursor);

			// The count is 1 whatever the number of rows; only the cursor in values is used.
			results.count = 1;
			results.values = cursor;
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			Cursor cursor = (Cursor) results.values;
			// changeCursor closes the replaced cursor, so the activity stops managing it first.
			stopManagingCursor(((FriendsAdapter) getAdapter()).getCursor());
			((FriendsAdapter) getAdapter()).changeCursor(cursor);
		}

	}

	private class Holder {
		private ImageView checkBox;
		private RemoteImageView icon;
		private TextView name;
		private View divider;
		private TextView dividerLabel;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Because the adapter reports stable ids, id is the row's id, which is what checkedIds
		// holds and the query's selection is built from.
		if(checkedIds.contains(id)){
			checkedIds.remove(id);
		}else{
			checkedIds.add(id);
		}
		// Reloads so the toggled row moves into or out of the selected group and its check level
		// updates.
		friendsLoader.loadFriends();
	}
	
	@Override
	public void onBackPressed() {
		
		Intent intent = new Intent();
		// The HashSet goes in as a Serializable, which is the type initList reads back.
		intent.putExtra(FRIENDS_EXTRA, checkedIds);
				
		setResult(Activity.RESULT_OK, intent);
		finish();
		
		super.onBackPressed();
	}

}
