/*
 * Turns the rows of a joined posts cursor into list rows with six layouts, and turns taps on those
 * rows into new activities, like requests and edit or report dialogs. The constructor and
 * changeCursor look up every column index by table and column name. getItemViewType picks a layout
 * from the row's kind and is_event values, newView inflates that layout with a holder and its
 * listeners, and bindView fills the holder in a fixed order. The listeners read back the tags that
 * binding stored on the views. The day-header map postsDates is shared by all rows and is cleared
 * whenever the content changes.
 */
package com.quanolor.event.ui.activities.streams;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.ItemType;
import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.AsyncRatingCommand;
import com.quanolor.event.network.commands.RatingCommand;
import com.quanolor.event.network.commands.events.UpdatePostCommand;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.ImageViewActivity;
import com.quanolor.event.ui.activities.PostDetailsActivity;
import com.quanolor.event.ui.activities.events.CreateEventActivity;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;
import com.quanolor.event.ui.activities.mystream.MyPostStreamAdapter;
import com.quanolor.event.ui.activities.posts.CreatePostActivity;
import com.quanolor.event.ui.activities.posts.EditDialogsUtils;
import com.quanolor.event.ui.activities.user.UserProfileActivity;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.TaskUtils;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.format.StatusText;
import com.quanolor.event.utils.view.RemoteImageView;
import com.quanolor.event.utils.view.RoundedDrawable;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A cursor-backed list adapter: getItem(position) is cast to the Cursor moved to that row, and
 * bindView and newView receive the cursor already positioned on the row they handle.
 */
public class PostStreamAdapter extends ScrollableAdapter {

    /**
     * One logger shared by every instance. It records the built "with" strings, taps on
     * attachments, and warnings when an attached item cannot be opened.
     */
    protected static final GlomperLogger log = GlomperLogger.getLogger();

    private static final DateFormat actionDateFmt = DateFormat.getDateInstance();
    private static final DateFormat actionTimeFmt = DateFormat.getTimeInstance();
    /**
     * new Handler() binds to the looper of the thread that first loads this class. The like and
     * delete ResultReceivers deliver their results through it, so their callbacks run on that
     * thread and may touch views only if that thread is the UI thread.
     */
    protected static final Handler handler = new Handler();

    // view types, see getItemViewType()
    private static final int VIEW_TYPE_GENERAL = 0;
    /**
     * getItemViewType must return only values from 0 to VIEW_TYPE_COUNT - 1, because the list uses
     * them as indices into its recycled-view pools. getItemLayout maps each value to a layout
     * resource.
     */
    private static final int VIEW_TYPE_CHECKIN = 1;
    private static final int VIEW_TYPE_MEDIA = 2;
    private static final int VIEW_TYPE_QUOTE = 3;
    private static final int VIEW_TYPE_PHOTO = 4;
    protected static final int VIEW_TYPE_EVENT = 5;
    /**
     * getViewTypeCount returns this value. It must grow with any new view type, or recycled views
     * of the new type would be handed to rows of another layout.
     */
    private static final int VIEW_TYPE_COUNT = 6;

    /**
     * The most post attachments that are laid out in the two image rows; bindItems shows any
     * further items only as a "+n" counter. For example, 6 items draw 4 images and the label "+2"
     * with the plural text.
     */
    protected static final int POST_IMAGES_LIMIT = 4;
    /**
     * The most images drawn under one comment. It is also passed as the count to getImageUrl for
     * comment thumbnails. bindImageLine uses the literal scale 5 for comment images, which equals
     * this value, so the two must change together.
     */
    private static final int COMMENTS_IMAGES_LIMIT = 5;

    /**
     * Set through setOnStreamItemButtonsClickListener. For rows that are not events,
     * onItemClickListener opens post details only when this is non-null, and it calls onItemClick
     * first.
     */
    private OnStreamItemButtonsClickListener listener = null;

    /**
     * The hosting activity. It is used to start other activities, resolve colors and read the
     * component name for the is-current check; it is protected so subclasses can use it too.
     */
    protected final Activity context;
    /**
     * The signed-in user's id, parsed once in the constructor. Rows compare it with their user ids
     * to highlight names, show the own-post marker, refuse likes on one's own posts and choose
     * between the edit dialog and the report dialog.
     */
    private final long myUid;

    /**
     * Returned as-is by getFilter; it stays null until setFilter is called.
     */
    private Filter filter;
    /**
     * Loads avatars and attachment thumbnails into views asynchronously. The same binder is handed
     * to each row's PostCommentsView in bindComments.
     */
    private final LazyImageBinderAsync2 imageBinder;
    private final Resources resources;

    /**
     * Turns a normalized date into the day-header text, measured against the current time passed
     * in by bindDate.
     */
    private final DateToDescription dateFmt;

    /**
     * Recreated by findColumns for each non-null cursor, with the time of that call. Relative
     * status strings are therefore measured from the last cursor change, not from the moment a row
     * is bound.
     */
    private StatusText statusText;

    /**
     * Used by onItemClickListener to check, before any navigation, that this adapter's activity is
     * the one currently in front.
     */
    private final ActivityManager activityManager;

    /**
     * These column indices, and those that follow, are filled by findColumns and setupCacheColumns
     * from table-qualified names. They are valid only for the cursor they were read from, which is
     * why changeCursor looks them up again. The protected ones are open to subclasses.
     */
    protected int userIdIdx;
    protected int postIdIdx;
    protected int publicIdx;
    protected int myStatusIdx;
    protected int postPostIdIdx;
    protected int jsonTextIdx;
    protected int eventNameIdx;
    private int emocodeIdx;
    private int likesIdx;
    protected int jsonDateIdx;
    protected int startDateIdx;
    protected int endDateIdx;
    private int jsonNameIdx;
    protected int placeIdIdx;
    protected int placeStringIdx;
    protected int namePlaceIdx;
    private int avatarIdx;
    protected int kindIdx;
    private int commentsIdx;
    private int actualCommentsIdx;
    private int imageCountIdx;
    private int imageListIdx;
    private int isLikedIdx;
    private int statusWithMoreCountIdx;
    private int statusWith1IdIdx;
    private int statusWith1Idx;
    private int statusWith1MutualIdx;
    private int statusWith2IdIdx;
    private int statusWith2Idx;
    private int statusWith2MutualIdx;
    private int updatedAtIdx;
    protected int isEventIdx;
    private int isMutualFriendIdx;
    private int actionObjectNameIdx;
    protected int acceptedPeopleCountIdx;
    protected int checkedPeopleCountIdx;
    protected int totalPostsCountIdx;
    protected int seenPostsCountIdx;
    protected int totalPhotosCountIdx;
    protected int seenPhotosCountIdx;
    protected int eventAcceptedUsersIdx;
    protected int eventCheckedUsersIdx;
    protected int postCoverIdx;
    private int lastVisitTimeIdx;

    /**
     * The id column of the post_user join. bindAvatar stores it as the avatar's tag, and the
     * avatar click listener and getClickInfo read that tag back as a Long.
     */
    protected int postUserIdx;

    /**
     * Columns of the first recent comment and its author. bindComments always binds this comment
     * when any local comment exists, into slot limit - 1.
     */
    private int comment1IdIdx;
    private int comment1UserIdx;
    private int comment1UserIdIdx;
    private int comment1AvatarUrlIdx;
    private int comment1DateIdx;
    private int comment1TextIdx;
    private int comment1LikeCountIdx;
    private int comment1IsLikedIdx;
    private int comment1ImagesCountIdx;
    private int comment1EmocodeIdx;
    private int comment1IsMutualFriendIdx;
    private int comment1ItemsListIdx;

    /**
     * Columns of the second recent comment and its author. bindComments binds these only when the
     * row has at least two local comments, into slot 0.
     */
    private int comment2IdIdx;
    private int comment2UserIdx;
    private int comment2UserIdIdx;
    private int comment2AvatarUrlIdx;
    private int comment2DateIdx;
    private int comment2TextIdx;
    private int comment2LikeCountIdx;
    private int comment2IsLikedIdx;
    private int comment2ImagesCountIdx;
    private int comment2EmocodeIdx;
    private int comment2IsMutualFriendIdx;
    private int comment2ItemsListIdx;

    /**
     * Type, thumbnail and target columns of the post_img1 to post_img4 joins. bindItems turns them
     * into its four CachedItem entries, in this order.
     */
    protected int postItem1TypeIdx;
    protected int postImage1IconIdx;
    protected int postImage1UrlIdx;
    protected int postItem2TypeIdx;
    protected int postImage2IconIdx;
    protected int postImage2UrlIdx;
    protected int postItem3TypeIdx;
    protected int postImage3IconIdx;
    protected int postImage3UrlIdx;
    protected int postItem4TypeIdx;
    protected int postImage4IconIdx;
    protected int postImage4UrlIdx;

    /**
     * Thumbnail and url columns of the post_pht1 to post_pht5 joins.
     */
    protected int postPhoto1IconIdx;
    protected int postPhoto1UrlIdx;
    protected int postPhoto2IconIdx;
    protected int postPhoto2UrlIdx;
    protected int postPhoto3IconIdx;
    protected int postPhoto3UrlIdx;
    protected int postPhoto4IconIdx;
    protected int postPhoto4UrlIdx;
    protected int postPhoto5IconIdx;
    protected int postPhoto5UrlIdx;

    /**
     * Type, thumbnail and target columns of up to five attachments of the first comment, from the
     * c1_img1 to c1_img5 joins.
     */
    private int comment1Item1TypeIdx;
    private int comment1Image1IconIdx;
    private int comment1Image1UrlIdx;
    private int comment1Item2TypeIdx;
    private int comment1Image2IconIdx;
    private int comment1Image2UrlIdx;
    private int comment1Item3TypeIdx;
    private int comment1Image3IconIdx;
    private int comment1Image3UrlIdx;
    private int comment1Item4TypeIdx;
    private int comment1Image4IconIdx;
    private int comment1Image4UrlIdx;
    private int comment1Item5TypeIdx;
    private int comment1Image5IconIdx;
    private int comment1Image5UrlIdx;

    /**
     * Same layout as the first comment's attachment columns, for the second comment (c2_img1 to
     * c2_img5).
     */
    private int comment2Item1TypeIdx;
    private int comment2Image1IconIdx;
    private int comment2Image1UrlIdx;
    private int comment2Item2TypeIdx;
    private int comment2Image2IconIdx;
    private int comment2Image2UrlIdx;
    private int comment2Item3TypeIdx;
    private int comment2Image3IconIdx;
    private int comment2Image3UrlIdx;
    private int comment2Item4TypeIdx;
    private int comment2Image4IconIdx;
    private int comment2Image4UrlIdx;
    private int comment2Item5TypeIdx;
    private int comment2Image5IconIdx;
    private int comment2Image5UrlIdx;

