/*
 * Runs a screen for composing a new post or editing an existing one. The post carries text, a
 * status kind, a place, tagged friends, photo attachments, a privacy lock and cross-post toggles,
 * and is sent through a network command. onCreate inflates PostLayout, binds views in initUi,
 * starts async queries for the friends group id and, in edit mode, for the stored post, then picks
 * an initial status. Choices from child activities come back through onActivityResult into
 * CreatePostHelper, which updates fields and redraws the action rows via setStatus, setLocation
 * and setWith. checkState gates the save button. Save runs formatCommand then executeCommand, and
 * the ResultReceiver finishes the activity on success. Boolean view tags carry shared toggle
 * state: share buttons, the lock, and whether postText currently shows the hint placeholder.
 */
package com.quanolor.event.ui.activities.posts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolor.event.ImageDiskCache;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.SuperGalleryPreviewActivity;
import com.quanolor.event.Utils;
import com.quanolor.event.location.LocationFinder;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.events.CreatePostCommand;
import com.quanolor.event.network.commands.events.CreatePostWithAttachmentsCommand2;
import com.quanolor.event.network.commands.events.UpdatePostCommand;
import com.quanolor.event.network.commands.places.GetPlacesNearbyCommand;
import com.quanolor.event.network.commands.users.PrecreateFBUser;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.utils.ImagePicker;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.location.LocationListenerAdapter;
import com.quanolor.event.utils.view.MeasurableLayout;
import com.quanolor.event.utils.view.RemoteImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * All clicks on the save button, the four action rows, the lock and the share buttons go through
 * the single onClick switch on view id.
 */
