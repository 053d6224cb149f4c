/*
 * Shows one stream post in full and keeps it in step with local data and the server. The post row
 * is read by an async content query on stream/view/<postId>; when the result arrives, a layout is
 * picked from the post's kind and event flag, inflated once into the scroll view, and its holder
 * is filled by a chain of bind methods that all read columns through the shared
 * MultiTableColumnMap. Binding the comment count starts a second query for the comment rows; if
 * fewer rows are stored locally than the post reports, a network command fetches them once and its
 * receiver runs the query again. Comment authors come from per-user queries backed by a small LRU
 * cache. Likes go out as AsyncRatingCommands, and a content observer on the post's rating URI,
 * registered only between onResume and onPause, reloads the whole post on any change.
 */
package com.quanolor.event.ui.activities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanolor.event.ImageUtils;
import com.quanolor.event.ItemType;
import com.quanolor.event.R;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.AsyncRatingCommand;
import com.quanolor.event.network.commands.RatingCommand;
import com.quanolor.event.network.commands.events.UpdatePostCommand;
import com.quanolor.event.network.commands.post.GetSubscriptionPostCommentsCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.events.CreateEventActivity;
import com.quanolor.event.ui.activities.posts.CreatePostActivity;
import com.quanolor.event.ui.activities.posts.EditDialogsUtils;
import com.quanolor.event.ui.activities.streams.Holders;
import com.quanolor.event.ui.activities.streams.PostCommentsView;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.activities.user.UserProfileActivity;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.format.StatusText;
import com.quanolor.event.utils.view.RemoteImageView;
import com.quanolor.event.utils.view.RoundedDrawable;

import java.util.LinkedHashMap;
import java.util.Map;

public class PostDetailsActivity extends BaseActivity {

    /**
     * At most this many attached items are laid out, across two rows; the rest only appear in the
     * "+N" label. For example, 7 items show 4 images and "+3".
     */
    private static final int POST_IMAGES_LIMIT = 4;
    /**
     * Default for both the local and the remote id when the intent lacks the extra, so a post
     * opened without ids queries and inserts with -1.
     */
    private static final long INVALID_POST_ID = -1;
    /**
     * View type codes returned by getPostType; getPostNewView maps each to a layout, and
     * bindStatusText uses the event and check-in codes to choose the status phrase.
     * VIEW_TYPE_EVENT has no layout of its own and gets the general row.
     */
    private static final int VIEW_TYPE_GENERAL = 0;
    private static final int VIEW_TYPE_CHECKIN = 1;
    private static final int VIEW_TYPE_MEDIA = 2;
    private static final int VIEW_TYPE_QUOTE = 3;
    private static final int VIEW_TYPE_PHOTO = 4;
    private static final int VIEW_TYPE_EVENT = 5;
    private static final int VIEW_TYPE_COUNT = 6;

    /**
     * Tokens passed to the shared PostAsyncQueryHandler so onQueryComplete can route each finished
     * cursor to the right binder.
     */
    private static final int TOKEN_POST_DETAILS = 0x00000010;
    private static final int TOKEN_POST_IMAGES = 0x00000020;
    private static final int TOKEN_POST_COMMENTS = 0x00000030;
    private static final int TOKEN_USER_INFO = 0x00000040;

    /**
     * Request code for PostCommentActivity; onActivityResult reloads the post only when this
     * request returns RESULT_OK.
     */
    public static final int REQUEST_ADD_COMMENT = 0x00000010;

    /**
     * Display flag tested in onCreate with a bitwise AND against the combined flags, so any flags
     * value sharing at least one bit with this constant opens the comment screen on start.
     */
    public static final int FLAG_NEW_COMMENT = 0x00000011;

    /**
     * Extra keys are prefixed with this class's package name, giving for example
     * "com.quanolor.event.ui.activities.EXTRA_POST_ID".
     */
    private static final String EXTRA_POST_ID = PostDetailsActivity.class.getPackage().getName() + ".EXTRA_POST_ID";
    private static final String EXTRA_REMOTE_POST_ID = PostDetailsActivity.class.getPackage().getName() + ".EXTRA_REMOTE_POST_ID";
    private static final String EXTRA_POST_DISPLAY_FLAGS = PostDetailsActivity.class.getPackage().getName()
            + ".EXTRA_POST_DISPLAY_FLAGS";

    /**
     * Single handler for the details, comments and user-info queries; it must exist before
     * loadPost runs, which is why onCreate builds it first.
     */
    private PostAsyncQueryHandler loader;
    /**
     * Row view inflated on the first details result and added to the scroll view; later reloads
     * rebind into this same view and its holder.
     */
    private View postView;

    /**
     * Local row id: used in every content URI here, as the original_id filter for comments and as
     * the id passed to edit, delete and like actions.
     */
    private long postId;
    /**
     * Server-side id: used only for the visit-history insert and for the network comment fetch.
     */
    private long remotePostId;

    private ContentResolver resolver;
    private LazyImageBinderAsync2 lazyImageBinderAsync;
    /**
     * Built in onCreate as the rating notification base URI with postId appended;
     * postRatingObserver listens on it.
     */
    private Uri ratingObserveUri;
    /**
     * Last UserInfo looked up in the comment loop; it is overwritten on each comment row.
     */
    private UserInfo info;
    /**
     * Holder taken from postView's tag in setPostDetails; the comment query result and the like
     * receiver both bind into it, so they depend on a details result having arrived first.
     */
    private Holders.BaseHolder holder;
    /**
     * Current user's id, read once in onCreate and compared against post authors, comment authors
     * and the like tag.
     */
    private long myUid;
    /**
     * Set from getPostType on each details load, before bindStatusText reads it.
     */
    private int viewType;
    /**
     * True only when the post's is_event column equals 1; showEditDialog uses it to choose the
     * event or the post editor.
     */
    private boolean isEvent;
    /**
     * Recreated on each details load with the current time, which getStatusText receives along
     * with the post's kind and date.
     */
    private StatusText statusText;
    /**
     * Column lookup for the joined details cursor; it stays null until the first details result,
     * and every bind method and the comment loop read indexes from it.
     */
    private MultiTableColumnMap map = null;
    private String items;
    /**
     * The post's comments_count from the last details load; setPostComments compares the local
     * comment row count against it.
     */
    private int knownCommentsCount;
    /**
     * Set the first time a network fetch of all comments starts, so the fetch runs at most once
     * per activity instance.
     */
    private boolean allCommentsFetched;
    private ScrollView scrollView;
    /**
     * Both handlers are static, so they are created when the class is initialized and bind to the
     * looper of that thread; all result receivers and the observer here deliver on them.
     */
    private final static Handler uiHandler = new Handler();
    private final static Handler handler = new Handler();

