/*
 * Shows the current user's followers or followings from the users content provider, with a name
 * search and a per-row follow or unfollow button. A tab tap sets flagFollowers and calls loadData,
 * which runs an async query built from getProjection, getSelection and getOrder and hands the
 * cursor to the adapter. Typing in the search box runs the same query through the adapter's filter
 * instead. Follow taps mark the row id as pending in idProgressMap, start a FollowUserCommand and
 * clear the mark when its result arrives. Follower rows updated after the saved last visit are
 * highlighted and sorted first.
 */
package com.quanolor.event.ui.activities.contacts;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolor.event.R;
import com.quanolor.event.network.commands.user.FollowUserCommand;
import com.quanolor.event.network.commands.user.GetFollows;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.InvitePeopleActivity;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.activities.user.UserProfileActivity;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.view.RemoteImageView;

import java.util.HashMap;
import java.util.Map;

public class FriendsListFragment extends Fragment implements View.OnClickListener {

    private FriendsLoader loader;

    private FriendsAdapter friendsAdapter;

    private ImageView btnAllFollowers;
    private ImageView btnAllFollowings;
    private TextView textFollowers;
    private TextView textFollowings;
    private EditText searchBox;
    private ListView listView;
    private ProgressBar progressBar;

    /**
     * True in followers mode and false in followings mode; it is read when building the selection,
     * the order and the row highlight.
     */
    private volatile boolean flagFollowers = false;

    private LazyImageBinderAsync2 imageBinder;

    private long avatarCounter = 0;


    private static final String COLUMN_IS_UPDATED_FRIEND_ME = "IS_UPDATED_FRIEND_ME";
    /**
     * Read once per fragment creation, so it holds the visit time saved before this screen was
     * opened.
     */
    private long lastVisitTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.friends_list_activity, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be read before any query, because getProjection embeds this value in the SQL.
        lastVisitTime = Storage.getFriendsListVisitTime(this.getActivity());

        imageBinder = new LazyImageBinderAsync2(getActivity());

        // Starts two GetFollows commands for the current user, one with each flag value.
        new GetFollows(Storage.getUserLongId(getActivity()), false, null).start(getActivity());
        new GetFollows(Storage.getUserLongId(getActivity()), true, null).start(getActivity());