    /**
     * Four slots of unread-user column indices, one for each event_unread_userN join, filled at
     * the end of setupCacheColumns. The array length must match the four slots assigned there.
     */
    protected UnreadUserPostsIdx[] unreadUsersIdx = new UnreadUserPostsIdx[] { new UnreadUserPostsIdx(),
            new UnreadUserPostsIdx(), new UnreadUserPostsIdx(), new UnreadUserPostsIdx() };

    /**
     * Place ids whose joined place name is left out of the "at" line. A row's own place_string
     * still shows even when its place id is listed. addExceptPlaceId adds ids, and rows already on
     * screen keep their line until they are bound again.
     */
    protected Set<Long> exceptPlaceIds = new HashSet<Long>();

    /**
     * Maps a local post id to the normalized date of a post that currently owns a day header.
     * bindDate hides a row's header when another post already owns the same date. onContentChanged
     * empties the map so headers are worked out again.
     */
    private Map<Long, Long> postsDates = new HashMap<Long, Long>();

    /**
     * The tag on each attachment image, set by setCachedItems. onAttachedItemClickListener reads
     * the type to choose between the photo viewer and an ACTION_VIEW intent, and passes the id to
     * the photo viewer. For images under a comment, the id stored here is the comment's id.
     */
    private static class ItemClickTag {

        private final String url;
        private final ItemType type;
        private long loaclPostId;

        public ItemClickTag(final ItemType type, final String url, long localPostId) {
            this.url = url;
            this.type = type;
            this.loaclPostId = localPostId;
        }
    }

    /**
     * Stored on the like button by bindLike. It lets a tap send the opposite of the current state
     * and lets the result update the same holder. userId is the post's author, which
     * onLikeClickListener uses to ignore taps on one's own posts.
     */
    private static class LikeTag {

        private final Holders.BaseHolder holder;
        private final long postId;
        private final boolean isLiked;
        private final long userId;

        public LikeTag(final Holders.BaseHolder holder, final long postId, final boolean isLiked, final long userId) {
            this.holder = holder;
            this.postId = postId;
            this.isLiked = isLiked;
            this.userId = userId;
        }
    }

    /**
     * A snapshot built by getClickInfo from the tapped view's tag. The item, long-click and edit
     * paths decide on it instead of reading the tags again.
     */
    private static class ClickInfo {
        long id;
        long remoteId;
        boolean isEvent;
        boolean isZeroPost;
        boolean isMe;

        public ClickInfo(long id, long remoteId, boolean isEvent, boolean isZeroPost, boolean isMe) {
            this.id = id;
            this.isZeroPost = isZeroPost;
            this.remoteId = remoteId;
            this.isEvent = isEvent;
            this.isMe = isMe;
        }
    }

    /**
     * One receiver is created for each like tap. `like` is the state the request asks for, and it
     * is shown only after a successful result. Passing -1 as userId to bindLike keeps the author
     * id from the button's existing LikeTag.
     */
    private class LikeResultReciver extends ResultReceiver {

        private final long postId;
        private final Holders.BaseHolder holder;
        private final boolean like;

        public LikeResultReciver(final long postId, final Holders.BaseHolder holder, final boolean like) {
            super(handler);
            this.postId = postId;
            this.holder = holder;
            this.like = like;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only result code 4096 updates the button, and only while the holder still shows this
            // post. Any other code leaves the previous state shown, and a missing "likes" value
            // shows as zero, which means an empty label.
            if (ServiceCommand.RESULT_OK == resultCode && holder.id == postId) {
                bindLike(postId, holder, resultData.getInt("likes", 0), like, -1);
            }
        }

    }

    /**
     * The host's hook for row taps. Of its three methods, onItemClickListener calls onItemClick,
     * just before it opens post details.
     */
    public interface OnStreamItemButtonsClickListener {

        void onLikeClick(View v, long postId, boolean isLiked);

        void onCommentslick(View v, long postId);

        void onItemClick(View v, long postId);
    }

    /**
     * findColumns needs the resources and myUid set before it runs, so the field order here
     * matters. The kind codes are read from integer resources after it. getItemViewType depends on
     * those codes, so no row can be typed until construction ends. Long.parseLong throws
     * NumberFormatException if the stored user id is null or not a decimal number.
     */
    public PostStreamAdapter(Activity context, Cursor c, boolean autoRequery, LazyImageBinderAsync2 imageBinder) {
        super(context, 0, c, autoRequery);
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.context = context;
        this.imageBinder = imageBinder;
        this.resources = context.getResources();
        myUid = Long.parseLong(Storage.getUserIdFromPreference(context));
        dateFmt = new DateToDescription(context);
        findColumns(c);

        // STATUS_* are blank final fields declared at the end of the class. Java requires every
        // constructor to assign each of them exactly once, and the delegating constructor reaches
        // them through this one.
        STATUS_CHECK_IN = getResources().getInteger(R.integer.status_check_in);
        STATUS_WATCH = getResources().getInteger(R.integer.status_watch);
        STATUS_LISTEN_TO = getResources().getInteger(R.integer.status_listen_to);
        STATUS_READ = getResources().getInteger(R.integer.status_read);
        STATUS_QUOTE = getResources().getInteger(R.integer.status_quote);
        STATUS_PHOTO = getResources().getInteger(R.integer.status_photo);
    }

    /**
     * Same as the four-argument constructor with autoRequery set to true.
     */
    public PostStreamAdapter(Activity context, Cursor c, LazyImageBinderAsync2 imageBinder) {
        this(context, c, true, imageBinder);
    }

    public void addExceptPlaceId(long placeId) {
        exceptPlaceIds.add(placeId);
    }

    @Override
    public void onScrollStateChanged(int scrollState) {
        switch (scrollState) {
            default:
                break;
        }
    }

    private boolean isScrolling() {
        return false;
    }