    /**
     * Click target for attached item images; setCachedItems stores an ItemClickTag on each image.
     * Photos open the post's photo viewer at the clicked URL, any other type with a URL is sent to
     * ACTION_VIEW, and a failure to start an activity is only logged. Views without a tag do
     * nothing.
     */
    private final View.OnClickListener onAttachedItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ItemClickTag tag = (ItemClickTag) v.getTag();
            if (tag != null) {
                log.d("Click on item %s, location %s", tag.type, tag.url);
                if (ItemType.Photo == tag.type) {
                    ImageViewActivity.startPostPhotos(PostDetailsActivity.this, postId, tag.url);
                } else if (tag.url != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tag.url)));
                    } catch (Exception e) {
                        log.w(e, "No activity to handle %s", tag.url);
                    }
                } else {
                    log.w("Unsupported item type %s without url ", tag.type);
                }
            }
        }
    };

    /**
     * The avatar's tag is the users_table _id stored as a Long by bindAvatar; the cast here relies
     * on that.
     */
    private final View.OnClickListener onAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UserProfileActivity.start(PostDetailsActivity.this, (Long) v.getTag());
        }
    };

    /**
     * Runs after the full comment fetch finishes and re-reads the local comment rows whatever the
     * result code; since allCommentsFetched is already set, the re-query cannot start another
     * fetch.
     */
    private ResultReceiver loadCommentsReceiver = new ResultReceiver(uiHandler) {

        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            log.d("PostDetailsActivity: load all comments: %d", resultCode);
            queryPostComments();
        }
    };
    /**
     * Access-ordered LinkedHashMap (third argument true) that evicts the least recently used entry
     * once it holds more than 8 users. Keys are user ids as strings; for example, caching a ninth
     * author drops whichever of the other eight was read or written longest ago.
     */
    private final LinkedHashMap<String, UserInfo> userCache = new LinkedHashMap<String, UserInfo>(11, 0.75f, true) {
        private static final long serialVersionUID = 1;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, UserInfo> eldest) {
            return size() > 8;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_details_activity);
        Intent intent = getIntent();
        postId = getIntent().getLongExtra(EXTRA_POST_ID, INVALID_POST_ID);
        remotePostId = getIntent().getLongExtra(EXTRA_REMOTE_POST_ID, INVALID_POST_ID);
        // getUserLongId returns a Long; a null there would throw on unboxing.
        myUid = Storage.getUserLongId(getApplicationContext()).longValue();

        log.d("PostDetailsActivity: post id: %d", postId);

        initUi();

        // check params
        final int displayFlags = intent.getIntExtra(EXTRA_POST_DISPLAY_FLAGS, 0x00000000);

        // Example: startActivity(ctx, id, remoteId, FLAG_NEW_COMMENT) stores 0x11, the AND gives
        // 0x11 > 0, and the comment screen opens right after the UI is built.
        if ((displayFlags & FLAG_NEW_COMMENT) > 0) {
            addComment();
        }

        lazyImageBinderAsync = new LazyImageBinderAsync2(this);
        resolver = getContentResolver();
        ratingObserveUri = Uri
                .withAppendedPath(AsyncRatingCommand.URI_NOTIFICATION_BASE, Long.toString(postId));
        loader = new PostAsyncQueryHandler(resolver);

        resetPostStatistics();
        loadPost();

    }

    /**
     * Inserts an empty row at user_visit_history/<remotePostId> through a throwaway handler, so
     * its completion never reaches PostAsyncQueryHandler's token switch.
     */
    private void resetPostStatistics() {

        QuickAsyncQueryHandler loader = new QuickAsyncQueryHandler(getContentResolver());
        loader.startInsert(0, null, GlomperStore.contentUri("user_visit_history", remotePostId), null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The image binder follows the activity lifecycle: started in onStart, stopped through
        // onStopWithotRecicle in onStop and released in onDestroy.
        lazyImageBinderAsync.onStart();
    }

    @Override
    protected void onStop() {
        lazyImageBinderAsync.onStopWithotRecicle();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lazyImageBinderAsync.onDestroy();
        super.onDestroy();
    }

    /**
     * Hides the details layout until setPostDetails makes it visible, so no empty row is shown
     * before data arrives; both the placeholder text and the button open the comment screen.
     */
    private void initUi() {

        scrollView = (ScrollView) findViewById(R.id.post_details_scroll_container);

        final View postDetailsLayout = findViewById(R.id.post_details_layout);
        postDetailsLayout.setVisibility(View.GONE);

        final View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addComment();
            }

        };
        findViewById(R.id.post_details_new_comment_text).setOnClickListener(listener);
        findViewById(R.id.post_details_new_comment_btn).setOnClickListener(listener);
    }

    /**
     * The result comes back to onActivityResult with REQUEST_ADD_COMMENT, where a successful
     * comment reloads the post.
     */
    private void addComment() {
        PostCommentActivity.startForResult(this, postId, remotePostId, REQUEST_ADD_COMMENT);
    }

    /**
     * Combines the optional display flags with OR before storing them. For example, passing
     * FLAG_NEW_COMMENT alone stores 0x11; passing no flags leaves the extra out, and onCreate then
     * reads 0.
     */
    public static void startActivity(Context context, long id, long remotePostId, int... displayFlags) {
        Intent intent = new Intent(context, PostDetailsActivity.class);
        intent.putExtra(EXTRA_POST_ID, id);
        intent.putExtra(EXTRA_REMOTE_POST_ID, remotePostId);
        if (displayFlags.length != 0) {
            int flag = 0x00000000;
            for (int i : displayFlags) {
                flag |= i;
            }
            intent.putExtra(EXTRA_POST_DISPLAY_FLAGS, flag);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The rating observer is active only while resumed; notifications sent while paused do not
        // trigger a reload, and onResume does not reload on its own.
        resolver.registerContentObserver(ratingObserveUri, false, postRatingObserver);
    }

    @Override
    protected void onPause() {
        resolver.unregisterContentObserver(postRatingObserver);
        super.onPause();
    }

    /**
     * Only a successful add-comment result reloads; other codes and request codes leave the shown
     * post as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ADD_COMMENT:
                if (RESULT_OK == resultCode) {
                    loadPost();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends a LIKE or UNLIKE rating for the post with -1 as the third argument and no result
     * receiver, so nothing here reacts to its outcome.
     */
    private void likePost(long postId, boolean like) {
        new AsyncRatingCommand(RatingCommand.ObjectType.POST, postId, -1,
                like ? RatingCommand.Action.LIKE : RatingCommand.Action.UNLIKE, null).start(this);
    }

    /**
     * Compares against the user id stored in preferences; a null userId throws
     * NullPointerException.
     */
    private boolean userIsOwner(String userId) {
        return userId.equals(Storage.getUserIdFromPreference(this));
    }

    /**
     * Starts the details query on stream/view/<postId>; its cursor goes to setPostDetails. It runs
     * on create, after a new comment, on each rating change and after a comment edit dialog
     * reports back.
     */
    private void loadPost() {
        loader.startQuery(TOKEN_POST_DETAILS, null, GlomperStore.contentUri("stream/view", postId), null, null,
                null, null);

    }

    /**
     * Dispatches each finished query by token and closes the cursor right after its binder
     * returns, so binders must read everything they need synchronously and never keep the cursor.
     */
    private class PostAsyncQueryHandler extends QuickAsyncQueryHandler {

        public PostAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            switch (token) {
                case TOKEN_POST_DETAILS:
                    setPostDetails(c);
                    break;
                case TOKEN_POST_IMAGES:
                    break;
                case TOKEN_POST_COMMENTS:
                    setPostComments(c, holder);
                    break;

                case TOKEN_USER_INFO:
                    // The cookie is the CommentLoadCookie passed with the user query in
                    // setPostComments; it carries the comment views that must be filled in.
                    setUserInfo((CommentLoadCookie) cookie, c);
                    break;

                default:
                    log.d("PostAsyncQueryHandler: Unsupported token %x", token);
            }
            c.close();
        }

    }

    /**
     * Colors the author's name by relationship: the current user's own posts get the name
     * highlight, mutual friends their own color, everyone else the sign color, all in bold. The
     * author id is stored as the name view's tag even when the name is null, because the
     * long-click handler on the post reads it to decide between edit and report.
     */
    private long bindUserName(Cursor c, Holders.BaseHolder holder) {

        final int userId = map.getColumnIndex("posts", "user_id");
        final int name = map.getColumnIndex("users_table", "full_name");
        final int isMF = map.getColumnIndex("users_table", "is_mutual_friend");

        // Runs before bindStatus on every load, so bindStatusText always starts from the plain
        // name rather than a status string built on an earlier load.
        final String userName = c.getString(name);
        if (userName != null) {
            final SpannableStringBuilder nameText = new SpannableStringBuilder(userName);
            if (this.myUid == c.getLong(userId)) {
                nameText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.post_name_highlight)), 0, nameText.length(), 0);
            } else {
                if (c.getInt(isMF) > 0) {
                    nameText.setSpan(
                            new ForegroundColorSpan(getResources().getColor(R.color.post_mutual_friend_highlight)),
                            0, nameText.length(), 0);
                } else {
                    nameText.setSpan(
                            new ForegroundColorSpan(getResources().getColor(R.color.post_sign_color)),
                            0, nameText.length(), 0);
                }
            }
            nameText.setSpan(new StyleSpan(Typeface.BOLD), 0, nameText.length(), 0);
            holder.name.setText(nameText, TextView.BufferType.SPANNABLE);

        } else {
            holder.name.setText("");
        }
        final long user = c.getLong(userId);
        holder.name.setTag(user);
        return user;
    }

    /**
     * Only status-style holders get this; bindStatusText must go first in the chain because it
     * reads the name text set by bindUserName and replaces it with the combined status line.
     */
    protected void bindStatus(Holders.BaseHolder holder, Cursor cursor) {
        if (holder instanceof Holders.StatusHolder) {
            Holders.StatusHolder statusHolder = (Holders.StatusHolder) holder;
            bindStatusText(cursor, statusHolder);
            bindStatusEntity(statusHolder, cursor);
            bindStatusWith(cursor, statusHolder);
            bindStatusAt(cursor, holder);
        }

    }

    /**
     * Makes the details layout visible even for an empty cursor, in which case nothing is bound.
     * On a row, the column map is rebuilt, the type is chosen, the view is inflated on the first
     * load only, and the bind methods run in an order that matters: the name before the status
     * that reads it, and the comments before anything that relies on the comment query.
     */
    private void setPostDetails(Cursor c) {

        statusText = new StatusText(getApplicationContext().getResources(), System.currentTimeMillis());
        final View postDetailsLayout = findViewById(R.id.post_details_layout);

        postDetailsLayout.setVisibility(View.VISIBLE);

        if (c.moveToFirst()) {
            // Rebuilt on every load; the comment loop and user-info binding also read through this
            // map, so it must be set before any comment query can finish.
            map = new MultiTableColumnMap(c);

            isEvent = (c.getInt(map.getColumnIndex("posts", "is_event")) == 1);
            items = c.getString(map.getColumnIndex("posts",
                    "_items_list"));

            viewType = getPostType(c.getInt(map.getColumnIndex("posts", "kind")),
                    c.getInt(map.getColumnIndex("posts", "is_event")) > 0);

            // Inflated once; a reload keeps the layout and holder chosen on the first load.
            if (postView == null) {
                postView = getPostNewView(viewType);
                scrollView.addView(postView);
            }

            holder = (Holders.BaseHolder) postView.getTag();

            // Owner check uses the author id stored on the name view by bindUserName: the author
            // gets the edit/delete dialog, anyone else the report dialog.
            postView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (((Long) holder.name.getTag()).longValue() == myUid) {
                        showEditDialog(postId);
                    } else {
                        EditDialogsUtils.showReportAbuseDialog(PostDetailsActivity.this, postId);
                    }
                    return true;
                }
            });

            bindAvatar(c, holder);
            bindUserName(c, holder);
            bindAction(c, holder);
            bindText(holder, c);
            bindStatus(holder, c);
            bindItems(c, holder);
            bindComments(c, holder);
            bindLike(c, holder);

        }

    }

    /**
     * Hides the count, divider and date views on every bind, then records comments_count. For a
     * comments holder, a positive count sizes the recent-comments view to that count and starts
     * the comment query; zero hides the view and issues no query.
     */
    protected void bindComments(Cursor cursor, Holders.BaseHolder holder) {
        holder.comments.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        holder.date.setVisibility(View.GONE);

        int colCommentsCount = cursor.getInt(map.getColumnIndex("posts", "comments_count"));
        knownCommentsCount = colCommentsCount;

        if (holder instanceof Holders.CommentsHolder) {
            Holders.CommentsHolder cHolder = (Holders.CommentsHolder) holder;
            if (colCommentsCount > 0) {

                cHolder.getRecentComments().setLength(colCommentsCount);

                loadComments();
            } else {
                cHolder.getRecentComments().setVisibility(View.GONE);

            }
        }

    }

    /**
     * A null is_public counts as public, so the private marker is shown only when the column holds
     * a value other than 1; for example 0 shows it. The avatar tag is the users_table _id, which
     * onAvatarClickListener opens.
     */
    protected void bindAvatar(Cursor cursor, Holders.BaseHolder holder) {
        final String userAvatarId = cursor.getString(map.getColumnIndex("users_table",
                "avatar"));
        final int pubIdx = map.getColumnIndex("posts", "is_public");
        final Long userId = cursor.getLong(map.getColumnIndex("users_table", "_id"));
        boolean privacy = cursor.isNull(pubIdx) ? true : cursor.getShort(pubIdx) == 1;

        lazyImageBinderAsync.bindAvatar(userAvatarId, holder.avatar);
        holder.avatar.setTag(userId);
        holder.avatar.setOnClickListener(onAvatarClickListener);
        holder.privateMarker.setVisibility(privacy ? View.GONE : View.VISIBLE);
    }

    /**
     * Holders without an action icon skip this. The icon's image level is the post kind, except
     * for posts whose is_event is non-null and positive, which use the status_status level.
     */
    private void bindAction(Cursor cursor, Holders.BaseHolder holder) {

        if (holder.actionIcon != null) {

            final int kind = map.getColumnIndex("posts", "kind");
            holder.actionIcon.setImageLevel(cursor.getInt(kind));
            final int event = map.getColumnIndex("posts",
                    "is_event");
            if (!cursor.isNull(event) && cursor.getInt(event) > 0) {
                holder.actionIcon.setImageLevel(getResources().getInteger(R.integer.status_status));
            } else {
                holder.actionIcon.setImageLevel(cursor.getInt(kind));
            }
        }
    }

    /**
     * Only text-capable holders get the post's text column.
     */
    protected void bindText(Holders.BaseHolder holder, Cursor cursor) {
        if (holder instanceof Holders.TextHolder) {
            final int jsonTextIdx = map.getColumnIndex("posts",
                    "text");
            bindTextToHolder((Holders.TextHolder) holder, cursor.getString(jsonTextIdx));
        }
    }

    /**
     * Binds text to holder
     *
     * @param text
     */
    protected void bindTextToHolder(Holders.TextHolder holder, String text) {
        // An empty value and the literal string "null" in any case both hide the text container.
        if (TextUtils.isEmpty(text) || text.equalsIgnoreCase("null")) {
            holder.getTextContainer().setVisibility(View.GONE);
        } else {
            holder.getText().setText(text);
            holder.getTextContainer().setVisibility(View.VISIBLE);
        }
        // Quote posts show their full text, without ellipsis or a line limit.
        if (holder instanceof Holders.QuoteHolder) {
            holder.getText().setEllipsize(null);
            holder.getText().setMaxLines(Integer.MAX_VALUE);

        }

    }

    /**
     * Passes the activity's postId, not a cursor column, as the post id for the like tag.
     */
    private void bindLike(final Cursor c, Holders.BaseHolder holder) {
        final boolean isLiked = c.getInt(map.getColumnIndex("posts",
                "is_liked")) > 0;
        final int likeCount = c.getInt(map.getColumnIndex("posts",
                "likes"));
        // Read with getLong, so the full range of the stored id is kept.
        final long userId = c.getLong(map.getColumnIndex("posts",
                "user_id"));

        bindLike(holder, postId, likeCount, isLiked, userId);
    }

    /**
     * Shows "<at-string> <place>" when the joined place has a name, otherwise hides the location
     * view. The first span covers only the at-string in the text color; the second runs from its
     * end, so the space and the place name get the sign color.
     */
    protected void bindStatusAt(final Cursor c, Holders.BaseHolder holder) {

        if (holder instanceof Holders.StatusHolder) {

            Holders.StatusHolder statusHolder = (Holders.StatusHolder) holder;
            final String placeName = c.getString(map.getColumnIndex("places_table", "name"));
            if (placeName == null) {
                statusHolder.getLocation().setVisibility(View.GONE);
            } else {

                final SpannableStringBuilder atStatusString = new SpannableStringBuilder(getResources()
                        .getString(R.string.post_status_at));

                final int startPlaceName = atStatusString.length();
                atStatusString.setSpan(new ForegroundColorSpan(getApplicationContext().getResources().getColor(R.color.post_text_color)), 0,
                        atStatusString.length(), 0);
                atStatusString.append(' ').append(placeName);
                atStatusString.setSpan(new ForegroundColorSpan(getApplicationContext().getResources().getColor(R.color.post_sign_color)),
                        startPlaceName,
                        atStatusString.length(), 0);

                statusHolder.getLocation().setText(atStatusString);
                statusHolder.getLocation().setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Builds the "with" line from up to two tagged friends plus a count of more. Each friend
     * carries a mutual-friend flag and whether it is the current user; when the first friend's
     * name is empty the line at index 1 of the status container, the with line, is hidden.
     */
    private void bindStatusWith(Cursor c, Holders.StatusHolder holder) {

        final int statusWithMoreCount = map.getColumnIndex("posts",
                "with_more_count");

        final int statusWith1Id = map.getColumnIndex("friend1_table_name",
                "_id");
        final int statusWith1 = map.getColumnIndex("friend1_table_name",
                "full_name");
        final int statusWith1MF = map.getColumnIndex("friend1_table_name",
                "is_mutual_friend");
        final int statusWith2Id = map.getColumnIndex("friend2_table_name",
                "_id");
        final int statusWith2 = map.getColumnIndex("friend2_table_name",
                "full_name");
        final int statusWith2MF = map.getColumnIndex("friend2_table_name",
                "is_mutual_friend");

        long friend1Id = c.getLong(statusWith1Id);
        final String friend1 = c.getString(statusWith1);
        boolean with1isMF = c.getInt(statusWith1MF) == 1;
        boolean with1isME = Storage.getUserLongId(this).longValue() == friend1Id;
        long friend2Id = c.getLong(statusWith2Id);
        final String friend2 = c.getString(statusWith2);
        boolean with2isMF = c.getInt(statusWith2MF) == 1;
        boolean with2isME = Storage.getUserLongId(this).longValue() == friend2Id;
        final int statusWithMoreCountValue = c.getInt(statusWithMoreCount);
        if (!TextUtils.isEmpty(friend1)) {
            final Spannable with = StatusText.getWithValues(this, friend1, with1isMF, with1isME, friend2, with2isMF,
                    with2isME, statusWithMoreCountValue, R.color.post_text_color, R.color.post_sign_color,
                    R.color.post_mutual_friend_highlight, R.color.post_sign_color);
            log.d("PostStreamAdapter.bindStatus(): with=%s", with);
            holder.getStatusContainer()[1].setText(with, TextView.BufferType.SPANNABLE);
            holder.getStatusContainer()[1].setVisibility(View.VISIBLE);
        } else {
            holder.getStatusContainer()[1].setVisibility(View.GONE);
        }
    }

    /**
     * Fills the two image rows from up to four joined item slots. Zero items hide both rows and
     * the more label and return early. Otherwise both rows are first shown, then bindImageLine may
     * hide one, and four CachedItems are built from the cursor; the first row takes items from
     * index 0 and the second from the first row's count.
     */
    private void bindItems(final Cursor c, Holders.BaseHolder holder) {

        if (holder instanceof Holders.ItemsHolder) {

            int postItem1Type = map.getColumnIndex("post_img1", "type");
            int postImage1Icon = map.getColumnIndex("post_img1", "image");
            int postImage1Url = map.getColumnIndex("post_img1", "url");

            int postItem2Type = map.getColumnIndex("post_img2", "type");
            int postImage2Icon = map.getColumnIndex("post_img2", "image");
            int postImage2Url = map.getColumnIndex("post_img2", "url");

            int postItem3Type = map.getColumnIndex("post_img3", "type");
            int postImage3Icon = map.getColumnIndex("post_img3", "image");
            int postImage3Url = map.getColumnIndex("post_img3", "url");

            int postItem4Type = map.getColumnIndex("post_img4", "type");
            int postImage4Icon = map.getColumnIndex("post_img4", "image");
            int postImage4Url = map.getColumnIndex("post_img4", "url");

            map.getColumnIndex("posts", "_items_list");

            Holders.ItemsHolder itemsHolder = (Holders.ItemsHolder) holder;
            int totalCount = c.getInt(map.getColumnIndex("posts", "_item_count"));
            if (totalCount == 0) {
                itemsHolder.getImagesFirstRowContainer().setVisibility(View.GONE);
                itemsHolder.getImagesSecondRowContainer().setVisibility(View.GONE);
                itemsHolder.getMorePhotosCount().setVisibility(View.GONE);
                itemsHolder.getMorePhotosLabel().setVisibility(View.GONE);
                return;
            }

            itemsHolder.getImagesFirstRowContainer().setVisibility(View.VISIBLE);
            itemsHolder.getImagesSecondRowContainer().setVisibility(View.VISIBLE);

            // Example: totalCount 3 gives itemsCount 3, so the first row shows 1 image and the
            // second 2, and items 0, 1 and 2 are used.
            final int itemsCount = Math.min(POST_IMAGES_LIMIT, totalCount);

            int countFirstRow = bindImageLine(itemsHolder.getImagesFirstRowContainer(), itemsCount, true, false);
            int countSecondRow = bindImageLine(itemsHolder.getImagesSecondRowContainer(), itemsCount, false, false);

            // All four slots are read from the cursor even for fewer items; only the first
            // countFirstRow + countSecondRow entries reach setCachedItems. Each image's scale
            // comes from getScale for its slot index, so with 4 items slot 0 gets scale 1 and
            // slots 1 to 3 get scale 3.
            final CachedItem[] itemTags = new CachedItem[POST_IMAGES_LIMIT];

            itemTags[0] = new CachedItem(c.getString(postItem1Type),
                    ImageUtils.getScaleImageUri(c.getString(postImage1Icon), getScale(0, itemsCount)),
                    c.getString(postImage1Url));

            itemTags[1] = new CachedItem(c.getString(postItem2Type), ImageUtils.getScaleImageUri(c.getString(postImage2Icon),
                    getScale(1, itemsCount)), c.getString(postImage2Url));
            itemTags[2] = new CachedItem(c.getString(postItem3Type), ImageUtils.getScaleImageUri(c.getString(postImage3Icon),
                    getScale(2, itemsCount)), c.getString(postImage3Url));
            itemTags[3] = new CachedItem(c.getString(postItem4Type), ImageUtils.getScaleImageUri(c.getString(postImage4Icon),
                    getScale(3, itemsCount)), c.getString(postImage4Url));

            setCachedItems(itemsHolder.getImagesFirstRowContainer(), itemTags, 0, countFirstRow);
            setCachedItems(itemsHolder.getImagesSecondRowContainer(), itemTags, countFirstRow, countSecondRow);

            // Example: 6 items show "+2" with the plural label, 5 items show "+1" with the
            // singular one.
            if (totalCount > POST_IMAGES_LIMIT) {
                int moreCount = totalCount - POST_IMAGES_LIMIT;
                itemsHolder.getMorePhotosCount().setText("+" + moreCount);

                itemsHolder.getMorePhotosLabel().setText(
                        getResources().getString(
                                moreCount == 1 ? R.string.photo_more_label : R.string.photo_more_label_plural));

                itemsHolder.getMorePhotosCount().setVisibility(View.VISIBLE);
                itemsHolder.getMorePhotosLabel().setVisibility(View.VISIBLE);
            } else {
                itemsHolder.getMorePhotosCount().setVisibility(View.GONE);
                itemsHolder.getMorePhotosLabel().setVisibility(View.GONE);

            }

        }

    }

    /**
     * Assigns items[offset + i] to the i-th child of the row; the children must already exist,
     * which bindImageLine ensures. The cache tag is cleared before rebinding, and each image gets
     * an ItemClickTag for the click listener. An item with an image is loaded lazily, with the
     * play icon shown for video; without an image, links and videos get fixed icons and other
     * types leave the image view as it was.
     */
    private void setCachedItems(LinearLayout itemsContainer, CachedItem[] items, int offset, int count) {

        for (int i = 0; i < count; i++) {
            final RemoteImageView imageView = (RemoteImageView) itemsContainer.getChildAt(i);
            final CachedItem item = items[i + offset];
            imageView.setCacheTag(null);
            final ItemType type = ItemType.parseType(item.type);

            imageView.setTag(new ItemClickTag(type, item.url));

            if (!TextUtils.isEmpty(item.image)) {
                lazyImageBinderAsync.bindImage(item.image, imageView);
                imageView.showIcon(ItemType.Video == type);
            } else {
                if (ItemType.Link == type) {
                    imageView.setImageResource(R.drawable.ic_launcher_browser);
                } else if (ItemType.Video == type) {

                    imageView.setImageResource(R.drawable.ic_launcher_youtube);
                }
            }
        }
    }

    /**
     * Decides how many images a row shows and sizes them. Outside comment rows, 1 item gives 1 and
     * 0, 2 items give 2 and 0, 3 give 1 and 2, and 4 give 1 and 3 for the first and second row.
     * Missing children are created with the attached-item click listener, surplus children are
     * hidden with their cache tags cleared, and the visible count is returned.
     */
    private int bindImageLine(LinearLayout itemsContainer, int itemsCount, boolean firstLine, boolean comments) {
        final int visibleItemsCount;
        if (comments) {
            visibleItemsCount = itemsCount;
        } else {
            visibleItemsCount = firstLine ?
                    (itemsCount == 2 ? 2 : 1) :
                    itemsCount > 2 ? itemsCount - 1 : 0;
        }
        // A zero count hides the whole row; bindItems sets both rows visible before calling this,
        // so this is what hides the second row for one or two items.
        if (visibleItemsCount == 0) {
            itemsContainer.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < visibleItemsCount; i++) {
                RemoteImageView imageView = (RemoteImageView) itemsContainer.getChildAt(i);

                if (imageView == null) {
                    imageView = RemoteImageView
                            .createStreamImage(this, onAttachedItemClickListener);
                    itemsContainer.addView(imageView);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                }
                // Every image in a row uses the scale of the row's last position, not of i. For
                // example, a second row of 3 out of 4 items calls getScale(2, 4) and gets 3, while
                // a second row of 2 out of 3 calls getScale(1, 3) and gets 2.
                final int scale = comments ? 5 : getScale(visibleItemsCount - 1, itemsCount);

                // A second row with exactly two images uses the fixed second-row height; the last
                // image and a single image get no trailing margin.
                RemoteImageView.setupStreamImageParams(imageView, ImageUtils.getImageViewWidth(scale),
                        (!firstLine && visibleItemsCount == 2) ? ImageUtils.IMAGE_X2_HEIGHT_SECOND
                                : ImageUtils.getImageViewHeight(scale),
                        i == visibleItemsCount - 1 || visibleItemsCount <= 1 ? 0 : ImageUtils.IMAGE_MARGIN);
            }
        }
        int childCount = itemsContainer.getChildCount();
        if (visibleItemsCount < childCount) {
            for (int i = visibleItemsCount; i < childCount; i++) {
                final RemoteImageView imageView = (RemoteImageView) itemsContainer.getChildAt(i);
                imageView.setVisibility(View.GONE);
                imageView.setCacheTag(null);
            }
        }

        return visibleItemsCount;
    }

    /**
     * Two items always give scale 2; otherwise index 0 gives 1, and later indexes give 2 for three
     * items and 3 for four or more. For example, getScale(0, 4) is 1 and getScale(3, 4) is 3.
     */
    private static int getScale(int visibleItemsCount, int itemsCount) {
        int scale;

        if (itemsCount == 2) {
            scale = 2;
        } else {
            if (visibleItemsCount == 0) {
                scale = 1;
            } else {
                if (itemsCount == 3) {
                    scale = 2;
                } else {
                    scale = 3;
                }
            }
        }
        return scale;
    }

    /**
     * Replaces the name view's text with the post's status line. Events use bindStatusTextEvent,
     * check-ins build "<checkin> <by>" in bold with two colors followed by the name, and other
     * kinds append the kind's status text to the name in bold text color. The status text gets
     * start_date when present, otherwise created_at; a null status text leaves the name alone.
     */
    private void bindStatusText(Cursor cursor, Holders.StatusHolder statusHolder) {

        final int createdAt = map.getColumnIndex("posts",
                "created_at");
        final int startDate = map.getColumnIndex("posts",
                "start_date");
        map.getColumnIndex("posts", "end_date");
        final int kind = map.getColumnIndex("posts", "kind");

        SpannableStringBuilder actionStatusString;

        if (VIEW_TYPE_EVENT == viewType) {
            actionStatusString = bindStatusTextEvent(statusHolder);
        } else if (VIEW_TYPE_CHECKIN == viewType) {
            String kindString = getResources().getString(R.string.post_kind_checkin);

            actionStatusString = new SpannableStringBuilder(kindString);

            int startSpan = actionStatusString.length();
            actionStatusString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.post_text_color)), 0,
                    actionStatusString.length(), 0);
            actionStatusString.append(' ').append(getResources().getString(R.string.post_status_by));

            actionStatusString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.post_sign_color)),
                    startSpan,
                    actionStatusString.length(), 0);
            actionStatusString.setSpan(new StyleSpan(Typeface.BOLD), 0, actionStatusString.length(), 0);

            actionStatusString.append(' ').append(((Holders.BaseHolder) statusHolder).name.getText());
        } else {

            actionStatusString = new SpannableStringBuilder(((Holders.BaseHolder) statusHolder).name.getText());
            int start = actionStatusString.length();
            final String statusTextString = statusText.getStatusText(cursor.getInt(kind), cursor.isNull(startDate) ?
                    cursor.getLong(createdAt) : cursor.getLong(startDate));
            if (statusTextString != null) {
                actionStatusString.append(' ').append(statusTextString);
                actionStatusString.setSpan(new StyleSpan(Typeface.BOLD), start, actionStatusString.length(), 0);
                actionStatusString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.post_text_color)),
                        start, actionStatusString.length(), 0);
            }
        }

        ((Holders.BaseHolder) statusHolder).name.setText(actionStatusString,
                TextView.BufferType.SPANNABLE);

    }

    protected void bindStatusEntity(Holders.StatusHolder statusHolder, Cursor cursor) {

        final int actionObjectName = map.getColumnIndex("posts",
                "action_object_name");

        final String actionObjectNameValue = cursor.getString(actionObjectName);

        statusHolder.getStatusContainer()[0].setVisibility(View.GONE);
        if (statusHolder instanceof Holders.GeneralHolder) {
            Holders.GeneralHolder gh = (Holders.GeneralHolder) statusHolder;
            if (TextUtils.isEmpty(actionObjectNameValue)) {
                ((View) gh.actionObject.getParent()).setVisibility(View.GONE);
            } else {
                gh.actionObject
                        .setBackgroundDrawable(new RoundedDrawable(this));
                gh.actionObject.setText(actionObjectNameValue);
                ((View) gh.actionObject.getParent()).setVisibility(View.VISIBLE);
            }
        } else {
            if (statusHolder instanceof Holders.MediaHolder) {
                int kind = map.getColumnIndex("posts", "kind");
                Holders.MediaHolder mediaHolder = (Holders.MediaHolder) statusHolder;
                int imageId = getMediaImageHolder(cursor.getInt(kind));
                if (imageId != 0) {
                    mediaHolder.mediaImage.setBackgroundResource(imageId);
                    mediaHolder.mediaImage.setVisibility(View.VISIBLE);
                } else {
                    mediaHolder.mediaImage.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(actionObjectNameValue)) {
                    statusHolder.getStatusContainer()[0].setText(actionObjectNameValue);
                    statusHolder.getStatusContainer()[0].setVisibility(View.VISIBLE);
                } else {
                    statusHolder.getStatusContainer()[0].setVisibility(View.GONE);
                }

            } else {
                statusHolder.getStatusContainer()[0].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only kinds 13, 15 and 18 have media drawables; 0 means none, and bindStatusEntity then hides
     * the media image.
     */
    private int getMediaImageHolder(int kind) {
        switch (kind) {
            case 13:
                return R.drawable.media_image_holder_watch;
            case 15:
                return R.drawable.media_image_holder_listen;
            case 18:
                return R.drawable.media_image_holder_read;
        }
        return 0;
    }

    /**
     * Builds "<event kind> " in the event color, the by-postfix in the sign color, then a space
     * and the current name text; the caller sets the result on the name view.
     */
    protected SpannableStringBuilder bindStatusTextEvent(Holders.StatusHolder statusHolder) {

        final String eventKind = getResources().getString(R.string.post_kind_event) + " ";
        final String actionStatusPostfix = getResources().getString(R.string.post_status_by);

        final SpannableStringBuilder actionStatusString = new SpannableStringBuilder(eventKind);
        actionStatusString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.event_status_color)), 0,
                actionStatusString.length(), 0);
        final int start = actionStatusString.length();

        actionStatusString.append(actionStatusPostfix);
        actionStatusString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.post_sign_color)), start,
                start + actionStatusPostfix.length(),
                0);

        actionStatusString.append(' ').append(((Holders.BaseHolder) statusHolder).name.getText());
        return actionStatusString;
    }

    private void loadComments() {

        queryPostComments();

    }

    /**
     * Asks the server for all of the post's comments by remote id; loadCommentsReceiver re-runs
     * the local query when it reports back.
     */
    private void fetchAllComments() {
        log.d("Load ALL comments for post postId=%d, remotePostId=%d ", postId, remotePostId);
        new GetSubscriptionPostCommentsCommand(remotePostId, loadCommentsReceiver).start(getApplicationContext());
    }

    /**
     * Reads comment rows from stream/posts with comments=1 whose original_id is this post's local
     * id, ordered by post_id then created_at; the cursor goes to setPostComments with the current
     * holder.
     */
    private void queryPostComments() {
        loader.startQuery(TOKEN_POST_COMMENTS, null, GlomperStore.contentUri(
                "stream/posts").buildUpon()
                .appendQueryParameter("comments", "1").build(), null,
                "original_id=?", new String[]{Long
                .toString(postId)}, "post_id, created_at");
    }

    /**
     * Only comments holders are filled. The view is hidden for zero rows, and a missing-comment
     * check may start the one-time full fetch. Each row is then written to slot itemNumber in
     * cursor order, with the author's name and avatar from the cache or, on a miss, left blank
     * until a per-user query returns.
     */
    private void setPostComments(Cursor cursor, Holders.BaseHolder holder) {

        if (holder instanceof Holders.CommentsHolder) {
            final PostCommentsView commentsView = ((Holders.CommentsHolder) holder).getRecentComments();

            int cnt = cursor.getCount();
            commentsView.setVisibility(cnt == 0 ? View.GONE : View.VISIBLE);
            commentsView.setImageCache(lazyImageBinderAsync);
            // A shorter local comment list than the post's comments_count triggers a full fetch.
            // Its receiver runs this query again on any result code. The fetch runs at most once.
            if (cnt < knownCommentsCount && !allCommentsFetched) {
                log.d("There should be %d comments, but we have only %d, loading missing data", knownCommentsCount,
                        cnt);
                allCommentsFetched = true;
                fetchAllComments();
            }

            if (cursor.moveToFirst()) {

                // These two indexes are looked up once before the loop; the other comment columns
                // are looked up on each row.
                int colIdx = cursor.getColumnIndex("_local_comments_count");
                int idxUserId = cursor.getColumnIndex("user_id");

                int itemNumber = 0;
                do {
                    log.d("PostDetailsActivity: setPostComments: POST_ID = %d", cursor.getLong(cursor.getColumnIndex("post_id")));
                    log.d("PostDetailsActivity: setPostComments: ORIGINAL_ID = %d", cursor.getLong(cursor.getColumnIndex("original_id")));
                    final int commentsCountRemote = cursor.getInt(colIdx);
                    String userId = cursor.getString(idxUserId);
                    final int items_count = cursor.getInt(cursor.getColumnIndex("_item_count"));
                    final int isLiked = map.getColumnIndex("posts", "is_liked");

                    boolean isLikedBoolean = cursor.getInt(isLiked) > 0;
                    log.d("setPostCommand: isLiked=%s", isLikedBoolean);

                    // The key is user_id read as a string, matching the keys setUserInfo stores.
                    // Two uncached comments by the same author each start their own user query,
                    // because the cache is filled only when a result arrives.
                    info = userCache.get(userId);
                    final PostCommentsView.CommentViews cv;
                    if (info != null) {

                        cv = commentsView.setComment(itemNumber, cursor.getLong(idxUserId), info.isMutualFriend,
                                cursor.getLong(cursor.getColumnIndex("_id")),
                                cursor.getLong(cursor.getColumnIndex("_id")), info.name,
                                info.avatarUrl,
                                cursor.getString(cursor.getColumnIndex("text")),
                                cursor.getLong(cursor.getColumnIndex("created_at")),
                                cursor.getInt(cursor.getColumnIndex("likes")),
                                (cursor.getInt(cursor.getColumnIndex("is_liked")) > 0),
                                items_count, cursor.getInt(cursor.getColumnIndex("emocode")),
                                commentsCountRemote, true);
                    } else {

                        cv = commentsView.setComment(itemNumber, cursor.getLong(idxUserId), false,
                                cursor.getLong(cursor.getColumnIndex("_id")),
                                cursor.getLong(cursor.getColumnIndex("_id")), "", null,
                                cursor.getString(cursor.getColumnIndex("text")),
                                cursor.getLong(cursor.getColumnIndex("created_at")),
                                cursor.getInt(cursor.getColumnIndex("likes")),
                                (cursor.getInt(cursor.getColumnIndex("is_liked")) > 0),
                                items_count, cursor.getInt(cursor.getColumnIndex("emocode")),
                                commentsCountRemote, true);

                        // The cookie carries the comment views just created so setUserInfo can
                        // fill in this exact comment's avatar and author once users/user/<userId>
                        // returns.
                        loader.startQuery(
                                TOKEN_USER_INFO,
                                new CommentLoadCookie(commentsView, cursor.getLong(idxUserId), cv),
                                Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user/" + userId),
                                null, null, null, null);
                    }

                    // The listener reads the root's tag as CommentViews to get the comment's
                    // author and id.
                    cv.root.setOnLongClickListener(onLongCommentClickListener);

                    itemNumber++;

                } while (cursor.moveToNext());
            }
        }

    }

    /**
     * On a user row, binds the avatar into the waiting comment, caches the user under its _id
     * string and, when the name is non-empty, shows "<by> <name>" with the name colored as the
     * own-name highlight, the mutual-friend highlight or the comment sign color. An empty cursor
     * leaves the comment as set by setPostComments.
     */
    private void setUserInfo(CommentLoadCookie cookie, Cursor c) {

        if (c.moveToFirst()) {
            final String name = c.getString(c.getColumnIndex("full_name"));
            final String urlAvatar = c.getString(c.getColumnIndex("avatar"));
            final boolean isMutualFriend = c.getInt(c
                    .getColumnIndex("is_mutual_friend")) > 0;
            final long idUser = c.getLong(c.getColumnIndex("_id"));

            lazyImageBinderAsync.bindAvatar(urlAvatar, cookie.comment.avatar);

            // users without an avatar are cached with a null uri
            userCache.put(c.getString(c.getColumnIndex("_id")),
                    new UserInfo(name, urlAvatar == null ? null : Uri.parse(urlAvatar), isMutualFriend));

            if (!TextUtils.isEmpty(name)) {

                final SpannableStringBuilder nameText = new SpannableStringBuilder(getApplicationContext().getString(
                        R.string.post_status_by));

                nameText.append(" ");

                final int start = nameText.length();
                nameText.append(name);

                if (myUid == idUser) {
                    nameText.setSpan(
                            new ForegroundColorSpan(getApplicationContext().getResources().getColor(
                                    R.color.post_name_highlight)),
                            start, nameText.length(), 0);
                } else {
                    nameText.setSpan(
                            new ForegroundColorSpan(getApplicationContext().getResources().getColor(
                                    isMutualFriend ? R.color.post_mutual_friend_highlight : R.color.post_comment_sign)),
                            start, nameText.length(), 0);

                }
                cookie.comment.author.setText(nameText, TextView.BufferType.SPANNABLE);
                cookie.comment.author.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Get post type by kind and event flag
     *
     * @param kind  the kind
     * @param event is event
     * @return type
     */
    private int getPostType(int kind, boolean event) {
        // Kind values come from integer resources. Kind checks run before the event flag, so an
        // event whose kind matches check-in, media, photo or quote gets that type, and only other
        // events become VIEW_TYPE_EVENT.
        final int STATUS_CHECK_IN = getResources().getInteger(R.integer.status_check_in);
        final int STATUS_WATCH = getResources().getInteger(R.integer.status_watch);
        final int STATUS_LISTEN_TO = getResources().getInteger(R.integer.status_listen_to);
        final int STATUS_READ_BOOK = getResources().getInteger(R.integer.status_read);
        final int STATUS_QUOTE = getResources().getInteger(R.integer.status_quote);
        final int STATUS_PHOTO = getResources().getInteger(R.integer.status_photo);

        final int viewType;

        if (kind == STATUS_CHECK_IN) {
            viewType = VIEW_TYPE_CHECKIN;
        } else if (kind == STATUS_WATCH || kind == STATUS_LISTEN_TO || kind == STATUS_READ_BOOK) {
            viewType = VIEW_TYPE_MEDIA;
        } else if (kind == STATUS_PHOTO) {
            viewType = VIEW_TYPE_PHOTO;
        } else if (kind == STATUS_QUOTE) {
            viewType = VIEW_TYPE_QUOTE;
        } else if (event) {
            viewType = VIEW_TYPE_EVENT;
        } else {
            viewType = VIEW_TYPE_GENERAL;
        }
        return viewType;
    }

    /**
     * Inflates the row layout for a view type, with the event and general types both using the
     * general row, then builds the matching holder from its views and stores it as the view's tag,
     * where setPostDetails reads it back. Every holder gets a two-entry status array: index 0 is
     * the action line, index 1 the with line.
     */
    private View getPostNewView(int viewType) {

        final int layoutId;

        if (viewType == VIEW_TYPE_CHECKIN) {
            layoutId = R.layout.post_row_checkin;
        } else if (viewType == VIEW_TYPE_MEDIA) {
            layoutId = R.layout.post_row_media;
        } else if (viewType == VIEW_TYPE_PHOTO) {
            layoutId = R.layout.post_row_photos;
        } else if (viewType == VIEW_TYPE_QUOTE) {
            layoutId = R.layout.post_row_quote;
        } else {
            layoutId = R.layout.post_row_general;
        }

        View view = View.inflate(this, layoutId, null);
        Holders.BaseHolder holder = null;

        switch (layoutId) {
            case R.layout.post_row_checkin: {
                final TextView[] status = {(TextView) view.findViewById(R.id.post_status_action),
                        (TextView) view.findViewById(R.id.post_status_with)};

                holder = new Holders.CheckinHolder((TextView) view.findViewById(R.id.post_name),
                        (RemoteImageView) view.findViewById(R.id.post_avatar),
                        (ImageView) view.findViewById(R.id.post_avatar_friend),
                        (ImageView) view.findViewById(R.id.post_avatar_updates),
                        (ImageView) view.findViewById(R.id.post_action),
                        (TextView) view.findViewById(R.id.post_location),
                        (TextView) view.findViewById(R.id.post_date), null,
                        (TextView) view.findViewById(R.id.post_like),
                        (TextView) view.findViewById(R.id.post_count_comments), status,
                        view.findViewById(R.id.post_divider),
                        (PostCommentsView) view.findViewById(R.id.post_comments_container),
                        view.findViewById(R.id.stream_private_marker),
                        view.findViewById(R.id.post_text_container),
                        (TextView) view.findViewById(R.id.post_text));
                break;
            }
            case R.layout.post_row_general: {
                final TextView[] status = {(TextView) view.findViewById(R.id.post_status_action),
                        (TextView) view.findViewById(R.id.post_status_with)};

                holder = new Holders.GeneralHolder(
                        (TextView) view.findViewById(R.id.post_name),
                        (RemoteImageView) view.findViewById(R.id.post_avatar),
                        (ImageView) view.findViewById(R.id.post_avatar_friend),
                        (ImageView) view.findViewById(R.id.post_avatar_updates),
                        (ImageView) view.findViewById(R.id.post_action),
                        (TextView) view.findViewById(R.id.post_location),
                        (TextView) view.findViewById(R.id.post_date),
                        (TextView) view.findViewById(R.id.post_text),
                        null,
                        (TextView) view.findViewById(R.id.post_like),
                        (TextView) view.findViewById(R.id.post_count_comments),
                        (PostCommentsView) view.findViewById(R.id.post_comments_container),
                        status,
                        view.findViewById(R.id.post_text_container),
                        view.findViewById(R.id.post_divider),
                        (LinearLayout) view.findViewById(R.id.photo_row_first),
                        (LinearLayout) view.findViewById(R.id.photo_row_second),
                        (TextView) view.findViewById(R.id.photos_more_count),
                        (TextView) view.findViewById(R.id.photos_more_label),
                        view.findViewById(R.id.stream_private_marker),
                        (TextView) view.findViewById(R.id.post_status_action_object));

                break;
            }
            case R.layout.post_row_media: {
                final TextView[] status = {(TextView) view.findViewById(R.id.post_status_action),
                        (TextView) view.findViewById(R.id.post_status_with)};

                holder = new Holders.MediaHolder(
                        (TextView) view.findViewById(R.id.post_name),
                        (RemoteImageView) view.findViewById(R.id.post_avatar),
                        (ImageView) view.findViewById(R.id.post_avatar_friend),
                        (ImageView) view.findViewById(R.id.post_avatar_updates),
                        (ImageView) view.findViewById(R.id.post_action),
                        (TextView) view.findViewById(R.id.post_location),
                        (TextView) view.findViewById(R.id.post_date),
                        null,
                        (TextView) view.findViewById(R.id.post_like),
                        (TextView) view.findViewById(R.id.post_count_comments),
                        status,
                        view.findViewById(R.id.post_divider),
                        (ImageView) view.findViewById(R.id.post_media_image),
                        (PostCommentsView) view.findViewById(R.id.post_comments_container),
                        view.findViewById(R.id.stream_private_marker),
                        view.findViewById(R.id.post_text_container),
                        (TextView) view.findViewById(R.id.post_text));

                break;
            }
            case R.layout.post_row_photos: {
                final TextView[] status = {(TextView) view.findViewById(R.id.post_status_action),
                        (TextView) view.findViewById(R.id.post_status_with)};

                holder = new Holders.PhotoBlockHolder(
                        (TextView) view.findViewById(R.id.post_name),
                        (RemoteImageView) view.findViewById(R.id.post_avatar),
                        (ImageView) view.findViewById(R.id.post_avatar_friend),
                        (ImageView) view.findViewById(R.id.post_avatar_updates),
                        (ImageView) view.findViewById(R.id.post_action),
                        (TextView) view.findViewById(R.id.post_location),
                        (TextView) view.findViewById(R.id.post_date),
                        (TextView) view.findViewById(R.id.post_text),
                        null,
                        (TextView) view.findViewById(R.id.post_like),
                        (TextView) view.findViewById(R.id.post_count_comments),
                        (PostCommentsView) view.findViewById(R.id.post_comments_container),
                        status,
                        view.findViewById(R.id.post_text_container),
                        view.findViewById(R.id.post_divider),
                        (LinearLayout) view.findViewById(R.id.photo_row_first),
                        (LinearLayout) view.findViewById(R.id.photo_row_second),
                        (TextView) view.findViewById(R.id.photos_more_count),
                        (TextView) view.findViewById(R.id.photos_more_label),
                        view.findViewById(R.id.stream_private_marker));

                break;
            }
            case R.layout.post_row_quote: {
                final TextView[] status = {(TextView) view.findViewById(R.id.post_status_action),
                        (TextView) view.findViewById(R.id.post_status_with)};

                holder = new Holders.QuoteHolder(
                        (TextView) view.findViewById(R.id.post_name),
                        (RemoteImageView) view.findViewById(R.id.post_avatar),
                        (ImageView) view.findViewById(R.id.post_avatar_friend),
                        (ImageView) view.findViewById(R.id.post_avatar_updates),
                        (ImageView) view.findViewById(R.id.post_action),
                        (TextView) view.findViewById(R.id.post_location),
                        (TextView) view.findViewById(R.id.post_date),
                        (TextView) view.findViewById(R.id.post_text),
                        null,
                        (TextView) view.findViewById(R.id.post_like),
                        (TextView) view.findViewById(R.id.post_count_comments),
                        status,
                        view.findViewById(R.id.post_text_container),
                        view.findViewById(R.id.post_divider),
                        (PostCommentsView) view.findViewById(R.id.post_comments_container),
                        view.findViewById(R.id.stream_private_marker));
                break;
            }
            default:
                break;
        }
        view.setTag(holder);

        return view;

    }

    /**
     * Sets the like icon, shows the count only above zero and stores a LikeTag for the click
     * listener. A userId of -1, which the like receiver passes, keeps the author id from the
     * existing tag; this needs an earlier tag, which the details bind always sets first.
     */
    private void bindLike(Holders.BaseHolder holder, long postId, int likeCount, boolean isLiked, long userId) {
        holder.likes.setCompoundDrawablesWithIntrinsicBounds(0, 0, isLiked ? R.drawable.ic_like : R.drawable.ic_like_dis,
                0);
        holder.likes.setText(likeCount > 0 ? String.valueOf(likeCount) : "");
        long likeUserId = -1 == userId ? ((LikeTag) holder.likes.getTag()).userId : userId;
        holder.likes.setTag(new LikeTag(postId, isLiked, likeUserId));
        holder.likes.setOnClickListener(onLikeClickListener);
    }

    /**
     * Ignores clicks without a tag and clicks on the current user's own post, then sends the
     * opposite of the tagged state; the receiver is told the new state so it can rebind once the
     * server answers.
     */
    private final View.OnClickListener onLikeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LikeTag tag = (LikeTag) v.getTag();

            if (tag != null && PostDetailsActivity.this.myUid != tag.userId) {

                new AsyncRatingCommand(RatingCommand.ObjectType.POST, tag.postId, -1,
                        tag.isLiked ? RatingCommand.Action.UNLIKE : RatingCommand.Action.LIKE,
                        new LikeResultReciver(tag.postId, !tag.isLiked))
                        .start(PostDetailsActivity.this);
            }
        }
    };

    /**
     * Like state stored on the likes view; userId is the post's author and blocks liking one's own
     * post.
     */
    private static final class LikeTag {
        private final long postId;
        private final boolean isLiked;
        private final long userId;

        public LikeTag(long postId, boolean isLiked, long userId) {
            this.postId = postId;
            this.isLiked = isLiked;
            this.userId = userId;
        }
    }

    /**
     * Cached author data for comments; avatarUrl is null when the user row had no avatar.
     */
    private static class UserInfo {
        private final String name;
        private final Uri avatarUrl;
        private final boolean isMutualFriend;

        public UserInfo(String name, Uri avatarUrl, boolean isMutualFriend) {
            this.name = name;
            this.avatarUrl = avatarUrl;
            this.isMutualFriend = isMutualFriend;
        }
    }

    /**
     * Passed as the cookie of a user-info query so the result can be bound into the comment views
     * it belongs to.
     */
    private static class CommentLoadCookie {

        private final PostCommentsView commentsView;
        private final long userId;
        private final PostCommentsView.CommentViews comment;

        public CommentLoadCookie(PostCommentsView view, long userId, PostCommentsView.CommentViews comment) {
            this.commentsView = view;
            this.userId = userId;
            this.comment = comment;
        }
    }

    /**
     * Applies a like or unlike result: on RESULT_OK it rebinds with the server's likes count (0
     * when absent) and the requested state, passing -1 so the author id in the like tag is kept.
     * Other result codes leave the view unchanged.
     */
    private class LikeResultReciver extends ResultReceiver {

        private final long postId;
        private final boolean like;

        public LikeResultReciver(long postId, boolean like) {
            super(handler);
            this.postId = postId;
            this.like = like;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (ServiceCommand.RESULT_OK == resultCode) {
                bindLike(holder, postId, resultData.getInt("likes", 0), like, -1);
            }
        }
    }

    /**
     * Any change notified on the post's rating URI reloads the whole post, not only the like
     * views.
     */
    private final ContentObserver postRatingObserver = new ContentObserver(uiHandler) {
        @Override
        public void onChange(boolean selfChange) {
            PostDetailsActivity.this.loadPost();
        }
    };

    private static class ImageGalleryTag {
        private final int count;
        private final String imageIds;

        private ImageGalleryTag(int count, String ids) {
            this.count = count;
            this.imageIds = ids;
        }
    }

    /**
     * Set on each attached image by setCachedItems and read back by onAttachedItemClickListener.
     */
    private static class ItemClickTag {
        private final String url;
        private final ItemType type;

        public ItemClickTag(ItemType type, String url) {
            this.url = url;
            this.type = type;
        }
    }

    /**
     * One attached item slot; image holds the URI already scaled by ImageUtils for the slot's
     * size.
     */
    private static class CachedItem {
        final String type;
        final String image;
        final String url;

        public CachedItem(String type, String image, String url) {

            this.type = type;
            this.image = image;
            this.url = url;
        }
    }

    /**
     * The comment's author gets the edit-comment dialog, whose result reloads the post through
     * deleteReceiver; anyone else gets the report dialog for that comment.
     */
    private final View.OnLongClickListener onLongCommentClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            PostCommentsView.CommentViews cv = (PostCommentsView.CommentViews) v.getTag();
            if (cv.userId == PostDetailsActivity.this.myUid) {

                EditDialogsUtils.showEditCommentDialog(PostDetailsActivity.this, cv.commentId, deleteReceiver);
            } else {
                EditDialogsUtils.showReportAbuseDialog(PostDetailsActivity.this, cv.commentId);
            }
            return true;
        }
    };
    /**
     * Reloads the post whatever the result code.
     */
    private ResultReceiver deleteReceiver = new ResultReceiver(handler) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            loadPost();
        }
    };

    /**
     * Item 0 opens the event editor or the post editor based on isEvent, item 1 deletes the post,
     * and any other item does nothing.
     */
    private void showEditDialog(final long localId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.post_actions);
        builder.setItems(R.array.post_edit_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    if (isEvent) {
                        CreateEventActivity.startEdit(PostDetailsActivity.this, localId);
                    } else {
                        CreatePostActivity.startEdit(PostDetailsActivity.this, localId);
                    }
                } else {
                    if (which == 1) {
                        onDelete(localId);
                    }
                }
            }
        });
        builder.show();

    }


    /**
     * Sends an UpdatePostCommand for the local id with empty strings and true, and finishes the
     * activity once it reports back, whatever the result code.
     */
    private void onDelete(final long localId) {
        new UpdatePostCommand(localId, "", "", true, new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                PostDetailsActivity.this.finish();
            }
        }).start(this);
    }
}
