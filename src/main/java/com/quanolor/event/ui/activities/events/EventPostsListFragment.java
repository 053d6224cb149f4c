/*
 * Shows an event's post stream under a header that holds the event's details, a photo gallery and
 * a status action button. onActivityCreated reads the local and remote event ids from the
 * arguments, wires the header views and starts EventDetailsLoader. That loader's result fills the
 * header through updateUi and triggers the image chain: ImagesListLoader collects item ids from
 * related posts, loadImages queries the photos with them, and ImageAsyncQueryHandler passes the
 * cursor to setupImageAdapter, which picks the cover and the gallery adapter. A content observer,
 * registered between onStart and onStop, reruns the details load whenever the event's posts URI
 * changes. eventStatus and useCheckin together decide how the action block looks and which command
 * changeStatus or undoWillGoStatus starts, and isAction stops a second command from starting while
 * one is still pending.
 */
package com.quanolor.event.ui.activities.events;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolor.event.ImageCache;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.network.commands.events.EventActionCommand;
import com.quanolor.event.network.commands.events.UnchekinPostCommand;
import com.quanolor.event.network.commands.post.GetSubscriptionPostCommentsCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.ImageViewActivity;
import com.quanolor.event.ui.activities.ScheduledHandler;
import com.quanolor.event.ui.activities.streams.AbsAutoRefreshListFragment;
import com.quanolor.event.ui.activities.streams.PostStreamAdapter;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.controls.CounterControl;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.utils.CoverUtils;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.view.RemoteImageView;

/**
 * Also implements CreatePanelSupportedFragment, so the host activity can ask whether the create
 * panel is open and close it.
 */
public class EventPostsListFragment extends AbsAutoRefreshListFragment implements CreatePanelView.CreatePanelSupportedFragment {

    private TextView title;
    private String name;
    private String text;
    private ImageView privateIcon;
    private TextView adress;
    /**
     * Number shown on the people counter: the checked-in count when check-in applied at load time,
     * otherwise the accepted count.
     */
    private int peopleCount;
    private CreatePanelView createPanelView;
    private CounterControl peopleCounter;
    private CounterControl photoCounter;
    private TextView time;
    private ImageView myStatusIcon;
    private ImageView actionIcon;
    private TextView actionText;
    /**
     * Event coordinates read by EventDetailsLoader; 0 for both lat and lon counts as no location,
     * which hides the map block and can hide the info button.
     */
    private float lat;
    private float lon;
    private EventDetailsObserver observer;
    private View btnInfo;
    private View infoView;
    private Gallery photoGallery;
    /**
     * Local event row id, used for the details, posts and image queries and for
     * EventActionCommand.
     */
    private long eventId;
    /**
     * Server-side event id, used for the create panel, for un-check-in and comment fetching, and
     * as an extra place_id match in the image query when it is non-zero.
     */
    private long remoteEventId;
    private Drawable placeHodlerDrawable;
    private View photosView;
    private int eventKind;
    /**
     * Cover shown at gallery position 0 by CoverImagaAdapter; when fallbackCover is true it was
     * filled in by setupImageAdapter rather than read from the event row.
     */
    private String coverUrl;
    private View actionBlockView;
    /**
     * True while a status command started from the action block or status icon is waiting for its
     * result; clicks that arrive in that time are ignored.
     */
    private boolean isAction;
    /**
     * Status values handled here are 1, 2 and 3: 3 counts as checked in, 1 leads to REJECT on
     * undo, and 2 is the default when the event row is missing.
     */
    private int eventStatus;
    private RemoteImageView infoCover;
    private RemoteImageView infoMap;
    private DateToDescription dateFormat;
    /**
     * User id list handed to UsersListActivity; it stays null until a load finds a list, and a
     * later null list keeps the previous value.
     */
    private String usersList;
    private TextView eventInfoTtext;
    /**
     * Last id list passed to loadImages, kept so onResume can repeat the query and the photo
     * counter can open ImageViewActivity.
     */
    private String imagesIds;
    /**
     * user_id of the event row, compared with the stored current user id to choose the join
     * background and text.
     */
    private long userId;
    /**
     * Set in two steps by EventDetailsLoader: first from the started or old test, then widened by
     * checked status and the hour-before-start test.
     */
    private boolean useCheckin;
    private boolean fallbackCover;

