/*
 * Runs a form for creating an event post, or for editing one when started with a positive post id,
 * and sends it to the server through service commands. onCreate builds the views and the helpers,
 * loads the friends group id and a last known location, and, in edit mode, fills the form from the
 * stored post. The picker screens return through onActivityResult into CreatePostHelper, which
 * writes the shared fields (kind, place, friends, times, privacy) and refreshes each action row.
 * View tags hold state: on the title and description they mark hint text, on the share buttons and
 * lock they mark on/off. On save, formatCommand turns these fields into a builder, and
 * executeCommand sends it; the ResultReceiver then closes the screen on success.
 */
package com.quanolor.event.ui.activities.events;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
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
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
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
import com.quanolor.event.ui.activities.posts.AlphaUtils;
import com.quanolor.event.ui.activities.posts.EventKindActivity;
import com.quanolor.event.ui.activities.posts.EventLocationActivity;
import com.quanolor.event.ui.activities.posts.PostFriendsActivity;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.utils.CoverUtils;
import com.quanolor.event.utils.ImagePicker;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.location.LocationListenerAdapter;
import com.quanolor.event.utils.view.MeasurableLayout;
import com.quanolor.event.utils.view.RemoteImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONObject;

public class CreateEventActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Group kind used in the groups query in onCreate; the first matching row's _id becomes
	 * friendsGroupId, which private posts are addressed to.
	 */
	private static final int FRIENDS_GROUP_KIND = 0;
	public static final String ARG_EDIT_POST_ID = "ARG_EDIT_POST_ID";
	

	private static final int GROUPS_TOKEN = 1;
	/**
	 * Request codes given to startActivityForResult in onClick and matched against requestCode in
	 * onActivityResult.
	 */
	public static final int PICK_FRIENDS = 3;
	public static final int PICK_LOCATION = 4;
	public static final int PICK_TIME = 5;
	public static final int PICK_STATUS = 6;


	public static final int PICK_PHOTO = 1;
	public static final int PICK_PRIVACY = 9;
	public static final int NOT_IN_FUZZY_DATE = 100;

	private static final int MAX_COUNT = 4;
	private DateToDescription dateFmt;

	private CreatePostLoader createPostLoader;

	private Location location = null;

	/**
	 * Path of a user-chosen image; setCoverUri keeps it and coverUri mutually exclusive, so at
	 * most one of them is set at a time.
	 */
	private String attachmentUri;
	/**
	 * Rounded thumbnail of the chosen image, owned by this activity: the old one is recycled when
	 * addAttachment replaces it, and the last one is recycled in onDestroy.
	 */
	private Bitmap attachment;
	private LinearLayout photosContainer;

	private int imageSize;

	private CreatePostHelper createPostHelper;
	private LocationFinder locator;
	private LazyImageBinderAsync2 imageBinder;

	private View focusGrabber;

	private View saveButton;

	private ImageView nameIndicator;

	private EditText eventText;
	private EditText eventName;

	private ImageView status;
	private TextView statusLabel;
	private TextView statusText;

	private ImageView locationIcon;
	private TextView locationLabel;
	private TextView locationText;

	private ImageView dateIcon;
	private TextView dateLabel;
	private TextView dateText;

	private ImageView withIcon;
	private TextView withLabel;
	private TextView withText;

	private ImageView photoIcon;
	private TextView photoText;

	private View selectStatusAction;
	private View locationAction;
	private View dateAction;
	private View withAction;
	private View photoAction;
	/**
	 * Each update is stored in the location field, which lookupPlaceId and the save read.
	 */
	private final LocationListener locationListener = new LocationListenerAdapter() {
	
		@Override
		public void onLocationChanged(Location location) {
			CreateEventActivity.this.location = location;
			lookupPlaceId();
		}
	};

	private ImagePicker imagePicker;
	private String coverUri;
	private ImageButton shareFacebook;
	private ImageButton shareGoogle;
	private ImageButton shareTwitter;
	private ImageButton shareVkontakte;
	/**
	 * Filter passed to the location picker; set to -1 once any place or free-text location is
	 * picked.
	 */
	private int lastLocationFilter;
	/**
	 * Index into dateTemplates; setDate shows the generic "when" label for the last index and the
	 * template text for any other.
	 */
	private int dateTemplateId;
	private CreatePostCommand.Builder postBuilder;

	private long startTime;
	private long endTime;
	
	private static final int NOT_IN_FRIENDS = -1;
	/**
	 * Stays NOT_IN_FRIENDS until the groups query returns a row; while it does, the save button
	 * does nothing for a private post.
	 */
	private long friendsGroupId = NOT_IN_FRIENDS;
	/**
	 * Positive for a known place and -1 when there is no place or only a typed place name; 0 until
	 * a location is first picked.
	 */
	private long placeId;

	public String statusAction = "";
	public Tenses statusTense = Tenses.PRESENT;
	public String statusTextLocation = "";
	public ArrayList<String> statusTextFriends = new ArrayList<String>(3);
	public ArrayList<String> statusTextGroupsNames = new ArrayList<String>();
	/**
	 * Event kind id sent as the post kind and used as the kind icon's image level; initUi replaces
	 * this default with the first configured kind.
	 */
	private int statusIndex = 1;
	/**
	 * Kept opposite to the lock's tag by pickPrivacy: a lock tag of true means the post is
	 * private.
	 */
	private boolean postIsPublic = true;
	private boolean isTextEntered;

	private View postTextContainer;
	public HashSet<Long> friends = new HashSet<Long>();

	/**
	 * Blocks repeated saves while a command is running; cleared only in handleResultOfPostCommand.
	 */
	private boolean commandExecuting;


	private int editPhotoCounts;

	private TextView createPostLock;
	private ProgressDialog progress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dateFmt = new DateToDescription(this);
		// Pixel size that cover and attachment thumbnails are rounded to.
		imageSize = (int) getResources().getDimension(R.dimen.create_post_image_size);
		// PostLayout inflates the screen and hides the share row and covers while the soft
		// keyboard is up, so every findViewById call below depends on it being set first.
		setContentView(new PostLayout(this));
	
		// The listener stores each fix and starts a nearby-places lookup.
		locator = new LocationFinder(this, locationListener);
		imageBinder = new LazyImageBinderAsync2(this);
		statusUtil = new StatusUtils();
		createPostHelper = new CreatePostHelper();
		imagePicker = new ImagePicker(this);
		createPostLoader = new CreatePostLoader(getContentResolver());
	
		// The stored default privacy sets the starting value; initUi then turns on the lock if the
		// post starts private.
		postIsPublic = !Storage.getDefaultPostPrivacy(this);
		dateTemplates = getResources().getStringArray(R.array.add_event_templates_date_time);
		// Runs asynchronously; CreatePostLoader hands the result to loadFriendsGroupId, so
		// friendsGroupId may still be unset when the form first appears.
		createPostLoader.startQuery(GROUPS_TOKEN, null, GlomperStore.contentUri("groups"), new String[] {
			"_id"
		}, "kind=?", new String[] {
			String.valueOf(FRIENDS_GROUP_KIND)
		}, null);
	
		// A cached fix is used at once, if present, so a place lookup can start before any new
		// update arrives.
		location = locator.getLastKnownLocation(10, 10 * 60 * 1000);
		log.d("Found last known location %s", location);
		if (location != null) {
			lookupPlaceId();
		}
	
		// Both stay null here, so the text and image branches at the end of initUi do not run on
		// this path.
		String initPostText = null;
		Uri initImageUri = null;
	
		initUi(initPostText, initImageUri);
		// Runs before the edit branch, so an edited post's stored times replace this default range
		// when its query completes.
		setToday();
		// Stays canceled unless handleResultOfPostCommand reports success.
		setResult(RESULT_CANCELED);
		new PrecreateFBUser(null).start(getApplicationContext());


		// A missing extra gives -1, which isEditMode treats as create mode.
		localEditId = getIntent().getLongExtra(ARG_EDIT_POST_ID, -1);
		if (isEditMode()) {
			setEditMod();
			QuickAsyncQueryHandler editQueryHandler = new QuickAsyncQueryHandler(getContentResolver()) {
	
				@Override
				protected void onQueryComplete(int token, Object cookie, android.database.Cursor cursor) {
					setPostInfo(cursor);
				}
	
	
			};

			// Loaded off the main thread; setPostInfo uses only the first row and closes the
			// cursor.
			editQueryHandler.startQuery(0, null, GlomperStore.contentUri("stream/view"), null, "posts._id = "
				+ localEditId, null, null);
	
		} else {
			setNormalMode();
		}
		// Must follow initUi, because it writes to the type row and to the title and description
		// tags.
		restoreState(savedInstanceState);

	}
	private boolean isEditMode() {
		return localEditId > 0;
	}
	private long localEditId;
	/**
	 * Disables sharing, type, location, friends, cover and the lock, and dims every action row
	 * with AlphaUtils; only the title and description stay editable for the update command.
	 */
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
		AlphaUtils.setAlpha(photoAction, photoIcon, null, photoText);
		AlphaUtils.setAlpha(dateAction, dateIcon, dateLabel, dateText);
	}
	private void setNormalMode() {
		selectStatusAction.getBackground().setAlpha(255);
		locationAction.getBackground().setAlpha(255);
		withAction.getBackground().setAlpha(255);
		photoAction.getBackground().setAlpha(255);
	}
	/**
	 * Copies a stored post into the form: text, privacy, place, kind, up to two friends, cover and
	 * times. Each part goes through the same helper methods the pickers use, so the rows render as
	 * if picked by hand.
	 */
	private void setPostInfo(android.database.Cursor cursor) {
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
	
		}
	
		MultiTableColumnMap columnMap = new MultiTableColumnMap(cursor);
		int isPublicDataIndex = columnMap.getColumnIndex("posts", "is_public");
	
		// Setting the tag to is_public and then flipping it leaves true for a private post, which
		// matches the lock meaning used by pickPrivacy.
		createPostLock.setTag(cursor.getInt(isPublicDataIndex) == 1);
		setButtonState(createPostLock);
	
		// Clearing the hint flags first stops setTextAreaActive from blanking the fields, and lets
		// the title watcher judge the real text set below.
		this.eventText.setTag(false);
		this.eventName.setTag(false);
	
		setTextAreaActive(true);
	
		this.eventText
			.setText(cursor.getString(columnMap.getColumnIndex("posts", "text")));
		this.eventName.setText(cursor.getString(columnMap.getColumnIndex("posts",
			"event_name")));
	
		String locationName;
		// With no linked place row (id 0 or less), the free-text place name is shown instead;
		// pickLocation then stores -1 as the place id.
		long placeId = cursor.getLong(columnMap.getColumnIndex("places_table", "_id"));
		if (placeId > 0) {
			locationName = cursor.getString(columnMap.getColumnIndex("places_table",
				"name"));
	
		} else {
			locationName = cursor.getString(columnMap.getColumnIndex("posts",
				"place_string"));
	
	
		}

		if (!TextUtils.isEmpty(locationName)) {
			createPostHelper.pickLocation(placeId, locationName);
		}
		int kind = cursor.getInt(columnMap.getColumnIndex("posts", "kind"));
	
		// Finds the kind's position in the id array to get the matching description; a kind not in
		// the array leaves an empty description.
		int[] eventTypes = getResources().getIntArray(R.array.event_kinds_all_ids);
		String eventDescription = "";
		for (int i = 0; i < eventTypes.length; i++) {
			if (eventTypes[i] == kind) {
				eventDescription = getResources().getStringArray(R.array.event_kinds_all_text)[i];
	
	
			}
		}

	
		createPostHelper.pickStatus(kind, eventDescription);
	
		long friend1 = cursor.getLong(columnMap.getColumnIndex("friend1_table_name", "_id"));
		if (friend1 > 0) {
			HashSet<Long> friends = new HashSet<Long>();
	
			friends.add(friend1);
	
			statusTextFriends.clear();
			statusTextFriends.add(cursor.getString(columnMap.getColumnIndex("friend1_table_name",
				"full_name")));
			long friend2 = cursor.getLong(columnMap.getColumnIndex("friend2_table_name", "_id"));
	
			if (friend2 > 0) {
				friends.add(friend2);
				statusTextFriends.add(cursor.getString(columnMap.getColumnIndex("friend2_table_name",
					"full_name")));
	
			}

				// Adding the "more" entry raises the list to three items, so getStatusWith shows
				// the first name followed by " and other".
				if (cursor.getInt(columnMap.getColumnIndex("posts", "with_more_count")) > 0) {
				statusTextFriends.add("more");
			}
				this.friends = friends;
			setWith(false);
		}
	
	
		// The cover is added only if the image binder already has a local file for the scaled URI;
		// otherwise the photo row stays as it was.
		String cover = cursor.getString(columnMap.getColumnIndex("posts", "event_cover"));
		if (!TextUtils.isEmpty(cover)) {
			
			Uri coverUri = Uri.parse(ImageUtils.getScaleImageUri(cover, 5));
			Uri file = imageBinder.getFile(coverUri);
			if (file != null) {
				addAttachment(file);
			}
	
	
		}
	
		AlphaUtils.setAlpha(photoAction, photoIcon, null, photoText);
	
		long start = cursor.getLong(columnMap.getColumnIndex("posts", "start_date"));
		long end = cursor.getLong(columnMap.getColumnIndex("posts", "end_date"));
	
		// PICK_TIME's value is passed as the template index, which setDate looks up in
		// dateTemplates.
		createPostHelper.pickTime(start, end, PICK_TIME);
		cursor.close();
	}
	/**
	 * Defaults to a range from now to two hours later: for example 14:30 to 16:30. Calendar is
	 * lenient by default, so at 23:10 the hour 25 rolls over to 01:10 on the next day.
	 */
	private void setToday() {
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
	
		end.set(Calendar.HOUR_OF_DAY, end.get(Calendar.HOUR_OF_DAY) + 2);
	
		createPostHelper.pickTime(start.getTimeInMillis(), end.getTimeInMillis(), 0);
	
	}
	/**
	 * Binds the views and listeners and sets each control's starting state. It must run before any
	 * helper method that touches these views.
	 */
	private void initUi(String initPostText, Uri initImageUri) {
	
		focusGrabber = findViewById(R.id.focus_grabber);
	
		RemoteImageView avatarView = (RemoteImageView) findViewById(R.id.post_avatar);
		imageBinder.bindAvatar(Storage.getMyAvatarUrl(this), avatarView);
		this.saveButton = findViewById(R.id.create_event_save_button);
		saveButton.setOnClickListener(this);
	
		this.nameIndicator = (ImageView) findViewById(R.id.event_name_indicator);
		nameIndicator.setTag(true);
	
		this.eventName = (EditText) findViewById(R.id.event_name);
		this.eventText = (EditText) findViewById(R.id.event_text);
	
	
		this.status = (ImageView) findViewById(R.id.event_type_icon);
		this.statusLabel = (TextView) findViewById(R.id.event_type_label);
		this.statusText = (TextView) findViewById(R.id.event_type_text);
	
		this.locationIcon = (ImageView) findViewById(R.id.event_location_icon);
		this.locationLabel = (TextView) findViewById(R.id.event_location_label);
		this.locationText = (TextView) findViewById(R.id.event_location_text);
	
		this.dateIcon = (ImageView) findViewById(R.id.event_date_icon);
		this.dateLabel = (TextView) findViewById(R.id.event_date_label);
		this.dateText = (TextView) findViewById(R.id.event_date_text);
	
		this.withIcon = (ImageView) findViewById(R.id.event_with_icon);
		this.withLabel = (TextView) findViewById(R.id.event_with_label);
		this.withText = (TextView) findViewById(R.id.event_with_text);
	
		this.photoIcon = (ImageView) findViewById(R.id.event_cover_icon);
		this.photoText = (TextView) findViewById(R.id.event_cover_label);
		this.selectStatusAction = findViewById(R.id.event_action_type);
		selectStatusAction.setOnClickListener(this);
		this.photoAction = findViewById(R.id.event_action_cover);
		photoAction.setOnClickListener(this);
		this.dateAction = findViewById(R.id.event_action_date);
		dateAction.setOnClickListener(this);
		this.locationAction = findViewById(R.id.event_action_location);
		locationAction.setOnClickListener(this);
		this.withAction = findViewById(R.id.event_action_with);
		withAction.setOnClickListener(this);
	
	
		shareLayout = findViewById(R.id.event_share);
		this.shareFacebook = (ImageButton) findViewById(R.id.post_share_fb);
		// The tag is stored negated, so the setButtonState call below flips it back to the saved
		// choice and draws the matching background.
		shareFacebook.setTag(!Storage.getCrossPostFb(getApplicationContext()));
		shareFacebook.setOnClickListener(this);
		setButtonState(shareFacebook);
	
		this.shareGoogle = (ImageButton) findViewById(R.id.post_share_gg);
		// Google and VK start off, and they are not passed to the builder in formatCommand.
		shareGoogle.setTag(false);
		shareGoogle.setOnClickListener(this);
	
		this.shareTwitter = (ImageButton) findViewById(R.id.post_share_tw);
		shareTwitter.setTag(!Storage.getCrossPostTw(getApplicationContext()));
		shareTwitter.setOnClickListener(this);
		setButtonState(shareTwitter);
	
	
		this.shareVkontakte = (ImageButton) findViewById(R.id.post_share_vk);
		shareVkontakte.setTag(false);
		shareVkontakte.setOnClickListener(this);
	
		this.createPostLock = (TextView) findViewById(R.id.create_post_lock);
	
		// A lock tag of false means public; pickPrivacy below flips it when the default is
		// private.
		createPostLock.setTag(false);
		createPostLock.setOnClickListener(this);
	
		this.postTextContainer = findViewById(R.id.event_text_container);
	
		this.eventName.addTextChangedListener(new TextWatcher() {
	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
	
	
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	
	
			}
	
			@Override
			public void afterTextChanged(Editable s) {
				// While the title shows its hint, it counts as empty, so the hint text never
				// enables the save button.
				boolean isTitleStub = (Boolean) eventName.getTag();
				setIndicatorState(nameIndicator, isTitleStub ? true : TextUtils.isEmpty(s.toString().trim()));
	
			}
		});
		// Starts in hint mode; setTextAreaActive clears the hint the first time either field gets
		// focus.
		this.eventName.setTag(true);
		this.eventName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Both fields base the inactive look on the title only, so a blank title shows the
				// hints again even if the description has text.
				isTextEntered = true;
				if (hasFocus) {
					setTextAreaActive(true);
				} else {
	
					setTextAreaActive(!TextUtils.isEmpty(eventName.getText().toString().trim()));
	
				}
	
			}
		});
	
		this.eventText.setTag(true);
		this.eventText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				isTextEntered = true;
				if (hasFocus) {
					setTextAreaActive(true);
				} else {
	
					setTextAreaActive(!TextUtils.isEmpty(eventName.getText().toString().trim()));
	
				}
	
			}
		});
	
		this.photosContainer = (LinearLayout) findViewById(R.id.event_covers);
		if (!postIsPublic) {
			createPostHelper.pickPrivacy();
		}
	
		if (!TextUtils.isEmpty(initPostText)) {
			eventText.setText(initPostText);
		}
	
		if (initImageUri != null) {
			addAttachment(initImageUri);
		}
			// Selects the first configured kind, which through pickStatus also sets a default
			// cover for it.
			int statusIndex = getResources().getIntArray(R.array.event_kinds_all_ids)[0];
			String statusText = getResources().getStringArray(R.array.event_kinds_all_text)[0];
	
			Bundle data = new Bundle();
			data.putInt(STATUS_KIND, statusIndex);
			data.putString("status_text", statusText);
	
			createPostHelper.pickStatus(data);
	
	}

	private View shareLayout;
	/**
	 * Switches the text area between the active and inactive look. Going inactive always puts the
	 * title hint back and puts the description hint back only when the description is empty; going
	 * active blanks whichever field still holds its hint.
	 */
	private void setTextAreaActive(boolean b) {
		if (b) {
			postTextContainer.setBackgroundResource(R.drawable.create_post_text_area_bg_active);
			eventText.setTextColor(getResources().getColor(R.color.add_post_active_text_color));
	
				if ((Boolean) eventName.getTag()) {
				eventName.setTag(false);
				eventName.setText("");
			}

				if ((Boolean) eventText.getTag()) {
				eventText.setTag(false);
				eventText.setText("");
			}
	
		} else {
			postTextContainer.setBackgroundResource(R.drawable.create_post_text_area_bg_inactive);
			eventText.setTextColor(getResources().getColor(R.color.add_post_inactive_text_color));
	
				// The tag must be set before setText, because setText fires the title watcher,
				// which reads the tag to keep the hint from counting as a title.
				eventName.setTag(true);
			eventName.setText(R.string.add_event_title_hint);
	
				if (TextUtils.isEmpty(eventText.getText())) {
				eventText.setTag(true);
				eventText.setText(R.string.add_event_description_hint);
	
			}

	
		}
	
	}
	@Override
	protected void onStop() {
		// Paired with imageBinder.onStart in onStart.
		imageBinder.onStopWithotRecicle();
		super.onStop();
	}
	@Override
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
		// Refreshes the cached fix without starting a place lookup.
		this.location = locator.getLastKnownLocation(10, 10 * 60 * 1000);
	
	}
	/**
	 * Copies the form state into a fresh CreatePostCommand.Builder; the hint flags, tags and
	 * fields must be up to date before it runs, because it reads them directly.
	 */
	private void formatCommand() {
		postBuilder = new CreatePostCommand.Builder();
	
		// An event saved with no cover gets the default cover for its current kind.
		if (!isCoverSet()) {
			setDefaultCover();
		}

	
		// Fields still showing hints are sent as empty strings, not as the hint text.
		boolean isTextStub = (Boolean) eventText.getTag();
		boolean isTitleStub = (Boolean) eventName.getTag();
	
		postBuilder.setText(isTextStub ? "" : eventText.getText().toString());
		postBuilder.setEventName(isTitleStub ? "" : eventName.getText().toString());
	
		postBuilder.setCrossPost("fb", (Boolean) shareFacebook.getTag()).setCrossPost("twitter",
			(Boolean) shareTwitter.getTag());
	
		postBuilder.setCoverUri(coverUri);
	
	
	
	
		// For a private post, kind 1000 is sent as kind 1008; the change is written back to
		// statusIndex.
		if (statusIndex == 1000) {
			if (!postIsPublic) {
			statusIndex = 1008;
		}
		}

		postBuilder.setKind(statusIndex);
	
		if (this.location != null) {
			postBuilder.addDot(location.getLatitude(), location.getLongitude());
	
		}

	
		// A private post is addressed to the friends group; onClick has already returned if that
		// id is still unset.
		if (!postIsPublic) {
			postBuilder.addGroup(friendsGroupId);
	
		}

		if (!friends.isEmpty()) {
			for (Long friendId : friends) {
				postBuilder.addCheckedUser(friendId);
	
			}
	
		}

	
		postBuilder.setOwnerId(Storage.getUserLongId(this));
		// For a start in the future the owner is sent as invited; otherwise the owner is marked as
		// present, like the chosen friends.
		if (statusTense.equals(Tenses.FUTURE)) {
			postBuilder.addInvites(Storage.getUserLongId(this));
	
		} else {
			postBuilder.addCheckedUser(Storage.getUserLongId(this));
	
		}

		postBuilder.setCreateDate(new Date());
		postBuilder.setStartDate(new Date(startTime));
		postBuilder.setEndDate(new Date(endTime));
	
		// placeId is -1 for no place or a typed name; the typed or picked name is sent alongside
		// it.
		postBuilder.setPlace(placeId);
		postBuilder.setPlaceName(statusTextLocation);
	
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri image;
		// Canceled or failed pickers change nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
	
				// image chosen from the gallery, shown in the preview first
				case ImagePicker.REQUEST_IMAGE_PICK: {
					if (data != null) {
						super.doNotCancelServices = true;
						SuperGalleryPreviewActivity.start(this, data.getData());
					}

					break;
				}
	
				// image taken with the camera
				case ImagePicker.REQUEST_IMAGE_CAPTURE: {
					// The camera writes to the picker's capture file, so its URI comes from there
					// and not from the result intent.
					image = Uri.fromFile(imagePicker.getCameraCaptureFile());
	
					log.d("Image from camera: %s", image);
	
					addAttachment(image);
	
					break;
				}
	
				case PICK_PHOTO:
					if (data != null && data.getExtras() != null) {
						setCover(data.getExtras());
					}

					break;
				// image confirmed in the gallery preview
				case 0:
					if (data != null) {
						image = data.getData();
	
						log.d("Image from SuperGalleryPreviewActivity: %s", image);
	
						addAttachment(image);
					}

					break;
	
				case PICK_FRIENDS:
					// The old names and ids are dropped before the helper reads the new selection.
					statusTextFriends.clear();
					friends.clear();
					if (data != null) {
						createPostHelper.pickFriends(data);
					}

	
					break;
				case PICK_STATUS:
	
					if (data != null && data.getExtras() != null) {
						createPostHelper.pickStatus(data.getExtras());
					}

					break;
	
				case PICK_LOCATION:
					if (data != null) {
						createPostHelper.pickLocation(data);
					}

					break;
				case PICK_TIME:
					if (data != null) {
						createPostHelper.pickTime(data);
					}

					break;
			}
		}
	}
	@Override
	protected void onDestroy() {
	
		super.onDestroy();
		// The thumbnail is recycled here because this activity owns it; the cache is cleared in
		// the background to keep file work off the main thread.
		if (attachment != null) {
			attachment.recycle();
		}
		attachment = null;
	
	
		new AsyncTask<Void,Void,Void>() {
	
			@Override
			protected Void doInBackground(Void... params) {
				ImagePicker.clearCahe(getApplicationContext());
	
				return null;
			}
		}.execute();
	}
	private static final String STATUS_KIND = "status";
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// restoreState reads back these same keys; the text of the fields themselves is restored
		// by the framework.
		outState.putInt(STATUS_KIND, statusIndex);
		outState.putString("status_text", statusAction);
		outState.putBoolean("name_is_hint", (Boolean) eventName.getTag());
		outState.putBoolean("text_is_hint", (Boolean) eventText.getTag());
	}
	/**
	 * Restores the kind row and the hint flags; an empty or missing kind text shows the empty type
	 * row.
	 */
	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
	
			// A missing key gives 0.
			statusIndex = savedInstanceState.getInt(STATUS_KIND);
			statusAction = savedInstanceState.getString("status_text");
			setStatus(TextUtils.isEmpty(statusAction));
			// Set before the texts are restored, so restored user text is not taken for the hint.
			eventName.setTag(savedInstanceState.getBoolean("name_is_hint", true));
			eventText.setTag(savedInstanceState.getBoolean("text_is_hint", true));
	
		}
	
	}
	@Override
	public void onClick(View v) {
		// Opens pickers with the current values, saves, or toggles the share and lock buttons.
		// Afterwards focus moves to focusGrabber, so an edited field loses focus and its focus
		// listener runs.
		switch (v.getId()) {
			case R.id.event_action_with:
				Intent intent = new Intent(this, PostFriendsActivity.class);
				// The current selection is passed only when there is one, so the friends picker
				// can show it checked.
				if (!friends.isEmpty()) {
					intent.putExtra("friends", friends);
				}
	
				startActivityForResult(intent, PICK_FRIENDS);
				break;
			case R.id.event_action_type:
				intent = new Intent(CreateEventActivity.this, EventKindActivity.class);
				intent.putExtra(STATUS_KIND, statusIndex);
				startActivityForResult(intent, PICK_STATUS);
				break;
			case R.id.event_action_location:
				intent = new Intent(this, EventLocationActivity.class);
				intent.putExtra("last_filter", lastLocationFilter);
				intent.putExtra("place", placeId);
	
				startActivityForResult(intent, PICK_LOCATION);
				break;
			case R.id.event_action_date:
				intent = new Intent(this, EventDateActivity.class);
				// setToday fills both times in onCreate, so the current range and template are
				// normally passed on.
				if (startTime != 0 && endTime != 0) {
					intent.putExtra("start_date_extra", startTime);
					intent.putExtra("end_date_extra", endTime);
					intent.putExtra("template_id_extra", dateTemplateId);
	
				}

	
				startActivityForResult(intent, PICK_TIME);
				break;
			case R.id.event_action_cover:
				// The current resource id lets the cover picker show the selected cover.
				imagePicker.pickCover(coverResId);
				break;
			case R.id.create_event_save_button:
	
				// Saving a private post is ignored until the friends group id has loaded.
				if (!postIsPublic) {
					if (NOT_IN_FRIENDS == friendsGroupId) {
						return;
	
					}
	
				}
	
				if (commandExecuting) {
					return;
	
				}
	
				// Set before formatting so a second tap during the request is ignored.
				commandExecuting = true;
				formatCommand();
				executeCommand();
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
	
		// Moving focus away from the text fields fires their focus listeners, which restore hints
		// or the inactive look.
		focusGrabber.requestFocus();
		focusGrabber.requestFocusFromTouch();
	}
	/**
	 * Flips the Boolean tag on the button and redraws it for the new state; a button without a tag
	 * is left as is. In edit mode the new background is dimmed to alpha 132, and the Facebook and
	 * Twitter choices are saved as the next default.
	 */
	private void setButtonState(View button) {
		Boolean state = (Boolean) button.getTag();
		if (state != null) {
			state = !state;
			button.setTag(state);
	
			switch (button.getId()) {
	
	
				case R.id.post_share_fb:
					button.setBackgroundResource(state ? R.drawable.facebook_btn_active
						: R.drawable.facebook_btn_inactive);
					if (isEditMode()) {
						button.getBackground().setAlpha(132);
					}
	
					Storage.saveCrossPostFb(getApplicationContext(), state);
					break;
				case R.id.post_share_tw:
					button.setBackgroundResource(state ? R.drawable.twitter_btn_active
						: R.drawable.twitter_btn_inactive);
					if (isEditMode()) {
						button.getBackground().setAlpha(132);
					}
	
					Storage.saveCrossPostTw(getApplicationContext(), state);
					break;
	
				case R.id.post_share_gg:
					button.setBackgroundResource(state ? R.drawable.google_btn_active
						: R.drawable.google_btn_inactive);
					if (isEditMode()) {
						button.getBackground().setAlpha(132);
	
					}
				break;
								
				case R.id.post_share_vk:
					button.setBackgroundResource(state ? R.drawable.vk_btn_active
						: R.drawable.vk_btn_inactive);
					if (isEditMode()) {
						button.getBackground().setAlpha(132);
					}
					break;
				case R.id.create_post_lock:
					TextView text = (TextView) button;
	
					text.setCompoundDrawablesWithIntrinsicBounds(state ? R.drawable.ic_lock_active
						: R.drawable.ic_lock_inactive, 0, 0, 0);
	
					text.setTextColor(getResources().getColor(
						state ? R.color.add_post_button_active_text_color
							: R.color.add_post_button_inactive_text_color));
	
					if (isEditMode()) {
						// Index 0 is the left drawable set just above.
						text.getCompoundDrawables()[0].setAlpha(132);
						text.setTextColor(text.getTextColors().withAlpha(132));
	
					}

	
					break;
			}
		}
	}
	/**
	 * The indicator's tag holds the last empty state, so the background and the save button change
	 * only when it flips, not on every keystroke.
	 */
	private void setIndicatorState(View indicator, boolean empty) {
	
			Boolean state = (Boolean) indicator.getTag();
	
			if (empty != state) {
				indicator.setTag(empty);
				indicator.setBackgroundResource(empty ? R.drawable.ic_empty_field_indicator_active
					: R.drawable.ic_empty_field_indicator_inactive);
	
				setSaveButtonState();
			}
	
	}
	/**
	 * The save button is enabled exactly when the title indicator is not empty.
	 */
	private void setSaveButtonState() {
	
		boolean nameFilled = !(Boolean) nameIndicator.getTag();
	
	
		if (saveButton.isEnabled() != nameFilled) {
			saveButton.setEnabled(nameFilled);
	
		}
	
	}

	public void updateStatusText() {
		statusText.setText(statusAction);
	}

	public class StatusUtils {
	
		/**
		 * Builds the friends line: one name alone; two names joined by " and "; more than two
		 * gives the first name plus " and other", or " and others" from five items on. For
		 * example, two names plus the "more" entry give the first name followed by " and other".
		 */
		private String getStatusWith() {
			StringBuilder from = new StringBuilder();
			if (!statusTextFriends.isEmpty()) {
				if (statusTextFriends.size() > 2) {
					from.append(statusTextFriends.get(0));
					if (statusTextFriends.size() >= 5) {
						from.append(" and others");
					} else {
						from.append(" and other");
					}
					
	
				} else if (statusTextFriends.size() == 2) {
					from.append(statusTextFriends.get(0)).append(" and ").append(statusTextFriends.get(1));
	
				} else if (statusTextFriends.size() == 1) {
					from.append(statusTextFriends.get(0));
				}
	
			}
	
			return from.toString();
	
		}
	}
	private StatusUtils statusUtil;


	/**
	 * Shows a progress dialog that cannot be canceled, then sends an update in edit mode or a
	 * create command otherwise; the result comes back through reciever.
	 */
	private void executeCommand() {
	
		progress = ProgressDialog.show(this, "", getString(R.string.post_sending), true, false);
		if (isEditMode()) {
			// Edit mode sends only the title and description; the other fields are locked in
			// setEditMod.
			UpdatePostCommand updateCommand = new UpdatePostCommand(localEditId, postBuilder.getName(), postBuilder.getText(), false, reciever);
			updateCommand.start(getApplicationContext());
		} else {
	
			// The JSON is built on the main thread from the builder; only the image resizing and
			// the command start run in the background.
			final JSONObject event = postBuilder.create(true, this);
	
			new AsyncTask<Void, Void, Void>() {
	
				@Override
				protected Void doInBackground(Void[] params) {
	
					Uri[] ans = resizeImages();
					CreatePostWithAttachmentsCommand2 createCommand = new CreatePostWithAttachmentsCommand2(
						event, ans, reciever);
					createCommand.start(getApplicationContext());
	
					return null;
				}
			}.execute();
	
		}
	
	
	}
	/**
	 * Returns no URIs when there is no user image. Otherwise it returns one URI: a resized copy in
	 * the cache folder, or the original if the folder is missing or resizing throws.
	 */
	private Uri[] resizeImages() {
	
		Uri[] ans;
		if (attachmentUri == null) {
			ans = new Uri[0];
	
		} else {
	
			ImageDiskCache imageCache = new ImageDiskCache(this);
			Uri coverUri = Uri.parse(attachmentUri);
			File f = ImageUtils.getCacheFolder(getApplicationContext());
			if ((f != null) && (f.exists())) {
				try {
	
					// The timestamp in the file name gives each resize its own file in the cache
					// folder.
					File result = imageCache.resizeAndSaveWithoutCrop(coverUri, 620, 940,
						new File(f, "glomper_" + System.currentTimeMillis() + ".jpg"));
	
					coverUri = Uri.fromFile(result);
				} catch (Exception e) {
					e.printStackTrace();
	
				}
	
			}
			imageCache.destroy();
			ans = new Uri[] {
				coverUri
			};
		}
		return ans;
	}
	/**
	 * The Handler is created while the activity is constructed on the main thread, so results are
	 * delivered on the main thread and can touch views.
	 */
	private final ResultReceiver reciever = new ResultReceiver(new Handler()) {
	
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
	
			handleResultOfPostCommand(ServiceCommand.RESULT_OK == resultCode);
	
		}
	
	};
	/**
	 * Always clears the guard and the dialog; on failure the screen stays open so the user can
	 * save again.
	 */
	private void handleResultOfPostCommand(boolean ok) {
		commandExecuting = false;
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}

		if (ok) {
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(this, "Not posted", Toast.LENGTH_LONG).show();
		}

	}
	/**
	 * The nearby-places command is started with a null receiver, so this activity gets no reply
	 * from it.
	 */
	private void lookupPlaceId() {
		log.d("Looking up places for location %s", location);
	
		new GetPlacesNearbyCommand(location, true, null).start(this);
	
	}
	private enum Tenses {
		NONE, FUTURE, PAST, PRESENT
	}

	private int coverResId;


	/**
	 * True for either a user image or a built-in cover.
	 */
	private boolean isCoverSet() {
		return attachmentUri != null || coverUri != null;
	}

	/**
	 * Builds the same extras a cover picker result carries, so the default cover goes through
	 * setCover(Bundle).
	 */
	private void setDefaultCover() {
		Bundle result = new Bundle();
		result.putInt("cover_res_id_extra", CoverUtils.getCoverIconResId(statusIndex));
		result.putInt("cover_id_extra", CoverUtils.getCoverId(statusIndex));
		setCover(result);
	}

	/**
	 * Resets the kind to -1 with no text and shows the empty type row.
	 */
	private void clearState() {
		statusIndex = -1;
		statusAction = null;
		setStatus(true);
	}

	/**
	 * Applies picker results to the activity's fields and redraws the matching action rows;
	 * setPostInfo and onCreate use it too, so the UI stays the same whatever the source.
	 */
	private class CreatePostHelper {
	
		/**
		 * A result without the extra means the friends were cleared.
		 */
		public void pickFriends(Intent data) {
			if (!data.hasExtra("friends")) {
				friends = new HashSet<Long>();
				setWith(true);
			} else {
				pickFriends((HashSet<Long>) data.getExtras().getSerializable("friends"));
			}

		}
		public void pickFriends(HashSet<Long> friends) {
			statusTextFriends.clear();
	
			CreateEventActivity.this.friends = friends;
			if (friends != null && !friends.isEmpty()) {
				// Runs synchronously on the calling thread; names are added in cursor order, and
				// setWith then formats them.
				Cursor c = getContentResolver().query(GlomperStore.contentUri("users/user"),
					new String[] {
						"full_name"
					}, "_id in (" + Utils.toString(friends) + ")", null, null);
	
				while (c.moveToNext()) {
					statusTextFriends.add(c.getString(0));
				}
				c.close();
				setWith(false);
			} else {
				setWith(true);
			}
		}
	
		/**
		 * Stores the kind and its text; a "place" key in the same extras also sets the location.
		 */
		public void pickStatus(Bundle data) {
			statusIndex = data.getInt(STATUS_KIND, 0);
			statusAction = data.getString("status_text");
	
	
			setStatus(false);
	
	
	
			// A default cover is chosen only while none is stored, so once a cover URI is set,
			// later kind changes keep it.
			if (!isCoverSet()) {
	
				setDefaultCover();
			}

	
				if (data.containsKey("place")) {
				statusTextLocation = null;
	
				long placeId = data.getLong("place", -1);
	
				statusTextLocation = data.getString("place_name");
				if (placeId > 0) {
					CreateEventActivity.this.placeId = placeId;
				} else {
					CreateEventActivity.this.placeId = -1;
	
				}

				setLocation(false);
									}

	
		}
	
		/**
		 * Unlike the Bundle variant, this sets no cover and no place.
		 */
		public void pickStatus(int action, String text) {
			statusIndex = action;
			statusAction = text;
	
			setStatus(false);
		}
	
		public void pickLocation(Intent data) {
			pickLocation(data.getLongExtra("place", -1),
				data.getStringExtra("place_name"));
		}
	
		/**
		 * An id of -1 detaches the place and, if the kind is 2, also resets the kind to 1 and
		 * empties the type row. Any other id shows the name; ids of 0 or less are stored as -1, so
		 * a typed name carries no place id.
		 */
		public void pickLocation(long id, String name) {
			statusTextLocation = null;
			if (-1 == id) {
				log.d("Glomper", "places are deattached");
				log.d("Glomper", "Old status (action): " + statusAction);
				placeId = -1;
				statusTextLocation = "";
				if ((statusAction != null) && (2 == statusIndex)) {
					statusAction = "";
					statusIndex = 1;
					statusText.setText("");
					setStatus(true);
				}
				setLocation(true);
				log.d("Glomper", "New status (action): " + statusAction);
				log.d("Glomper", "New status : " + statusText.getText());
			} else {
				statusTextLocation = name;
	
				lastLocationFilter = -1;
	
				if (id > 0) {
					CreateEventActivity.this.placeId = id;
				} else {
					CreateEventActivity.this.placeId = -1;
	
				}

				setLocation(false);
	
			}

	
		}
	
		public void pickTime(Intent data) {
			pickTime(data.getExtras().getLong("start_date_extra"), data.getExtras()
				.getLong("end_date_extra"), data.getExtras().getInt("template_id_extra"));
										}
	
		/**
		 * Stores the range and template, sets the tense from the start, and shows a label. For a
		 * range within one day the end shows only its time, so the label is the full start, " - ",
		 * and the end time.
		 */
		public void pickTime(long start, long end, int templateId) {
			startTime = start;
			endTime = end;
			dateTemplateId = templateId;
	
			setTense(startTime);
			boolean sameDaty = Utils.isSameDay(start, end);
			String timeAsText = dateFmt.dateFormatForPickTime2(startTime) + " - "
				+ (sameDaty ? dateFmt.dateFormatTimeOnly(endTime) : dateFmt.dateFormatForPickTime2(endTime));
			setDate(timeAsText, dateTemplateId, false);
		}
	
		/**
		 * Compares in milliseconds with the current time, so PRESENT results only for an exactly
		 * equal start.
		 */
		private void setTense(long start) {
			Date now = new Date();
			Date other = new Date(start);
			if (other.after(now)) {
				statusTense = Tenses.FUTURE;
			} else if (other.before(now)) {
				statusTense = Tenses.PAST;
			} else {
	
				statusTense = Tenses.PRESENT;
	
	
			}
	
		}
	
		/**
		 * The lock tag before flipping becomes the public flag: a tag of false (unlocked) makes
		 * the post private and turns the tag true.
		 */
		public void pickPrivacy() {
			Boolean currentState = (Boolean) createPostLock.getTag();
			postIsPublic = currentState;
			setButtonState(createPostLock);
	
		}
	}

	private String[] dateTemplates;
	/**
	 * Switches the type row between the chosen kind and the empty prompt; edit mode dims it again
	 * after each redraw.
	 */
	private void setStatus(boolean isEmpty) {
	
	
		if (!isEmpty) {
			status.setImageResource(R.drawable.event_kind_selector);
			selectStatusAction.setBackgroundResource(R.drawable.create_post_action_btn_active);
			statusLabel.setVisibility(View.VISIBLE);
			statusLabel.setText(statusAction);
	
			statusText.setVisibility(View.GONE);
	
			// The kind id becomes the image level, so the selector drawable can show the icon for
			// that kind.
			status.setImageLevel(statusIndex);
						}

		else {
			status.setImageResource(R.drawable.ic_event_type_active);
			selectStatusAction.setBackgroundResource(R.drawable.create_post_action_btn_inactive);
			statusLabel.setVisibility(View.GONE);
			statusText.setText(R.string.add_event_type_label);
	
			statusText.setVisibility(View.VISIBLE);
	
		}
	
	
		changeActionLabelStyle(statusText, isEmpty);
	
			if (isEditMode()) {
			AlphaUtils.setAlpha(selectStatusAction, status, statusLabel, statusText);
	
		}
	
	
	}
	
	/**
	 * Shows the friends summary from getStatusWith, or the empty prompt; edit mode dims the row
	 * again.
	 */
	private void setWith(boolean isEmpty) {
		if (!isEmpty) {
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
	
		changeActionLabelStyle(withText, isEmpty);
		if (isEditMode()) {
	
			AlphaUtils.setAlpha(withAction, withIcon, withLabel, withText);
								}

					}
	
	/**
	 * Shows statusTextLocation, or the empty prompt; edit mode dims the row again.
	 */
	private void setLocation(boolean isEmpty) {
		if (!isEmpty) {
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
	
		changeActionLabelStyle(locationText, isEmpty);
		if (isEditMode()) {
			AlphaUtils.setAlpha(locationAction, locationIcon, locationLabel, locationText);
						}

				}
	/**
	 * templateId must be a valid index into dateTemplates.
	 */
	private void setDate(String time, int templateId, boolean isEmpty) {
		if (!isEmpty) {
	
			dateText.setTextColor(getResources().getColorStateList(R.color.add_post_active_label_color));
			dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.add_post_action_text_size));
			dateIcon.setImageResource(R.drawable.picker_date_time_inactive);
	
			dateAction.setBackgroundResource(R.drawable.create_post_action_btn_active);
			if (templateId == dateTemplates.length - 1) {
				dateLabel.setText(R.string.create_when_label);
	
	
			} else {
	
				dateLabel.setText(dateTemplates[templateId]);
	
	
			}

			dateLabel.setVisibility(View.VISIBLE);
			dateText.setText(time);
	
	
		} else {
			dateIcon.setImageResource(R.drawable.picker_date_time);
			dateAction.setBackgroundResource(R.drawable.create_post_action_btn_inactive);
			dateLabel.setVisibility(View.GONE);
			dateText.setText(R.string.add_event_date_label);
			dateText.setTextColor(getResources().getColor(R.color.add_post_inactive_label_color));
			dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.add_post_action_label_size));
	
	
		}
	
		changeActionLabelStyle(dateText, isEmpty);
		if (isEditMode()) {
			AlphaUtils.setAlpha(dateAction, dateIcon, dateLabel, dateText);
		}

	
	
	}
	
	/**
	 * Shows the covers container and hides the photo prompt when there is a cover, and the reverse
	 * when there is none.
	 */
	private void setPhotos(boolean isEmpty) {
		if (!isEmpty) {
			photoIcon.setImageResource(R.drawable.ic_photo_inactive);
	
			photoAction.setBackgroundResource(R.drawable.create_post_action_btn_active);
			photoText.setVisibility(View.GONE);
	
			photosContainer.setVisibility(View.VISIBLE);
		} else {
	
			photoIcon.setImageResource(R.drawable.ic_photo);
			photoAction.setBackgroundResource(R.drawable.create_post_action_btn_inactive);
			photoText.setVisibility(View.VISIBLE);
	
			photosContainer.setVisibility(View.GONE);
	
	
		}
	
		if (isEditMode()) {
	
			AlphaUtils.setAlpha(photoAction, photoIcon, null, photoText);
	
								}

	
	
	
	}
	
	/**
	 * label true gives the small inactive prompt style with no top margin; false gives the larger
	 * active style with a top margin.
	 */
	private void changeActionLabelStyle(TextView view, boolean label) {
		if (!label) {
	
			view.setTextColor(getResources().getColorStateList(R.color.add_post_active_label_color));
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.add_post_action_text_size));
			// The cast requires the view's parent to be a LinearLayout.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
	
			params.setMargins(0, (int) getResources().getDimension(R.dimen.add_post_action_text_margin), 0, 0);
			view.setLayoutParams(params);
	
		} else {
			view.setTextColor(getResources().getColor(R.color.add_post_inactive_label_color));
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.add_post_action_label_size));
	
	
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
	
			params.setMargins(0, 0, 0, 0);
	
			view.setLayoutParams(params);
	
	
		}
	
	
	}
	
	/**
	 * Routes query results by token; the only token used here is GROUPS_TOKEN.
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
			// Closes the cursor for every token, after the handler that reads it.
			cursor.close();
	
		}
	}

	/**
	 * Without a matching group row, friendsGroupId stays NOT_IN_FRIENDS.
	 */
	private void loadFriendsGroupId(Cursor cursor) {
		if (cursor.moveToFirst()) {
			friendsGroupId = cursor.getLong(cursor.getColumnIndex("_id"));
			log.d("CreatePostActivity: friendsGroupId=%d", friendsGroupId);
			}
	
	}
	/**
	 * Shows the attachment bitmap in the single cover slot, or hides the slot when there is none.
	 */
	private void setCover() {
	
	
		setPhotos(attachment == null);
	
		// The first child is the only cover slot: it is inflated once and then reused or hidden.
		View view = photosContainer.getChildAt(0);
	
	
		if (attachment == null) {
	
			if (view != null) {
	
				view.setVisibility(View.GONE);
		}
		} else {
			if (view == null) {
				view = LayoutInflater.from(this).inflate(R.layout.create_post_control_bitmap, null);
				photosContainer.addView(view);
			} else {
	
				view.setVisibility(View.VISIBLE);
	
			}

	
			ImageView image = (ImageView) ((RelativeLayout) view)
				.findViewById(R.id.create_post_control_bitmap_background);
			image.setBackgroundDrawable(new BitmapDrawable(attachment));
		}
	
	
	
	
	
	
	}
	/**
	 * Shows a built-in cover from its resource id and stores its URL as coverUri. A null bundle or
	 * a resource id of 0 hides the slot and clears both the cover and the attachment URIs.
	 */
	private void setCover(Bundle img) {
	
	
		this.coverResId = img != null ? img.getInt("cover_res_id_extra") : 0;
		int cover = img != null ? img.getInt("cover_id_extra") : 0;
		setPhotos(coverResId == 0);
	
		View view = photosContainer.getChildAt(0);
	
	
	
		if (coverResId == 0) {
	
			if (view != null) {
	
				view.setVisibility(View.GONE);
			}
			setCoverUri(true, null);
		} else {
			if (view == null) {
				view = LayoutInflater.from(this).inflate(R.layout.create_post_control_bitmap, null);
				photosContainer.addView(view);
			} else {
	
				view.setVisibility(View.VISIBLE);
	
			}

	
			// The resource is decoded and rounded to imageSize on the main thread, unlike user
			// images, which addAttachment loads in the background.
			Bitmap result = ImageDiskCache.makeRoundedImage(this,
				BitmapFactory.decodeResource(getResources(), coverResId), imageSize, 7);
	
	
			ImageView image = (ImageView) ((RelativeLayout) view)
				.findViewById(R.id.create_post_control_bitmap_background);
			image.setBackgroundDrawable(new BitmapDrawable(result));
	
			setCoverUri(true, CoverUtils.buildDefaultCoverUrl(getResources(), cover));
	
	
		}

	}
		/**
		 * b true stores a built-in cover URL and drops the attachment; false stores an attachment
		 * and drops the cover, so formatCommand and resizeImages never see both.
		 */
		private void setCoverUri(boolean b, String uri) {
		if (b) {
			this.coverUri = uri;
			attachmentUri = null;
	
		} else {
			coverUri = null;
			attachmentUri = uri;
	
	
		}

	}
	/**
	 * Loads a small thumbnail in the background, then makes it the cover on the main thread.
	 * Content URIs use the media store thumbnail for the id in the last path segment, file URIs
	 * are decoded and cropped, and other schemes give no thumbnail.
	 */
	private void addAttachment(final Uri uri) {
			new AsyncTask<Void, Void, Bitmap>() {
		
				@Override
				protected Bitmap doInBackground(Void... params) {
		
					Bitmap result = null;
		
					{
						String s = uri.getScheme();
						if ("content".equals(s)) {
							try {
								// A last path segment that is not a number is logged and leaves no
								// thumbnail.
								result = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
									Long.valueOf(uri.getLastPathSegment()), MediaStore.Images.Thumbnails.MICRO_KIND, new BitmapFactory.Options());
							} catch (NumberFormatException e) {
								log.e(e, "Unable to create thumbnail for %s", uri);
							}
						} else if ("file".equals(s)) {
							Bitmap tmp = null;
							try {
		
								// Decoded at 128 by 128 bounds, then cropped to 96 by 96; the
								// temporary bitmap is recycled in finally.
								tmp = ImageDiskCache.getBitmap(CreateEventActivity.this, new File(uri.getSchemeSpecificPart()), 128, 128);
		
								result = ThumbnailUtils.extractThumbnail(tmp, 96, 96);
		
							} catch (Exception e) {
								log.e(e, "Unable to create thumbnail for %s", uri);
							} finally {
								if (tmp != null) {
									tmp.recycle();
								}
							}
		
						}
					}
		
					return ImageDiskCache.makeRoundedImage(CreateEventActivity.this, result, imageSize, 7);
				}
		
				@Override
				protected void onPostExecute(Bitmap result) {
					if (result != null) {
						log.d("CommentView: new attachment: %s", uri);
		
						// The old bitmap is recycled only after setCover has set a drawable using
						// the new one, so the view never draws a recycled bitmap.
						Bitmap oldImage = attachment;
						attachment = result;
		
						setCoverUri(false, uri.toString());
						setCover();
		
						if (oldImage != null) {
							oldImage.recycle();
						}
		
					}
		
				}
			}.execute();
		
		}

	/**
	 * Starts this screen in edit mode for a stored post id, which must be positive for isEditMode.
	 */
	public static void startEdit(Context context, long editPostId) {
		Intent intent = new Intent(context, CreateEventActivity.class);
		intent.putExtra(ARG_EDIT_POST_ID, editPostId);
		context.startActivity(intent);
	}

	private class PostLayout extends MeasurableLayout {

		public PostLayout(Context context) {
			super(context);
			LayoutInflater.from(context).inflate(R.layout.create_event_activity, this);
		}

		@Override
		public void onSoftKeyboardShown(boolean isShown) {
			// While the keyboard is up, the share row and covers are hidden. When it closes, the
			// covers come back only if a cover is set.
			if (isShown) {
				shareLayout.setVisibility(View.GONE);
				photosContainer.setVisibility(View.GONE);
				isTextEntered = false;
			} else {
				shareLayout.setVisibility(View.VISIBLE);
				if (isCoverSet()) {
					photosContainer.setVisibility(View.VISIBLE);
				} else {
					photosContainer.setVisibility(View.GONE);
				}
			}
			super.onSoftKeyboardShown(isShown);
		}
	}
}
