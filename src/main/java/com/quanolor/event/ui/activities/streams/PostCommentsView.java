package com.quanolor.event.ui.activities.streams;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.store.Storage;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.view.RemoteImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical list of comment rows (layout post_comment) under a post. Rows are created on demand
 * and reused; a row stays hidden until setComment fills it.
 */
public class PostCommentsView extends LinearLayout {

    /**
     * The views of one comment row and the ids they show. root carries this object as its tag.
     */
    public static class CommentViews {
        public View root;
        public View separator;
        public RemoteImageView avatar;
        public TextView author;
        public TextView text;
        public TextView date;
        public TextView like;
        public LinearLayout images;
        public long postId;
        public long postRemoteId;
        public long userId;
        public long commentId;
    }

    private static final int STREAM_TEXT_LINES = 3;

    private final List<CommentViews> rows = new ArrayList<CommentViews>();
    private final DateToDescription dateFmt;
    private LazyImageBinderAsync2 imageCache;

    public PostCommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        dateFmt = new DateToDescription(context);
    }

    public void setImageCache(LazyImageBinderAsync2 imageCache) {
        this.imageCache = imageCache;
    }

    /**
     * Hides the rows from index length on. Rows below it are shown as setComment fills them.
     */
    public void setLength(int length) {
        for (int i = length; i < rows.size(); i++) {
            rows.get(i).root.setVisibility(View.GONE);
        }
    }

    /**
     * Fills row index, creating the rows up to it, and returns its views. avatarUrl is the user's
     * avatar path, null for none. In details mode the whole text is shown, in the stream a few
     * lines. The comment's images are left hidden for the caller to bind.
     */
    public CommentViews setComment(int index, long userId, boolean isMutualFriend, long postId, long commentId,
            String userName, Uri avatarUrl, String text, long createdAt, int likes, boolean isLiked,
            int itemsCount, int emocode, int commentsCount, boolean details) {
        while (rows.size() <= index) {
            rows.add(createRow());
        }
        final CommentViews cv = rows.get(index);
        cv.userId = userId;
        cv.postId = postId;
        cv.commentId = commentId;

        cv.separator.setVisibility(index == 0 ? View.GONE : View.VISIBLE);
        if (imageCache != null) {
            imageCache.bindAvatarAsync(avatarUrl == null ? null : avatarUrl.toString(), cv.avatar);
        }
        bindAuthor(cv.author, userId, isMutualFriend, userName);

        cv.text.setText(text);
        cv.text.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        cv.text.setMaxLines(details ? Integer.MAX_VALUE : STREAM_TEXT_LINES);
        cv.text.setEllipsize(details ? null : TextUtils.TruncateAt.END);

        cv.date.setText(dateFmt.dateToDescription(System.currentTimeMillis(), createdAt));
        cv.like.setCompoundDrawablesWithIntrinsicBounds(0, 0, isLiked ? R.drawable.ic_like : R.drawable.ic_like_dis, 0);
        cv.like.setText((likes > 0) ? String.valueOf(likes) : "");
        cv.images.setVisibility(View.GONE);
        cv.root.setVisibility(View.VISIBLE);
        return cv;
    }

    /**
     * "by <name>": own comments in the name highlight colour, mutual friends in theirs, the rest in
     * the comment sign colour. Hidden without a name.
     */
    private void bindAuthor(TextView author, long userId, boolean isMutualFriend, String userName) {
        if (TextUtils.isEmpty(userName)) {
            author.setVisibility(View.GONE);
            return;
        }
        SpannableStringBuilder nameText = new SpannableStringBuilder(getContext().getString(R.string.post_status_by));
        nameText.append(' ');
        final int start = nameText.length();
        nameText.append(userName);
        int color;
        if (userId == Storage.getUserLongId(getContext())) {
            color = R.color.post_name_highlight;
        } else {
            color = isMutualFriend ? R.color.post_mutual_friend_highlight : R.color.post_comment_sign;
        }
        nameText.setSpan(new ForegroundColorSpan(getResources().getColor(color)), start, nameText.length(), 0);
        author.setText(nameText, TextView.BufferType.SPANNABLE);
        author.setVisibility(View.VISIBLE);
    }

    private CommentViews createRow() {
        final CommentViews cv = new CommentViews();
        cv.root = View.inflate(getContext(), R.layout.post_comment, null);
        cv.separator = cv.root.findViewById(R.id.post_comment_separator);
        cv.avatar = (RemoteImageView) cv.root.findViewById(R.id.post_comment_avatar);
        cv.author = (TextView) cv.root.findViewById(R.id.post_comment_author);
        cv.text = (TextView) cv.root.findViewById(R.id.post_comment_text);
        cv.date = (TextView) cv.root.findViewById(R.id.post_comment_date);
        cv.like = (TextView) cv.root.findViewById(R.id.post_comment_like);
        cv.images = (LinearLayout) cv.root.findViewById(R.id.post_comment_images);
        cv.root.setTag(cv);
        cv.root.setVisibility(View.GONE);
        addView(cv.root, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return cv;
    }
}