    /**
     * Images table queried by loadImages with the collected ids.
     */
    private static final Uri URI_IMAGES_BASE = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "items/images");
    private static final String ARG_EVENT_ID = "eventId";
    private static final String ARG_EVENT_REMOTE_ID = "REMOTE_ID";

    /**
     * Started in onStart and stopped in onStop; each refresh asks the host's stream manager to
     * reload this stream, and it is skipped while the fragment has no activity.
     */
    private ScheduledHandler updateListHandler = new ScheduledHandler() {
        protected void onRefresh() {
            if (getDelegate() != null) {
                getDelegate().getStreamManager().refresh(EventPostsListFragment.this);
            }
        };
    };

    /**
     * The event feed is addressed as a group stream with id -1, and the local id is also passed as
     * the user id string; onActivityCreated reads the two event ids back from these arguments.
     */
    public static EventPostsListFragment create(long id, long remoteId) {
        EventPostsListFragment f = new EventPostsListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FEED_MODE_ENUM, StreamMode.EVENT_FEED.name());
        args.putLong(ARG_STREAM_ID_LONG, -1);
        args.putBoolean(ARG_IS_GROUP_BOOL, true);
        args.putString(ARG_USER_IDS_STRING, Long.toString(id));
        args.putLong(ARG_EVENT_ID, id);
        args.putLong(ARG_EVENT_REMOTE_ID, remoteId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isListenScroll() {
        return true;
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        dateFormat = new DateToDescription(getActivity());

        // The header must be added before the lookups below, because its views are found through
        // getView().
        getListView().addHeader(View.inflate(getActivity(), R.layout.event_details_photo_block, null));
        getListView().setLoadingView(getView().findViewById(R.id.screen_progress_block));
        getBaseActivity().initMenuButton();

        eventId = getArguments().getLong(ARG_EVENT_ID);
        remoteEventId = getArguments().getLong(ARG_EVENT_REMOTE_ID);

        ((PostStreamAdapter)getAdapter()).addExceptPlaceId(eventId);
        ((PostStreamAdapter)getAdapter()).addExceptPlaceId(remoteEventId);
        
        // Placeholder drawable set on every image view before a remote image is bound into it.
        placeHodlerDrawable = getResources().getDrawable(R.drawable.event_details_photo_place_holder);
        photoGallery = (Gallery) getView().findViewById(R.id.photo_gallery);
        ((BaseActivity) getActivity()).setScrollableArea(photoGallery);

        title = (TextView)getView().findViewById(R.id.event_title);
        time = (TextView)getView().findViewById(R.id.event_time);
        privateIcon = (ImageView)getView().findViewById(R.id.private_icon);
        adress = (TextView)getView().findViewById(R.id.event_address);
        peopleCounter = (CounterControl)getView().findViewById(R.id.people_count);
        photoCounter = (CounterControl)getView().findViewById(R.id.photo_count);
        myStatusIcon = (ImageView)getView().findViewById(R.id.event_my_status_icon);
        actionIcon = (ImageView)getView().findViewById(R.id.event_action_icon);
        actionText = (TextView)getView().findViewById(R.id.event_action_text);
        infoView = getView().findViewById(R.id.photo_block_info);
        photosView = getView().findViewById(R.id.photo_block_gallery);
        infoMap = (RemoteImageView) getView().findViewById(R.id.event_info_map);
        infoCover = (RemoteImageView) getView().findViewById(R.id.event_info_cover);
        eventInfoTtext = (TextView) getView().findViewById(R.id.event_info_text);
        getView().findViewById(R.id.go_to_navigation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeGoogleMaps();
            }
        });
        btnInfo = getView().findViewById(R.id.bt_info);
        // Hidden until updateUi finds coordinates or description text.
        btnInfo.setVisibility(View.GONE);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View btnInfo) {
                // The button's selected state records which panel is shown: selected shows the
                // info panel and hides the photos, unselected does the reverse.
                boolean inVisible = !btnInfo.isSelected();
                btnInfo.setSelected(inVisible);
                infoView.setVisibility(inVisible ? View.VISIBLE : View.GONE);
                photosView.setVisibility(!inVisible ? View.VISIBLE : View.GONE);
            }
        });
        
        myStatusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoWillGoStatus();
            }
        });
        peopleCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUserList();
            }
        });
        actionBlockView = getView().findViewById(R.id.action_block);
        actionBlockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeStatus();
            }
        });

        photoCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // imagesIds is null or empty until an image load finds ids, and in that case the
                // tap does nothing.
                if (!TextUtils.isEmpty(imagesIds)) {
                    ImageViewActivity.start(getActivity(), imagesIds);
                }
            }
        });

        createPanelView = (CreatePanelView) getView().findViewById(R.id.create_panel_view);

        // First load of event details; the observer that triggers later reloads is registered only
        // in onStart.
        loadEventInfo();
    }

    public long getRemotePostId() {
        return remoteEventId;
    }

    private void startUserList() {
        // usersList is null until a details load sets it, so taps made before then are ignored.
        if (!TextUtils.isEmpty(usersList)) {
            UsersListActivity.runActivity(getActivity(), usersList);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        updateListHandler.onStart();
        registerObserver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the last image query at once, then rebuilds the id list; reloadImages ends in
        // loadImages as well, so the image query can run twice on resume.
        if (imagesIds != null) {
            loadImages(imagesIds);
        }
        reloadImages();
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        reloadImages();
    }

    /**
     * Entry point of the image chain: ImagesListLoader, then loadImages, then
     * ImageAsyncQueryHandler, then setupImageAdapter; nothing starts while the fragment is
     * detached.
     */
    private void reloadImages() {
        if (getActivity() != null) {
            new ImagesListLoader(getActivity().getContentResolver()).loadEventImages(eventId);
        }
    }

    @Override
    public void onStop() {
        // The observer is unregistered while getActivity() is still available, before
        // super.onStop().
        unregisterObserver();
        updateListHandler.onStop();
        super.onStop();
    }

    private void invokeGoogleMaps() {
        // Builds a directions URL from the device location to the event coordinates; with no
        // device location only an error toast is shown.
        Location loc = getBaseActivity().getLocation();
        if (loc == null) {
            Toast.makeText(getActivity(), R.string.can_not_get_location_err, Toast.LENGTH_SHORT).show();
        } else {
            String startAddress = Utils.convertToGoogleCoord((float)loc.getLatitude()) + "," + Utils.convertToGoogleCoord((float)loc.getLongitude());
            String endAddress = Utils.convertToGoogleCoord(lat) + "," + Utils.convertToGoogleCoord(lon);
            String googleMaps = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", startAddress, endAddress);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(googleMaps));
            // startActivity fails when no installed app handles the ACTION_VIEW intent, and the
            // catch turns that into a toast instead of a crash.
            try{
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Can't load Google Maps application", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Its Handler is built on the thread that creates it, which is the main thread when
     * registerObserver runs from onStart, so onChange reloads the details there.
     */
    private class EventDetailsObserver extends ContentObserver {

        public EventDetailsObserver() {
            super(new Handler());
        }

        public void onChange(boolean selfChange) {
            loadEventInfo();
        }
    }

    private void registerObserver() {
        // Dropping any earlier observer first keeps repeated onStart calls from registering two
        // observers for the same URI.
        unregisterObserver();
        observer = new EventDetailsObserver();
        Uri observe = GlomperStore.contentUri("stream/posts", eventId);
        // notifyForDescendants is false, so only changes reported for this exact posts URI trigger
        // a reload.
        getActivity().getContentResolver().registerContentObserver(observe, false, observer);
    }

    private void unregisterObserver() {
        if (observer != null) {
            getActivity().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    /**
     * Does nothing once the fragment is detached. The title and text are saved because
     * undoWillGoStatus passes them to UnchekinPostCommand.
     */
    private void updateUi(String title, String text, boolean isPrivate, String address, int peopleCount, long time,
            int eventStatus) {

        if (getActivity() != null) {
            this.name = title;
            this.text = text;

            createPanelView.setEvent(remoteEventId, title);

            this.peopleCount = peopleCount;
            this.title.setText(title);
            adress.setText(address);
            privateIcon.setVisibility(isPrivate ? View.VISIBLE : View.GONE);
            if (TextUtils.isEmpty(text)) {
                eventInfoTtext.setVisibility(View.GONE);
            } else {
                eventInfoTtext.setText(text);
                eventInfoTtext.setVisibility(View.VISIBLE);
            }

            // Shows date and time when Utils.isFullDateFormat accepts the value, otherwise the
            // date only.
            this.time.setText(Utils.isFullDateFormat(time) ? dateFormat.dateFormatMyDateTime(time) : dateFormat
                    .dateFormatMyDateOnly(time));

            updatePeopleCounter();

            updateActionComponent(eventStatus);

            // lat and lon were already set by the loader before this call, so the info button
            // appears when there are coordinates or description text.
            if (lat == 0 && lon == 0 && TextUtils.isEmpty(text)) {
                btnInfo.setVisibility(View.GONE);
            } else {
                btnInfo.setVisibility(View.VISIBLE);
            }
        }

    }

    private void updatePhotosCount(int photoCount) {
        // A count of 0 hides the counter instead of showing zero.
        if (photoCount != 0) {
            photoCounter.setCount(String.valueOf(photoCount));
            photoCounter.setVisibility(View.VISIBLE);
        } else {
            photoCounter.setVisibility(View.GONE);
        }
    }

    private void updatePeopleCounter() {
        if (peopleCount != 0) {
            peopleCounter.setCount(String.valueOf(peopleCount));
            peopleCounter.setVisibility(View.VISIBLE);
        } else {
            peopleCounter.setVisibility(View.GONE);
        }
    }

    /**
     * Status 1 sends REJECT and status 3 sends an un-check-in with the remote id, name and text;
     * any other status does nothing. Both branches switch the UI to status 2 right away, and the
     * receivers only clear progress and isAction.
     */
    private void undoWillGoStatus() {
        if (isAction) {
            return;
        }
        if (eventStatus == 1) {
            setProgress(true);
            isAction = true;
            new EventActionCommand(eventId, EventActionCommand.EventActionMode.REJECT, new ResultReceiver(new Handler()) {
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    setProgress(false);
                    isAction = false;
                };
            }).start(getActivity());
            eventStatus = 2;
            updateActionComponent(eventStatus);
        } else if (eventStatus == 3) { // for me
            setProgress(true);
            isAction = true;
            new UnchekinPostCommand(remoteEventId, name, text, new ResultReceiver(new Handler()) {
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    setProgress(false);
                    isAction = false;
                };
            }).start(getActivity());
            eventStatus = 2;
            updateActionComponent(eventStatus);
        }
    }

    /**
     * Also stores the status in the field, so callers need not assign it first. The icons and
     * background are level-list drawables, selected by level. For a status other than 1, 2 or 3
     * only visibility is set, and the earlier levels and text remain.
     */
    private void updateActionComponent(int eventStatus) {
        this.eventStatus = eventStatus;
        actionIcon.setVisibility(View.VISIBLE);
        actionBlockView.setVisibility(View.VISIBLE);
        switch (eventStatus) {
        case 1:
            // Going but check-in is open: shows the going icon and offers check-in.
            if (useCheckin) {
                myStatusIcon.setImageLevel(0); // will go
                myStatusIcon.setVisibility(View.VISIBLE);

                actionIcon.setImageLevel(1); // checkin
                actionBlockView.getBackground().setLevel(1);
                actionText.setText(R.string.event_action_checkin);
            } else {
                myStatusIcon.setVisibility(View.GONE);

                actionIcon.setImageLevel(3);
                actionBlockView.getBackground().setLevel(getActionBgLevel());
                actionText.setText(getActionTextForJoin());
            }
            break;
        case 2:
            // Not going: with check-in open it shows the not-going icon and offers check-in,
            // otherwise it offers to join.
            if (useCheckin) { // checkin for other
                myStatusIcon.setVisibility(View.VISIBLE);
                myStatusIcon.setImageLevel(2); // not go

                actionIcon.setImageLevel(1);
                actionBlockView.getBackground().setLevel(1);
                actionText.setText(R.string.event_action_checkin);
            } else { // join
                myStatusIcon.setVisibility(View.GONE);
                actionBlockView.getBackground().setLevel(getActionBgLevel());
                actionIcon.setImageLevel(0);
                actionText.setText(getActionTextForJoin());
            }
            break;
        case 3: // me
            myStatusIcon.setImageLevel(1);
            myStatusIcon.setVisibility(View.VISIBLE);

            actionIcon.setImageLevel(2); // post
            actionBlockView.getBackground().setLevel(2);
            actionText.setText(R.string.event_action_post_something);
            break;
        }
    }

    /**
     * Level 1 when the event's user_id equals the stored current user id, otherwise 0.
     */
    private int getActionBgLevel() {
        return userId == Storage.getUserLongId(getActivity().getApplicationContext()) ? 1 : 0;
    }

    /**
     * The event's own user gets the "me will go" text, anyone else the "will join" text.
     */
    private int getActionTextForJoin() {
        return userId == Storage.getUserLongId(getActivity().getApplicationContext()) ? R.string.event_action_me_will_go
                : R.string.event_action_will_join;
    }

    /**
     * Chooses the action from status and useCheckin. Example: status 2 without check-in sends
     * ACCEPT and moves to 1; a second tap on status 1 without check-in goes through
     * undoWillGoStatus, sends REJECT and returns to 2. Status 1 or 2 with check-in sends CHECKIN
     * and moves to 3, and status 3 opens the create-post panel.
     */
    private void changeStatus() {
        if (isAction) {
            return;
        }
        if (eventStatus == 3) {
            createPanelView.runCreatePost();
        } else if (eventStatus == 1 && !useCheckin) {
            undoWillGoStatus();
        } else {
            switch (eventStatus) {
            case 1:// will go, but checkin
                setProgress(true);
                isAction = true;
                new EventActionCommand(eventId, EventActionCommand.EventActionMode.CHECKIN, new ResultReceiver(new Handler()) {
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        setProgress(false);
                        isAction = false;
                    };
                }).start(getActivity());
                eventStatus = 3;
                break;
            case 2:
                if (!useCheckin) { // join
                    setProgress(true);
                    isAction = true;
                    new EventActionCommand(eventId, EventActionCommand.EventActionMode.ACCEPT, new ResultReceiver(new Handler()) {
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            setProgress(false);
                            isAction = false;
                        };
                    }).start(getActivity());
                    eventStatus = 1;
                } else { // checkin
                    setProgress(true);
                    isAction = true;
                    new EventActionCommand(eventId, EventActionCommand.EventActionMode.CHECKIN, new ResultReceiver(new Handler()) {
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            setProgress(false);
                            isAction = false;
                        };
                    }).start(getActivity());
                    eventStatus = 3;
                }
                break;
            }
            // Only the switch path reaches this line; the other two branches leave the action
            // block unchanged or update it themselves.
            updateActionComponent(eventStatus);
        }
    }

    /**
     * Ignored while detached, because the loader's constructor needs the activity's content
     * resolver.
     */
    private void loadEventInfo() {
        if (getActivity() != null) {
            new EventDetailsLoader().loadEvent(eventId);
        }
    }

    /**
     * The ids are saved before the attach check, so onResume can repeat the query later. An empty
     * list still runs setupImageAdapter with a null cursor, so the cover and gallery are reset.
     */
    private void loadImages(String ids) {
        this.imagesIds = ids;
        if (getActivity() != null) {
            if (TextUtils.isEmpty(ids)) {
                updatePhotosCount(0);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        setupImageAdapter(null);
                    }
                });
            } else {
                // Only the listed ids whose type is photo are returned, newest id first, so the
                // first row is the most recent photo.
                new ImageAsyncQueryHandler(getActivity().getContentResolver()).startQuery(0, null, URI_IMAGES_BASE,
                        null, "_id in (" + ids + ") AND type='Entity::Photo'", null, "_id DESC");
            }
        }
    }

    /**
     * Reads the event row from the stream/view URI. Its cursor spans several tables, so columns
     * are looked up by table and name through MultiTableColumnMap.
     */
    private class EventDetailsLoader extends QuickAsyncQueryHandler {

        public EventDetailsLoader() {
            super(getActivity().getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            MultiTableColumnMap columnMap = new MultiTableColumnMap(cursor);
            String title = null;
            String address = null;
            int peopleCount = 0;
            int checkedUsers = 0;
            int commentsCount = 0;
            int localCommentsCount = 0;
            // These defaults are what the UI shows when the cursor has no row.
            int eventStatus = 2;
            long creatingTime = 0;
            boolean isPrivate = false;
            long startTime = 0;
            long endTime = 0;
            String usersList = null;
            String checkedUsersList = null;
            String text = null;
            // userId and useCheckin are reset before reading, so an empty cursor cannot leave
            // values from an earlier event in place.
            userId = 0;
            useCheckin = false;
            boolean checked = false;

            if (cursor.moveToFirst()) {
                commentsCount = cursor.getInt(columnMap.getColumnIndex("posts", "comments_count"));
                localCommentsCount = cursor.getInt(columnMap.getColumnIndex("posts", "_local_comments_count"));
                text = cursor.getString(columnMap.getColumnIndex("posts", "text"));
                title = cursor.getString(columnMap.getColumnIndex("posts", "event_name"));
                // Only is_public equal to 1 counts as public; any other value marks the event
                // private.
                isPrivate = cursor.getShort(columnMap.getColumnIndex("posts", "is_public")) == 1 ? false : true;
                peopleCount = cursor.getInt(columnMap.getColumnIndex("posts", "accepted_user_count"));
                checkedUsers = cursor.getInt(columnMap.getColumnIndex("posts", "event_checked_user_count"));
                userId = cursor.getLong(columnMap.getColumnIndex("posts", "user_id"));
                coverUrl = cursor.getString(columnMap.getColumnIndex("posts", "event_cover"));
                // A cover freshly read from the row replaces any fallback that setupImageAdapter
                // put in coverUrl.
                fallbackCover = false;
                eventKind = cursor.getInt(columnMap.getColumnIndex("posts", "kind"));

                startTime = cursor.getLong(columnMap.getColumnIndex("posts", "start_date"));
                endTime = cursor.getLong(columnMap.getColumnIndex("posts", "end_date"));
                creatingTime = cursor.getLong(columnMap.getColumnIndex("posts", "created_at"));

                // Address fallback order: place name, then place address, then the post's place
                // string.
                address = cursor.getString(columnMap.getColumnIndex("places_table", "name"));
                if (TextUtils.isEmpty(address)) {
                    address = cursor.getString(columnMap.getColumnIndex("places_table", "address"));
                }
                if (TextUtils.isEmpty(address)) {
                    address = cursor.getString(columnMap.getColumnIndex("posts", "place_string"));
                }

                eventStatus = cursor.getInt(columnMap.getColumnIndex("posts", "event_my_status"));
                // Coordinates are looked up by plain column name, not through the column map.
                lon = cursor.getFloat(cursor.getColumnIndex("longitude"));
                lat = cursor.getFloat(cursor.getColumnIndex("latitude"));
                usersList = cursor.getString(columnMap.getColumnIndex("posts", "event_accepted_user_ids"));
                checkedUsersList = cursor.getString(columnMap.getColumnIndex("posts",
                        "event_checked_user_ids"));

                // Check-in applies once the event has started or is old, as judged by Utils from
                // the start, end and creation times.
                useCheckin = Utils.isStarted(startTime, endTime, creatingTime) || Utils.isOld(endTime, creatingTime);
                checked = eventStatus == 3;

                log.d("EventPostsListFragment: _id=%d, post_id=%d, totalPostsCount=%d, sowPostsCount=%d", //
                        cursor.getLong(columnMap.getColumnIndex("posts", "_id")), //
                        cursor.getLong(columnMap.getColumnIndex("posts", "post_id")), //
                        cursor.getLong(columnMap.getColumnIndex("user_visit_history_table", "events_total_count")),//
                        cursor.getLong(columnMap.getColumnIndex("user_visit_history_table", "events_sow_count")));
            }
            // The cursor is closed here, before any UI work or command starts.
            cursor.close();
            // Fetches comments when the server reports some but none are stored locally. Example:
            // comments_count 5 and _local_comments_count 0 starts the fetch; 5 and 2 does not.
            if (commentsCount != 0 && localCommentsCount == 0 && getActivity() != null) {
                setProgress(true);
                new GetSubscriptionPostCommentsCommand(remoteEventId, new ResultReceiver(handler) {
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        setProgress(false);
                    };
                }).start(getActivity().getApplicationContext());
            }
            // Events without a start date show their creation time.
            long time = startTime == 0 ? creatingTime : startTime;

            collectUsersIds(usersList, checkedUsersList, useCheckin);
            int people = useCheckin ? checkedUsers : peopleCount;

            useCheckin = checked || useCheckin || Utils.isHourBeforeStart(startTime, endTime);
            updateUi(title, text, isPrivate, address, people, time, eventStatus);
            // Runs after updateUi so the image chain sees the new coverUrl, lat and lon.
            reloadImages();
            
        }

        /**
         * A null list for the current mode keeps the earlier usersList instead of clearing it.
         */
        private void collectUsersIds(String usersList, String checkedUsersList, boolean useCheckin) {
            // accepted users before check-in is possible, checked-in users afterwards
            if (!useCheckin && usersList != null) {
                EventPostsListFragment.this.usersList = usersList;
            } else if (useCheckin && checkedUsersList != null) {
                EventPostsListFragment.this.usersList = checkedUsersList;
            }
        }

        /**
         * The query result arrives in onQueryComplete.
         */
        public void loadEvent(long eventId) {
            startQuery(0, null, GlomperStore.contentUri("stream/view", eventId), null, null, null, null);
        }
    }

    /**
     * Gathers the item id lists of posts tied to this event into one comma-joined string for
     * loadImages.
     */
    private class ImagesListLoader extends QuickAsyncQueryHandler {
        public ImagesListLoader(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            StringBuilder sb = new StringBuilder();
            while (cursor.moveToNext()) {
                // Column 1 is _items_list from the projection. Example: rows "4,5", empty and "9"
                // join to "4,5,9", with no comma added for the empty row.
                String eventIds = cursor.getString(1);
                if (!TextUtils.isEmpty(eventIds)) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(eventIds);
                }

            }
            cursor.close();
            loadImages(sb.toString());
        }

        /**
         * Matches posts whose event_id or _id equals the local id or whose place_id equals it, and
         * also place_id equal to the remote id when that id is non-zero.
         */
        public void loadEventImages(long eventId) {
            startQuery(0, null, GlomperStore.contentUri("stream/posts"), new String[] { "_item_count",
                    "_items_list" }, "event_id = " + eventId + " or _id = " + eventId + " or "
                    + "place_id = " + eventId + (remoteEventId == 0 ? "" : " or place_id = " + remoteEventId), null, null);
        }
    }

    private class ImageAsyncQueryHandler extends QuickAsyncQueryHandler {
        public ImageAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            // A result that arrives after detach is closed and dropped.
            if (getActivity() == null) {
                c.close();
                return;
            }
            // The photo counter shows every returned row, including the row that may also be shown
            // as the cover.
            updatePhotosCount(c.getCount());
            // From here the activity owns the cursor's lifetime, until the gallery adapter swaps it
            // out (ImageAdapter.changeCursor stops managing and closes it).
            getActivity().startManagingCursor(c);

            setupImageAdapter(c);
        }
    }

    /**
     * The host activity is expected to implement StreamFragmentownerDelegate; it returns null
     * while detached.
     */
    protected StreamFragmentownerDelegate getDelegate() {
        return (StreamFragmentownerDelegate) getActivity();
    };

    @Override
    protected int getLayout() {
        return R.layout.event_posts_list;
    }

    @Override
    protected ScrollableAdapter creaetAdapter() {
        // Starts with no cursor; the stream manager supplies the post rows later.
        PostStreamAdapter pa = new PostStreamAdapter(getActivity(), null, true, getImageBinder());
        pa.setOnStreamItemButtonsClickListener(innerListener);
        return pa;
    }

    /**
     * Every callback is empty, so like, item and comment taps on stream rows do nothing in this
     * fragment.
     */
    private PostStreamAdapter.OnStreamItemButtonsClickListener innerListener = new PostStreamAdapter.OnStreamItemButtonsClickListener() {

        @Override
        public void onLikeClick(View view, long id, boolean isLiked) {
        }

        @Override
        public void onItemClick(View view, long id) {
        }

        @Override
        public void onCommentslick(View view, long id) {
        }
    };

    /**
     * Cover choice in order: the event's own cover; the newest photo when there are at least two;
     * a map image when there are coordinates; a default cover for the event kind. The last two set
     * fallbackCover, so the next call clears them and a real cover or new photos can take over.
     * Example: three photos and no cover show the newest as the cover and the other two in the
     * gallery.
     */
    private void setupImageAdapter(Cursor c) {
        if (fallbackCover) {
            coverUrl = null;
            fallbackCover = false;
        }
        infoCover.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(coverUrl)) {
            infoCover.setImageDrawable(placeHodlerDrawable);
            getImageBinder().bindImageNotAsync(ImageUtils.getEventPhotoBlockUrl(coverUrl), infoCover);
        } else if (c != null && c.getCount() > 1) {
            if (c.moveToFirst()) {
                String imCover = c.getString(c.getColumnIndex("image"));
                if (!TextUtils.isEmpty(imCover)) {
                    infoCover.setImageDrawable(placeHodlerDrawable);
                    getImageBinder().bindImageNotAsync(ImageUtils.getEventPhotoBlockUrl(imCover), infoCover);
                }
            }
        } else {
            // With coordinates, the map URL becomes coverUrl for gallery position 0, but it is not
            // bound into infoCover here.
            if (lat != 0 && lon != 0) {
                coverUrl = ImageUtils.getGoogleUrl(lat, lon);
                fallbackCover = true;
            } else {
                String imCover = CoverUtils.getDefaultCoverUrl(getResources(), eventKind);
                infoCover.setImageDrawable(placeHodlerDrawable);
                getImageBinder().bindImageNotAsync(ImageUtils.getEventPhotoBlockUrl(imCover), infoCover);
                coverUrl = imCover;
                fallbackCover = true;
            }
        }

        // With coordinates the map block shows a map image; without them the full-size cover view
        // takes coverUrl, and both the map block and infoCover are hidden.
        if (lat != 0 && lon != 0) {
            View view = getView().findViewById(R.id.event_map_block);
            view.setVisibility(View.VISIBLE);

            String url = ImageUtils.getGoogleUrl(lat, lon);
            infoMap.setImageDrawable(placeHodlerDrawable);
            getImageBinder().bindImageNotAsync(ImageUtils.getEventPhotoBlockUrl(url), infoMap);
        } else {
            RemoteImageView infoCoverFull = ((RemoteImageView) getView().findViewById(R.id.event_info_cover_fulll));
            getImageBinder().bindImageNotAsync(ImageUtils.getEventPhotoBlockUrl(coverUrl), infoCoverFull);

            View view = getView().findViewById(R.id.event_map_block);
            view.setVisibility(View.GONE);

            infoCover.setVisibility(View.GONE);
        }

        // coverUrl stays empty only in the newest-photo branch, where ImageAdapter hides that
        // photo because infoCover already shows it; the other branches fill coverUrl, which
        // selects CoverImagaAdapter. An adapter of the right class is reused and given the new
        // cursor instead of being replaced.
        if (TextUtils.isEmpty(coverUrl)) {
            if (photoGallery.getAdapter() != null && photoGallery.getAdapter().getClass() == ImageAdapter.class) {
                ((ImageAdapter) photoGallery.getAdapter()).changeCursor(c);
            } else {
                photoGallery.setAdapter(new ImageAdapter(getActivity(), c));
            }
        } else {
            if (photoGallery.getAdapter() != null && photoGallery.getAdapter().getClass() == CoverImagaAdapter.class) {
                ((CoverImagaAdapter) photoGallery.getAdapter()).changeCursor(c);
            } else {
                photoGallery.setAdapter(new CoverImagaAdapter(getActivity(), c));
            }
        }
    }

    // Skips the first image of the cursor unless firstRow is set to 0.
    private class ImageAdapter extends CursorAdapter {
        /**
         * Index of the image column, found again for each new cursor and kept unchanged when the
         * cursor is null.
         */
        private int imageUrlIdx;
        /**
         * Number of leading rows hidden; CoverImagaAdapter sets it to 0 so every row is shown.
         */
        private int firstRow = 1;

        public ImageAdapter(Context context, Cursor c) {
            // autoRequery is false; cursor updates arrive through changeCursor.
            super(context, c, false);
            findColumns(c);
        }

        /**
         * The activity stops managing the old cursor before super.changeCursor closes it, so it no
         * longer tracks a closed cursor; the new cursor stays managed, as ImageAsyncQueryHandler
         * set it up.
         */
        public void changeCursor(Cursor cursor) {
            findColumns(cursor);
            Cursor old = getCursor();
            if (old != null && old != cursor && getActivity() != null) {
                getActivity().stopManagingCursor(old);
            }
            super.changeCursor(cursor);
        };

        /**
         * The first firstRow rows are hidden, so by default an empty cursor and a one-row cursor
         * both give a count of 0. Every position maps to cursor row position + firstRow.
         */
        public int getCount() {
            int count = super.getCount();
            // Example with firstRow 1: three rows give two items, and position 0 shows row 1.
            return count == 0 ? 0 : count - firstRow;
        }

        /**
         * Every position is shifted by firstRow, so each lookup reaches the cursor row the count
         * above refers to.
         */
        public Object getItem(int position) {
            return super.getItem(position + firstRow);
        }

        public long getItemId(int position) {
            return super.getItemId(position + firstRow);
        }

        public int getItemViewType(int position) {
            return super.getItemViewType(position + firstRow);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position + firstRow, convertView, parent);
        }

        private void findColumns(Cursor cursor) {
            if (cursor != null) {
                imageUrlIdx = cursor.getColumnIndex("image");
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return new RemoteImageView(context, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A recycled view whose cache tag already holds the same URL is left as it is, so the
            // placeholder does not flash over a loaded image.
            String url = cursor.getString(imageUrlIdx);
            RemoteImageView img = (RemoteImageView) view;
            ImageCache.ImageCacheTag cacheTag = img.getCacheTag();

            url = ImageUtils.getEventPhotoBlockUrl(url);
            if (cacheTag != null && url.equals(cacheTag.url)) {
                return;
            }
            img.setImageDrawable(placeHodlerDrawable);

            getImageBinder().bindImageNotAsync(url, img);
        }
    }

    // Shows the cover at position 0, followed by the images.
    private class CoverImagaAdapter extends BaseAdapter {

        /**
         * Supplies every image row after the cover, because its firstRow is set to 0.
         */
        ImageAdapter adapter;

        public CoverImagaAdapter(Context ct, Cursor c) {
            adapter = new ImageAdapter(ct, c);
            adapter.firstRow = 0;
        }

        public void changeCursor(Cursor cursor) {
            // The gallery observes this wrapper, not the inner adapter, so its own observers must
            // be told about the new cursor.
            adapter.changeCursor(cursor);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The cover always adds one item, so a null cursor still gives a count of 1.
            return adapter.getCount() + 1;
        }

        @Override
        public Object getItem(int pos) {
            return pos == 0 ? null : adapter.getItem(pos - 1);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        /**
         * Position 0 binds coverUrl in its photo-block form; other positions move back one step
         * into the inner adapter. An exception from the inner adapter is caught, and the recycled
         * or newly made view is returned instead.
         */
        @Override
        public View getView(int pos, View convertedView, ViewGroup arg2) {
            View view = null;
            if (convertedView == null) {
                view = new RemoteImageView(getActivity(), false);
            } else {
                view = convertedView;
            }
            if (pos == 0) {
                RemoteImageView img = (RemoteImageView) view;
                ImageCache.ImageCacheTag cacheTag = img.getCacheTag();
                String url = ImageUtils.getEventPhotoBlockUrl(coverUrl);
                if (cacheTag != null && coverUrl.equals(cacheTag.url)) {
                    return convertedView;
                }
                img.setImageDrawable(placeHodlerDrawable);
                getImageBinder().bindImageNotAsync(url, img);
            } else {
                try {
                    view = adapter.getView(pos - 1, convertedView, arg2);
                } catch (Exception e) {
                }
            }

            return view;
        }

    }

    /**
     * No filter is applied to this stream.
     */
    public String getFilter() {
        return null;
    }

    @Override
    public boolean isCreatePanelOpened() {
        // False until onActivityCreated finds the panel view.
        return createPanelView != null && createPanelView.isOpened();
    }

    @Override
    public void closeCreatePanel() {
        if (createPanelView != null) {
            createPanelView.close();
        }
    }
}