    /**
     * Replaces any earlier listener. Passing null stops the item clicks on non-event rows from
     * navigating at all.
     */
    public void setOnStreamItemButtonsClickListener(final OnStreamItemButtonsClickListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the row's holder when the whole row is tapped, or the DoubleId when the comments
     * counter is tapped. In the DoubleId case userId stays 0, so isMe holds only when myUid is 0.
     * For example, a row inflated from post_row_zero has a GeneralHolder marked as a zero post,
     * which yields isEvent = true and isZeroPost = true.
     */
    private ClickInfo getClickInfo(View v) {
        long id = 0, remoteId = 0;
        boolean isEvent = false;
        long userId = 0;
        boolean zeroPost = false;
        if (v.getTag() instanceof Holders.BaseHolder) {
            Holders.BaseHolder holder = (Holders.BaseHolder) v.getTag();
            id = holder.id;
            remoteId = holder.remoteId;
            // This class's createHolder makes no EventHolder; that type comes from
            // MyPostStreamAdapter. Its rows are treated as events without being zero posts, so a
            // tap opens the event screen.
            if (holder instanceof MyPostStreamAdapter.EventHolder) {
                isEvent = true;
            } else if (holder instanceof Holders.GeneralHolder) {
                zeroPost = ((Holders.GeneralHolder) holder).isZeroPost();
                isEvent = zeroPost;
            }
            // bindAvatar sets this tag to the post user's id as a Long, and here it is unboxed for
            // comparison with myUid.
            userId = (Long) holder.avatar.getTag();
        } else if (v.getTag() instanceof DoubleId) {
            DoubleId ids = (DoubleId) v.getTag();
            id = ids.postId;
            remoteId = ids.remoteId;
        }
        return new ClickInfo(id, remoteId, isEvent, zeroPost, userId == myUid);
    }

    /**
     * A null cursor leaves every index and statusText from the previous cursor untouched.
     * Otherwise StatusText is rebuilt with the current time, and each (table, column) pair is
     * looked up through MultiTableColumnMap, which resolves names that repeat across the joined
     * tables.
     */
    private void findColumns(Cursor cursor) {
        if (null != cursor) {
            statusText = new StatusText(resources, System.currentTimeMillis());
            final MultiTableColumnMap map = new MultiTableColumnMap(cursor);
            userIdIdx = map.getColumnIndex("posts", "user_id");
            postIdIdx = map.getColumnIndex("posts", "_id");
            publicIdx = map.getColumnIndex("posts", "is_public");
            myStatusIdx = map.getColumnIndex("posts", "event_my_status");
            postPostIdIdx = map.getColumnIndex("posts", "post_id");
            jsonTextIdx = map.getColumnIndex("posts", "text");
            eventNameIdx = map.getColumnIndex("posts", "event_name");
            emocodeIdx = map.getColumnIndex("posts", "emocode");
            likesIdx = map.getColumnIndex("posts", "likes");
            jsonDateIdx = map.getColumnIndex("posts", "created_at");
            startDateIdx = map.getColumnIndex("posts", "start_date");
            endDateIdx = map.getColumnIndex("posts", "end_date");
            jsonNameIdx = map.getColumnIndex("users_table", "full_name");
            placeIdIdx = map.getColumnIndex("places_table", "_id");
            placeStringIdx = map.getColumnIndex("posts", "place_string");
            namePlaceIdx = map.getColumnIndex("places_table", "name");
            avatarIdx = map.getColumnIndex("users_table", "avatar");
            kindIdx = map.getColumnIndex("posts", "kind");
            commentsIdx = map.getColumnIndex("posts", "comments_count");
            actualCommentsIdx = map.getColumnIndex("posts", "_local_comments_count");
            imageCountIdx = map.getColumnIndex("posts", "_item_count");
            imageListIdx = map.getColumnIndex("posts", "_items_list");
            likesIdx = map.getColumnIndex("posts", "likes");
            isLikedIdx = map.getColumnIndex("posts", "is_liked");
            statusWithMoreCountIdx = map.getColumnIndex("posts", "with_more_count");
            statusWith1IdIdx = map.getColumnIndex("friend1_table_name", "_id");
            statusWith1Idx = map.getColumnIndex("friend1_table_name", "full_name");
            statusWith1MutualIdx = map.getColumnIndex("friend1_table_name", "is_mutual_friend");
            statusWith2IdIdx = map.getColumnIndex("friend2_table_name", "_id");
            statusWith2Idx = map.getColumnIndex("friend2_table_name", "full_name");
            statusWith2MutualIdx = map.getColumnIndex("friend2_table_name", "is_mutual_friend");
            updatedAtIdx = map.getColumnIndex("posts", "updated_at");
            isEventIdx = map.getColumnIndex("posts", "is_event");
            isMutualFriendIdx = map.getColumnIndex("users_table", "is_mutual_friend");
            actionObjectNameIdx = map.getColumnIndex("posts", "action_object_name");
            acceptedPeopleCountIdx = map.getColumnIndex("posts", "accepted_user_count");
            checkedPeopleCountIdx = map.getColumnIndex("posts", "event_checked_user_count");
            totalPostsCountIdx = map.getColumnIndex("user_visit_history_table", "events_total_count");
            seenPostsCountIdx = map.getColumnIndex("user_visit_history_table", "events_sow_count");
            totalPhotosCountIdx = map.getColumnIndex("user_visit_history_table", "events_photo_total_count");
            seenPhotosCountIdx = map.getColumnIndex("user_visit_history_table", "events_photo_sow_count");
            eventAcceptedUsersIdx = map.getColumnIndex("posts", "event_accepted_user_ids");
            eventCheckedUsersIdx = map.getColumnIndex("posts", "event_checked_user_ids");
            postCoverIdx = map.getColumnIndex("posts", "event_cover");
            lastVisitTimeIdx = map.getColumnIndex("user_visit_history_table", "last_visit_time");
            // The cache joins are looked up from the same map, so every index refers to the same
            // cursor.
            setupCacheColumns(map);
        }
    }

    /**
     * Looks up the columns of the joined cache tables: the post's author, the two recent comments
     * and their authors, the post's attachments and photos, each comment's attachments, and the
     * four unread users.
     */
    private void setupCacheColumns(final MultiTableColumnMap map) {
        postUserIdx = map.getColumnIndex("post_user", "_id");

        comment1IdIdx = map.getColumnIndex("post_cmnt1", "_id");
        comment1UserIdx = map.getColumnIndex("post_cmnt1_usr", "full_name");
        comment1UserIdIdx = map.getColumnIndex("post_cmnt1", "user_id");
        comment1AvatarUrlIdx = map.getColumnIndex("post_cmnt1_usr", "avatar");
        comment1DateIdx = map.getColumnIndex("post_cmnt1", "created_at");
        comment1TextIdx = map.getColumnIndex("post_cmnt1", "text");
        comment1LikeCountIdx = map.getColumnIndex("post_cmnt1", "likes");
        comment1IsLikedIdx = map.getColumnIndex("post_cmnt1", "is_liked");
        comment1ImagesCountIdx = map.getColumnIndex("post_cmnt1", "_item_count");
        comment1EmocodeIdx = map.getColumnIndex("post_cmnt1", "emocode");
        comment1IsMutualFriendIdx = map.getColumnIndex("post_cmnt1_usr",
                "is_mutual_friend");
        comment1ItemsListIdx = map.getColumnIndex("post_cmnt1", "_items_list");

        comment2IdIdx = map.getColumnIndex("post_cmnt2", "_id");
        comment2UserIdx = map.getColumnIndex("post_cmnt2_usr", "full_name");
        comment2UserIdIdx = map.getColumnIndex("post_cmnt2", "user_id");
        comment2AvatarUrlIdx = map.getColumnIndex("post_cmnt2_usr", "avatar");
        comment2DateIdx = map.getColumnIndex("post_cmnt2", "created_at");
        comment2TextIdx = map.getColumnIndex("post_cmnt2", "text");
        comment2LikeCountIdx = map.getColumnIndex("post_cmnt2", "likes");
        comment2IsLikedIdx = map.getColumnIndex("post_cmnt2", "is_liked");
        comment2ImagesCountIdx = map.getColumnIndex("post_cmnt2", "_item_count");
        comment2EmocodeIdx = map.getColumnIndex("post_cmnt2", "emocode");
        comment2IsMutualFriendIdx = map.getColumnIndex("post_cmnt2_usr",
                "is_mutual_friend");
        comment2ItemsListIdx = map.getColumnIndex("post_cmnt2", "_items_list");

        postItem1TypeIdx = map.getColumnIndex("post_img1", "type");
        postImage1IconIdx = map.getColumnIndex("post_img1", "image");
        postImage1UrlIdx = map.getColumnIndex("post_img1", "url");

        postItem2TypeIdx = map.getColumnIndex("post_img2", "type");
        postImage2IconIdx = map.getColumnIndex("post_img2", "image");
        postImage2UrlIdx = map.getColumnIndex("post_img2", "url");

        postItem3TypeIdx = map.getColumnIndex("post_img3", "type");
        postImage3IconIdx = map.getColumnIndex("post_img3", "image");
        postImage3UrlIdx = map.getColumnIndex("post_img3", "url");

        postItem4TypeIdx = map.getColumnIndex("post_img4", "type");
        postImage4IconIdx = map.getColumnIndex("post_img4", "image");
        postImage4UrlIdx = map.getColumnIndex("post_img4", "url");

        postPhoto1IconIdx = map.getColumnIndex("post_pht1", "image");
        postPhoto1UrlIdx = map.getColumnIndex("post_pht1", "url");
        postPhoto2IconIdx = map.getColumnIndex("post_pht2", "image");
        postPhoto2UrlIdx = map.getColumnIndex("post_pht2", "url");
        postPhoto3IconIdx = map.getColumnIndex("post_pht3", "image");
        postPhoto3UrlIdx = map.getColumnIndex("post_pht3", "url");
        postPhoto4IconIdx = map.getColumnIndex("post_pht4", "image");
        postPhoto4UrlIdx = map.getColumnIndex("post_pht4", "url");
        postPhoto5IconIdx = map.getColumnIndex("post_pht5", "image");
        postPhoto5UrlIdx = map.getColumnIndex("post_pht5", "url");

        comment1Item1TypeIdx = map.getColumnIndex("c1_img1", "type");
        comment1Image1IconIdx = map.getColumnIndex("c1_img1", "image");
        comment1Image1UrlIdx = map.getColumnIndex("c1_img1", "url");

        comment1Item2TypeIdx = map.getColumnIndex("c1_img2", "type");
        comment1Image2IconIdx = map.getColumnIndex("c1_img2", "image");
        comment1Image2UrlIdx = map.getColumnIndex("c1_img2", "url");

        comment1Item3TypeIdx = map.getColumnIndex("c1_img3", "type");
        comment1Image3IconIdx = map.getColumnIndex("c1_img3", "image");
        comment1Image3UrlIdx = map.getColumnIndex("c1_img3", "url");

        comment1Item4TypeIdx = map.getColumnIndex("c1_img4", "type");
        comment1Image4IconIdx = map.getColumnIndex("c1_img4", "image");
        comment1Image4UrlIdx = map.getColumnIndex("c1_img4", "url");

        comment1Item5TypeIdx = map.getColumnIndex("c1_img5", "type");
        comment1Image5IconIdx = map.getColumnIndex("c1_img5", "image");
        comment1Image5UrlIdx = map.getColumnIndex("c1_img5", "url");

        comment2Item1TypeIdx = map.getColumnIndex("c2_img1", "type");
        comment2Image1IconIdx = map.getColumnIndex("c2_img1", "image");
        comment2Image1UrlIdx = map.getColumnIndex("c2_img1", "url");

        comment2Item2TypeIdx = map.getColumnIndex("c2_img2", "type");
        comment2Image2IconIdx = map.getColumnIndex("c2_img2", "image");
        comment2Image2UrlIdx = map.getColumnIndex("c2_img2", "url");

        comment2Item3TypeIdx = map.getColumnIndex("c2_img3", "type");
        comment2Image3IconIdx = map.getColumnIndex("c2_img3", "image");
        comment2Image3UrlIdx = map.getColumnIndex("c2_img3", "url");

        comment2Item4TypeIdx = map.getColumnIndex("c2_img4", "type");
        comment2Image4IconIdx = map.getColumnIndex("c2_img4", "image");
        comment2Image4UrlIdx = map.getColumnIndex("c2_img4", "url");

        comment2Item5TypeIdx = map.getColumnIndex("c2_img5", "type");
        comment2Image5IconIdx = map.getColumnIndex("c2_img5", "image");
        comment2Image5UrlIdx = map.getColumnIndex("c2_img5", "url");

        unreadUsersIdx[0].idIdx = map.getColumnIndex("event_unread_user1",
                "event_unread_user1_id");
        unreadUsersIdx[0].countIdx = map.getColumnIndex("event_unread_user1",
                "event_unread_user1_count");
        unreadUsersIdx[0].avatarIdx = map.getColumnIndex("event_unread_user1",
                "event_unread_user1_avatar");

        unreadUsersIdx[1].idIdx = map.getColumnIndex("event_unread_user2",
                "event_unread_user2_id");
        unreadUsersIdx[1].countIdx = map.getColumnIndex("event_unread_user2",
                "event_unread_user2_count");
        unreadUsersIdx[1].avatarIdx = map.getColumnIndex("event_unread_user2",
                "event_unread_user2_avatar");

        unreadUsersIdx[2].idIdx = map.getColumnIndex("event_unread_user3",
                "event_unread_user3_id");
        unreadUsersIdx[2].countIdx = map.getColumnIndex("event_unread_user3",
                "event_unread_user3_count");
        unreadUsersIdx[2].avatarIdx = map.getColumnIndex("event_unread_user3",
                "event_unread_user3_avatar");

        unreadUsersIdx[3].idIdx = map.getColumnIndex("event_unread_user4",
                "event_unread_user4_id");
        unreadUsersIdx[3].countIdx = map.getColumnIndex("event_unread_user4",
                "event_user4_count");
        unreadUsersIdx[3].avatarIdx = map.getColumnIndex("event_unread_user4",
                "event_unread_user4_avatar");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changeCursor(Cursor cursor) {
        // A null cursor is ignored, so the old cursor and its indices stay together. After a real
        // swap the indices must be looked up again, since the new cursor may order its columns
        // differently and the old positions would read the wrong values.
        if (cursor != null) {
            super.changeCursor(cursor);
            findColumns(cursor);
        }
    }

    /**
     * Sets the icon from the liked state and the label from the count; 0 or less gives an empty
     * label, so 3 likes with isLiked true show the filled icon and "3". A userId of -1 copies the
     * author from the button's existing LikeTag, so this path needs an earlier bind with a real
     * id. bindView always supplies one.
     */
    private void bindLike(long postId, final Holders.BaseHolder holder, int likes, final boolean isLiked,
            final long userId) {
        if (holder.likes != null) {
            holder.likes.setCompoundDrawablesWithIntrinsicBounds(0, 0, isLiked ? R.drawable.ic_like
                    : R.drawable.ic_like_dis, 0);
            holder.likes.setText((likes > 0) ? String.valueOf(likes) : "");
            long tagUserId = (-1 == userId) ? ((LikeTag) holder.likes.getTag()).userId : userId;
            holder.likes.setTag(new LikeTag(holder, postId, isLiked, tagUserId));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onContentChanged() {
        // Empties the day-header map before the base class reacts to new content. Otherwise rows
        // could hide their header in deference to posts that no longer show one.
        postsDates.clear();
        super.onContentChanged();
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {

        int viewType = VIEW_TYPE_GENERAL;
        Cursor cursor = (Cursor) getItem(position);
        // The checks run in a fixed order, so the kind decides before is_event does. A row whose
        // kind equals STATUS_PHOTO with is_event 1 is typed PHOTO. A row whose kind matches none
        // of the six codes and has is_event 1 is typed EVENT, and with is_event 0 it is typed
        // GENERAL.
        int kind = cursor.getInt(kindIdx);
        boolean isEvent = cursor.getInt(isEventIdx) == 1;

        if (kind == STATUS_CHECK_IN) {
            viewType = VIEW_TYPE_CHECKIN;
        }
        else if (kind == STATUS_WATCH || kind == STATUS_LISTEN_TO || kind == STATUS_READ) {
            viewType = VIEW_TYPE_MEDIA;
        }
        else if (kind == STATUS_PHOTO) {
            viewType = VIEW_TYPE_PHOTO;
        }
        else if (kind == STATUS_QUOTE) {
            viewType = VIEW_TYPE_QUOTE;
        }
        else if (isEvent) {
            viewType = VIEW_TYPE_EVENT;
        }

        return viewType;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // The holder was attached by newView. holder.id is set first, so a like result still
        // pending for the post this view showed before sees a different id and leaves the button
        // alone.
        final Holders.BaseHolder holder = (Holders.BaseHolder) view.getTag();
        final long postId = cursor.getLong(postIdIdx);
        holder.id = postId;
        holder.remoteId = cursor.getLong(postPostIdIdx);

        // The first row of the cursor gets no divider; every other row shows one.
        bindDivider(cursor, holder);

        // show the post's details
        final long user = bindUserName(context, cursor, holder);
        bindStatus(holder, cursor);

        bindDate(cursor, holder, postId);

        // Besides the avatar image, this sets the avatar tag that getClickInfo and the avatar
        // click listener read later.
        bindAvatar(cursor, holder);
        bindAction(cursor, holder);

        // An is_liked value above 0 counts as liked. The author id from bindUserName goes into the
        // LikeTag, so taps on one's own post are ignored.
        bindLike(postId, holder, cursor.getInt(likesIdx), cursor.getInt(isLikedIdx) > 0, user);
        bindText(holder, cursor);
        bindItems(holder, cursor);
        bindComments(holder, cursor);

    }

    /**
     * Shows the private marker, loads the avatar, and sets two badges: the own-post marker, and
     * the updates badge for other users' posts.
     */
    protected void bindAvatar(final Cursor cursor, final Holders.BaseHolder holder) {
        boolean isPublic = true;
        // A null is_public counts as public; any stored value other than 1 marks the post private,
        // so 0 shows the marker.
        if (!(cursor.isNull(publicIdx)) && (cursor.getShort(publicIdx) != 1)) {
            isPublic = false;
        }
        holder.privateMarker.setVisibility(isPublic ? View.GONE : View.VISIBLE);
        holder.avatar.setTag(cursor.getLong(postUserIdx));
        imageBinder.bindAvatarAsync(cursor.getString(avatarIdx), holder.avatar);

        if (myUid == cursor.getLong(userIdIdx)) {
            holder.avatarFriend.setVisibility(View.VISIBLE);
        }
        else {
            holder.avatarFriend.setVisibility(View.GONE);
        }
        // Posts by the signed-in user never show the updates badge. For others, the badge shows
        // only when updated_at is later than last_visit_time: 5000 against 4000 shows it, and
        // equal values hide it.
        if (cursor.getLong(postUserIdx) == Storage.getUserLongId(getContext())) {
            holder.avatarUpdates.setVisibility(View.GONE);
        }
        else if (cursor.getLong(updatedAtIdx) > cursor.getLong(lastVisitTimeIdx)) {
            holder.avatarUpdates.setVisibility(View.VISIBLE);
        }
        else {
            holder.avatarUpdates.setVisibility(View.GONE);
        }

    }

    /**
     * Passes the kind code as the image level, so the icon's drawable picks its image from the
     * kind. Layouts without an action icon are skipped.
     */
    protected void bindAction(final Cursor cursor, final Holders.BaseHolder holder) {
        if (holder.actionIcon != null) {
            holder.actionIcon.setImageLevel(cursor.getInt(kindIdx));
        }
    }

    private void bindEmocode(final Cursor cursor, final Holders.BaseHolder holder) {
        if (holder.emotion != null) {
            int emocode = cursor.getInt(emocodeIdx);
            holder.emotion.setVisibility((emocode > 0) ? View.VISIBLE : View.GONE);
            holder.emotion.setImageLevel(emocode);
        }
    }

    /**
     * Chooses a date for the row, normalizes it with Utils.cutMinutes, and shows the day header
     * only for the first post bound with that normalized value. The header text describes that
     * value against the current time, normalized the same way.
     */
    protected void bindDate(final Cursor cursor, final Holders.BaseHolder holder, final long postId) {
        Calendar date = Calendar.getInstance();
        long dateTime;
        // The second comment's date takes precedence over the first comment's, and the post's
        // created_at is used only when the row has neither comment.
        if (!cursor.isNull(comment2DateIdx)) {
            dateTime = cursor.getLong(comment2DateIdx);
        }
        else if (!cursor.isNull(comment1DateIdx)) {
            dateTime = cursor.getLong(comment1DateIdx);
        }
        else {
            dateTime = cursor.getLong(jsonDateIdx);
        }
        date.setTimeInMillis(dateTime);
        Utils.cutMinutes(date);
        dateTime = date.getTimeInMillis();
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(System.currentTimeMillis());
        Utils.cutMinutes(currentDate);

        // Example: posts A and B normalize to the same value T. Binding A first stores A -> T and
        // shows its header. Binding B finds T among the values and has no entry of its own, so B's
        // header is hidden. Binding A again shows the header, because its own stored value is T.
        Long postDate = postsDates.get(postId);
                boolean showDate = true;
                if (postsDates.containsValue(dateTime) && (postDate == null || dateTime != postDate)) {
                    holder.date.setVisibility(View.GONE);
                    showDate = false;
                }
                if (showDate) {
                    if (postDate == null || dateTime != postDate) {
                        postsDates.put(postId, dateTime);
                    }
                    holder.date.setText(dateFmt.dateToDescription(currentDate.getTimeInMillis(), dateTime));
                    holder.date.setVisibility(View.VISIBLE);
                }

        // The first cursor row never shows a header, even though postsDates may already hold its
        // date, so later rows with the same value also hide theirs.
        if (cursor.isFirst()) {
            holder.date.setVisibility(View.GONE);
        }
    }

    /**
     * Only the first cursor row hides the divider; every other row shows it.
     */
    protected void bindDivider(final Cursor cursor, final Holders.BaseHolder holder) {
        if (cursor.isFirst()) {
            holder.divider.setVisibility(View.GONE);
        }
        else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the author's name in one color chosen by relation, in bold, and stores the author id
     * as the name's tag. It returns the id even when the layout has no name view.
     */
    private long bindUserName(final Context context, final Cursor cursor, final Holders.BaseHolder holder) {
        long user = cursor.getLong(userIdIdx);
        if (holder.name != null) {
            String name = cursor.getString(jsonNameIdx);
            if (name != null) {
                SpannableStringBuilder nameText = new SpannableStringBuilder(name);
                // Color precedence: one's own posts take the name highlight, then mutual friends
                // (a value above 0) take the mutual highlight, and everyone else gets the sign
                // color.
                if (myUid == cursor.getLong(userIdIdx)) {
                    nameText.setSpan(
                            new ForegroundColorSpan(context.getResources().getColor(R.color.post_name_highlight)), 0,
                            nameText.length(), 0);
                }
                else if (cursor.getInt(isMutualFriendIdx) > 0) {
                    nameText.setSpan(
                            new ForegroundColorSpan(context.getResources()
                                    .getColor(R.color.post_mutual_friend_highlight)), 0, nameText.length(), 0);
                }
                else {
                    nameText.setSpan(
                            new ForegroundColorSpan(context.getResources().getColor(R.color.post_sign_color)), 0,
                            nameText.length(), 0);
                }
                nameText.setSpan(new StyleSpan(Typeface.BOLD), 0, nameText.length(), 0);
                holder.name.setText(nameText, BufferType.SPANNABLE);
            }
            else {
                // A null name clears the view, so a recycled row does not keep the previous row's
                // name.
                holder.name.setText("");
            }

            holder.name.setTag(user);
        }
        return user;
    }

    /**
     * Only holders that implement TextHolder have a body text; others are left untouched.
     */
    protected void bindText(final Holders.BaseHolder holder, final Cursor cursor) {
        if (holder instanceof Holders.TextHolder) {
            bindTextToHolder((Holders.TextHolder) holder, cursor.getString(jsonTextIdx));
        }
    }

    protected void bindTextToHolder(final Holders.TextHolder holder, String text) {
        // Empty text and the literal string "null", in any letter case, both hide the whole text
        // container rather than show an empty or literal value.
        if (!TextUtils.isEmpty(text) && !text.equalsIgnoreCase("null")) {
            holder.getText().setText(text);
            holder.getTextContainer().setVisibility(View.VISIBLE);
        }
        else {
            holder.getTextContainer().setVisibility(View.GONE);
        }
    }

    /**
     * Lays out up to POST_IMAGES_LIMIT attachments: one or two images in the first row, the rest
     * in the second, plus a "+n" counter. Rows of other holder types are skipped.
     */
    private void bindItems(final Holders.BaseHolder holder, final Cursor cursor) {
        if (holder instanceof Holders.ItemsHolder) {
            final Holders.ItemsHolder itemsHolder = (Holders.ItemsHolder) holder;
            final int itemsCount = cursor.getInt(imageCountIdx);
            if (itemsCount == 0) {
                itemsHolder.getImagesFirstRowContainer().setVisibility(View.GONE);
                itemsHolder.getImagesSecondRowContainer().setVisibility(View.GONE);
                itemsHolder.getMorePhotosCount().setVisibility(View.GONE);
                itemsHolder.getMorePhotosLabel().setVisibility(View.GONE);
            }
            else {
                itemsHolder.getImagesFirstRowContainer().setVisibility(View.VISIBLE);
                itemsHolder.getImagesSecondRowContainer().setVisibility(View.VISIBLE);
                // Example: 3 items give limit 3. The first row then holds tag 0, the second row
                // holds tags 1 and 2, and no counter is shown.
                final int limit = Math.min(POST_IMAGES_LIMIT, itemsCount);

                // All four entries are always built, even past the item count. Only the first
                // `limit` of them are bound to views by setCachedItems.
                final CachedItem[] tags = new CachedItem[] {
                        new CachedItem(cursor.getString(postItem1TypeIdx), getImageUrl(
                                cursor.getString(postImage1IconIdx), getScale(0, limit)),
                                cursor.getString(postImage1UrlIdx)),
                        new CachedItem(cursor.getString(postItem2TypeIdx), getImageUrl(
                                cursor.getString(postImage2IconIdx), getScale(1, limit)),
                                cursor.getString(postImage2UrlIdx)),
                        new CachedItem(cursor.getString(postItem3TypeIdx), getImageUrl(
                                cursor.getString(postImage3IconIdx), getScale(2, limit)),
                                cursor.getString(postImage3UrlIdx)),
                        new CachedItem(cursor.getString(postItem4TypeIdx), getImageUrl(
                                cursor.getString(postImage4IconIdx), getScale(3, limit)),
                                cursor.getString(postImage4UrlIdx)) };

                // bindImageLine returns how many images it placed. The second row's tags start
                // where the first row's ended, which the start offset of line1Len on the next call
                // relies on.
                int line1Len = bindImageLine(itemsHolder.getImagesFirstRowContainer(), limit, true, false);
                int line2Len = bindImageLine(itemsHolder.getImagesSecondRowContainer(), limit, false, false);
                setCachedItems(cursor.getLong(postIdIdx), itemsHolder.getImagesFirstRowContainer(), tags, 0, line1Len);
                setCachedItems(cursor.getLong(postIdIdx), itemsHolder.getImagesSecondRowContainer(), tags, line1Len,
                        line2Len);

                // Example: 5 items give dif 1 and the singular label with "+1"; 7 items give "+3"
                // with the plural label.
                if (itemsCount > POST_IMAGES_LIMIT) {
                    final int dif = itemsCount - POST_IMAGES_LIMIT;
                    itemsHolder.getMorePhotosCount().setText("+" + dif);
                    itemsHolder.getMorePhotosLabel().setText(
                            getResources().getString(
                                    (dif == 1) ? R.string.photo_more_label : R.string.photo_more_label_plural));
                    itemsHolder.getMorePhotosCount().setVisibility(View.VISIBLE);
                    itemsHolder.getMorePhotosLabel().setVisibility(View.VISIBLE);
                }
                else {
                    itemsHolder.getMorePhotosCount().setVisibility(View.GONE);
                    itemsHolder.getMorePhotosLabel().setVisibility(View.GONE);

                }
            }
        }
    }

    /**
     * Width class for image imageNum of count images. For 2 images both get 2. For 1, 3 or 4
     * images the first gets 1, and the others get 2 when count is 3 and 3 otherwise. So 4 items
     * give 1, 3, 3, 3. bindItems uses it for thumbnail sizes and bindImageLine uses it for view
     * sizes.
     */
    private static int getScale(int imageNum, int count) {
        if (count == 2) {
            return 2;
        }
        else {
            if (imageNum == 0) {
                return 1;
            }
            else {
                if (count == 3) {
                    return 2;
                }
                else {
                    return 3;
                }
            }
        }
    }

    /**
     * The comment counter uses comments_count and is tagged with the post's local and remote ids
     * for getClickInfo. The recent comments block uses the local _local_comments_count and shows
     * at most two comments, with their attachments.
     */
    protected void bindComments(final Holders.BaseHolder holder, final Cursor cursor) {
        final int totalCommentsCount = cursor.getInt(commentsIdx);
        final long postId = cursor.getLong(postIdIdx);
        final long remotePostId = cursor.getLong(postPostIdIdx);
        if (holder.comments != null) {
            // With no comments the counter is hidden and its text cleared, so a recycled view
            // keeps no old count.
            holder.comments.setText((totalCommentsCount > 0) ? String.valueOf(totalCommentsCount) : "");
            holder.comments.setVisibility((totalCommentsCount > 0) ? View.VISIBLE : View.GONE);
            holder.comments.setTag(new DoubleId(postId, remotePostId));
        }
        if (holder instanceof Holders.CommentsHolder) {
            final Holders.CommentsHolder commentsHolder = (Holders.CommentsHolder) holder;
            // This is the post's own attachment count, passed unchanged to setComment for both
            // comments.
            final int itemsCount = cursor.getInt(imageCountIdx);
            commentsHolder.getRecentComments().setImageCache(imageBinder);
            final int actualComments = cursor.getInt(actualCommentsIdx);
            if (actualComments == 0) {
                commentsHolder.getRecentComments().setVisibility(View.GONE);
            }
            else {
                commentsHolder.getRecentComments().setVisibility(View.VISIBLE);
                // Slot order: with two comments, the first comment goes to slot 1 and the second
                // to slot 0; with one comment, the first comment goes to slot 0.
                final int limit = Math.min(2, actualComments);
                commentsHolder.getRecentComments().setLength(limit);
                PostCommentsView.CommentViews cv = commentsHolder
                        .getRecentComments()
                        .setComment(
                                limit - 1,
                                cursor.getLong(comment1UserIdIdx),
                                cursor.getInt(comment1IsMutualFriendIdx) > 0,
                                postId,
                                cursor.getLong(comment1IdIdx),
                                cursor.getString(comment1UserIdx),
                                cursor.isNull(comment1AvatarUrlIdx) ? null : Uri
                                        .parse(cursor.getString(comment1AvatarUrlIdx)),
                                cursor.getString(comment1TextIdx), cursor.getLong(comment1DateIdx),
                                cursor.getInt(comment1LikeCountIdx), cursor.getInt(comment1IsLikedIdx) > 0, itemsCount,
                                cursor.getInt(comment1EmocodeIdx), actualComments, false);
                // onCommentClickListener reads this remote id to open the right post.
                cv.postRemoteId = remotePostId;

                final CachedItem[] tags1 = new CachedItem[] {
                        new CachedItem(cursor.getString(comment1Item1TypeIdx), getImageUrl(
                                cursor.getString(comment1Image1IconIdx), COMMENTS_IMAGES_LIMIT),
                                cursor.getString(comment1Image1UrlIdx)),
                        new CachedItem(cursor.getString(comment1Item2TypeIdx), getImageUrl(
                                cursor.getString(comment1Image2IconIdx), COMMENTS_IMAGES_LIMIT),
                                cursor.getString(comment1Image2UrlIdx)),
                        new CachedItem(cursor.getString(comment1Item3TypeIdx), getImageUrl(
                                cursor.getString(comment1Image3IconIdx), COMMENTS_IMAGES_LIMIT),
                                cursor.getString(comment1Image3UrlIdx)),
                        new CachedItem(cursor.getString(comment1Item4TypeIdx), getImageUrl(
                                cursor.getString(comment1Image4IconIdx), COMMENTS_IMAGES_LIMIT),
                                cursor.getString(comment1Image4UrlIdx)),
                        new CachedItem(cursor.getString(comment1Item5TypeIdx), getImageUrl(
                                cursor.getString(comment1Image5IconIdx), COMMENTS_IMAGES_LIMIT),
                                cursor.getString(comment1Image5UrlIdx)) };

                // A comment's images all go into one row of at most five. setCachedItems is given
                // the comment's id, so a photo tap there opens the viewer with that id.
                int com1ItemCount = cursor.getInt(comment1ImagesCountIdx);
                if (com1ItemCount != 0) {
                    cv.images.setVisibility(View.VISIBLE);
                    int len1 = bindImageLine(cv.images, Math.min(com1ItemCount, COMMENTS_IMAGES_LIMIT), true, true);
                    setCachedItems(cursor.getLong(comment1IdIdx), cv.images, tags1, 0, len1);
                }
                else {
                    cv.images.setVisibility(View.GONE);
                }
                // Both listeners read the root view's tag as a PostCommentsView.CommentViews, so
                // the comments view must keep that tag set.
                cv.root.setOnLongClickListener(onLongCommentClickListener);
                cv.root.setOnClickListener(onCommentClickListener);
                // The second comment is bound only when two or more local comments exist; its
                // slot, images and listeners mirror the first comment's.
                if (limit > 1) {
                    final CachedItem[] tags2;
                    cv = commentsHolder
                            .getRecentComments()
                            .setComment(
                                    limit - 2,
                                    cursor.getLong(comment2UserIdIdx),
                                    cursor.getInt(comment2IsMutualFriendIdx) > 0,
                                    postId,
                                    cursor.getLong(comment2IdIdx),
                                    cursor.getString(comment2UserIdx),
                                    cursor.isNull(comment2AvatarUrlIdx) ? null : Uri.parse(cursor
                                            .getString(comment2AvatarUrlIdx)), cursor.getString(comment2TextIdx),
                                    cursor.getLong(comment2DateIdx), cursor.getInt(comment2LikeCountIdx),
                                    cursor.getInt(comment2IsLikedIdx) > 0, itemsCount,
                                    cursor.getInt(comment2EmocodeIdx), actualComments, false);
                    cv.postRemoteId = remotePostId;

                    tags2 = new CachedItem[] {
                            new CachedItem(cursor.getString(comment2Item1TypeIdx), getImageUrl(
                                    cursor.getString(comment2Image1IconIdx), COMMENTS_IMAGES_LIMIT),
                                    cursor.getString(comment2Image1UrlIdx)),
                            new CachedItem(cursor.getString(comment2Item2TypeIdx), getImageUrl(
                                    cursor.getString(comment2Image2IconIdx), COMMENTS_IMAGES_LIMIT),
                                    cursor.getString(comment2Image2UrlIdx)),
                            new CachedItem(cursor.getString(comment2Item3TypeIdx), getImageUrl(
                                    cursor.getString(comment2Image3IconIdx), COMMENTS_IMAGES_LIMIT),
                                    cursor.getString(comment2Image3UrlIdx)),
                            new CachedItem(cursor.getString(comment2Item4TypeIdx), getImageUrl(
                                    cursor.getString(comment2Image4IconIdx), COMMENTS_IMAGES_LIMIT),
                                    cursor.getString(comment2Image4UrlIdx)),
                            new CachedItem(cursor.getString(comment2Item5TypeIdx), getImageUrl(
                                    cursor.getString(comment2Image5IconIdx), COMMENTS_IMAGES_LIMIT),
                                    cursor.getString(comment2Image5UrlIdx)) };
                    int com2ItemCount = cursor.getInt(comment2ImagesCountIdx);
                    if (com2ItemCount != 0) {
                        cv.images.setVisibility(View.VISIBLE);
                        int len2 = bindImageLine(cv.images, Math.min(com2ItemCount, COMMENTS_IMAGES_LIMIT), true, true);
                        setCachedItems(cursor.getLong(comment2IdIdx), cv.images, tags2, 0, len2);
                    }
                    else {
                        cv.images.setVisibility(View.GONE);
                    }
                    cv.root.setOnLongClickListener(onLongCommentClickListener);
                    cv.root.setOnClickListener(onCommentClickListener);
                }
            }
        }
    }

    /**
     * Turns a stored thumbnail address into one scaled for the given width class. It is protected
     * so subclasses can change the sizing.
     */
    protected String getImageUrl(final String realImageUrl, final int count) {
        return ImageUtils.getScaleImageUri(realImageUrl, count);
    }

    /**
     * Post rows: the first row takes 2 images when there are exactly 2 items and 1 otherwise; the
     * second row takes count - 1 when count is above 2 and none otherwise. So 1 item gives 1/0, 2
     * give 2/0, 3 give 1/2 and 4 give 1/3. Comment rows take every item. Returns the number of
     * images placed.
     */
    private int bindImageLine(final LinearLayout imagesContainer, final int allItemsCount, final boolean firstRow,
            final boolean comments) {
        int needCount = 0;
        if (comments) {
            needCount = allItemsCount;
        }
        else {
            if (firstRow) {
                if (allItemsCount == 2) {
                    needCount = 2;
                }
                else {
                    needCount = 1;
                }
            }
            else {
                if (allItemsCount > 2) {
                    needCount = allItemsCount - 1;
                }
            }
        }

        // An empty row is hidden here. Callers that show rows must make the container visible
        // themselves, as bindItems does before calling.
        if (needCount == 0) {
            imagesContainer.setVisibility(View.GONE);
        }
        else {
            for (int i = 0; i < needCount; i++) {
                RemoteImageView imgView = (RemoteImageView) imagesContainer.getChildAt(i);
                // Image views are created only when the container has fewer children than needed,
                // and are then kept for reuse. Children beyond needCount are hidden below rather
                // than removed.
                if (imgView == null) {
                    imgView = RemoteImageView.createStreamImage(context, onAttachedItemClickListener);
                    imagesContainer.addView(imgView);
                }
                else {
                    imgView.setVisibility(View.VISIBLE);
                }
                int scale;
                if (comments) {
                    scale = 5;
                }
                else {
                    // Every image in a row gets the same width class, taken from its last
                    // position: for 4 items the second row uses getScale(2, 4) = 3.
                    scale = getScale(needCount - 1, allItemsCount);
                }
                // A second post row holding exactly two images uses the fixed
                // IMAGE_X2_HEIGHT_SECOND height. Every image except the last in a multi-image row
                // gets the margin, so the row ends without one.
                RemoteImageView.setupStreamImageParams(imgView, ImageUtils.getImageViewWidth(scale),
                        (!firstRow && needCount == 2) ? ImageUtils.IMAGE_X2_HEIGHT_SECOND : ImageUtils
                                .getImageViewHeight(scale),
                        (i != (needCount - 1)) && (needCount > 1) ? ImageUtils.IMAGE_MARGIN : 0);
            }
        }
        // Hidden extra children also lose their cache tag, so a late image load cannot land on a
        // view that another row no longer shows.
        int existing = imagesContainer.getChildCount();
        if (needCount < existing) {
            for (int i = needCount; i < existing; i++) {
                RemoteImageView imgView = (RemoteImageView) imagesContainer.getChildAt(i);
                imgView.setVisibility(View.GONE);
                imgView.setCacheTag(null);
            }
        }

        return needCount;
    }

    /**
     * Binds tags[start] to tags[start + len - 1] onto the first len children. This relies on
     * bindImageLine having just made at least len children in the container.
     */
    private void setCachedItems(final long localPostId, final LinearLayout imagesContainer, final CachedItem[] tags,
            final int start, final int len) {
        for (int i = 0; i < len; i++) {
            RemoteImageView imgView = (RemoteImageView) imagesContainer.getChildAt(i);
            CachedItem itemTag = tags[i + start];
            // The cache tag is reset before binding, so a load still pending for the view's
            // previous image is dropped.
            imgView.setCacheTag(null);
            ItemType itType = ItemType.parseType(itemTag.type);
            imgView.setTag(new ItemClickTag(itType, itemTag.url, localPostId));
            // A thumbnail is loaded when one is present, with the play icon only for videos.
            // Without a thumbnail, links and videos get fixed launcher drawables, and other types
            // get no image set here.
            if (!TextUtils.isEmpty(itemTag.image)) {
                imageBinder.bindImage(itemTag.image, imgView);
                imgView.showIcon(ItemType.Video == itType);
            }
            else {
                if (ItemType.Link == itType) {
                    imgView.setImageResource(R.drawable.ic_launcher_browser);
                }
                else if (ItemType.Video == itType) {
                    imgView.setImageResource(R.drawable.ic_launcher_youtube);
                }
            }
        }
    }

    /**
     * Runs only for StatusHolder rows. bindStatusText goes first because it rewrites the name view
     * that bindUserName has just filled.
     */
    protected void bindStatus(final Holders.BaseHolder holder, final Cursor cursor) {
        if (holder instanceof Holders.StatusHolder) {
            Holders.StatusHolder statusHolder = (Holders.StatusHolder) holder;
            bindStatusText(statusHolder, cursor);
            bindStatusEntity(statusHolder, cursor);
            bindStatusWith(cursor, statusHolder);
            bindStatusAt(cursor, statusHolder);
        }
    }

    /**
     * Uses the default colors of the general stream.
     */
    protected void bindStatusWith(final Cursor cursor, final Holders.StatusHolder statusHolder) {
        bindStatusWith(cursor, statusHolder, R.color.post_text_color, R.color.post_sign_color);
    }

    /**
     * The second user, the mutual flags (only an exact 1 counts) and the "more" count are all
     * passed to StatusText.getWithValues. Whether the line appears at all depends only on whether
     * the first user's name is empty.
     */
    protected void bindStatusWith(final Cursor cursor, final Holders.StatusHolder statusHolder, final int withColorId,
            final int signColorId) {
        final long user1Id = cursor.getLong(statusWith1IdIdx);
        final String user1 = cursor.getString(statusWith1Idx);
        final boolean mutual1 = (cursor.getInt(statusWith1MutualIdx) == 1);
        final boolean owner1 = Storage.getUserLongId(context) == user1Id;
        final long user2Id = cursor.getLong(statusWith2IdIdx);
        final String user2 = cursor.getString(statusWith2Idx);
        final boolean mutual2 = (cursor.getInt(statusWith2MutualIdx) == 1);
        final boolean owner2 = Storage.getUserLongId(context) == user2Id;
        final int moreCount = cursor.getInt(statusWithMoreCountIdx);

        if (!TextUtils.isEmpty(user1)) {
            Spannable with = StatusText.getWithValues(context, user1, mutual1, owner1, user2, mutual2, owner2,
                    moreCount, withColorId, signColorId, R.color.post_mutual_friend_highlight, signColorId);
             log.d("PostStreamAdapter.bindStatus(): with=%s", with);
            statusHolder.getStatusContainer()[1].setText(with, BufferType.SPANNABLE);
            statusHolder.getStatusContainer()[1].setVisibility(View.VISIBLE);
        }
        else {
            statusHolder.getStatusContainer()[1].setVisibility(View.GONE);
        }
    }

    /**
     * Uses the default colors of the general stream.
     */
    protected void bindStatusAt(final Cursor cursor, final Holders.StatusHolder statusHolder) {
        bindStatusAt(cursor, statusHolder, R.color.post_text_color, R.color.post_sign_color);
    }

    /**
     * Shows "at <place>" using place_string when present, otherwise the joined place name. The
     * joined name counts only when its place id is not in exceptPlaceIds. For example, place id 7
     * in that set with a name but an empty place_string hides the line.
     */
    protected void bindStatusAt(final Cursor cursor, final Holders.StatusHolder statusHolder, final int atColorId,
            final int placeColorId) {
        String place = cursor.getString(namePlaceIdx);
        long placeId = cursor.getLong(placeIdIdx);
        String placeString = cursor.getString(placeStringIdx);

        if ((!exceptPlaceIds.contains(placeId) && !TextUtils.isEmpty(place)) || !TextUtils.isEmpty(placeString)) {
            // status at
            final SpannableStringBuilder atStatusString = new SpannableStringBuilder(getResources().getString(
                    R.string.post_status_at));
            // mark sits before the space, so the space and the place both take placeColorId, while
            // the label before them takes atColorId.
            final int mark = atStatusString.length();
            atStatusString.setSpan(new ForegroundColorSpan(context.getResources().getColor(atColorId)), 0,
                    atStatusString.length(), 0);
            atStatusString.append(' ').append((TextUtils.isEmpty(placeString)) ? place : placeString);

            atStatusString.setSpan(new ForegroundColorSpan(context.getResources().getColor(placeColorId)), mark,
                    atStatusString.length(), 0);

            // Updates views
            statusHolder.getLocation().setText(atStatusString, BufferType.SPANNABLE);
            statusHolder.getLocation().setVisibility(View.VISIBLE);
        }
        else {
            statusHolder.getLocation().setVisibility(View.GONE);
        }
    }

    /**
     * Rewrites the name view as a status line. Check-in rows read "<check-in label> <by label>
     * <name>" with a bold prefix. Other rows read "<name> <status text>" with the status text in
     * bold. The name's own spans come along, because getText returns the spanned text set by
     * bindUserName.
     */
    protected void bindStatusText(final Holders.StatusHolder statusHolder, final Cursor cursor) {
        // Calling getItemViewType at the cursor's own position moves the cursor to the row it is
        // already on, so later reads stay on this row.
        final int viewType = getItemViewType(cursor.getPosition());

        SpannableStringBuilder actionStatusString;
        if (VIEW_TYPE_CHECKIN == viewType) {
            actionStatusString = new SpannableStringBuilder(getResources().getString(R.string.post_kind_checkin));
            final int mark = actionStatusString.length();

            actionStatusString
                    .setSpan(
                            new ForegroundColorSpan(context.getResources().getColor(R.color.post_text_color)), 0,
                            actionStatusString.length(), 0);

            actionStatusString.append(' ').append(getResources().getString(R.string.post_status_by));
            actionStatusString.setSpan(
                    new ForegroundColorSpan(context.getResources().getColor(R.color.post_sign_color)), mark,
                    actionStatusString.length(), 0);
            actionStatusString.setSpan(new StyleSpan(Typeface.BOLD), 0, actionStatusString.length(), 0);
            actionStatusString.append(' ').append(((Holders.BaseHolder) statusHolder).name.getText());
        }
        else {
            actionStatusString = new SpannableStringBuilder(((Holders.BaseHolder) statusHolder).name.getText());
            final int mark = actionStatusString.length();
            // The status text is dated by start_date when it is non-null, otherwise by created_at.
            // It is computed against the time statusText was built, and a null result leaves just
            // the name.
            String statusTextString = statusText.getStatusText(cursor.getInt(kindIdx),
                    (cursor.isNull(startDateIdx) ? cursor.getLong(jsonDateIdx) : cursor.getLong(startDateIdx)));

            if (statusTextString != null) {
                actionStatusString.append(' ').append(statusTextString);
                actionStatusString.setSpan(new StyleSpan(Typeface.BOLD), mark, actionStatusString.length(), 0);

                actionStatusString.setSpan(new ForegroundColorSpan(context.getResources().getColor(
                        R.color.post_text_color)), mark, actionStatusString.length(), 0);
            }
        }

        ((Holders.BaseHolder) statusHolder).name.setText(actionStatusString, BufferType.SPANNABLE);
    }

    /**
     * Fills the "action object" parts. General rows put the text in a rounded badge whose parent
     * is hidden when the text is empty. Media rows show a kind-based image and put the text in
     * status container 0. Every other holder type hides container 0.
     */
    protected void bindStatusEntity(final Holders.StatusHolder statusHolder, final Cursor cursor) {
        String entityString = cursor.getString(actionObjectNameIdx);

        // Container 0 is hidden first, so every branch starts from a hidden state, even on a
        // recycled view.
        statusHolder.getStatusContainer()[0].setVisibility(View.GONE);

        if (statusHolder instanceof Holders.GeneralHolder) {
            Holders.GeneralHolder gh = (Holders.GeneralHolder) statusHolder;
            if (TextUtils.isEmpty(entityString)) {
                ((View) gh.actionObject.getParent()).setVisibility(View.GONE);
            }
            else {
                // Each bind sets a new RoundedDrawable as the badge background.
                gh.actionObject.setBackgroundDrawable(new RoundedDrawable(getContext()));
                gh.actionObject.setText(entityString);
                ((View) gh.actionObject.getParent()).setVisibility(View.VISIBLE);
            }
        }
        else if (statusHolder instanceof Holders.MediaHolder) {
            Holders.MediaHolder mediaHolder = (Holders.MediaHolder) statusHolder;

            // A return value of 0 means the kind has no media image, and the image is then hidden.
            int imageId = getMediaImageHolder(cursor.getInt(kindIdx));

            // set the watching label if needed
            if (imageId != 0) {
                mediaHolder.mediaImage.setBackgroundResource(imageId);
                mediaHolder.mediaImage.setVisibility(View.VISIBLE);
            }
            else {
                mediaHolder.mediaImage.setVisibility(View.GONE);
            }

            // if the string is not empty
            if (!TextUtils.isEmpty(entityString)) {
                // set the entity string
                statusHolder.getStatusContainer()[0].setText(entityString);
                statusHolder.getStatusContainer()[0].setVisibility(View.VISIBLE);
            }
            else {
                statusHolder.getStatusContainer()[0].setVisibility(View.GONE);
            }
        }
        else {
            statusHolder.getStatusContainer()[0].setVisibility(View.GONE);
        }

    }

    /**
     * Maps three fixed kind codes to the read, listen and watch drawables; any other kind gives 0.
     */
    private int getMediaImageHolder(int kind) {
        int imageId = 0;
        switch (kind) {
            case 18:
                imageId = R.drawable.media_image_holder_read;
                break;
            case 15:
                imageId = R.drawable.media_image_holder_listen;
                break;
            case 13:
                imageId = R.drawable.media_image_holder_watch;
                break;
        }
        return imageId;
    }

    /**
     * Builds "<event label> <by label> <name>" from the name view's current text, without changing
     * the view. The event label is colored with event_status_color and the "by" label with the
     * sign color.
     */
    protected SpannableStringBuilder bindStatusTextEvent(final Holders.StatusHolder statusHolder) {
        String kind = getResources().getString(R.string.post_kind_event) + " ";
        String by = getResources().getString(R.string.post_status_by);
        SpannableStringBuilder actionStatusString = new SpannableStringBuilder(kind);

        actionStatusString.setSpan(
                new ForegroundColorSpan(context.getResources().getColor(R.color.event_status_color)), 0,
                actionStatusString.length(), 0);

        // The sign color covers exactly the by label, from mark to mark + by.length(), and not the
        // space and name appended after it.
        int mark = actionStatusString.length();

        actionStatusString.append(by);
        actionStatusString.setSpan(
                new ForegroundColorSpan(context.getResources().getColor(R.color.post_sign_color)), mark, by.length()
                        + mark, 0);

        actionStatusString.append(' ').append(((Holders.BaseHolder) statusHolder).name.getText());

        return actionStatusString;
    }

    /**
     * Event rows use post_row_zero; the view type values are not checked for range, and any
     * unmatched value falls back to the general layout.
     */
    protected int getItemLayout(final int itemViewType) {
        return itemViewType == VIEW_TYPE_CHECKIN ? R.layout.post_row_checkin
                : itemViewType == VIEW_TYPE_MEDIA ? R.layout.post_row_media
                        : itemViewType == VIEW_TYPE_PHOTO ? R.layout.post_row_photos
                                : itemViewType == VIEW_TYPE_QUOTE ? R.layout.post_row_quote
                                        : itemViewType == VIEW_TYPE_EVENT ? R.layout.post_row_zero
                                                : R.layout.post_row_general;
    }

    /**
     * Each view is inflated once per recycled slot, so listeners are attached here and never in
     * bindView. Each listener reads its data from tags set during binding.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        int viewType = getItemViewType(cursor.getPosition());
        final int layoutId = getItemLayout(viewType);
        View view = View.inflate(context, layoutId, null);

        // The holder type follows the layout, so getItemViewType and getItemLayout must stay in
        // step with createHolder's cases.
        final Holders.BaseHolder holder = createHolder(layoutId, view);
        holder.avatar.setOnClickListener(onAvatarClickListener);
        if (holder.likes != null) {
            holder.likes.setOnClickListener(onLikeClickListener);
        }
        if (holder.comments != null) {
            holder.comments.setOnClickListener(onItemClickListener);
        }
        view.setOnClickListener(onItemClickListener);
        view.setOnLongClickListener(onLongClickListener);
        // bindView and getClickInfo read the row's tag as a Holders.BaseHolder.
        view.setTag(holder);

        return view;
    }

    /**
     * Looks up each layout's views and passes them to that holder's constructor. The argument
     * order differs between holder types, so new views must be added in the order each constructor
     * expects.
     */
    protected Holders.BaseHolder createHolder(final int layoutId, final View view) {
        Holders.BaseHolder holder = null;
        switch (layoutId) {
        // Checkin holder & views
            case R.layout.post_row_checkin: {
                TextView[] status = new TextView[] { (TextView) view.findViewById(R.id.post_status_action),
                        (TextView) view.findViewById(R.id.post_status_with) };
                holder = new Holders.CheckinHolder((TextView) view.findViewById(R.id.post_name), // name
                        (RemoteImageView) view.findViewById(R.id.post_avatar),
                        (ImageView) view.findViewById(R.id.post_avatar_friend),
                        (ImageView) view.findViewById(R.id.post_avatar_updates),
                        (ImageView) view.findViewById(R.id.post_action),
                        (TextView) view.findViewById(R.id.post_location), (TextView) view.findViewById(R.id.post_date),
                        null, (TextView) view.findViewById(R.id.post_like),
                        (TextView) view.findViewById(R.id.post_count_comments), status,
                        view.findViewById(R.id.post_divider),
                        (PostCommentsView) view.findViewById(R.id.post_comments_container),
                        view.findViewById(R.id.stream_private_marker), view.findViewById(R.id.post_text_container),
                        (TextView) view.findViewById(R.id.post_text));
            }
                break;
            // General holder & views
            case R.layout.post_row_general: {
                TextView[] status = new TextView[] { (TextView) view.findViewById(R.id.post_status_action),
                        (TextView) view.findViewById(R.id.post_status_with) };
                holder = new Holders.GeneralHolder((TextView) view.findViewById(R.id.post_name), // name
                        (RemoteImageView) view.findViewById(R.id.post_avatar),
                        (ImageView) view.findViewById(R.id.post_avatar_friend),
                        (ImageView) view.findViewById(R.id.post_avatar_updates),
                        (ImageView) view.findViewById(R.id.post_action),
                        (TextView) view.findViewById(R.id.post_location), (TextView) view.findViewById(R.id.post_date),
                        (TextView) view.findViewById(R.id.post_text), null, (TextView) view.findViewById(R.id.post_like),
                        (TextView) view.findViewById(R.id.post_count_comments),
                        (PostCommentsView) view.findViewById(R.id.post_comments_container), status,
                        view.findViewById(R.id.post_text_container), view.findViewById(R.id.post_divider),
                        (LinearLayout) view.findViewById(R.id.photo_row_first),
                        (LinearLayout) view.findViewById(R.id.photo_row_second),
                        (TextView) view.findViewById(R.id.photos_more_count),
                        (TextView) view.findViewById(R.id.photos_more_label),
                        view.findViewById(R.id.stream_private_marker),
                        (TextView) view.findViewById(R.id.post_status_action_object));
            }
                break;
            // Zero event post holder & views
            case R.layout.post_row_zero: {
                TextView[] status = new TextView[] { (TextView) view.findViewById(R.id.post_status_action),
                        (TextView) view.findViewById(R.id.post_status_with) };

                // post_row_zero reuses GeneralHolder and is told apart only by setZeroPost(true),
                // which getClickInfo reads to treat the row as an event and a zero post.
                holder = new Holders.GeneralHolder((TextView) view.findViewById(R.id.post_name), // name
                        (RemoteImageView) view.findViewById(R.id.post_avatar),
                        (ImageView) view.findViewById(R.id.post_avatar_friend),
                        (ImageView) view.findViewById(R.id.post_avatar_updates),
                        (ImageView) view.findViewById(R.id.post_action),
                        (TextView) view.findViewById(R.id.post_location), (TextView) view.findViewById(R.id.post_date),
                        (TextView) view.findViewById(R.id.post_text), null, (TextView) view.findViewById(R.id.post_like),
                        (TextView) view.findViewById(R.id.post_count_comments),
                        (PostCommentsView) view.findViewById(R.id.post_comments_container), status,
                        view.findViewById(R.id.post_text_container), view.findViewById(R.id.post_divider),
                        (LinearLayout) view.findViewById(R.id.photo_row_first),
                        (LinearLayout) view.findViewById(R.id.photo_row_second),
                        (TextView) view.findViewById(R.id.photos_more_count),
                        (TextView) view.findViewById(R.id.photos_more_label),
                        view.findViewById(R.id.stream_private_marker),
                        (TextView) view.findViewById(R.id.post_status_action_object));
                ((Holders.GeneralHolder) holder).setZeroPost(true);

            }
                break;
            // Photos holder & views
            case R.layout.post_row_photos: {
                TextView[] status = new TextView[] { (TextView) view.findViewById(R.id.post_status_action),
                        (TextView) view.findViewById(R.id.post_status_with) };
                holder = new Holders.PhotoBlockHolder((TextView) view.findViewById(R.id.post_name), // name
                        (RemoteImageView) view.findViewById(R.id.post_avatar),
                        (ImageView) view.findViewById(R.id.post_avatar_friend),
                        (ImageView) view.findViewById(R.id.post_avatar_updates),
                        (ImageView) view.findViewById(R.id.post_action),
                        (TextView) view.findViewById(R.id.post_location), (TextView) view.findViewById(R.id.post_date),
                        (TextView) view.findViewById(R.id.post_text), null, (TextView) view.findViewById(R.id.post_like),
                        (TextView) view.findViewById(R.id.post_count_comments),
                        (PostCommentsView) view.findViewById(R.id.post_comments_container), status,
                        view.findViewById(R.id.post_text_container), view.findViewById(R.id.post_divider),
                        (LinearLayout) view.findViewById(R.id.photo_row_first),
                        (LinearLayout) view.findViewById(R.id.photo_row_second),
                        (TextView) view.findViewById(R.id.photos_more_count),
                        (TextView) view.findViewById(R.id.photos_more_label),
                        view.findViewById(R.id.stream_private_marker));
            }
                break;
            // Media holder & views
            case R.layout.post_row_media: {
                TextView[] status = new TextView[] { (TextView) view.findViewById(R.id.post_status_action),
                        (TextView) view.findViewById(R.id.post_status_with) };
                holder = new Holders.MediaHolder((TextView) view.findViewById(R.id.post_name), // name
                        (RemoteImageView) view.findViewById(R.id.post_avatar),
                        (ImageView) view.findViewById(R.id.post_avatar_friend),
                        (ImageView) view.findViewById(R.id.post_avatar_updates),
                        (ImageView) view.findViewById(R.id.post_action),
                        (TextView) view.findViewById(R.id.post_location), (TextView) view.findViewById(R.id.post_date),
                        null, (TextView) view.findViewById(R.id.post_like),
                        (TextView) view.findViewById(R.id.post_count_comments), status,
                        view.findViewById(R.id.post_divider),
                        (ImageView) view.findViewById(R.id.post_media_image), // media image
                        (PostCommentsView) view.findViewById(R.id.post_comments_container),
                        view.findViewById(R.id.stream_private_marker),
                        view.findViewById(R.id.post_text_container),
                        (TextView) view.findViewById(R.id.post_text));
            }
                break;
            // Quote holder & views
            case R.layout.post_row_quote: {
                TextView[] status = new TextView[] { (TextView) view.findViewById(R.id.post_status_action),
                        (TextView) view.findViewById(R.id.post_status_with) };
                holder = new Holders.QuoteHolder((TextView) view.findViewById(R.id.post_name), // name
                        (RemoteImageView) view.findViewById(R.id.post_avatar),
                        (ImageView) view.findViewById(R.id.post_avatar_friend),
                        (ImageView) view.findViewById(R.id.post_avatar_updates),
                        (ImageView) view.findViewById(R.id.post_action),
                        (TextView) view.findViewById(R.id.post_location), (TextView) view.findViewById(R.id.post_date),
                        (TextView) view.findViewById(R.id.post_text), null, (TextView) view.findViewById(R.id.post_like),
                        (TextView) view.findViewById(R.id.post_count_comments), status,
                        view.findViewById(R.id.post_text_container), view.findViewById(R.id.post_divider),
                        (PostCommentsView) view.findViewById(R.id.post_comments_container),
                        view.findViewById(R.id.stream_private_marker));
            }
                break;
            // Layouts not listed here return a null holder.
            default:
        }
        return holder;
    }

    /**
     * The comments counter's tag, so getClickInfo can recover both ids when there is no holder to
     * read.
     */
    private static class DoubleId {

        long postId;
        long remoteId;

        private DoubleId(long postId, long remoteId) {
            this.postId = postId;
            this.remoteId = remoteId;
        }
    }

    /**
     * A photo opens the post photo viewer with the stored id and url. Any other type with a url
     * opens through ACTION_VIEW. A type with no url is only logged.
     */
    private final View.OnClickListener onAttachedItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final ItemClickTag tag = (ItemClickTag) v.getTag();
            if (tag != null) {
                log.d("Click on item %s, location %s", tag.type, tag.url);
                if (ItemType.Photo == tag.type) {
                    ImageViewActivity.startPostPhotos(context, tag.loaclPostId, tag.url);
                }
                else if (tag.url != null) {
                    // startActivity throws ActivityNotFoundException when no app handles the url;
                    // it is caught and logged, so the tap does nothing.
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tag.url)));
                    }
                    catch (Exception e) {
                        log.w(e, "No activity to handle %s", tag.url);
                    }
                }
                else {
                    log.w("Unsupported item type %s without url ", tag.type);
                }
            }
        }

    };

