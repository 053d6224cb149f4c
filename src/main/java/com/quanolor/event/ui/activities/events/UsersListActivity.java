/*
 * Lists users from the content provider in one of three modes, chosen from the intent extras. The
 * modes are one owner's friends (user_id), the current user's friends (no extras), or a
 * comma-separated id list with a friends/all toggle. Each mode switch closes the old cursor,
 * installs a fresh adapter, shows the progress view and starts an async query. When the query
 * completes, UserLoader hands the cursor to the current adapter and hides the progress view. Rows
 * color mutual friends differently, and tapping a row opens that user's profile. The image binder
 * follows onStart and onStop.
 */
package com.quanolor.event.ui.activities.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.ui.activities.InvitePeopleActivity;
import com.quanolor.event.ui.activities.TaskManagerActivity;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.activities.user.UserProfileActivity;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.view.RemoteImageView;

public class UsersListActivity extends TaskManagerActivity implements View.OnClickListener {
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_IDS = "ids";

    public static void runActivity(Context context, long userOwnerId) {
        Intent intent = new Intent(context, UsersListActivity.class);
        intent.putExtra(KEY_USER_ID, userOwnerId);
        context.startActivity(intent);
    }

    public static void runActivity(Context context, String ids) {
        Intent intent = new Intent(context, UsersListActivity.class);
        intent.putExtra(KEY_IDS, ids);
        context.startActivity(intent);
    }

    /**
     * Sends no extras, so onCreate sees no ids and an owner id of 0, which is the current user's
     * friends mode.
     */
    public static void startForFriendsOnly(Activity context) {
        Intent intent = new Intent(context, UsersListActivity.class);
        context.startActivity(intent);
    }

    public enum PeopleFilter {
        FRIENDS, ALL
    }