        // init must run before tapFollowers because tapping touches the views and the adapter. The
        // loader must also be created first, because loadData calls loader.startQuery.
        init();
        getView().findViewById(R.id.invite_more_friends_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InvitePeopleActivity.startInviteList(FriendsListFragment.this.getActivity());
            }
        });

        loader = new FriendsLoader();
        tapFollowers();
    }

    public void onStart() {
        super.onStart();
        imageBinder.onStart();
        // Queries again on every start, so on first display this runs after the query already
        // started by tapFollowers.
        loadData();
    }

    public void onStop() {
        imageBinder.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The adapter's cursor is closed here because nothing else releases it when the fragment
        // goes away.
        if (friendsAdapter != null && friendsAdapter.getCursor() != null) {
            friendsAdapter.getCursor().close();
        }
        super.onDestroy();
    }

    private void init() {
        btnAllFollowers = (ImageView) getView().findViewById(R.id.btn_followers);
        btnAllFollowers.setOnClickListener(this);
        btnAllFollowings = (ImageView) getView().findViewById(R.id.btn_following);
        btnAllFollowings.setOnClickListener(this);
        searchBox = (EditText) getView().findViewById(R.id.search_box_friends);
        listView = (ListView) getView().findViewById(R.id.listFriendsView);
        textFollowers = (TextView) getView().findViewById(R.id.textFollowers);
        textFollowings = (TextView) getView().findViewById(R.id.textFollowing);
        searchBox.addTextChangedListener(searchWather);
        progressBar = (ProgressBar) getView().findViewById(R.id.progressLoader);
        listView.setAdapter(friendsAdapter = new FriendsAdapter());
    }

    /**
     * Shows either the spinner or the list, never both.
     */
    private void setProgress(boolean flagProgress) {
        if (flagProgress) {
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The flag is set before the search box is cleared and loadData runs, so any filtering and the
     * new query use followings mode with an empty search.
     */
    private void tapFollowing() {
        flagFollowers = false;
        btnAllFollowings.setImageLevel(1);
        textFollowings.setTextColor(getResources().getColor(R.color.white));
        btnAllFollowers.setImageLevel(0);
        textFollowers.setTextColor(getResources().getColor(R.color.filter_item_default));
        searchBox.setText("");
        setProgress(true);
        loadData();
    }

    private void tapFollowers() {
        flagFollowers = true;
        btnAllFollowers.setImageLevel(1);
        textFollowers.setTextColor(getResources().getColor(R.color.white));
        btnAllFollowings.setImageLevel(0);
        textFollowings.setTextColor(getResources().getColor(R.color.filter_item_default));
        searchBox.setText("");
        setProgress(true);
        loadData();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_followers: {
                // Tapping the tab that is already active does nothing, which avoids a needless
                // reload.
                if (!flagFollowers) {
                    tapFollowers();
                }
                break;
            }
            case R.id.btn_following: {
                if (flagFollowers) {
                    tapFollowing();
                }
                break;
            }
        }
    }

    private TextWatcher searchWather = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // The filter calls FriendsAdapter.runQuery with the current text, and the resulting cursor
        // is passed to changeCursor.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (friendsAdapter != null) {
                friendsAdapter.getFilter().filter(s);
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Holds the views of one list row. Row views are reused, so id is overwritten on each bind.
     */
    private class HolderFriend {

        TextView name;
        RemoteImageView avatar;
        Button btn;
        View progress;

        long id;
        long serialAvatar;

        public HolderFriend() {
            serialAvatar = avatarCounter++;
        }

        public void bind() {
            name.setOnClickListener(listener);
            avatar.setOnClickListener(listener);
        }

        /**
         * The listener reads id when the click happens, so a reused row opens the profile of the
         * user it currently shows.
         */
        private View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                UserProfileActivity.start(getActivity(), id);
            }
        };
    }

    private class FriendsAdapter extends CursorAdapter implements FilterQueryProvider {

        /**
         * Maps user ids whose follow request is pending to true and those with a finished request
         * to false. It is keyed by id rather than by row because rows are reused while scrolling.
         */
        private Map<Long, Boolean> idProgressMap = new HashMap<Long, Boolean>();

        public FriendsAdapter() {
            // Starts without a cursor, and auto-requery is on so content changes trigger
            // onContentChanged. Registering itself as the FilterQueryProvider sends search
            // filtering to runQuery.
            super(FriendsListFragment.this.getActivity(), null, true);
            setFilterQueryProvider(this);
        }

        public View newView(Context context, Cursor cursor, ViewGroup paramViewGroup) {
            View v = View.inflate(context, R.layout.friend_item, null);
            HolderFriend holder = new HolderFriend();
            holder.avatar = (RemoteImageView) v.findViewById(R.id.post_avatar);
            holder.name = (TextView) v.findViewById(R.id.text_friend_name);
            holder.btn = (Button) v.findViewById(R.id.btn_follow_unfollow);
            holder.btn.setOnClickListener(new OnFollowButtonClickListener());
            holder.progress = v.findViewById(R.id.item_progress);
            holder.bind();

            v.setTag(holder);
            return v;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // A non-empty cursor hides the spinner and shows the list. An empty cursor only hides
            // the list.
            if (cursor.getCount() > 0) {
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.GONE);
            }
            super.changeCursor(cursor);
        }

        @Override
        protected void onContentChanged() {
            // With auto-requery, this runs after the underlying data changes, so the list and
            // spinner visibility are applied again for the refreshed row count.
            super.onContentChanged();
            if (getCursor() != null) {
                if (getCursor().getCount() > 0) {
                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.GONE);
                }
            }
        }

        public void bindView(View view, Context paramContext, Cursor cursor) {
            HolderFriend holder = (HolderFriend) view.getTag();

            boolean isFriend = cursor.getInt(cursor.getColumnIndex("is_friend")) > 0;
            // A row counts as mutual only when the user both is a friend and is a friend back; the
            // name is then shown in the blue colour.
            boolean isMutual = isFriend && cursor.getInt(cursor.getColumnIndex("is_friend_me")) > 0;
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            // The button's tag keeps the id and the follow state at bind time, and
            // OnFollowButtonClickListener reads them from there.
            holder.btn.setTag(new FollowHolder(id, isFriend));
            holder.btn.setText(getString(isFriend ? R.string.btn_unfollow : R.string.btn_follow));
            holder.btn.setBackgroundDrawable(getResources().getDrawable(isFriend ? R.drawable.btn_follow_gray : R.drawable.btn_follow_blue));
            holder.btn.setTextColor(getResources().getColor(isFriend ? R.color.btn_unfollow_color : R.color.btn_follow_color));

            Boolean value = idProgressMap.get(id);
            // While a request is pending, the button is made INVISIBLE rather than GONE, so it
            // keeps its space while the spinner shows.
            if (value != null && value.booleanValue()) {
                holder.btn.setVisibility(View.INVISIBLE);
                holder.progress.setVisibility(View.VISIBLE);
            } else {
                holder.btn.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
            }

            // Rows are highlighted only in followers mode and only when the projected flag is 1,
            // meaning update_friend_me is later than lastVisitTime.
            if (cursor.getInt(cursor.getColumnIndex(COLUMN_IS_UPDATED_FRIEND_ME)) == 1 && flagFollowers) {
                Log.d("FFF", cursor.getLong(cursor.getColumnIndex("update_friend_me")) +
                        " > " + lastVisitTime + "= " + (cursor.getLong(cursor.getColumnIndex("update_friend_me")) > lastVisitTime));
                if (cursor.getCount() == 0) {
                    view.setBackgroundResource(R.drawable.list_item_white);
                } else if (cursor.getPosition() == 0) {
                    view.setBackgroundResource(R.drawable.list_item_white_top);
                } else if (cursor.getPosition() == cursor.getCount() - 1) {
                    view.setBackgroundResource(R.drawable.list_item_white_bottom);
                } else {
                    view.setBackgroundColor(0xFFFFFFFF);
                }
            } else {
                if (cursor.getCount() == 0) {
                    view.setBackgroundResource(R.drawable.list_item_gray);
                } else if (cursor.getPosition() == 0) {
                    view.setBackgroundResource(R.drawable.list_item_gray_top);
                } else if (cursor.getPosition() == cursor.getCount() - 1) {
                    view.setBackgroundResource(R.drawable.list_item_gray_bottom);
                } else {
                    view.setBackgroundColor(getResources().getColor(R.color.gray_list_color));
                }
            }


            holder.name.setText(cursor.getString(cursor.getColumnIndex("full_name")));
            holder.id = id;
            holder.name.setTextColor(getResources().getColor(isMutual ? R.color.blue_text_follow : R.color.grey_text_follow));
            bindAvatar(cursor, holder);
        }

        private void bindAvatar(Cursor cursor, HolderFriend holder) {
            // The avatar view is tagged with the row's user id before the image binder loads the
            // avatar URL from the row into it.
            holder.avatar.setTag(Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
            imageBinder.bindAvatarX1_5(cursor.getString(cursor.getColumnIndex("avatar")), holder.avatar);
        }

        /**
         * Runs the same query as loadData, but with the typed text as the search. It reads
         * flagFollowers at call time, so it follows the active tab.
         */
        public Cursor runQuery(CharSequence constraint) {
            return getActivity().getContentResolver().query(GlomperStore.contentUri("users/user"),
                    getProjection(), getSelection(constraint.toString()), null, getOrder());
        }

    }

    /**
     * The last column is computed in SQL. When lastVisitTime is 1000, a row with update_friend_me
     * 1500 gets 1 and one with 800 gets 0. When no visit time is stored (0), every row gets 0.
     */
    private String[] getProjection() {
        return new String[]{"_id", "avatar",
                "full_name", "is_friend",
                "is_friend_me", "update_friend",
                "update_friend_me",
                lastVisitTime == 0 ? "0 as " + COLUMN_IS_UPDATED_FRIEND_ME
                        : "(case when update_friend_me > " + lastVisitTime + " then 1 else 0 end) as " + COLUMN_IS_UPDATED_FRIEND_ME};
    }

    private String getSelection(final String search) {
        StringBuilder builder = new StringBuilder();
        // Followers mode always limits rows to users with is_friend_me = 1. Followings mode limits
        // to is_friend = 1 only when no search text is entered, so a search there matches any
        // registered user by name.
        if (flagFollowers) {
            builder.append("is_friend_me = 1");
        } else {
            if (TextUtils.isEmpty(search)) {
                builder.append("is_friend = 1");
            }
        }
        if (!TextUtils.isEmpty(search)) {
            // quotes are doubled so the search text stays inside the SQL literal
            ProviderHelper.add(builder, "full_name LIKE '%" + search.replace("'", "''") + "%'");
        }
        // The register = 1 condition is appended in every case.
        ProviderHelper.add(builder, "register = 1");
        return builder.toString();
    }

    private String getOrder() {
        // In followers mode, highlighted rows come first, then users not yet followed back
        // (is_friend 0 before 1), then by name. In followings mode, users who follow back come
        // first, then by name.
        return flagFollowers ? COLUMN_IS_UPDATED_FRIEND_ME + " desc, is_friend ASC, full_name asc" : "is_friend_me desc, full_name";
    }

    private class FriendsLoader extends QuickAsyncQueryHandler {

        public FriendsLoader() {
            super(getActivity().getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // The spinner is hidden before the cursor is swapped in, and changeCursor then applies
            // the visibility for the row count.
            setProgress(false);
            friendsAdapter.changeCursor(cursor);
        }
    }

    private void loadData() {
        // Pending markers are dropped on each reload, so a result that arrives afterwards for a
        // cleared id no longer changes any row.
        friendsAdapter.idProgressMap.clear();
        loader.startQuery(0, null, GlomperStore.contentUri("users/user"),
                getProjection(), getSelection(searchBox.getText().toString()), null, getOrder());
    }

    /**
     * A snapshot of a row's user id and whether that user was followed when the row was bound.
     */
    private class FollowHolder {

        private long id;

        private boolean isFollowed;

        public FollowHolder(long id, boolean isFollowed) {
            this.id = id;
            this.isFollowed = isFollowed;
        }
    }

    private class OnFollowButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                FollowHolder followHolder = (FollowHolder) view.getTag();
                final long id = followHolder.id;
                final boolean isFollow = followHolder.isFollowed;

                // The row is marked pending and redrawn first, so the spinner replaces the button
                // before the request starts.
                friendsAdapter.idProgressMap.put(id, true);
                friendsAdapter.notifyDataSetChanged();
                // The request asks for the opposite of the bound state, follow when not followed
                // and unfollow when followed. It is started with the application context rather
                // than the activity.
                new FollowUserCommand(id, isFollow ? false : true, followResultReciver)
                        .start(getActivity().getApplicationContext());
            }
        }
    }

    /**
     * Created together with the fragment, so the receiver's callbacks are posted to that thread's
     * looper.
     */
    private final Handler handler = new Handler();

    private ResultReceiver followResultReciver = new ResultReceiver(handler) {

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultData != null) {
                long userId = resultData.getLong("user_id");
                // The pending flag is cleared only for ids still in the map, so results for
                // entries removed by loadData are ignored. resultCode is not read.
                if (friendsAdapter.idProgressMap.containsKey(userId)) {
                    friendsAdapter.idProgressMap.put(userId, false);
                    friendsAdapter.notifyDataSetChanged();
                }
                // The toast is skipped when the fragment is no longer attached, because
                // getActivity() is then null.
                if (resultData.getBoolean("offline") && getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.follow_connection_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}