    private static class ImageGalleryTag {

        private final int count;
        private final String imageIds;

        private ImageGalleryTag(final int count, final String ids) {
            this.count = count;
            this.imageIds = ids;
        }
    }

    /**
     * Opens post details for the comment's post, using the local and remote ids stored on its
     * CommentViews.
     */
    private final View.OnClickListener onCommentClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PostCommentsView.CommentViews cv = (PostCommentsView.CommentViews) v.getTag();
            PostDetailsActivity.startActivity(context, cv.postId, cv.postRemoteId, 17);
        }
    };

    /**
     * A long press on one's own comment opens the edit dialog; on anyone else's it opens the
     * report dialog for that comment id. Returning true consumes the press so no click follows.
     */
    private final View.OnLongClickListener onLongCommentClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            PostCommentsView.CommentViews cv = (PostCommentsView.CommentViews) v.getTag();
            if (myUid == cv.userId) {
                EditDialogsUtils.showEditCommentDialog(getContext(), cv.commentId, null);
            }
            else {
                EditDialogsUtils.showReportAbuseDialog(getContext(), cv.commentId);
            }
            return true;
        }
    };

    /**
     * A long press on a row opens the edit/delete dialog for one's own posts and the report dialog
     * for others. Whose post it is depends on the avatar tag through getClickInfo.
     */
    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final ClickInfo info = getClickInfo(v);
            if (info.isMe) {
                showEditDialog(info.isEvent, info.id);
            }
            else {
                EditDialogsUtils.showReportAbuseDialog(getContext(), info.id);
            }
            return true;
        }
    };

    /**
     * One attachment's type string, sized thumbnail address and target url. The thumbnail address
     * is already scaled by getImageUrl when the object is built.
     */
    private static class CachedItem {

        final String type;
        final String image;
        final String url;

        public CachedItem(final String type, final String image, final String url) {
            this.type = type;
            this.image = image;
            this.url = url;
        }
    }

    /**
     * The click listener for ListView items click.
     */
    private final View.OnClickListener onItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // Taps are ignored unless this adapter's activity is the current one.
            if (TaskUtils.isThisActivityCurrent(activityManager, context.getComponentName())) {
                final ClickInfo info = getClickInfo(v);

                // Non-events, zero posts and rows with no positive id all take the post-details
                // branch, which still needs a listener and a positive id. Only other event rows
                // open EventDetailsListActivity. For example, a zero post with id 12 opens post
                // details only when a listener is set.
                if (!info.isEvent || info.isZeroPost || info.id <= 0 || context == null) {
                    if (listener != null && info.id > 0) {
                        listener.onItemClick(v, info.id);
                        PostDetailsActivity.startActivity(context, info.id, info.remoteId);
                    }
                }
                else {
                    EventDetailsListActivity.start(context, info.id, info.remoteId);
                }
            }
        }
    };

    /**
     * The click listener for the like button.
     */
    private final View.OnClickListener onLikeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            LikeTag tag = (LikeTag) v.getTag();
            // Taps on one's own posts are ignored. Otherwise the command asks for the opposite
            // state, and its receiver shows that state only when the request succeeds.
            if ((tag != null) && (myUid != tag.userId)) {
                AsyncRatingCommand command;
                command = new AsyncRatingCommand(RatingCommand.ObjectType.POST, tag.postId, -1,
                        tag.isLiked ? RatingCommand.Action.UNLIKE : RatingCommand.Action.LIKE, new LikeResultReciver(
                                tag.postId, tag.holder, !tag.isLiked));
                command.start(context);
            }
        }
    };

    /**
     * Opens the profile of the user id in the avatar's tag; a missing id or one of 0 or less does
     * nothing.
     */
    private final View.OnClickListener onAvatarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            Long userIdent = (Long) v.getTag();
            if ((userIdent != null) && (userIdent > 0)) {
                UserProfileActivity.start(context, userIdent);
            }
        }
    };

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * The order of entries in R.array.post_edit_items decides the actions: index 0 edits, index 1
     * deletes, and any other index does nothing.
     */
    private void showEditDialog(final boolean isEvent, final long localId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.post_actions);
        builder.setItems(R.array.post_edit_items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    onEdit(isEvent, localId);
                }
                else if (which == 1) {
                    onDelete(isEvent, localId);
                }
            }
        });
        builder.show();
    }

    /**
     * Events open the event editor and other posts the post editor; a non-positive id opens
     * neither.
     */
    private void onEdit(boolean isEvent, long localId) {
        if (isEvent && localId > 0 && context != null) {
            CreateEventActivity.startEdit(context, localId);
        }
        else if (localId > 0) {
            CreatePostActivity.startEdit(context, localId);
        }
    }

    /**
     * Sends an UpdatePostCommand for the local id with two empty strings and true. Its receiver
     * ignores the result code.
     */
    private void onDelete(final boolean isEvent, final long localId) {
        final UpdatePostCommand cmd = new UpdatePostCommand(localId, "", "", true, new ResultReceiver(handler) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // When the item was an event and this adapter lives in EventDetailsListActivity,
                // that screen is closed after the command answers, whatever the result.
                if (isEvent && getContext() instanceof EventDetailsListActivity) {
                    ((EventDetailsListActivity) getContext()).finish();
                }
            }
        });
        cmd.start(getContext());
    }

    /**
     * Index holders for one unread-user join: the user id, the count and the avatar columns.
     */
    public static class UnreadUserPostsIdx {
        public int idIdx;
        public int countIdx;
        public int avatarIdx;
    }

    /**
     * Kind codes read from integer resources in the constructor. getItemViewType compares each
     * row's kind against them, so changing a resource value moves rows to another layout.
     */
    final int STATUS_CHECK_IN;
    final int STATUS_WATCH;
    final int STATUS_LISTEN_TO;
    final int STATUS_READ;
    final int STATUS_QUOTE;
    final int STATUS_PHOTO;
}
