/*
 * Shows and edits the user's settings: start screen, default post privacy, profile cover and the
 * linked Facebook and Twitter state, and it also handles logout. The activity hosts one fragment,
 * starts a user-settings command on creation, and passes a cover picked in UserCoverActivity back
 * to that fragment. The fragment reads its values from Storage and redraws them whenever the
 * user's content row changes while it is resumed. The cover is loaded through an asynchronous
 * query. Logout stops services on the UI thread, wipes WebView data, Storage and the content store
 * on a worker thread, then restarts at SplashActivity or ends the process.
 */
package com.quanolor.event.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewDatabase;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.ImageService;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.SchedulerService;
import com.quanolor.event.UpdatePostresService;
import com.quanolor.event.network.ThreadPoolService;
import com.quanolor.event.network.commands.users.GetUserSettingsCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.activities.user.UserCoverActivity;
import com.quanolor.event.utils.LazyImageBinderAsync2;

public class SettingsActivity extends BaseActivity {
    /**
     * The fragment starts UserCoverActivity through its host activity with this code, so the
     * result comes back to the activity's onActivityResult, which matches the same value.
     */
    private static final int COVER_REQ_CODE = 1;
    private SettingsFragment settingsFragment;

    @Override
    protected Fragment createPageFragment() {
        settingsFragment = new SettingsFragment();
        return settingsFragment;
    }

    @Override
    protected boolean isShowMenuButton() {
        return true;
    }

    @Override
    public MenuEnum getCurrentMenuItem() {
        return MenuEnum.SETTINGS;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs on every onCreate, including recreation, and is issued before the base class builds
        // the page.
        new GetUserSettingsCommand().start(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == COVER_REQ_CODE && resultCode == RESULT_OK) {
            // The chosen cover string, under the "cover" extra, replaces the fragment's cached
            // value and is drawn at once without a new query. This relies on createPageFragment
            // having already set settingsFragment.
            String cover = data.getStringExtra("cover");
            settingsFragment.myCover = cover;
            settingsFragment.tryToBingCover();
        }
    }

    /**
     * Static nested fragment. Every view field is bound in onCreateView, so the methods that write
     * to views assume the view exists.
     */
    public static class SettingsFragment extends Fragment implements View.OnClickListener {
        private Handler handler = new Handler();
        private TextView startsWithText;
        private TextView postPrivacyText;

        private TextView facebookLabel;
        private TextView twitterLabel;

        private ImageView facebookIcon;
        private ImageView twitterIcon;

        /**
         * The logged-in user's id. It is read in onActivityCreated and later used as the key for
         * the observed content URI and for the cover query.
         */
        private long ownerId;

        /**
         * Labels from settings_start_activities. The stored start id is an index into this array.
         */
        private String[] startActivities;

        private TextView nameText;
        private TextView lenguageText;
        private TextView emailText;

