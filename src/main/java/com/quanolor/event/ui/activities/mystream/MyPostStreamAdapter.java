/*
 * Extends the post stream adapter with a second row type for events, while post rows keep the
 * parent's layout, holder and binding. getItemLayout and createHolder send VIEW_TYPE_EVENT rows to
 * post_row_event and EventHolder. bindView first lets the parent bind the common views, then fills
 * the event views from the same cursor. Images in event rows go through the binder held here,
 * which setImageBinder can swap. The photo strip and the unread-user avatars share one routine
 * that reuses the image views already in a container.
 */
package com.quanolor.event.ui.activities.mystream;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.ui.activities.streams.Holders;
import com.quanolor.event.ui.activities.streams.PostStreamAdapter;
import com.quanolor.event.utils.CoverUtils;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.view.RemoteImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscription stream: posts as in PostStreamAdapter, events in their own row (layout
 * post_row_event) with cover, my status, people and posts counters, the latest photos and the
 * users with unread posts.
 */
public class MyPostStreamAdapter extends PostStreamAdapter {

    /**
     * This field is not final because setImageBinder can replace it. bindEvent and bindImages read
     * it for every row they bind.
     */
    private LazyImageBinderAsync2 imageBinder;
    /**
     * Loaded once in the constructor and shared by every event row that waits for an image.
     */
    private final Drawable coverPlaceholder;
    private final Drawable photoPlaceholder;

    /**
     * The binder goes to the parent for post rows and is also kept here for event rows, so both
     * row types start with the same binder.
     */
    public MyPostStreamAdapter(Activity context, Cursor c, boolean autoRequery, LazyImageBinderAsync2 imageBinder) {
        super(context, c, autoRequery, imageBinder);
        this.imageBinder = imageBinder;
        coverPlaceholder = getResources().getDrawable(R.drawable.event_img_place_holder);
        photoPlaceholder = getResources().getDrawable(R.drawable.stream_event_photos_placeholder);
    }

    /**
     * The binder for the event rows; the post rows keep the one given to the constructor.
     */
    public void setImageBinder(LazyImageBinderAsync2 imageBinder) {
        this.imageBinder = imageBinder;
    }

    /**
     * An event row. Besides the common post views (the author line becomes "Event by <name>") it
     * holds the event's own views; it opens the event on click.
     */
    public static class EventHolder extends Holders.BaseHolder implements Holders.StatusHolder {
        /**
         * Two views: index 0 holds the status action and index 1 the "with" part, in the order the
         * parent's status binding expects.
         */
        private final TextView[] status;
        private final TextView location;
        public TextView eventName;
        public RemoteImageView cover;
        public View statusContainer;
        public ImageView statusIcon;
        public View peopleCounter;
        public TextView peopleCount;
        public TextView postsCount;
        public TextView unreadPosts;
        public LinearLayout photos;
        public LinearLayout unreadUsers;

        /**
         * Views of the post row that an event row lacks are passed to the parent as null.
         */
        public EventHolder(View view) {
            super((TextView) view.findViewById(R.id.post_name), (RemoteImageView) view.findViewById(R.id.post_avatar),
                    (ImageView) view.findViewById(R.id.post_avatar_friend),
                    (ImageView) view.findViewById(R.id.post_avatar_updates), null,
                    (TextView) view.findViewById(R.id.post_date), null, null, null, view.findViewById(R.id.post_divider),
                    view.findViewById(R.id.stream_private_marker));
            status = new TextView[] { (TextView) view.findViewById(R.id.post_status_action),
                    (TextView) view.findViewById(R.id.post_status_with) };
            location = (TextView) view.findViewById(R.id.event_location);
            eventName = (TextView) view.findViewById(R.id.event_name);
            cover = (RemoteImageView) view.findViewById(R.id.event_cover);
            statusContainer = view.findViewById(R.id.event_status_container);
            statusIcon = (ImageView) view.findViewById(R.id.event_status_icon);
            peopleCounter = view.findViewById(R.id.event_people_counter);
            peopleCount = (TextView) view.findViewById(R.id.event_people_count);
            postsCount = (TextView) view.findViewById(R.id.event_posts_counter);
            unreadPosts = (TextView) view.findViewById(R.id.event_unread_posts);
            photos = (LinearLayout) view.findViewById(R.id.event_photos_container);
            unreadUsers = (LinearLayout) view.findViewById(R.id.event_avatar_container);
        }