    private LazyImageBinderAsync2 imageBinder;
    private PeopleFilter peopleFilter = PeopleFilter.FRIENDS;
    private ImageView allFriendsBtn;
    private ImageView allPeopleBtn;
    private String usersId;
    private View progress;
    private ListView listView;
    private UserLoader loader;
    private CursorAdapter usersAdapter;
    private long userOwnerId;
    private boolean loadMyFriends;
    private long avatarCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageBinder = new LazyImageBinderAsync2(getApplicationContext());
        setContentView(R.layout.user_list_main_activity);
        usersId = getIntent().getStringExtra(KEY_IDS);
        userOwnerId = getIntent().getLongExtra(KEY_USER_ID, 0L);
        // True whenever the ids extra is missing or empty, including in owner mode. loadData
        // checks the owner id first, so owner mode still wins.
        loadMyFriends = TextUtils.isEmpty(usersId);
        imageBinder = new LazyImageBinderAsync2(this);
        loader = new UserLoader();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the visible rows on return so that row colors and avatars reflect current data.
        usersAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        imageBinder.onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        imageBinder.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Passing null closes the adapter's current cursor before the activity is destroyed.
        usersAdapter.changeCursor(null);
        super.onDestroy();
    }

    private void loadData() {
        // The branch order sets priority: a positive owner id wins even if ids were also supplied,
        // then the current user's friends, then the id list.
        if (userOwnerId > 0) {
            // show only this user friends.
            loader.startQuery(0, null,
                    GlomperStore.contentUri("friends/friend", userOwnerId), new String[] { "users_table._id",
                            "full_name", "avatar", "is_friend_me", "is_friend" },
                    "users_table.register = ?", new String[] { "1" },
                    "is_friend_me desc, full_name asc");
        } else if (loadMyFriends) {
            // show all friends...
            loader.startQuery(0, null,
                    GlomperStore.contentUri("users/user"), new String[] { "_id", "full_name", "avatar",
                            "is_friend_me", "is_friend" }, "is_friend = 1 and register = 1 ", null,
                    "is_friend_me desc, full_name asc");
        } else {
            // The ids are bound as query arguments rather than pasted into SQL. For example, "3,
            // 7,9" becomes {"3","7","9"} with the selection "_id in (?,?,?)".
            String[] ids = splitIds(usersId);
            String inClause = placeholders(ids.length);
            // peopleFilter is read only in this id-list branch. In ALL mode the list is only
            // restricted to the given ids; FRIENDS also requires is_friend = 1 and register = 1.
            if (peopleFilter == PeopleFilter.ALL) {
                loader.startQuery(0, null,
                        GlomperStore.contentUri("users/user"), new String[] { "_id", "full_name", "avatar",
                                "is_friend_me", "is_friend" }, "_id in (" + inClause + ")", ids,
                        "is_friend_me desc, full_name asc");
            } else {
                loader.startQuery(0, null,
                        GlomperStore.contentUri("users/user"), new String[] { "_id", "full_name", "avatar",
                                "is_friend_me", "is_friend" },
                        "is_friend = 1 and register = 1  and _id in (" + inClause + ")", ids,
                        "is_friend_me desc, full_name asc");
            }
        }
    }

    private static String[] splitIds(String ids) {
        // Splits on commas and trims spaces around each id, so that " 7" binds as "7". This is
        // only reached when the ids string is non-empty.
        String[] parts = TextUtils.split(ids, ",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    private static String placeholders(int count) {
        // Produces count question marks separated by commas, for example 3 gives "?,?,?" and 0
        // gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    private void init() {
        allFriendsBtn = (ImageView) findViewById(R.id.btn_list_friends_mode);
        allPeopleBtn = (ImageView) findViewById(R.id.btn_list_all_people);
        progress = findViewById(R.id.progress);
        findViewById(R.id.invite_more_friends_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InvitePeopleActivity.startInviteList(UsersListActivity.this);
            }
        });
        listView = (ListView) findViewById(R.id.users_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Holder holder = (Holder) view.getTag();
                UserProfileActivity.start(UsersListActivity.this, holder.id);
            }
        });
        // The mode toggle is active only in ids mode. Otherwise the buttons are hidden, and for my
        // own friends the title is replaced.
        if (!loadMyFriends) {
            allFriendsBtn.setOnClickListener(this);
            allPeopleBtn.setOnClickListener(this);
        } else {
            // The title is replaced only for the current user's own friends, not for another
            // owner's friends.
            if (userOwnerId <= 0) {
                TextView title = (TextView) findViewById(R.id.title_user_list);
                title.setText(R.string.my_friends_title);
            }
            allFriendsBtn.setVisibility(View.GONE);
            allPeopleBtn.setVisibility(View.GONE);
        }
        // Both friends modes start through tapOnFriends; the id-list mode starts showing all
        // people.
        if (loadMyFriends) {
            tapOnFriends();
        } else {
            tapOnPeople();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two toggle buttons get this listener, and only in id-list mode.
        switch (v.getId()) {
            case R.id.btn_list_all_people:
                tapOnPeople();
                break;
            case R.id.btn_list_friends_mode:
                tapOnFriends();
                break;
        }
    }

    private void tapOnPeople() {
        allPeopleBtn.setImageLevel(1);
        allFriendsBtn.setImageLevel(0);
        peopleFilter = PeopleFilter.ALL;
        // The old adapter's cursor is closed before a new, empty adapter replaces it.
        if (usersAdapter != null) {
            usersAdapter.changeCursor(null);
        }
        listView.setAdapter(usersAdapter = new UserListAdapter());
        // The list stays hidden until UserLoader hides the progress view again.
        setProgress(true);
        loadData();
    }

    private void tapOnFriends() {
        // Mirrors tapOnPeople, with the highlight and filter reversed.
        allFriendsBtn.setImageLevel(1);
        allPeopleBtn.setImageLevel(0);
        peopleFilter = PeopleFilter.FRIENDS;
        if (usersAdapter != null) {
            usersAdapter.changeCursor(null);
        }
        listView.setAdapter(usersAdapter = new UserListAdapter());
        setProgress(true);
        loadData();
    }

    private void setProgress(boolean flagProgress) {
        // Exactly one of the list and the progress view is visible at a time.
        if (flagProgress) {
            listView.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private class Holder {
        long id;
        /**
         * Each new holder takes the next value of the activity-wide counter, so every holder gets
         * a distinct serial.
         */
        long serialAvatar = avatarCounter++;
        RemoteImageView avatar;
        TextView name;
    }

    private class UserListAdapter extends CursorAdapter {
        public UserListAdapter() {
            // Starts with no cursor and auto-requery off; a cursor arrives later through
            // changeCursor.
            super(UsersListActivity.this, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each row's views are looked up once here and cached in a holder stored as the view's
            // tag.
            View v = View.inflate(context, R.layout.user_list_row, null);
            Holder holder = new Holder();
            holder.avatar = (RemoteImageView) v.findViewById(R.id.post_avatar);
            holder.name = (TextView) v.findViewById(R.id.text_user_name);
            v.setTag(holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Mutual means both flags are above zero. For example, is_friend 1 and is_friend_me 0
            // gives grey text, and 1 and 1 gives blue.
            boolean isMutual = cursor.getInt(cursor.getColumnIndex("is_friend")) > 0
                    && cursor.getInt(cursor.getColumnIndex("is_friend_me")) > 0 ? true : false;
            Holder holder = (Holder) view.getTag();
            // The id is refreshed on every bind, so a recycled row opens the profile of the user
            // it now shows.
            holder.id = cursor.getLong(cursor.getColumnIndex("_id"));
            holder.name.setText(cursor.getString(cursor.getColumnIndex("full_name")));
            holder.name.setTextColor(getResources().getColor(
                    isMutual ? R.color.blue_text_follow : R.color.grey_text_follow));
            bindAvatar(cursor, holder);
        }

        private void bindAvatar(Cursor cursor, Holder holder) {
            // The avatar view is tagged with the row's user id before the image bind is requested.
            holder.avatar.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
            imageBinder.bindAvatarX1_5(cursor.getString(cursor.getColumnIndex("avatar")),
                    holder.avatar);
        }
    }

    private class UserLoader extends QuickAsyncQueryHandler {
        public UserLoader() {
            super(getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            // The cursor goes to whichever adapter is current. changeCursor closes the cursor that
            // adapter held before.
            usersAdapter.changeCursor(cursor);
            setProgress(false);
        }
    }
}
