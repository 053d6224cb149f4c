/*
 * Shows the user's Facebook friends who are not registered in the app, with a prefix search box,
 * and lets the user send each one a Facebook app request. The activity only hosts
 * FragmentInvitePeople. When its activity is created, the fragment starts a PrecreateFBUser
 * command whose ResultReceiver ends the loading state. It also queries the local users table
 * asynchronously and passes the result cursor to the adapter. Typing re-filters through the
 * adapter's FilterQueryProvider using the same selection. An invite button opens the app-request
 * dialog, re-authorising first if needed; on success the row is marked invited, the list reloads
 * and the invite count is tracked in Storage.
 */
package com.quanolor.event.ui.activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.quanolor.event.R;
import com.quanolor.event.network.commands.extra.GushCloud;
import com.quanolor.event.network.commands.users.PrecreateFBUser;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.view.RemoteImageView;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Screen shell that highlights no menu item, shows the menu button and supplies its content
 * through the createPageFragment override.
 */
public class InvitePeopleActivity extends BaseActivity {

    private FragmentInvitePeople inviteFragment;
    private Handler handler = new Handler();

    /**
     * Needs no extras, because the fragment builds its whole state from local storage and the
     * Facebook session.
     */
    public static void startInviteList(Context context) {
        Intent intent = new Intent(context, InvitePeopleActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public MenuEnum getCurrentMenuItem() {
        return MenuEnum.NONE;
    }

    @Override
    protected boolean isShowMenuButton() {
        return true;
    }

    @Override
    protected Fragment createPageFragment() {
        // A new fragment is created on each call, and inviteFragment is overwritten to point at
        // the latest one.
        inviteFragment = new FragmentInvitePeople();
        return inviteFragment;
    }

    public static class FragmentInvitePeople extends Fragment {

        private View emptyView;
        private ProgressBar progressBar;
        private InvitePeopleAdapter invitePeopleAdapter;
        private ListView listView;
        private LazyImageBinderAsync2 imageLazyBinder;
        private FaceBookUsersLoader loader;
        private EditText searchBox;
        private long avatarCounter = 0;
        /**
         * Becomes true once PrecreateFBUser reports back. Until then an empty cursor only hides
         * the list and leaves the progress bar up, instead of showing the empty view.
         */
        private AtomicBoolean loadCommand = new AtomicBoolean(false);

        // uri for updating users without notifying the invite people list
        private static final Uri USERS_NO_NOTIFY = GlomperStore.noNotifyUriTryToUpdate("users/user");

        /**
         * Each text change asks the adapter's filter to run. runQuery ignores the constraint
         * passed here and reads the search box directly, so the result is the same.
         */
        private TextWatcher searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (invitePeopleAdapter != null) {
                    invitePeopleAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        private final Handler handler = new Handler();
        /**
         * Reacts the same way to every resultCode: loading is considered finished and the spinner
         * is hidden. The empty view appears only if the adapter has no rows at that moment. The
         * receiver was built with a Handler created on the main thread, so this callback is posted
         * there and cannot run before onActivityCreated has bound the views.
         */
        private ResultReceiver resultReciver = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                loadCommand.set(true);
                progressBar.setVisibility(View.GONE);
                if (invitePeopleAdapter == null || invitePeopleAdapter.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        };


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated with a null parent, so the layout's root parameters are not resolved
            // against the container.
            return inflater.inflate(R.layout.invite_people_activity, null);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Order matters here. The loader must exist before loadData, and the adapter must be
            // set before loadData's result reaches FaceBookUsersLoader. The text watcher is
            // attached before the adapter exists, which is why it checks the adapter for null.
            super.onActivityCreated(savedInstanceState);
            ((BaseActivity) getActivity()).initMenuButton();

            imageLazyBinder = new LazyImageBinderAsync2(getActivity());

            loader = new FaceBookUsersLoader(getActivity().getContentResolver());

            new PrecreateFBUser(resultReciver).start(getActivity().getApplicationContext());

            listView = (ListView) getView().findViewById(R.id.list_invite_people);
            progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            emptyView = getView().findViewById(android.R.id.empty);
            searchBox = (EditText) getView().findViewById(R.id.search_box_invite);
            searchBox.addTextChangedListener(searchWatcher);

            invitePeopleAdapter = new InvitePeopleAdapter(getActivity());
            listView.setAdapter(invitePeopleAdapter);

            loadData();
        }

        /**
         * Returns an empty string before searchBox is bound, which makes the queries skip the name
         * condition.
         */
        private String getSearchText() {
            return searchBox == null ? "" : searchBox.getText().toString();
        }


        @Override
        public void onStop() {
            imageLazyBinder.onStop();
            super.onStop();
        }

        @Override
        public void onStart() {
            super.onStart();
            imageLazyBinder.onStart();
            if (invitePeopleAdapter != null) {
                invitePeopleAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onDestroy() {
            if (invitePeopleAdapter != null) {
                Cursor oldCursor = invitePeopleAdapter.swapCursor(null);
                if (oldCursor != null) {
                    oldCursor.close();
                }
            }
            super.onDestroy();
        }

        /**
         * Runs the query in the background with token 0, sorted by full_name. The cursor arrives
         * in FaceBookUsersLoader.onQueryComplete, which passes it to the adapter.
         */
        private void loadData() {
            String searchText = getSearchText();
            loader.startQuery(0, null, GlomperStore.contentUri("users/user"), null,
                    getSelect(searchText), getSelectArgs(searchText), "full_name");
        }

        /**
         * Builds a SQL WHERE clause whose placeholders pair with getSelectArgs. With empty text it
         * gives "register != ? and is_friend = 1"; with "An" it adds " and full_name LIKE ?".
         */
        private String getSelect(String searchText) {
            StringBuilder builder = new StringBuilder("register").append(" != ?");
            builder.append(" and ").append("is_friend").append(" = 1");
            if (!TextUtils.isEmpty(searchText)) {
                builder.append(" and ").append("full_name").append(" LIKE ?");
            }
            return builder.toString();
        }

        /**
         * The first argument excludes rows whose register equals "1". With text "An" the result is
         * {"1", "An%"}, a prefix match. Any % or _ the user types also acts as a wildcard.
         */
        private String[] getSelectArgs(String searchText) {
            if (!TextUtils.isEmpty(searchText)) {
                return new String[]{"1", searchText + "%"};
            }
            return new String[]{"1"};
        }


        /**
         * For an SSO login, the saved token is loaded. If that session is invalid, authorisation
         * is started and the method returns; the invite then goes out only from onComplete, after
         * the new token has been saved. A non-SSO login, or a valid session, goes straight to the
         * dialog with this Facebook instance.
         */
        private void invite(long id) {
            if (getActivity() != null) {
                final Facebook facebook = new Facebook(getString(R.string.app_id));
                if (Storage.isFbSso(getActivity())) {
                    facebook.setAccessToken(Storage.getFBAccessToken(getActivity().getApplicationContext()));
                    if (!facebook.isSessionValid()) {
                        // The value returned by authorize is kept in the isSso field and passed to
                        // Storage.saveFb when authorisation completes.
                        isSso = facebook.authorize(getActivity(), FacebookHelper.PERMISSIONS, new Facebook.DialogListener() {
                            @Override
                            public void onComplete(Bundle values) {
                                if (getActivity() != null) {
                                    Storage.saveFb(getActivity().getApplicationContext(), facebook.getAccessToken(), facebook.getAccessExpires(), isSso);
                                }
                                invite(facebook, id);
                            }

                            @Override
                            public void onFacebookError(FacebookError e) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.invite_connection_error), Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onError(DialogError e) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.invite_connection_error), Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onCancel() {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.facebook_relogin_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        return;
                    }
                }
                invite(facebook, id);
            }
        }

        /**
         * Opens Facebook's "apprequests" dialog, addressed to the single friend id with the
         * localized invite message. The listener receives the id so that the right row can be
         * updated afterwards.
         */
        private void invite(Facebook facebook, long id) {
            if (getActivity() != null) {
                Bundle params = new Bundle();
                params.putString("message", getString(R.string.fb_invite_msg));
                params.putString("to", String.valueOf(id));
                facebook.dialog(getActivity(), "apprequests", params, new AppRequestsListener(id));
            }
        }

        /**
         * Written by the authorize call in invite(long) and read back in its onComplete callback.
         */
        private boolean isSso = false;

        /**
         * Reads the FBtnHolder that bindView stores on the button. A button that was never bound
         * has no tag, so the click is ignored.
         */
        private class OnInviteButtonClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                if (v.getTag() != null) {
                    FBtnHolder followHolder = (FBtnHolder) v.getTag();
                    long id = followHolder.id;

                    invite(id);
                }
            }
        }

        /**
         * Holds the invited friend's id so that the dialog result updates the matching users row.
         */
        public class AppRequestsListener implements Facebook.DialogListener {

            private long uid;

            AppRequestsListener(long id) {
                this.uid = id;
            }

            @Override
            public void onComplete(Bundle bundle) {
                // The invite is counted before the row is updated. The update goes through
                // USERS_NO_NOTIFY, so the list does not requery by itself; loadData is called once
                // the update completes, and the row then switches to the reinvite state.
                if (getActivity() != null) {
                    checkUsersCount();
                    ContentValues values = new ContentValues();
                    values.put("is_invited", 1);
                    new QuickAsyncQueryHandler(getActivity().getContentResolver()) {
                        @Override
                        protected void onUpdateComplete(int token, Object cookie, int result) {
                            loadData();
                        }
                    }.startUpdate(0, null, USERS_NO_NOTIFY, values,
                            "fb_id" + " = ?", new String[]{String.valueOf(uid)});
                }
            }

            @Override
            public void onFacebookError(FacebookError error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Facebook error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {
                // we do nothing
            }

            @Override
            public void onError(DialogError e) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.invite_connection_error), Toast.LENGTH_LONG).show();
                }
            }

            /**
             * Invites are stored as one semicolon-separated string of ids, and a new id is
             * appended only while there are at most four distinct ids. Worked case: stored
             * "11;22;33;44" gives a set of size 4; a new uid 55 is saved as "11;22;33;44;55" and
             * GushCloud starts. With five ids stored, or with an id already present, nothing
             * changes.
             */
            private void checkUsersCount() {
                String invites = Storage.getInvitePeople(getActivity());
                HashSet<String> idsSet = new HashSet<String>();
                String[] ids;
                if (TextUtils.isEmpty(invites)) {
                    ids = new String[0];
                } else {
                    ids = invites.split(";");
                }
                Log.d("INVITES", invites + "; ids.length = " + ids.length);
                for (String id : ids) {
                    idsSet.add(id);
                }
                String uId = String.valueOf(uid);
                if (idsSet.size() <= 4 && !idsSet.contains(uId)) {
                    // The separator is skipped for an empty list, so the first id is saved as "55"
                    // rather than ";55".
                    if (ids.length != 0) {
                        invites += ";";
                    }
                    invites += uId;
                    Storage.saveInvitedFriends(getActivity(), invites);
                    if (idsSet.size() == 4) {
                        Log.d("INVITES", "start GushCloud");
                        new GushCloud(null).start(getActivity());
                    }
                }
            }
        }

        /**
         * Serves as both the list adapter and its own filter query provider, so searching and the
         * initial load both feed cursors through changeCursor.
         */
        private class InvitePeopleAdapter extends CursorAdapter implements FilterQueryProvider {

            private int resendColor, inviteColor;
            private String resend, invite;

            public InvitePeopleAdapter(Context context) {
                // Starts with no cursor, and the flag turns on auto-requery. Rows appear only
                // after the first query result arrives.
                super(context, null, true);
                resendColor = getResources().getColor(R.color.btn_unfollow_color);
                inviteColor = getResources().getColor(R.color.btn_follow_color);
                resend = getString(R.string.reinvite);
                invite = getString(R.string.invite);
                setFilterQueryProvider(this);
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
                // Each created row view gets its own holder and click listener. Later binds only
                // update the button's tag and appearance, because rows are recycled.
                View v = View.inflate(context, R.layout.invite_item, null);
                HolderFBinvite holder = new HolderFBinvite();
                holder.avatar = (RemoteImageView) v.findViewById(R.id.post_invite_avatar);
                holder.name = (TextView) v.findViewById(R.id.text_invite_people_name);
                holder.btn = (Button) v.findViewById(R.id.btn_invite_uninvite);
                holder.btn.setTextColor(getResources().getColor(R.color.btn_follow_color));
                holder.btn.setOnClickListener(new OnInviteButtonClickListener());
                v.setTag(holder);
                return v;
            }

            @Override
            public void bindView(View view, Context context, final Cursor cursor) {
                // An is_invited value greater than zero counts as invited. That state sets
                // background level 1, the resend color and the reinvite text; otherwise level 0
                // and the invite styling are used. Both branches set all three properties so that
                // a recycled view never keeps the previous row's state.
                final HolderFBinvite holder = (HolderFBinvite) view.getTag();
                boolean isInveite;
                if (cursor.getInt(cursor.getColumnIndex("is_invited")) > 0) {
                    isInveite = true;
                } else {
                    isInveite = false;
                }
                long uid = cursor.getLong(cursor.getColumnIndex("fb_id"));
                // The tag is replaced on every bind, so a click on a recycled row sends the id of
                // the row it currently shows.
                holder.btn.setTag(new FBtnHolder(uid, isInveite));
                holder.name.setText(cursor.getString(cursor.getColumnIndex("full_name")));
                holder.name.setTextColor(getResources().getColor(R.color.grey_text_follow));
                if (isInveite) {
                    holder.btn.getBackground().setLevel(1);
                    holder.btn.setTextColor(resendColor);
                    holder.btn.setText(resend);
                } else {
                    holder.btn.setTextColor(inviteColor);
                    holder.btn.getBackground().setLevel(0);
                    holder.btn.setText(invite);
                }

                bindAvatar(cursor, holder);
            }

            private void bindAvatar(Cursor cursor, HolderFBinvite holder) {
                // Reads the avatar column and hands the value and the target view to the lazy
                // binder.
                imageLazyBinder.bindAvatarX1_5(cursor.getString(cursor.getColumnIndex("avatar")),
                        holder.avatar);
            }

            /**
             * Called with the loader's result and with each filter result; the superclass closes
             * the previous cursor. A non-empty cursor shows the list and hides both the spinner
             * and the empty view. An empty cursor hides the list, and shows the empty view only
             * once loadCommand is set.
             */
            @Override
            public void changeCursor(Cursor cursor) {
                super.changeCursor(cursor);
                if (cursor.getCount() > 0) {
                    progressBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.GONE);
                }
                if (cursor.getCount() == 0 && loadCommand.get()) {
                    progressBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            /**
             * With auto-requery on, this runs when the current cursor's content changes. It
             * applies the same visibility rules as changeCursor to the refreshed cursor.
             */
            @Override
            protected void onContentChanged() {
                super.onContentChanged();
                if (getCursor().getCount() > 0) {
                    progressBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.GONE);
                }
                if (getCursor().getCount() == 0 && loadCommand.get()) {
                    progressBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor cursor = null;
                if (getActivity() != null) {
                    String searchText = getSearchText();
                    cursor = getActivity().getContentResolver().query(GlomperStore.contentUri("users/user"), null,
                            getSelect(searchText),
                            getSelectArgs(searchText),
                            "full_name");
                }
                return cursor;
            }
        }

        /**
         * Carries the row's Facebook id to the click listener. The invited flag is stored, but the
         * click handler reads only id.
         */
        private class FBtnHolder {
            public FBtnHolder(long id, boolean isInvited) {
                this.id = id;
                this.invited = isInvited;
            }

            private long id;
            private boolean invited;
        }

        private class HolderFBinvite {
            RemoteImageView avatar;
            TextView name;
            Button btn;
            /**
             * Each holder created takes the next value of the fragment-wide avatarCounter, so
             * every row view has a distinct serial.
             */
            long serialAvatar = avatarCounter++;

        }

        /**
         * Delivers the asynchronous query result to the adapter through changeCursor, which also
         * updates the view visibility.
         */
        private class FaceBookUsersLoader extends QuickAsyncQueryHandler {
            public FaceBookUsersLoader(ContentResolver cr) {
                super(cr);
            }

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                super.onQueryComplete(token, cookie, cursor);
                invitePeopleAdapter.changeCursor(cursor);
            }
        }
    }
}