        @Override
        public TextView[] getStatusContainer() {
            return status;
        }

        @Override
        public TextView getLocation() {
            return location;
        }
    }

    /**
     * The event layout id is also the key createHolder checks, so these two methods must name the
     * same layout.
     */
    @Override
    protected int getItemLayout(final int itemViewType) {
        return itemViewType == VIEW_TYPE_EVENT ? R.layout.post_row_event : super.getItemLayout(itemViewType);
    }

    @Override
    protected Holders.BaseHolder createHolder(final int layoutId, final View view) {
        return layoutId == R.layout.post_row_event ? new EventHolder(view) : super.createHolder(layoutId, view);
    }

    /**
     * Rows built by createHolder for the event layout hold an EventHolder as their tag. Any other
     * row gets only the parent's binding.
     */
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        super.bindView(view, context, cursor);
        if (view.getTag() instanceof EventHolder) {
            bindEvent((EventHolder) view.getTag(), cursor);
        }
    }

    /**
     * An event row's name line comes from bindStatusTextEvent and does not read the cursor. Every
     * other row uses the parent's status text.
     */
    @Override
    protected void bindStatusText(final Holders.StatusHolder statusHolder, final Cursor cursor) {
        if (statusHolder instanceof EventHolder) {
            ((EventHolder) statusHolder).name.setText(bindStatusTextEvent(statusHolder), BufferType.SPANNABLE);
        }
        else {
            super.bindStatusText(statusHolder, cursor);
        }
    }

    private void bindEvent(final EventHolder holder, final Cursor cursor) {
        holder.eventName.setText(cursor.getString(eventNameIdx));

        // The event's cover, else the default cover of its kind.
        String cover = cursor.getString(postCoverIdx);
        // An empty or null cover column falls back to a default cover picked by the event's kind,
        // so every event row asks for some image.
        if (TextUtils.isEmpty(cover)) {
            cover = CoverUtils.getDefaultCoverUrl(getResources(), cursor.getInt(kindIdx));
        }
        // When bindImage returns true, the placeholder is put in the view.
        if (imageBinder.bindImage(ImageUtils.getEventStreamCoverUrl(cover), holder.cover)) {
            holder.cover.setImageDrawable(coverPlaceholder);
        }

        // Every status but 2 (not going) counts as attending; 3 is checked in.
        final int myStatus = cursor.getInt(myStatusIdx);
        // For example, status 3 shows the container with icon level 1, status 1 shows it with
        // level 0, and status 2 hides it.
        holder.statusContainer.setVisibility(myStatus != 2 ? View.VISIBLE : View.GONE);
        holder.statusIcon.setImageLevel(myStatus == 3 ? 1 : 0);

        // Before the event the people counter shows who joined, once it started who checked in.
        final long createdAt = cursor.getLong(jsonDateIdx);
        final long start = cursor.getLong(startDateIdx);
        final long end = cursor.getLong(endDateIdx);
        // The event counts as started when Utils.isStarted or Utils.isOld holds for its start, its
        // end and the row's jsonDate value.
        final boolean started = Utils.isStarted(start, end, createdAt) || Utils.isOld(end, createdAt);
        // A started event shows the checked-in count. Otherwise the row shows the accepted count.
        // A result of 0 hides the counter.
        final int people = cursor.getInt(started ? checkedPeopleCountIdx : acceptedPeopleCountIdx);
        holder.peopleCount.setText(String.valueOf(people));
        holder.peopleCounter.setVisibility(people > 0 ? View.VISIBLE : View.GONE);

        // Posts: the total, and "+N" for those not seen yet.
        final int totalPosts = cursor.getInt(totalPostsCountIdx);
        // For example, 10 total and 7 seen shows "10" and "+3". With 7 seen of 7, unread is 0 and
        // the badge hides; it also hides if seen ever exceeds total.
        final int unread = totalPosts - cursor.getInt(seenPostsCountIdx);
        holder.postsCount.setText(String.valueOf(totalPosts));
        holder.postsCount.setVisibility(totalPosts > 0 ? View.VISIBLE : View.GONE);
        holder.unreadPosts.setText("+" + unread);
        holder.unreadPosts.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);

        // Empty slots are skipped, not kept as gaps. For example, if only slots 1 and 3 hold
        // icons, the strip shows two images side by side.
        final int[] photoIdx = { postPhoto1IconIdx, postPhoto2IconIdx, postPhoto3IconIdx, postPhoto4IconIdx,
                postPhoto5IconIdx };
        final List<String> photos = new ArrayList<String>();
        for (int idx : photoIdx) {
            if (!TextUtils.isEmpty(cursor.getString(idx))) {
                photos.add(getImageUrl(cursor.getString(idx), ImageUtils.COMMENT_IMAGE_SCALE));
            }
        }
        // Photos are bound as plain images, sized and spaced by the event stream picture
        // dimensions.
        bindImages(holder.photos, photos, false, R.dimen.event_stream_pictures_size,
                R.dimen.event_stream_pictures_margin);

        // The slots are filled in order; an empty id ends the list.
        final List<String> avatars = new ArrayList<String>();
        for (UnreadUserPostsIdx idx : unreadUsersIdx) {
            // Reading stops at the first slot with a zero id, so slots after it are ignored even
            // if they hold data.
            if (cursor.getLong(idx.idIdx) == 0) {
                break;
            }
            avatars.add(cursor.getString(idx.avatarIdx));
        }
        // Avatars are bound with the avatar call and the user picture dimensions.
        bindImages(holder.unreadUsers, avatars, true, R.dimen.event_stream_user_pictures_size,
                R.dimen.event_stream_user_pictures_margin);
    }

    /**
     * Shows one image per url in the container, reusing its children and creating the missing ones;
     * avatars are rounded. Children past the list are hidden, and an empty list hides the container.
     */
    private void bindImages(final LinearLayout container, final List<String> urls, final boolean avatars,
            final int sizeId, final int marginId) {
        // The same size is used for both width and height, so every image is square.
        final int size = getResources().getDimensionPixelSize(sizeId);
        for (int i = 0; i < urls.size(); i++) {
            // Children are reused by position, so the container must hold only RemoteImageViews.
            RemoteImageView img = (RemoteImageView) container.getChildAt(i);
            // A new view is built and added only when the container has fewer children than urls.
            if (img == null) {
                img = avatars ? new RemoteImageView(context, false, true,
                        getResources().getDimensionPixelSize(R.dimen.img_event_corner)) : new RemoteImageView(context,
                        false);
                RemoteImageView.setupStreamImageParams(img, size, size,
                        getResources().getDimensionPixelSize(marginId));
                container.addView(img);
            }
            // A reused child may have been hidden by a row that had fewer urls, so it is made
            // visible again.
            img.setVisibility(View.VISIBLE);
            if (avatars) {
                imageBinder.bindAvatarAsync(urls.get(i), img);
            }
            else if (imageBinder.bindImage(urls.get(i), img)) {
                img.setImageDrawable(photoPlaceholder);
            }
        }
        // For example, with 4 children and 2 urls, children 0 and 1 are rebound and children 2 and
        // 3 are hidden, not removed, so later rows can reuse them.
        for (int i = urls.size(); i < container.getChildCount(); i++) {
            container.getChildAt(i).setVisibility(View.GONE);
        }
        // With an empty list, the first loop does nothing, every child is hidden and the container
        // itself is gone.
        container.setVisibility(urls.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