public class CreatePostActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Query token that CreatePostLoader routes to loadFriendsGroupId(Cursor).
     */
    private static final int GROUPS_TOKEN = 1;

    public static final String ARG_EDIT_POST_ID = "ARG_EDIT_POST_ID";

    /**
     * Matched against the groups table kind column to find the group id that a non-public post is
     * sent to.
     */
    private static final int FRIENDS_GROUP_KIND = 0;

    public static final String ARG_EVENT_ID = "ARG_EVENT_ID";

    public static final String ARG_EVENT_NAME = "ARG_EVENT_NAME";

    /**
     * Number of thumbnail slots shown in photosContainer; further attachments are still uploaded,
     * and only the counter reflects them.
     */
    private static final int MAX_COUNT = 4;

    /**
     * Stays -1 until the groups query returns a row; while it is -1, checkState refuses to enable
     * save for a non-public post.
     */
    private long friendsGroupId = -1;

    /**
     * Last known fix, replaced by each locationListener update; formatCommand adds it as a dot
     * only when non-null.
     */
    private Location location = null;

    public String statusAction = "";

    public Tenses statusTense = Tenses.PRESENT;

    public String statusTextLocation = "";

    /**
     * Массив с именами друзей
     */
    public ArrayList<String> statusTextFriends = new ArrayList<String>(3);

    /**
     * Массив с объектами друзей
     */
    public HashSet<FriendInfo> friends = new HashSet<FriendInfo>();

    public ArrayList<String> statusTextGroupsNames = new ArrayList<String>();

    public final static int NOT_IN_FUZZY_DATE = 100;

    /**
     * Request-code constants; PICK_STATUS, PICK_LOCATION, PICK_FRIENDS and PICK_TIME are the ones
     * switched on in onActivityResult.
     */
    public static final int PICK_PHOTO = 1;

    public static final int PICK_FRIENDS = 3;

    public static final int PICK_LOCATION = 4;

    public static final int PICK_TIME = 5;

    public static final int PICK_STATUS = 6;

    public static final int PICK_PRIVACY = 9;

    /**
     * Only the presence of this extra is checked, never its value: onCreate then picks the photo
     * status and opens the camera.
     */
    public static final String ARG_START_PHOTO = "ARG_START_PHOTO";

    private EditText postText;

    /**
     * Current post kind, sent as the command kind and saved across recreation; the value 1 is the
     * only kind for which checkState demands non-empty text.
     */
    private int statusIndex = 1;

    /**
     * Place chosen for the post; CreatePostHelper stores a positive id as-is and anything else as
     * -1, and 0 remains until a first pick.
     */
    private long placeId;

    private RemoteImageView avatar;

    private ImageView status;

    private TextView statusText;

    private TextView statusLabel;

    private ImageView locationIcon;

    private TextView locationLabel;

    private TextView locationText;

    private ImageView withIcon;

    private TextView withLabel;

    private TextView withText;

    private View selectStatusAction;

    private View locationAction;

    private View withAction;

    private View postTextContainer;

    private LinearLayout photosContainer;

    /**
     * Insertion order decides both the thumbnail slot and the upload order. put and getUris lock
     * on the map because getUris runs on a background thread during executeCommand while
     * thumbnails may still arrive on the main thread.
     */
    private final Map<Uri, Bitmap> attachments = new LinkedHashMap<Uri, Bitmap>();

    private ImagePicker imagePicker;

    private View shareLayout;

    /**
     * True when the stored token equals the literal "ACCESS_TOKEN"; onResume uses it in the share
     * flow and clears it after the first later resume.
     */
    private boolean needLogin;

    /**
     * Set only when the activity was launched with ACTION_SEND from another app.
     */
    private boolean shareAction;

    /**
     * Pixel edge of the rounded thumbnails built in addAttachment; getDimension returns a float
     * that is truncated here.
     */
    private int imageSize;

    private TextView createPostLock;

    /**
     * Loaded in onCreate as the inverse of the stored default privacy and changed afterwards only
     * by pickPrivacy.
     */
    private boolean postIsPublic = true;

    /**
     * Lets onResume skip its login checks on the resume that directly follows onCreate.
     */
    private boolean firstRun = true;

    private Button save;

    private ImageButton shareFacebook;

    private ImageButton shareTwitter;

    private ImageButton shareGoogle;

    private ImageButton shareVkontakte;

    /**
     * Set on save before the command is built and cleared in handleResultOfPostCommand, so
     * repeated taps cannot start a second send.
     */
    private boolean commandExecuting;

    /**
     * Async query handler whose results reach the activity on the thread that created it; only
     * GROUPS_TOKEN is handled.
     */
    private class CreatePostLoader extends QuickAsyncQueryHandler {

        public CreatePostLoader(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case GROUPS_TOKEN:
                    loadFriendsGroupId(cursor);
                    break;
            }
            // The cursor is closed for every token, including unknown ones, so handlers such as
            // loadFriendsGroupId must not keep it.
            cursor.close();
        }
    }

    private CreatePostLoader createPostLoader;

    private CreatePostHelper createPostHelper;

    private String statusEntityString;

    private String statusEntitySubtitle;

    /**
     * -1 means no entity; it comes from the status picker extras and is sent with
     * statusEntityString.
     */
    private long statusEntityId = -1;

    private StatusUtils statusUtil;

    private LocationFinder locator;

    private TextView photosCount;

    private LinearLayout photosCountContainer;

    private View photoAction;

    private TextView photoText;

    private ImageView photoIcon;

    private LazyImageBinderAsync2 imageBinder;

    private View focusGrabber;

    /**
     * Rebuilt from the current fields on each save by formatCommand and then read by
     * executeCommand.
     */
    private CreatePostCommand.Builder command;

    private boolean isTextEntered;

    /**
     * Post id from ARG_EDIT_POST_ID; any value above 0 switches on edit mode, and the default is
     * -1.
     */
    private long localEditId;

    /**
     * Attached to each thumbnail view; in edit mode taps are ignored, so photos loaded from the
     * stored post cannot be removed.
     */
    private final View.OnClickListener onAttachClickListsner = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if(!isEditMode()) {
                onAttachmentClick(view);    
            }
        }
    };
    private DateToDescription dateFmt;

    /**
     * Passed to PostLocationActivity as last_filter and reset to -1 whenever a real place is
     * picked.
     */
    private int lastLocationFilter;

    /**
     * The Handler is created while the activity is constructed on the main thread, so results from
     * a command started on an AsyncTask thread are still delivered on the UI thread, where the
     * dialog and finish() are touched.
     */
    private final ResultReceiver reciever = new ResultReceiver(new Handler()) {
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            handleResultOfPostCommand(ServiceCommand.RESULT_OK == resultCode);
        };
    };
    /**
     * Total photo count of an edited post, computed as the extra count plus the four image
     * columns.
     */
    private int editPhotoCounts;

    /**
     * Clears the in-flight flag and closes the progress dialog before acting, so a failed send
     * leaves the screen usable for another try.
     */
    private void handleResultOfPostCommand(boolean result) {
        commandExecuting = false;
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        if (result) {
            // Replaces the RESULT_CANCELED set in onCreate, so callers only see OK after the
            // server accepted the post.
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, "Not posted", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Root view; MeasurableLayout reports soft keyboard visibility through onSoftKeyboardShown.
     */
    private class PostLayout extends MeasurableLayout {

        public PostLayout(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.create_post_activity, this);
        };

        @Override
        public void onSoftKeyboardShown(boolean isShown) {
            // While the keyboard is up, the share bar and photos are hidden to give the text room;
            // when it closes, photos reappear only if there are attachments.
            if (isShown) {
                shareLayout.setVisibility(View.GONE);
                photosContainer.setVisibility(View.GONE);
                isTextEntered = false;
            } else {
                shareLayout.setVisibility(View.VISIBLE);
                if (!attachments.isEmpty()) {
                    photosContainer.setVisibility(View.VISIBLE);
                } else {
                    photosContainer.setVisibility(View.GONE);
                }

            }
            super.onSoftKeyboardShown(isShown);
        };
    }

    /**
     * Each fix is stored and immediately triggers a nearby-places lookup.
     */
    private final LocationListener locationListener = new LocationListenerAdapter() {
        @Override
        public void onLocationChanged(Location location) {
            CreatePostActivity.this.location = location;
            CreatePostActivity.this.lookupPlaceId();
        };
    };

    private ProgressDialog progress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFmt = new DateToDescription(this);
        imageSize = (int)getResources().getDimension(R.dimen.create_post_image_size);
        String initPostText = null;
        Uri initImageUri = null;
        // For a share intent, the shared text and stream image seed the post.
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            // This Activity was started from other application by the 'share'
            // menu.
            shareAction = true;
            initPostText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            initImageUri = (Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            // A file Uri inside this app's own data directory is dropped, so only images outside
            // it can be attached from a share.
            if (initImageUri != null && isAppPrivateFile(initImageUri)) {
                initImageUri = null;
            }
        }
        needLogin = "ACCESS_TOKEN".equals(Storage.getTokenFromPreference(getApplicationContext()));
        // Must precede initUi, which looks up every view with findViewById.
        setContentView(new PostLayout(this));
        locator = new LocationFinder(this, locationListener);
        imageBinder = new LazyImageBinderAsync2(this);
        statusUtil = new StatusUtils();
        createPostHelper = new CreatePostHelper();
        imagePicker = new ImagePicker(this);
        createPostLoader = new CreatePostLoader(getContentResolver());
        // Set before initUi because initUi reads postIsPublic to decide whether the lock starts
        // active.
        postIsPublic = !Storage.getDefaultPostPrivacy(this);
        initUi(initPostText, initImageUri);
        loadFriendsGroupId();
        // The second argument is 10 * 60 * 1000 = 600000 ms, ten minutes; a non-null result starts
        // a place lookup straight away.
        location = locator.getLastKnownLocation(10, 10 * 60 * 1000);
        log.d("Found last known location %s", location);
        if (location != null) {
            lookupPlaceId();
        }
        // Photo start: status switches to the photo kind and the camera opens; the captured image
        // returns as REQUEST_IMAGE_CAPTURE.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(ARG_START_PHOTO)) {
            createPostHelper.pickStatus(getResources().getInteger(R.integer.status_photo), getString(R.string.post_status_photo));
            imagePicker.pickFromCamera();
        } else {
            createPostHelper.pickStatus(getResources().getInteger(R.integer.status_status), getString(R.string.post_status_status));
        }
        // A positive event id is applied as the place, with the event name as its label.
        final long eventId = getIntent().getLongExtra(ARG_EVENT_ID, 0);
        if (eventId > 0) {
            final String eventName = getIntent().getStringExtra(ARG_EVENT_NAME);
            createPostHelper.pickLocation(eventId, eventName);
        }
        // Default result, replaced with RESULT_OK only in handleResultOfPostCommand.
        setResult(RESULT_CANCELED);
        new PrecreateFBUser(null).start(getApplicationContext());
        // Edit mode: controls are disabled first, then the stored post row is queried from
        // stream/view and filled in by setPostInfo when it arrives.
        localEditId = getIntent().getLongExtra(ARG_EDIT_POST_ID, -1);
        if(localEditId > 0) {
            setEditMod();
            new QuickAsyncQueryHandler(getContentResolver()) {
                protected void onQueryComplete(int token, Object cookie, android.database.Cursor cursor) {
                    setPostInfo(cursor);
                };
            }.startQuery(0, null, GlomperStore.contentUri("stream/view"), null, "posts._id = "+localEditId, null, null);
        } else {
            setNormalMode();
        }
        // Runs after initUi and the status pick, so a saved status index and hint flag override
        // the defaults; checkState then sets the save button to match.
        restoreState(savedInstanceState);
        checkState();
    }

    /**
     * Compares canonical paths, which resolve ".." and links. With dataDir /data/data/app,
     * /data/data/app/files/a.jpg is private, while /data/data/appx/a.jpg is not because the
     * separator is appended before startsWith. If either path cannot be resolved, the file is
     * treated as private.
     */
    private boolean isAppPrivateFile(Uri uri) {
        if (!"file".equals(uri.getScheme())) {
            return false;
        }
        final String part = uri.getSchemeSpecificPart();
        if (part == null) {
            return false;
        }
        try {
            final String path = new File(part).getCanonicalPath();
            final String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Save is allowed unless the post is non-public without a known friends group, or the status
     * index is 1 and the text is empty, blank or only the hint. Example: private post with
     * friendsGroupId -1 gives false regardless of text.
     */
    private boolean checkState() {
        // The tag is always a Boolean here because initUi sets it before any listener can call
        // this.
        boolean isTextStub = (Boolean)postText.getTag();
        boolean result = true;
        String storyNameStr = postText.getText().toString();
        if (!postIsPublic && -1 == friendsGroupId) {
            result = false;
        } else if (statusIndex == 1) {
            if (isTextStub || TextUtils.isEmpty(storyNameStr.trim())) {
                result = false;
            }
        }
        save.setEnabled(result);
        return result;
    }

    /**
     * Fills the form from the single stream/view row of the edited post and closes the cursor; an
     * empty cursor is closed and nothing changes.
     */
    private void setPostInfo(Cursor c) {
        if(!c.moveToFirst()) {
            c.close();
        } else {
            final MultiTableColumnMap map = new MultiTableColumnMap(c);
            int publicIdx = map.getColumnIndex("posts", "is_public");
            boolean isPublic = c.getInt(publicIdx) == 1;
            // setButtonState flips the tag, so setting it to isPublic first leaves it as
            // !isPublic: the lock shows active for a non-public post.
            createPostLock.setTag(Boolean.valueOf(isPublic));
            setButtonState(createPostLock);
            // Marks the text as real before activating the area, so setTextAreaActive does not
            // clear it as a hint.
            postText.setTag(Boolean.valueOf(false));
            setTextAreaActive(true);
            String text = c.getString(map.getColumnIndex("posts", "text"));
            postText.setText(text);

            // A positive place id takes the name from the places table, otherwise the post's
            // free-text place_string is used; only a non-empty name is applied.
            long placeId = c.getLong(map.getColumnIndex("places_table", "_id"));
            String placeName;
            if(placeId > 0) {
                placeName = c.getString(map.getColumnIndex("places_table", "name"));
            } else {
                placeName = c.getString(map.getColumnIndex("posts", "place_string"));
            }
            if(!TextUtils.isEmpty(placeName)) {
                createPostHelper.pickLocation(placeId, placeName);
            }

            int kind = c.getInt(map.getColumnIndex("posts", "kind"));
            final int[] statusIdsArray = getResources().getIntArray(R.array.post_status_ids);
            String kindText = "";
            // Finds the kind in post_status_ids and takes the label at the same index of
            // post_statuses; the last match wins and no match leaves an empty label. Example: ids
            // {1,2,5} and kind 5 give post_statuses[2].
            for (int i = 0; i < statusIdsArray.length; i++) {
                if (statusIdsArray[i] == kind) {
                    kindText = getResources().getStringArray(R.array.post_statuses)[i];
                }
            }
            createPostHelper.pickStatus(kind, kindText);
            
            // Up to two named friends come from the joined tables; a positive with_more_count adds
            // the entry "more".
            long friend1 = c.getLong(map.getColumnIndex("friend1_table_name", "_id"));
            if(friend1 > 0) {
                HashSet<Long> friends = new HashSet<Long>();
                friends.add(Long.valueOf(friend1));
                statusTextFriends.clear();
                statusTextFriends.add(c.getString(map.getColumnIndex("friend1_table_name", "full_name")));
                
                long friend2 = c.getLong(map.getColumnIndex("friend2_table_name", "_id"));
                if(friend2 > 0) {
                    friends.add(Long.valueOf(friend2));
                    statusTextFriends.add(c.getString(map.getColumnIndex("friend2_table_name", "full_name")));
                }
                int moreFriends = c.getInt(map.getColumnIndex("posts", "with_more_count"));
                if(moreFriends > 0) {
                    // Example: two names plus "more" make three entries, so getStatusWith shows
                    // the first name followed by " and other".
                    statusTextFriends.add("more");
                }
                setWith(false);
            }
            
            // Each of the four image columns is attached on its own through addAttachment, which
            // builds the thumbnail in the background.
            setPostItem(map, "post_img1", c);
            setPostItem(map, "post_img2", c);
            setPostItem(map, "post_img3", c);
            setPostItem(map, "post_img4", c);
            if(attachments.size() > 0) {
                photoIcon.setImageResource(R.drawable.ic_photo_inactive);
                photoAction.setBackgroundResource(R.drawable.create_post_action_btn_active);
                photoText.setVisibility(View.GONE);
                photosContainer.setVisibility(View.VISIBLE);
            }
            // Example: with 3 further photos, editPhotoCounts is 7 and the counter shows 7.
            int morePhotos = c.getInt(map.getColumnIndex("posts", "_photos_count"));
            if(morePhotos > 0) {
                editPhotoCounts = morePhotos+4;
                photosCountContainer.setVisibility(View.VISIBLE);
                photosCount.setText(String.valueOf(editPhotoCounts));
            }
            AlphaUtils.setAlpha(photoAction, photoIcon, photosCount, photoText);
            c.close();
            checkState();
        }
    }

    /**
     * Reads the image column of the given joined table, rewrites it through
     * ImageUtils.getScaleImageUri and asks imageBinder for the local file; only a non-null file is
     * attached.
     */
    private void setPostItem(MultiTableColumnMap map, String itemTableName, Cursor c) {
        String photo1 = c.getString(map.getColumnIndex(itemTableName, "image"));
        if(!TextUtils.isEmpty(photo1)) {
            photo1 = ImageUtils.getScaleImageUri(photo1, 5);
            Uri file = imageBinder.getFile(Uri.parse(photo1));
            if(file != null) {
                addAttachment(file);
            }
        }
    }

    private boolean isEditMode() {
        return localEditId>0;
    }

    @SuppressWarnings("deprecation")
    private void setEditMod() {
        shareFacebook.setEnabled(false);
        shareGoogle.setEnabled(false);
        shareTwitter.setEnabled(false);
        shareVkontakte.setEnabled(false);
        selectStatusAction.setEnabled(false);
        locationAction.setEnabled(false);
        withAction.setEnabled(false);
        photoAction.setEnabled(false);
        createPostLock.setEnabled(false);
        status.setEnabled(false);
        statusLabel.setEnabled(false);
        statusText.setEnabled(false);
        AlphaUtils.setAlpha(selectStatusAction, status, statusLabel, statusText);
        AlphaUtils.setAlpha(locationAction, locationIcon, locationLabel, locationText);
        AlphaUtils.setAlpha(withAction, withIcon, withLabel, withText);
        AlphaUtils.setAlpha(photoAction, photoIcon, photosCount, photoText);
    }
    @SuppressWarnings("deprecation")
    private void setNormalMode() {
        selectStatusAction.getBackground().setAlpha(255);
        locationAction.getBackground().setAlpha(255);
        withAction.getBackground().setAlpha(255);
        photoAction.getBackground().setAlpha(255);
        
    }

    /**
     * Binds every view field and listener; later methods assume these fields are non-null, so this
     * must run before any of them.
     */
    private void initUi(String text, Uri image) {

        focusGrabber = findViewById(R.id.focus_grabber);
        avatar = (RemoteImageView)findViewById(R.id.post_avatar);
        imageBinder.bindAvatar(Storage.getMyAvatarUrl(this), avatar);
        save = (Button)findViewById(R.id.create_post_save_button);
        save.setOnClickListener(this);
        postText = (EditText)findViewById(R.id.post_text);
        status = (ImageView)findViewById(R.id.post_status_icon);
        statusLabel = (TextView)findViewById(R.id.post_status_label);
        statusText = (TextView)findViewById(R.id.post_status_text);
        locationIcon = (ImageView)findViewById(R.id.post_location_icon);
        locationLabel = (TextView)findViewById(R.id.post_location_label);
        locationText = (TextView)findViewById(R.id.post_location_text);
        withIcon = (ImageView)findViewById(R.id.post_with_icon);
        withLabel = (TextView)findViewById(R.id.post_with_label);
        withText = (TextView)findViewById(R.id.post_with_text);
        photoIcon = (ImageView)findViewById(R.id.post_photo_icon);
        photoText = (TextView)findViewById(R.id.post_photo_label);
        selectStatusAction = findViewById(R.id.post_select_status);
        selectStatusAction.setOnClickListener(this);
        photoAction = findViewById(R.id.post_action_photo);
        photoAction.setOnClickListener(this);
        withAction = findViewById(R.id.post_action_add_friend);
        withAction.setOnClickListener(this);
        locationAction = findViewById(R.id.post_action_location);
        locationAction.setOnClickListener(this);
        shareLayout = findViewById(R.id.post_share);
        shareFacebook = (ImageButton)findViewById(R.id.post_share_fb);
        // Stored flags are saved negated and then flipped by setButtonState, which also applies
        // the drawable and stores the value again. Example: stored true, tag false, flip to true,
        // active drawable.
        shareFacebook.setTag(!Storage.getCrossPostFb(getApplicationContext()));
        shareFacebook.setOnClickListener(this);
        setButtonState(shareFacebook);
        shareGoogle = (ImageButton)findViewById(R.id.post_share_gg);
        // These two start with tag false and are not flipped, so they keep the layout's background
        // until first tapped.
        shareGoogle.setTag(Boolean.valueOf(false));
        shareGoogle.setOnClickListener(this);
        shareTwitter = (ImageButton)findViewById(R.id.post_share_tw);
        shareTwitter.setTag(!Storage.getCrossPostTw(getApplicationContext()));
        shareTwitter.setOnClickListener(this);
        setButtonState(shareTwitter);
        shareVkontakte = (ImageButton)findViewById(R.id.post_share_vk);
        shareVkontakte.setTag(Boolean.valueOf(false));
        shareVkontakte.setOnClickListener(this);
        createPostLock = (TextView)findViewById(R.id.create_post_lock);
        createPostLock.setOnClickListener(this);
        // The lock starts with tag false and is flipped to true (active) only when the default is
        // private.
        createPostLock.setTag(Boolean.valueOf(false));
        if(!postIsPublic) {
            setButtonState(createPostLock);    
        }
        postTextContainer = findViewById(R.id.post_text_container);
        // TRUE marks the field content as the hint placeholder rather than user text;
        // formatCommand and checkState both read this tag.
        postText.setTag(Boolean.TRUE);
        // Gaining focus activates the area and clears the hint; losing focus keeps it active only
        // if there is text, otherwise the hint returns.
        postText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                isTextEntered = true;
                if(hasFocus) {
                    setTextAreaActive(true);
                } else {
                    setTextAreaActive(!TextUtils.isEmpty(postText.getText()));
                }
            }
        });
        postText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change, including programmatic setText calls, re-evaluates whether
                // save is enabled.
                checkState();
            }
        });
        photosContainer = (LinearLayout)findViewById(R.id.post_photos);
        photosCountContainer = (LinearLayout)findViewById(R.id.post_photos_count_container);
        photosCount = (TextView)findViewById(R.id.post_photos_count);
        // Shared text replaces the hint: the tag is cleared first so setTextAreaActive leaves the
        // new text in place.
        if(!TextUtils.isEmpty(text)) {
            postText.setTag(Boolean.valueOf(false));
            postText.setText(text);
            setTextAreaActive(true);
        }
        if(image != null) {
            addAttachment(image);
        }
    }

    /**
     * Async query for the _id of groups with kind FRIENDS_GROUP_KIND; the cursor comes back
     * through CreatePostLoader.
     */
    private void loadFriendsGroupId() {
        createPostLoader.startQuery(GROUPS_TOKEN, null, GlomperStore.contentUri("groups"), new String[] {
                BaseColumns._ID
        }, "kind=?", new String[] {
                String.valueOf(FRIENDS_GROUP_KIND)
        }, null);
    }

    /**
     * Switches the text area style. Activating clears the placeholder only while the tag says it
     * is the hint. Deactivating always puts the hint back and marks it as such.
     */
    private void setTextAreaActive(boolean isActive) {
        if(isActive) {
            postTextContainer.setBackgroundResource(R.drawable.create_post_text_area_bg_active);
            postText.setTextColor(getResources().getColor(R.color.add_post_active_text_color));
            boolean isTextStub = (Boolean)postText.getTag();
            if(isTextStub) {
                // The tag is cleared before setText so the change listener's checkState already
                // sees real, empty text.
                postText.setTag(Boolean.valueOf(false));
                postText.setText("");
            }
        } else {
            postTextContainer.setBackgroundResource(R.drawable.create_post_text_area_bg_inactive);
            postText.setTextColor(getResources().getColor(R.color.add_post_inactive_text_color));
            // The tag is set before setText so the triggered checkState treats the hint as no
            // text.
            postText.setTag(Boolean.valueOf(true));
            postText.setText(R.string.add_post_description_hint);
        }
    }

    protected void onStop() {
        imageBinder.onStopWithotRecicle();
        super.onStop();
    }

    protected void onStart() {
        imageBinder.onStart();
        super.onStart();
    }

    @Override
    protected void onPause() {
        locator.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fix is refreshed on every resume with the same age limit as in onCreate.
        location = locator.getLastKnownLocation(10, 10 * 60 * 1000);
        // Share flow after a return from login: if the stored token still equals the literal, the
        // activity finishes; otherwise avatar, friends group and places are reloaded for the new
        // account.
        if (shareAction && needLogin && !firstRun) {
            if ("ACCESS_TOKEN".equals(Storage.getTokenFromPreference(getApplicationContext()))) {
                finish();
                return;
            }
            imageBinder.bindAvatar(Storage.getMyAvatarUrl(this), avatar);
            loadFriendsGroupId();
            lookupPlaceId();
        }
        if (!firstRun && needLogin) {
            needLogin = false;
        }
        if (firstRun) {
            firstRun = false;
        }
    }

    /**
     * Copies the form state into a fresh builder. Hint text becomes "", a location adds a dot, a
     * private post adds the friends group, and each friend is added as checked user when mutual or
     * as invite otherwise.
     */
    private void formatCommand() {
        command = new CreatePostCommand.Builder();
        final boolean isTextStub = (Boolean)postText.getTag();
        command.setText(isTextStub ? "" : postText.getText().toString());
        command.setCrossPost("fb", (Boolean)shareFacebook.getTag())
                .setCrossPost("twitter", (Boolean)shareTwitter.getTag());
        command.setStatusEntity(statusEntityString, statusEntityId);
        if (location != null) {
            command.addDot(location.getLatitude(), location.getLongitude());
        }
        if (!postIsPublic) {
            command.addGroup(friendsGroupId);
        }
        if (friends != null && !friends.isEmpty()) {
            for (FriendInfo friend : friends) {
                if (friend.mutual) {
                    command.addCheckedUser(friend.id);
                } else {
                    command.addInvites(friend.id);
                }
            }
        }
        // placeId goes out as stored: a positive id, -1 for none or custom, or 0 if never picked;
        // statusTextLocation carries the label.
        command.setPlace(placeId);
        command.setPlaceName(statusTextLocation);
        command.setKind(statusIndex);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // doNotCancelServices is reset on every result and set to true only when the gallery
        // preview is launched.
        doNotCancelServices = false;
        // the result of the gallery preview (request code 0) is not passed to the base class
        if (requestCode != 0) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_TIME:
                    if (data != null) {
                        createPostHelper.pickTime(data);
                    }
                    break;
                case PICK_STATUS:
                    if (data != null) {
                        createPostHelper.pickStatus(data);
                    }
                    break;
                case PICK_LOCATION:
                    if (data != null) {
                        createPostHelper.pickLocation(data);
                    }
                    break;
                case PICK_FRIENDS:
                    // Both friend lists are cleared before reading, so a result without data
                    // leaves them empty.
                    statusTextFriends.clear();
                    friends.clear();
                    if (data != null) {
                        createPostHelper.pickFriends(data);
                    }
                    break;
                // image picked from the gallery
                case ImagePicker.REQUEST_IMAGE_PICK:
                    if (data != null) {
                        doNotCancelServices = true;
                        SuperGalleryPreviewActivity.start(this, data.getData());
                    }
                    break;
                case 0:
                    if (data != null) {
                        Uri image = data.getData();
                        log.d("Image from SuperGalleryPreviewActivity: %s", image);
                        addAttachment(image);
                    }
                    break;
                // image taken with the camera
                case ImagePicker.REQUEST_IMAGE_CAPTURE:
                    // The camera writes to the picker's capture file, so its Uri is rebuilt from
                    // that file rather than read from data.
                    Uri image = Uri.fromFile(imagePicker.getCameraCaptureFile());
                    log.d("Image from camera: %s", image);
                    addAttachment(image);
                    break;
            }
        }
    }

    /**
     * Clears friends and attachments, then runs the picker cache cleanup on a background thread so
     * file deletion does not block the UI.
     */
    protected void onDestroy() {
        super.onDestroy();
        imageBinder.onDestroy();
        friends.clear();
        attachments.clear();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ImagePicker.clearCahe(getApplicationContext());
                return null;
            }
        }.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The views keep their own state; the status index and the hint flag are kept here.
        super.onSaveInstanceState(outState);
        outState.putInt("status", statusIndex);
        outState.putBoolean("text_is_hint", (Boolean) postText.getTag());
    }

    /**
     * Only the status index and hint flag are restored here; a null bundle on first start leaves
     * the defaults.
     */
    public void restoreState(Bundle state) {
        if (state != null) {
            statusIndex = state.getInt("status");
            status.setImageLevel(statusIndex);
            // Set before the text is restored, so restored user text is not taken for the hint.
            postText.setTag(state.getBoolean("text_is_hint", true));
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.create_post_save_button:
                // Save is ignored while a send is in flight or the form is invalid; checkState
                // also refreshes the button.
                if(commandExecuting || !checkState()) {
                    return;
                }
                commandExecuting = true;
                formatCommand();
                executeCommand();
                break;
            case R.id.post_action_photo:
                imagePicker.pickImage();
                break;
            case R.id.post_select_status:
                intent = new Intent(this, PostStatusActivity.class);
                intent.putExtra("status", statusIndex);
                startActivityForResult(intent, PICK_STATUS);
                break;
            case R.id.post_action_location:
                intent = new Intent(this, PostLocationActivity.class);
                intent.putExtra("last_filter", lastLocationFilter);
                intent.putExtra("place", placeId);
                startActivityForResult(intent, PICK_LOCATION);
                break;
            case R.id.post_action_add_friend:
                intent = new Intent(this, PostFriendsActivity.class);
                HashSet<Long> ff = new HashSet<Long>();
                for (FriendInfo f : friends) {
                    ff.add(f.id);    
                }
                // The friends extra is sent only when someone is selected, so the picker sees no
                // extra on a fresh selection.
                if (!friends.isEmpty()) {
                    intent.putExtra("friends", ff);
                }
                startActivityForResult(intent, PICK_FRIENDS);
                break;
            case R.id.create_post_lock:
                createPostHelper.pickPrivacy();
                break;
            case R.id.post_share_tw:
                setButtonState(shareTwitter);
                break;
            case R.id.post_share_fb:
                setButtonState(shareFacebook);
                break;
            case R.id.post_share_gg:
                setButtonState(shareGoogle);
                break;
            case R.id.post_share_vk:
                setButtonState(shareVkontakte);
                break;
        }
        // Focus moves to focusGrabber after every click, so postText loses focus and shows the
        // hint again if it is empty.
        focusGrabber.requestFocus();
        focusGrabber.requestFocusFromTouch();
    }

    /**
     * Flips the Boolean tag of a toggle and redraws it; a view with a null tag is left alone. The
     * twitter and fb states are written to Storage, and in edit mode the drawable and text are
     * dimmed to alpha 132.
     */
    private void setButtonState(View button) {
        Boolean state = (Boolean)button.getTag();
        if (state != null) {
            state = !state;
            button.setTag(state);
            Context context = getApplicationContext();
            switch (button.getId()) {
                case R.id.post_share_tw:
                    button.setBackgroundResource(state.booleanValue() ? R.drawable.twitter_btn_active
                            : R.drawable.twitter_btn_inactive);
                    if(isEditMode()) {
                        button.getBackground().setAlpha(132);
                    }
                    Storage.saveCrossPostTw(context, state);
                    break;
                case R.id.post_share_vk:
                    button.setBackgroundResource(state.booleanValue() ? R.drawable.vk_btn_active
                            : R.drawable.vk_btn_inactive);
                    if(isEditMode()) {
                        button.getBackground().setAlpha(132);
                    }
                    break;
                case R.id.post_share_gg:
                    button.setBackgroundResource(state.booleanValue() ? R.drawable.google_btn_active
                            : R.drawable.google_btn_inactive);
                    if(isEditMode()) {
                        button.getBackground().setAlpha(132);
                    }
                    break;
                case R.id.post_share_fb:
                    button.setBackgroundResource(state.booleanValue() ? R.drawable.facebook_btn_active
                            : R.drawable.facebook_btn_inactive);
                    if(isEditMode()) {
                        button.getBackground().setAlpha(132);
                    }
                    Storage.saveCrossPostFb(context, state);
                    break;
                case R.id.create_post_lock:
                    TextView text = (TextView)button;
                    text.setCompoundDrawablesWithIntrinsicBounds(state ? R.drawable.ic_lock_active
                            : R.drawable.ic_lock_inactive, 0, 0, 0);
                    text.setTextColor(getResources().getColor(
                            state ? R.color.add_post_button_active_text_color
                                    : R.color.add_post_button_inactive_text_color));
                    if(isEditMode()) {
                        text.getCompoundDrawables()[0].setAlpha(132);
                        text.setTextColor(text.getTextColors().withAlpha(132));
                    }
                    break;
            }
        }
    }

    /**
     * Applies results from the picker activities to the activity's fields and redraws the matching
     * action row, then rechecks the save button.
     */
    private class CreatePostHelper {
        /**
         * Reads the entity, kind and label from the status picker; the label is appended with
         * post_status_to when the index is 15.
         */
        public void pickStatus(Intent data) {
            setStatusEntity(data.getExtras());
            statusIndex = data.getIntExtra("status", 0);
            statusAction = data.getStringExtra("status_text");
            if (15 == statusIndex) {
                statusAction += " " + getString(R.string.post_status_to);
            }
            setStatus(false);
            // A status result may also carry a place: a positive id is kept, any other value
            // becomes -1, and the location row is redrawn.
            if (data.hasExtra("place")) {
                statusTextLocation = null;
                final long placeId = data.getLongExtra("place", -1);
                statusTextLocation = data.getStringExtra("place_name");
                if (placeId > 0) {
                    CreatePostActivity.this.placeId = placeId;
                } else {
                    CreatePostActivity.this.placeId = -1;
                }
                setLocation(false);
            }
            checkState();
        }
        
        public void pickStatus(int status, String statusText) {
            statusIndex = status;
            statusAction=statusText;
            setStatus(false);
            checkState();
        }

        /**
         * A result without a friends extra means everyone was removed, so the with row goes back
         * to its placeholder.
         */
        public void pickFriends(Intent data) {
            if (!data.hasExtra("friends")) {
                friends.clear();
                setWith(true);
            } else {
                pickFriends((HashSet)data.getExtras().getSerializable("friends"));
            }
        }

        /**
         * Loads names and friendship flags for the chosen ids from users/user. Column 0 is _id, 1
         * is full_name, 2 is is_friend_me, and 1 in column 2 marks the friend as mutual.
         */
        public void pickFriends(HashSet<Long> friendsIds) {
            statusTextFriends.clear();
            friends.clear();
            if (friendsIds == null || friendsIds.isEmpty()) {
                setWith(true);
            } else {
                Cursor c = getContentResolver().query(GlomperStore.contentUri("users/user"),
                        new String[] {
                                "_id", "full_name", "is_friend_me",
                        }, "_id in (" + Utils.toString(friendsIds) + ")", null, null);
                while (c.moveToNext()) {
                    friends.add(new FriendInfo(c.getLong(0), c.getInt(2) == 1));
                    statusTextFriends.add(c.getString(1));
                }
                c.close();
                setWith(false);
            }
        }

        public void pickLocation(Intent data) {
            pickLocation(data.getLongExtra("place", -1), data.getStringExtra("place_name"));
        }

        /**
         * -1 detaches the place. In that case a status of index 2 is also reset to index 1 with an
         * empty label, because that status only applies with a place. Any other id sets the label,
         * stores positive ids and maps the rest to -1.
         */
        public void pickLocation(long placeId, String placeName) {
            statusTextLocation = null;
            if (-1 != placeId) {
                statusTextLocation = placeName;
                lastLocationFilter = -1;
                if (placeId > 0) {
                    CreatePostActivity.this.placeId = placeId;
                } else {
                    CreatePostActivity.this.placeId = -1;
                }
                setLocation(false);
            } else {
                log.d("Glomper", "places are deattached");
                log.d("Glomper", "Old status (action): " + statusAction);
                CreatePostActivity.this.placeId = -1;
                statusTextLocation = "";
                if (statusAction != null && 2 == statusIndex)
                {
                    statusAction = "";
                    statusIndex = 1;
                    statusText.setText("");
                    setStatus(true);
                }
                setLocation(true);
                log.d("Glomper", "New status (action): " + statusAction);
                log.d("Glomper", "New status : " + statusText.getText());
            }
        }

        public void pickTime(Intent data) {
        }

        private void setTense(int timeId, long timeValue) {
        };

        /**
         * Reads the lock tag before flipping it: tag true (active lock) makes the post public, and
         * the flip then sets the tag to false. Example: a private post with tag true becomes
         * public and shows an inactive lock.
         */
        public void pickPrivacy() {
            Boolean state = (Boolean)createPostLock.getTag();
            postIsPublic = state;
            setButtonState(createPostLock);
        }
    }

    private enum Tenses {
        NONE,
        FUTURE,
        PAST,
        PRESENT;
    }

    public class StatusUtils {
        /**
         * Builds the with-row text. One name stays as it is, two become "A and B", three or four
         * become "A and other", and five or more become "A and others".
         */
        private String getStatusWith() {
            StringBuilder sb = new StringBuilder();
            if (statusTextFriends.isEmpty()) {
                return sb.toString();
            }
            if (statusTextFriends.size() > 2) {
                sb.append(statusTextFriends.get(0));
                if (statusTextFriends.size() >= 5) {
                    sb.append(" and others");
                } else {
                    sb.append(" and other");
                }
            } else if (statusTextFriends.size() == 2) {
                sb.append(statusTextFriends.get(0)).append(" and ")
                        .append(statusTextFriends.get(1));
            } else if (statusTextFriends.size() == 1) {
                sb.append(statusTextFriends.get(0));
            }
            return sb.toString();
        }
    }

    /**
     * Equality and hash use only the id and the outer activity, so the friends set holds at most
     * one entry per user id whatever its mutual flag.
     */
    private class FriendInfo {
        long id;

        boolean mutual;

        public FriendInfo(long id, boolean mutual) {
            this.id = id;
            this.mutual = mutual;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            // Folds the 64-bit id into an int by XOR of its high and low halves.
            result = prime * result + (int)(id ^ (id >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            FriendInfo other = (FriendInfo)obj;
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (id != other.id) {
                return false;
            }
            return true;
        }

        private CreatePostActivity getOuterType() {
            return CreatePostActivity.this;
        }
    }

    /**
     * Starts a nearby-places request for the current location and passes no receiver, so its reply
     * is not handled here.
     */
    private void lookupPlaceId() {
        log.d("Looking up places for location %s", location);
        new GetPlacesNearbyCommand(location, false, null).start(this);
    }

    /**
     * Reads the entity text, subtitle and id from the status picker extras; a missing id becomes
     * -1.
     */
    private void setStatusEntity(Bundle extras) {
        statusEntityString = extras.getString("entity_text_extra");
        statusEntitySubtitle = extras.getString("entity_subtitle_extra");
        statusEntityId = extras.getLong("entity_id_extra", -1);
        log.d("CreatePostActivity.pickEntity(): statusEntityId=%d statusEntityString=%s statusEntitySubtitle=%s", statusEntityId, statusEntityString, statusEntitySubtitle);
    }

    /**
     * Draws the status row either as the chosen status (label, optional entity line and image
     * level for statusIndex) or as the empty placeholder; edit mode re-dims the row afterwards.
     */
    private void setStatus(boolean isStub) {
        if (!isStub) {
            status.setImageResource(R.drawable.status_level_big_drawable);
            selectStatusAction.setBackgroundResource(R.drawable.create_post_action_btn_active);
            statusLabel.setVisibility(View.VISIBLE);
            statusLabel.setText(statusAction);
            final String entity = getStatusEntity();
            if (!TextUtils.isEmpty(entity)) {
                statusText.setText(entity);
                statusText.setVisibility(View.VISIBLE);
            } else {
                statusText.setVisibility(View.GONE);
            }
            status.setImageLevel(statusIndex);
        } else {
            status.setImageResource(R.drawable.ic_status);
            selectStatusAction.setBackgroundResource(R.drawable.create_post_action_btn_inactive);
            statusLabel.setVisibility(View.GONE);
            statusText.setText(R.string.add_post_status_label);
            statusText.setVisibility(View.VISIBLE);
        }
        changeActionLabelStyle(statusText, isStub);
        if(isEditMode()) {
            AlphaUtils.setAlpha(selectStatusAction, status, statusLabel, statusText);
        }
    }

    /**
     * Null when there is no entity text; otherwise the text alone, or text and subtitle joined
     * through post_status_entity_format when a subtitle exists.
     */
    private String getStatusEntity() {
        return TextUtils.isEmpty(statusEntityString) ? null : !TextUtils.isEmpty(statusEntitySubtitle) ? String.format(
                getString(R.string.post_status_entity_format),
                statusEntityString,
                statusEntitySubtitle
                ) : statusEntityString;
    }

    /**
     * Draws the location row as the chosen place name or as its placeholder label.
     */
    private void setLocation(boolean isStub) {
        if (!isStub) {
            locationIcon.setImageResource(R.drawable.ic_location_inactive);
            locationAction.setBackgroundResource(R.drawable.create_post_action_btn_active);
            locationLabel.setVisibility(View.VISIBLE);
            locationText.setText(statusTextLocation);
        } else {
            locationIcon.setImageResource(R.drawable.ic_location);
            locationAction.setBackgroundResource(R.drawable.create_post_action_btn_inactive);
            locationLabel.setVisibility(View.GONE);
            locationText.setText(R.string.add_post_location_label);
        }
        changeActionLabelStyle(locationText, isStub);
        if(isEditMode()) {
            AlphaUtils.setAlpha(locationAction, locationIcon, locationLabel, locationText);
        }
    }

    /**
     * Draws the with row from statusTextFriends through getStatusWith, or as its placeholder.
     */
    private void setWith(boolean isStub) {
        if (!isStub) {
            withIcon.setImageResource(R.drawable.ic_group_inactive);
            withAction.setBackgroundResource(R.drawable.create_post_action_btn_active);
            withLabel.setVisibility(View.VISIBLE);
            withText.setText(statusUtil.getStatusWith());
        } else {
            withIcon.setImageResource(R.drawable.ic_group);
            withAction.setBackgroundResource(R.drawable.create_post_action_btn_inactive);
            withLabel.setVisibility(View.GONE);
            withText.setText(R.string.add_post_with_label);
        }
        changeActionLabelStyle(withText, isStub);
        if(isEditMode()) {
            AlphaUtils.setAlpha(withAction, withIcon, withLabel, withText);
        }
    }

    /**
     * Shows the photos area; the counter appears only past MAX_COUNT. Example: six attachments
     * show "6"; in edit mode editPhotoCounts is shown instead.
     */
    private void setPhotos(boolean isStub) {
        if (!isStub) {
            photoIcon.setImageResource(R.drawable.ic_photo_inactive);
            photoAction.setBackgroundResource(R.drawable.create_post_action_btn_active);
            photoText.setVisibility(View.GONE);
            photosContainer.setVisibility(View.VISIBLE);
            if(attachments.size() > MAX_COUNT || (isEditMode() && editPhotoCounts > MAX_COUNT)) {
                photosCountContainer.setVisibility(View.VISIBLE);
                int count = isEditMode() ? editPhotoCounts : attachments.size(); 
                photosCount.setText(String.valueOf(count));
            } else {
                photosCountContainer.setVisibility(View.GONE);
            }
        } else {
            photoIcon.setImageResource(R.drawable.ic_photo);
            photoAction.setBackgroundResource(R.drawable.create_post_action_btn_inactive);
            photoText.setVisibility(View.VISIBLE);
            photosContainer.setVisibility(View.GONE);
            photosCountContainer.setVisibility(View.GONE);
        }
        if(isEditMode()) {
            AlphaUtils.setAlpha(photoAction, photoIcon, photosCount, photoText);
        }
    }

    /**
     * Switches a row label between chosen and placeholder text styles; the label must sit in a
     * LinearLayout because its params are cast to that type.
     */
    private void changeActionLabelStyle(TextView label, boolean isStub) {
        if (!isStub) {
            label.setTextColor(getResources().getColorStateList(R.color.add_post_active_label_color));
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.add_post_action_text_size));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)label.getLayoutParams();
            params.setMargins(0, (int)getResources().getDimension(R.dimen.add_post_action_text_margin), 0, 0);
            label.setLayoutParams(params);
        } else {
            label.setTextColor(getResources().getColor(R.color.add_post_inactive_label_color));
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.add_post_action_label_size));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)label.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            label.setLayoutParams(params);
        }
    }

    /**
     * Takes the id from the first row only; an empty result leaves friendsGroupId at -1.
     */
    private void loadFriendsGroupId(Cursor queryResult) {
        Cursor c = queryResult;
        if (c.moveToFirst()) {
            friendsGroupId = c.getLong(c.getColumnIndex(BaseColumns._ID));
            log.d("CreatePostActivity: friendsGroupId=%d", friendsGroupId);
            checkState();
        }
    }

    private void onAttachmentClick(final View view) {
        // remove attachment on click
        final Uri image = (Uri)view.getTag();
        // The tag is null for a slot that has just been emptied, so such taps do nothing.
        if (image != null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.image_attach_rm_title)
                    .setMessage(R.string.image_attach_rm_message)
                    .setNegativeButton(R.string.image_attach_rm_btn_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(R.string.image_attach_rm_btn_remove,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The removed bitmap is recycled and the tag cleared, then the
                                    // slots are rebuilt from the remaining map.
                                    final Bitmap old = attachments.remove(image);
                                    if (old != null) {
                                        old.recycle();
                                    }
                                    view.setTag(null);
                                    setAttachments();
                                }
                            })
                    .create()
                    .show();
        }
    }

    /**
     * Reuses existing child views in order, inflating one only when a slot is missing, and hides
     * the rest. Example: two attachments with four existing children fill slots 0 and 1 and hide
     * slots 2 and 3.
     */
    private void setAttachments() {
        setPhotos(attachments.isEmpty());
        
        int count = 0;
        final LayoutInflater li = LayoutInflater.from(this);
        
        for (Map.Entry<Uri, Bitmap> entry : attachments.entrySet()) {
            if (MAX_COUNT < count + 1) {
                break;
            }
            View attachView = photosContainer.getChildAt(count);
            if (attachView == null) {
                attachView = li.inflate(R.layout.create_post_control_bitmap, null);
                photosContainer.addView(attachView);
                attachView.setOnClickListener(onAttachClickListsner);
            } else {
                attachView.setVisibility(View.VISIBLE);
            }
            ((ImageView)((RelativeLayout)attachView)
                    .findViewById(R.id.create_post_control_bitmap_background))
                    .setBackgroundDrawable(new BitmapDrawable(entry.getValue()));
            attachView.setTag(entry.getKey());
            count++;
        }
        for (int i = count; i < MAX_COUNT; i++) {
            View attachView = photosContainer.getChildAt(i);
            if (attachView == null) {
                break;
            }
            attachView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the thumbnail off the main thread. A content Uri uses the MediaStore micro thumbnail
     * of the id in its last path segment. A file Uri is decoded to 128x128 and cropped to 96x96.
     * The result is rounded to imageSize. Adding the same Uri again replaces and recycles the
     * older bitmap.
     */
    private void addAttachment(final Uri image) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;
                final String scheme = image.getScheme();
                if ("content".equals(scheme)) {
                    try {
                        bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                                getContentResolver(),
                                Long.valueOf(image.getLastPathSegment()),
                                MediaStore.Images.Thumbnails.MICRO_KIND,
                                new BitmapFactory.Options()
                                );
                    } catch (NumberFormatException e) {
                        // Raised when the last path segment is not a numeric id; the bitmap then
                        // stays null.
                        log.e(e, "Unable to create thumbnail for %s", image);
                    }
                } else if ("file".equals(scheme)) {
                    Bitmap temp = null;
                    try {
                        temp = ImageDiskCache.getBitmap(
                                CreatePostActivity.this,
                                new File(image.getSchemeSpecificPart()),
                                128,
                                128
                                );
                        bitmap = ThumbnailUtils.extractThumbnail(temp, 96, 96);
                    } catch (Exception e) {
                        log.e(e, "Unable to create thumbnail for %s", image);
                    } finally {
                        // The intermediate decode is always recycled, since only the cropped copy
                        // is kept.
                        if (temp != null) {
                            temp.recycle();
                        }
                    }
                }
                return ImageDiskCache.makeRoundedImage(
                        CreatePostActivity.this,
                        bitmap,
                        imageSize,
                        7
                        );
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // Only a non-null result is stored, and the map is changed here on the main thread
                // before the slots are redrawn.
                if (result != null) {
                    log.d("CommentView: new attachment: %s", image);
                    Bitmap old = attachments.get(image);
                    synchronized (attachments) {
                        attachments.put(image, result);
                    }
                    setAttachments();
                    if (old != null) {
                        old.recycle();
                    }
                }
            }
        }.execute();
    }

    /**
     * Runs on a background thread. Each attachment is resized to fit 620x940 without cropping into
     * a timestamped JPEG in the cache folder. If the folder is missing or a resize fails, the
     * original Uri is kept for that image.
     */
    private Uri[] resizeImages() {
        final ImageDiskCache imageCache = new ImageDiskCache(this);
        final Uri[] uris = getUris();
        for (int i = 0; i < uris.length; i++) {
            Uri uri = uris[i];
            File f = ImageUtils.getCacheFolder(getApplicationContext());
            if (f != null) {
                if(f.exists()) {
                    try {
                        f = imageCache.resizeAndSaveWithoutCrop(uri, 620, 940, 
                                new File(f, 
                                        "glomper_"+System.currentTimeMillis()+".jpg"));
                        uris[i] = Uri.fromFile(f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        imageCache.destroy();
        return uris;
    }

    private void executeCommand() {
        // The dialog cannot be cancelled by the user and stays until handleResultOfPostCommand
        // closes it.
        progress = ProgressDialog.show(this, "", getString(R.string.post_sending), true, false);
        if(isEditMode()) {
            // Edit mode sends only the text; places, friends, privacy and photos of the stored
            // post are not resent.
            new UpdatePostCommand(localEditId, "", command.getText(), false, reciever).start(getApplicationContext());
        } else {
            // The JSON is built on the main thread before the task starts, from the builder filled
            // by formatCommand for this save.
            final JSONObject event = command.create(false, this);
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void [] params) {
                    final Uri[] uris = resizeImages();
                    CreatePostWithAttachmentsCommand2 commands = new CreatePostWithAttachmentsCommand2(
                            event,
                            uris,
                            reciever);
                    commands.start(getApplicationContext());
                    return null;
                };
            }.execute();     
        }
    }

    /**
     * Returns list of uris to post to the server.
     */
    public Uri[] getUris() {
        // Copies the keys under the map lock in insertion order, so uploads follow the thumbnail
        // order.
        final Uri[] res;
        synchronized (attachments) {
            res = new Uri[attachments.size()];
            int i = 0;
            for (final Map.Entry<Uri, Bitmap> entry : attachments.entrySet()) {
                log.d("CreatePostWithAttachmentsCommand2: attachment:%s", entry.getKey());
                res[i] = entry.getKey();
                i++;
            }
        }
        return res;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Opens this screen in edit mode; the given id is used as posts._id in the stream/view query
     * in onCreate.
     */
    public static void startEdit(Context context, long remoteId) {
        Intent intent = new Intent(context, CreatePostActivity.class);
        intent.putExtra(ARG_EDIT_POST_ID, remoteId);
        context.startActivity(intent);
    }
}