        /**
         * Posts to the main-thread handler, so loadSettings touches views on the UI thread. It is
         * registered only between onResume and onPause.
         */
        private ContentObserver observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                loadSettings();
            }
        };

        /**
         * The dialog lists the same settings_start_activities array, so the tapped position
         * "which" is saved directly as the start id and is always a valid index for setStartWith.
         */
        private DialogInterface.OnClickListener onStartsWithClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() != null) {
                    Storage.saveStartActivityId(getActivity(), which);
                    setStartWith(which);
                }
            }
        };

        private DialogInterface.OnClickListener onPostPrivacyClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() != null) {
                    // Item 0 means public and any other position means private. For example, which
                    // = 1 stores true and shows the private label.
                    boolean isPrivate = which == 0 ? false : true;
                    Storage.saveDefaultPostPrivacy(getActivity(), which != 0);
                    setPostPrivacy(isPrivate);
                }
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.settings_fragment, null);

            view.findViewById(R.id.settings_starts_with).setOnClickListener(this);
            view.findViewById(R.id.settings_cover).setOnClickListener(this);
            view.findViewById(R.id.settings_post_privacy).setOnClickListener(this);
            startsWithText = (TextView) view.findViewById(R.id.settings_starts_with_text);
            coverText = (TextView) view.findViewById(R.id.settings_cover_text);
            coverImg = (ImageView) view.findViewById(R.id.settings_cover_img);
            coverImgBlock = view.findViewById(R.id.settings_cover_img_block);
            postPrivacyText = (TextView) view.findViewById(R.id.settings_post_privacy_text);
            nameText = (TextView) view.findViewById(R.id.settings_name_text);
            facebookIcon = (ImageView) view.findViewById(R.id.settings_facebook_icon);
            facebookLabel = (TextView) view.findViewById(R.id.settings_facebook_label);
            twitterIcon = (ImageView) view.findViewById(R.id.settings_twitter_icon);
            twitterLabel = (TextView) view.findViewById(R.id.settings_twitter_label);
            view.findViewById(R.id.settings_fb_privacy).setOnClickListener(this);

            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The logout button is wired here, after the view exists, rather than in onCreateView.
            getView().findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            });
            ((BaseActivity) getActivity()).initMenuButton();
            // The order matters. ownerId must be set before onResume registers the observer for
            // it, and startActivities must be loaded before loadSettings indexes it.
            ownerId = Storage.getUserLongId(getActivity());
            startActivities = getResources().getStringArray(R.array.settings_start_activities);
            loadSettings();
            new UserCoverLoader().loadUser(ownerId);
        }

        @Override
        public void onResume() {
            super.onResume();
            // With notifyForDescendants set to false, only changes notified on exactly this user's
            // URI trigger a reload.
            getActivity().getContentResolver().registerContentObserver(GlomperStore.contentUri("users/user", ownerId), false,
                    observer);
        }

        @Override
        public void onPause() {
            getActivity().getContentResolver().unregisterContentObserver(observer);
            super.onPause();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.settings_starts_with:
                    showStartsWithDialog();
                    break;
                case R.id.settings_cover:
                    UserCoverActivity.startActivity(getActivity(), Storage.getUserLongId(getActivity()), COVER_REQ_CODE);
                    break;
                case R.id.settings_post_privacy:
                    showPostPrivacyDialog();
                    break;
                case R.id.settings_fb_privacy:
                    showFbSettingsActivity();
                    break;
            }
        }

        private void showFbSettingsActivity() {
            Intent facebookSettings = new Intent(getActivity(), FacebookSettingsActivity.class);
            getActivity().startActivity(facebookSettings);
        }

        private void showStartsWithDialog() {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(R.array.settings_start_activities, onStartsWithClickListener);
                builder.show();
            }
        }

        private void showPostPrivacyDialog() {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(R.array.settings_post_privacy, onPostPrivacyClickListener);
                builder.show();
            }
        }

        /**
         * Does nothing when the fragment is detached, because an observer callback can arrive
         * after the activity is gone.
         */
        private void loadSettings() {
            if (getActivity() != null) {
                int startId = Storage.getStartActivityId(getActivity());
                setStartWith(startId);
                boolean ispostprivacy = Storage.getDefaultPostPrivacy(getActivity());
                setPostPrivacy(ispostprivacy);
                nameText.setText(Storage.getUserName(getActivity()));
                setAccounts(Storage.getFacebookAccauntSettings(getActivity()), Storage.getTwitterAccauntSettings(getActivity()));
            }
        }

        private void setStartWith(int startId) {
            // startId must lie within 0 to startActivities.length - 1. Otherwise an
            // ArrayIndexOutOfBoundsException is thrown.
            startsWithText.setText(startActivities[startId]);
        }

        private void setPostPrivacy(boolean ispostprivate) {
            postPrivacyText.setText(ispostprivate ? R.string.settings_post_private : R.string.settings_post_public);
        }

        private void setAccounts(boolean haveFacebook, boolean haveTwitter) {
            facebookIcon.setImageResource(haveFacebook ? R.drawable.facebook_btn_active : R.drawable.facebook_btn_inactive);
            facebookLabel
                    .setTextColor(getResources().getColor(
                            haveFacebook ? R.color.settings_active_label_color : R.color.settings_inactive_label_color));

            twitterIcon.setImageResource(haveTwitter ? R.drawable.twitter_btn_active : R.drawable.twitter_btn_inactive);
            twitterLabel.setTextColor(getResources().getColor(
                    haveTwitter ? R.color.settings_active_label_color : R.color.settings_inactive_label_color));
        }

        /**
         * Captured when logout starts, so the background wipe and onPostExecute use the same
         * activity even if the fragment detaches in between.
         */
        private Activity logoutActivity;

        private void logout() {
            logoutActivity = getActivity();
            new AsyncTask<Void, Void, Void>() {
                private ProgressDialog dialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    dialog = ProgressDialog.show(getActivity(), null, getActivity().getString(R.string.progress_logout));
                    // Services are stopped on the UI thread before doInBackground starts, so the
                    // wipe happens after their stop requests.
                    stopServices();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    logOutSync();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    dialog.dismiss();
                    Activity activity = logoutActivity;
                    boolean isRoot = activity.isTaskRoot();
                    // When this activity is the task root, SplashActivity is started in a new
                    // task, with the CLEAR_TOP and SINGLE_TOP flags, to restart the app. It is
                    // started through the application context, which requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    if (isRoot) {
                        Intent intent = new Intent(activity, SplashActivity.class);
                        int fullRestart = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK;
                        intent.setFlags(fullRestart);
                        activity.getApplicationContext().startActivity(intent); // for restart
                    }

                    activity.finish();
                    // When this activity is not the task root, the activity is finished and then
                    // the whole process is killed. The next launch therefore starts with none of
                    // the earlier in-memory state.
                    if (!isRoot) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            }.execute();
        }

        private void stopServices() {
            Activity activity = getActivity();
            log.d("SplashActivity: stopServices()");
            // Sends the cancel-refresh action to SchedulerService, cancels UpdatePostresService,
            // and stops ImageService and ThreadPoolService, all through the application context.
            SchedulerService.start(activity.getApplicationContext(), SchedulerService.ACTION_CANCEL_REFRESH, null);
            UpdatePostresService.cancel(activity.getApplicationContext());
            Intent imageIntent = new Intent(activity.getApplicationContext(), ImageService.class);
            activity.getApplicationContext().stopService(imageIntent);
            Intent threadPoolIntent = new Intent(activity.getApplicationContext(), ThreadPoolService.class);
            activity.getApplicationContext().stopService(threadPoolIntent);
        }

        private void logOutSync() {
            // Runs on the background thread and uses the activity captured when logout started,
            // so the wipe does not depend on the fragment staying attached.
            Activity activity = logoutActivity;
            // The cookie removals sit between startSync and sync, so the cleared cookie state is
            // flushed before stopSync.
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(activity.getApplicationContext());
            cookieSyncManager.startSync();
            CookieManager.getInstance().removeAllCookie();
            CookieManager.getInstance().removeSessionCookie();
            cookieSyncManager.sync();
            WebViewDatabase.getInstance(activity).clearFormData();
            WebViewDatabase.getInstance(activity).clearUsernamePassword();
            WebViewDatabase.getInstance(activity).clearHttpAuthUsernamePassword();
            cookieSyncManager.stopSync();
            // After the WebView wipe, preferences are reset through Storage and every content row
            // is deleted through the DELETE_ALL URI.
            Storage.resetAll(activity);
            activity.getContentResolver().delete(GlomperStore.DELETE_ALL, null, null);
        }

        /**
         * Reads only the "cover" column of the user row whose _ID matches the owner id.
         */
        private class UserCoverLoader extends QuickAsyncQueryHandler {

            public UserCoverLoader() {
                super(SettingsFragment.this.getActivity().getContentResolver());
            }

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // A null cursor leaves the cover views untouched. A cursor with no rows leaves
                // myCover unchanged and still calls tryToBingCover, so with no cover yet the
                // placeholder text is shown.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        myCover = cursor.getString(cursor.getColumnIndex("cover"));
                    }
                    cursor.close();
                    tryToBingCover();
                }
            }

            public void loadUser(long ownerId) {
                startQuery(0, null, GlomperStore.contentUri("users/user"), new String[] { "cover" }, BaseColumns._ID
                        + " = ?", new String[] { String.valueOf(ownerId) }, null);
            }

        }

        private ImageView coverImg;
        private View coverImgBlock;
        private TextView coverText;
        /**
         * The current cover string. It is written both by the query callback and by the activity
         * result, and the last write wins.
         */
        private String myCover;

        /**
         * Three cases. When there is no cover, only the text is shown. A "drawable/" value is
         * resolved as a bundled resource. Any other value is bound synchronously from the local
         * copy of its grid-sized URL.
         */
        private void tryToBingCover() {
            if (myCover == null) {
                coverText.setVisibility(View.VISIBLE);
            } else {
                coverText.setVisibility(View.GONE);
                if (myCover.startsWith("drawable/")) {
                    // For example, "drawable/user_profile_gallery_5" becomes
                    // "drawable/cover_profile_preview_5". With a null defType, getIdentifier takes
                    // the type from the "drawable/" prefix and returns 0 if no such resource
                    // exists.
                    String coverName = myCover.replace("user_profile_gallery_", "cover_profile_preview_");
                    int drawableId = getResources().getIdentifier(coverName, null, getActivity().getPackageName());
                    coverImg.setImageResource(drawableId);
                    coverImgBlock.setVisibility(View.VISIBLE);
                } else {
                    LazyImageBinderAsync2 images = new LazyImageBinderAsync2(getActivity());
                    // If no local image can be bound, the image block is hidden and the text shown
                    // instead, so exactly one of the two stays visible.
                    if (images.bindLocalImageNotAsync(ImageUtils.getCoverGridUrl(myCover), coverImg)) {
                        coverImgBlock.setVisibility(View.VISIBLE);
                    } else {
                        coverImgBlock.setVisibility(View.GONE);
                        coverText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }

    public enum StartScreen {
        LIFESTREAM, EVENTS_CALENDAR, FRIENDS_EVENTS
    }
}
