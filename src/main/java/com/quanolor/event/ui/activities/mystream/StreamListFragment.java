/*
 * Shows the user's own post stream under a header with a swipeable cover gallery and three
 * counters for friends, photos and events. On each resume it starts async queries: UserCoverLoader
 * reads the user's stored cover, ImageLoader requests the cover list that replaces the gallery
 * contents, and StatisticsLoader counts events, while friend and photo counts come from Storage.
 * The gallery and its adapter share coversCollection, and selectCurrentCover moves the gallery to
 * the cover field's entry whenever either cover load finishes. Content observers registered in
 * onResume and removed in onPause refresh the counters while the fragment is visible.
 */
package com.quanolor.event.ui.activities.mystream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;

import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.network.commands.util.FriendsUtil;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.store.Storage;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.ImageViewActivity;
import com.quanolor.event.ui.activities.InvitePeopleActivity;
import com.quanolor.event.ui.activities.contacts.FriendsListActivity;
import com.quanolor.event.ui.activities.events.TypedListActivity;
import com.quanolor.event.ui.activities.streams.AbsAutoRefreshListFragment;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.user.UserCoverActivity;
import com.quanolor.event.ui.controls.CounterControl;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.utils.view.RemoteImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class StreamListFragment extends AbsAutoRefreshListFragment implements CreatePanelView.CreatePanelSupportedFragment {

    /**
     * Public static constructors
     */
    public static StreamListFragment create(Context context) {
        // The arguments fix the stream to StreamMode.NORMAL with stream id 1 and the group flag
        // set.
        StreamListFragment instance = new StreamListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_FEED_MODE_ENUM, StreamMode.NORMAL.name());
        bundle.putLong(ARG_STREAM_ID_LONG, 1);
        bundle.putBoolean(ARG_IS_GROUP_BOOL, true);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Request code for the cover picker opened on long click; onActivityResult only reads results
     * carrying this code.
     */
    private static final int REQ_CODE_COVER = 1;
    /**
     * Handed to ImageLoader through getCoverPrefix, and the prefix that selectCurrentCover
     * rewrites profile cover names into.
     */
    private static final String COVER_PREFIX = "my_stream_gallery_";

    /**
     * Built-in covers as resource paths; CoverAdapter resolves the "drawable/" entries by resource
     * name, and the list is also the pool for the random fallback cover, shown in this order until
     * loaded covers replace it.
     */
    private static final List<String> COVERS_ONLY = Arrays.asList(
            "drawable/my_stream_gallery_3",
            "drawable/my_stream_gallery_4",
            "drawable/my_stream_gallery_5",
            "drawable/my_stream_gallery_6",
            "drawable/my_stream_gallery_7",
            "drawable/my_stream_gallery_8",
            "drawable/my_stream_gallery_9",
            "drawable/my_stream_gallery_10",
            "drawable/my_stream_gallery_11",
            "drawable/my_stream_gallery_12",
            "drawable/my_stream_gallery_13",
            "drawable/my_stream_gallery_14",
            "drawable/my_stream_gallery_15",
            "drawable/my_stream_gallery_16",
            "drawable/my_stream_gallery_17",
            "drawable/my_stream_gallery_18",
            "drawable/my_stream_gallery_19",
            "drawable/my_stream_gallery_2",
            "drawable/my_stream_gallery_20",
            "drawable/my_stream_gallery_21",
            "drawable/my_stream_gallery_1"
    );

    /**
     * Shared by all instances and used only to pick a fallback cover.
     */
    private static Random random = new Random();

    static {
        random.nextInt(COVERS_ONLY.size());
    }

    //-- Ui
    private Gallery photoBgs;
    /**
     * Kept to read the selected cover name and to be notified after coversCollection is replaced.
     */
    private CoverAdapter coverAdapter;
    private CreatePanelView createPanelView;
    private CounterControl friendsCounter;
    private CounterControl photosCounter;
    private CounterControl eventsCounter;

    //-- Data
    private long myId;

    /**
     * Covers
     */
    private List<String> coversCollection = new ArrayList<String>();
    /**
     * Set from the user query, from the picker result or by random fallback; stays null until one
     * of those runs, and selectCurrentCover does nothing while it is null.
     */
    private String cover;
    /**
     * Becomes true once the user query returns a cursor; until then gallery selections, including
     * the initial one, are not saved, so the default position cannot overwrite the stored cover.
     */
    private boolean coverLoaded;

    /**
     * Created in onActivityCreated, which runs before onResume, so loadNewEvents and the events
     * click handler find it set.
     */
    private StatisticsLoader statisticsLoader;

    @Override
    protected ScrollableAdapter creaetAdapter() {
        // The adapter starts without a cursor.
        MyPostStreamAdapter streamAdapter = new MyPostStreamAdapter(getActivity(), null, true, getImageBinder());
        streamAdapter.setOnStreamItemButtonsClickListener(likeListener);
        streamAdapter.setImageBinder(getImageBinder());
        return streamAdapter;
    }

    @Override
    protected int getLayout() {
        return R.layout.my_stream_activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        myId = Storage.getUserLongId(getActivity());
        createPanelView = (CreatePanelView) getView().findViewById(R.id.create_panel_view);

        getListView().addHeader(View.inflate(getActivity(), R.layout.my_stream_photo_block, null));
        getListView().setLoadingView(getView().findViewById(R.id.screen_progress_block));

        initCoverGallery();

        statisticsLoader = new StatisticsLoader();

        ((BaseActivity) getActivity()).initMenuButton();

        friendsCounter = (CounterControl) getView().findViewById(R.id.friends_count);
        eventsCounter = (CounterControl) getView().findViewById(R.id.events_count);
        photosCounter = (CounterControl) getView().findViewById(R.id.photos_count);

        eventsCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records a visit with an empty insert through the statistics handler, then opens
                // the event list.
                statisticsLoader.startInsert(0, null, GlomperStore.contentUri("user_visit_history_subscription"), null);
                TypedListActivity.runActivityByType(getActivity(), true, -1);
            }
        });

        friendsCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the new count first makes the next loadNewFriendsAndPhotos show the
                // total instead of a "+n" value; the photos handler does the same.
                Storage.resetNewFriendsMeCount(getActivity());
                FriendsListActivity.startFriendsList(getActivity());
            }
        });

        photosCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Storage.resetNewPhotosCount(getActivity());
                ImageViewActivity.runSubscriptionFriendsPhotos(getActivity());
            }
        });

        getView().findViewById(R.id.btn_stream_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InvitePeopleActivity.startInviteList(getActivity());
            }
        });
    }

    protected void initCoverGallery() {
        photoBgs = (Gallery) getView().findViewById(R.id.my_stream_photo_bg);
        // The owning activity must implement StreamFragmentownerDelegate or the cast in
        // getDelegate fails.
        getDelegate().setScrollableArea(photoBgs);
        // The gallery starts with the built-in covers; updateGalleryAdapter swaps in the loaded
        // list later.
        coversCollection.addAll(COVERS_ONLY);
        photoBgs.setAdapter(coverAdapter = new CoverAdapter(getActivity(), coversCollection));

        photoBgs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen cover comes back through onActivityResult under REQ_CODE_COVER.
                UserCoverActivity.startActivity(getActivity(), Storage.getUserLongId(getActivity()), REQ_CODE_COVER);
                return true;
            }
        });

        photoBgs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // Reads the name from the parent's current selection rather than the position
                // argument, and stores it for myId through a fresh ImageLoader.
                if (coverLoaded) {//save selected cover
                    String cover = coverAdapter.getItem(parent.getSelectedItemPosition());
                    log.d("CoverGallery: OnItemSelected(): cover=%s", cover);
                    new ImageLoader().save(myId, cover);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the field changes here; the gallery moves to it the next time selectCurrentCover
        // runs.
        if (requestCode == REQ_CODE_COVER && resultCode == Activity.RESULT_OK) {
            cover = data.getStringExtra("cover");
        }

    }

    protected StreamFragmentownerDelegate getDelegate() {
        return (StreamFragmentownerDelegate) getActivity();
    }

    /**
     * Recounts events through a new query and rereads friend and photo counts from Storage.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        loadNewEvents();
        loadNewFriendsAndPhotos();
    }

    @Override
    public void onResume() {
        // Fresh handlers on every resume; the two cover loads finish in either order and each
        // calls selectCurrentCover, so the selection follows whichever completes last.
        new UserCoverLoader().loadUser(myId);
        new ImageLoader().loadImages();
        loadNewEvents();
        loadNewFriendsAndPhotos();

        // Friend notifications include descendant URIs, while the users observer matches only the
        // exact URI; both are removed in onPause so callbacks stop while the fragment is paused.
        getActivity().getContentResolver().registerContentObserver(FriendsUtil.URI_NOTIFY, true, friendsUtilObserver);
        getActivity().getContentResolver().registerContentObserver(GlomperStore.contentUri("users/user"), false, usersObserver);

        super.onResume();
    }

    @Override
    public void onPause() {
        getActivity().getContentResolver().unregisterContentObserver(friendsUtilObserver);
        getActivity().getContentResolver().unregisterContentObserver(usersObserver);

        super.onPause();
    }

    private void loadNewEvents() {
        // With no projection, StatisticsLoader expects the provider to return the total in column
        // 0 and the new count in column 1.
        statisticsLoader.startQuery(0, null, GlomperStore.contentUri("events/friends"),
                null, "posts.is_event = 1 and " + ProviderHelper.getTypedListRestricition(),
                null, null);
    }

    private void updateEventCounter(int events, int newEvents) {
        updateCounter(eventsCounter, events, newEvents);
    }

    private void loadNewFriendsAndPhotos() {
        // Observer callbacks can arrive after the fragment is detached, when Storage has no
        // context to read from.
        if (getActivity() == null) {
            return;
        }
        int friendsCount = Storage.getFriendsCount(getActivity());
        int friendsNewCount = Storage.getNewFriendsMeCount(getActivity());

        int photosCount = Storage.getPhotosCount(getActivity());
        int photosNewCount = Storage.getNewPhotosCount(getActivity());

        updateCounter(friendsCounter, friendsCount, friendsNewCount);
        updateCounter(photosCounter, photosCount, photosNewCount);
    }

    /**
     * Examples: newCount 3 shows "+3"; newCount 0 and count 12 shows "12"; both 0 hides the
     * counter. A negative newCount is handled like 0.
     */
    private static void updateCounter(CounterControl target, int count, int newCount) {
        if (newCount > 0) {
            target.setVisibility(View.VISIBLE);
            target.setCount("+" + String.valueOf(newCount));
        } else {
            if (count == 0) { //hide counts
                target.setVisibility(View.GONE);
            } else {
                target.setVisibility(View.VISIBLE);
                target.setCount(String.valueOf(count));
            }
        }
    }

    /**
     * Content provider observers
     */
    private final ContentObserver friendsUtilObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            // Delivered through handler and refreshes the friend and photo counters.
            log.d("FriendsUtil: onChange()");
            loadNewFriendsAndPhotos();
        }
    };

    private final ContentObserver usersObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            // A change to the user row triggers an event recount, not a cover reload.
            loadNewEvents();
        }
    };

    @Override
    public String getFilter() {
        return null;
    }

    /**
     * Cover gallery: load cover
     */
    private class UserCoverLoader extends QuickAsyncQueryHandler {
        public UserCoverLoader() {
            super(getActivity().getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A null cursor leaves coverLoaded false, so later gallery selections are not saved.
            if (cursor != null) {
                coverLoaded = true;
                // An empty cursor keeps any earlier value, such as one set from the picker result.
                if (cursor.moveToFirst()) {
                    cover = cursor.getString(cursor.getColumnIndex("cover"));
                }
                cursor.close();
                if (cover == null) {
                    // For example, nextInt(21) returning 0 picks "drawable/my_stream_gallery_3".
                    cover = COVERS_ONLY.get(random.nextInt(COVERS_ONLY.size()));
                }
                selectCurrentCover();
            }
        }

        public void loadUser(long userId) {
            // Reads only the cover column of the row whose _id equals userId.
            startQuery(0, null, GlomperStore.contentUri("users/user"), new String[]{"cover"}, "_id = ?", new String[]{String.valueOf(userId)}, null);
        }
    }

    /**
     * Cover gallery: load cover images
     */
    private class ImageLoader extends UserCoverActivity.AbsImageLoader {
        public ImageLoader() {
            super(getActivity().getContentResolver());
        }

        @Override
        protected String orderBy() {
            return "desc";
        }

        @Override
        protected void onImageLoaded(ArrayList<String> covers) {
            updateGalleryAdapter(covers);
        }

        @Override
        public String getCoverPrefix() {
            return COVER_PREFIX;
        }
    }

    protected void selectCurrentCover() {
        if (cover != null) {
            // For example, "drawable/user_profile_gallery_5" becomes
            // "drawable/my_stream_gallery_5".
            String tmpCover = cover.replace("user_profile_gallery_", "my_stream_gallery_"); // map a profile cover name to the matching stream cover
            // Locks the same list that updateGalleryAdapter rewrites, so the lookup never sees it
            // half-cleared.
            synchronized (coversCollection) {
                int index = coversCollection.indexOf(tmpCover);
                // Index -1 means the name is not in the current list yet, so the selection stays
                // until a later load includes it.
                if (index != -1 && photoBgs.getSelectedItemPosition() != index) {
                    photoBgs.setSelection(index);
                }
            }

        }
    }

    private void updateGalleryAdapter(ArrayList<String> covers) {
        synchronized (coversCollection) {
            // ArrayAdapter keeps a reference to this list, so changing its contents changes the
            // adapter's data once notified.
            coversCollection.clear();
            coversCollection.addAll(covers);
        }
        coverAdapter.notifyDataSetChanged();
        selectCurrentCover();
    }

    /**
     * Covers adapter
     */
    private class CoverAdapter extends ArrayAdapter<String> {

        public CoverAdapter(Context context, List<String> objects) {
            // Resource id 0 because getView builds every item view itself.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RemoteImageView photoBg;
            if (convertView == null) {
                photoBg = new RemoteImageView(getContext(), false);
            } else {
                photoBg = (RemoteImageView) convertView;
            }
            String src = getItem(position);
            // For example, "drawable/my_stream_gallery_3" maps to that drawable's id in this
            // package; other names are treated as loaded covers and bound synchronously through
            // ImageUtils.getStreamCoverUrl.
            if (src.startsWith("drawable/")) {
                int res = getResources().getIdentifier(src, null, getContext().getPackageName());
                photoBg.setImageResource(res);
            } else {
                getImageBinder().bindLocalImageNotAsync(ImageUtils.getStreamCoverUrl(src), photoBg);
            }

            return photoBg;
        }
    }

    private class StatisticsLoader extends QuickAsyncQueryHandler {

        public StatisticsLoader() {
            super(getActivity().getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Runs the base handling before the null check.
            super.onQueryComplete(token, cookie, cursor);
            if (cursor == null) {
                return;
            }
            int events = 0;
            int newEvents = 0;
            // An empty result leaves both counts at 0, which hides the events counter.
            if (cursor.moveToFirst()) {
                events = cursor.getInt(0);
                newEvents = cursor.getInt(1);
            }
            cursor.close();
            updateEventCounter(events, newEvents);
        }
    }

    @Override
    public boolean isCreatePanelOpened() {
        // The panel is looked up in onActivityCreated, so it can be null before then.
        return createPanelView != null && createPanelView.isOpened();
    }

    @Override
    public void closeCreatePanel() {
        if (createPanelView != null) {
            createPanelView.close();
        }
    }

    @Override
    protected String getOrder() {
        // Newest event activity comes first, with ties broken by newest post id.
        return "posts.event_last_id DESC, posts._id DESC";
    }
}
