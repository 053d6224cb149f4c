/*
 * Binds each row of a joined cursor of events, owners, places, visit history and up to six joined
 * users into one list item view, with an attend button and tappable avatars. changeCursor hands
 * every non-null cursor to findColumns, which stores the column index of each needed field in the
 * adapter's int fields; bindView reads those indices, so they must match the current cursor before
 * any row is bound. newView builds a Holder once per inflated row and stores it as the view's tag.
 * bindView fills the Holder's per-row state, then calls helpers that set avatar, title, time,
 * place, counters, picture and the strip of joined users. Attend clicks start an
 * EventActionCommand from the Holder, and avatar clicks open a user profile.
 */
package com.quanolor.event.ui.activities.events.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolor.event.ImageCache;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.network.commands.events.EventActionCommand;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;
import com.quanolor.event.ui.activities.user.UserProfileActivity;
import com.quanolor.event.utils.CoverUtils;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.view.RemoteImageView;

public class EventsAdapter extends ScrollableAdapter {

    /**
     * Shared by all Holders as the target of EventActionCommand results. A no-argument Handler
     * uses the looper of the thread that first loads this class, so onReceiveResult runs on that
     * thread.
     */
    private static final Handler handler = new Handler();

    /**
     * Shown in the event picture while a remote image loads.
     */
    protected Drawable eventPlaceHolder;
    protected LazyImageBinderAsync2 imageBinder;
    /**
     * Shown in a joined-user avatar when the binder's bindImage returns true.
     */
    private Drawable avatarPlaceHodler;

    public EventsAdapter(Context context, int layout, LazyImageBinderAsync2 imageBinder) {
        // The third and fourth arguments go to ScrollableAdapter unchanged. No cursor is attached
        // yet, so column indices stay at zero until changeCursor runs findColumns.
        super(context, layout, null, true);
        dateFormat = new DateToDescription(context);
        eventPlaceHolder = getResources().getDrawable(R.drawable.event_img_place_holder);
        this.imageBinder = imageBinder;
        avatarPlaceHodler = getResources().getDrawable(R.drawable.stream_event_photos_placeholder);
    }

    public EventsAdapter(Context context, LazyImageBinderAsync2 binder) {
        this(context, R.layout.event_list_item, binder);
    }

    public void setImageBinder(LazyImageBinderAsync2 binder) {
        this.imageBinder = binder;
    }

    public LazyImageBinderAsync2 getImageBinder() {
        return imageBinder;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is the Holder that newView attached, so this only works for views made by this
        // adapter's newView.
        Holder holder = (Holder) view.getTag();
        bindView(cursor, holder);
    }

    /**
     * Reads every per-row value from the cursor through the indices set by findColumns and stores
     * them in the Holder before the helpers run, because bindTitle and bindAvatar read
     * holder.attended.
     */
    protected void bindView(Cursor c, Holder holder) {
        long postId = c.getLong(postIdIdx);
        boolean isPrivate = c.getShort(publicIdx) != 1;
        // The updates dot shows only when the row has no last-visit time and the event belongs to
        // someone other than the stored current user.
        boolean isUpdated = c.isNull(visitHistoryTimeIdx) && c.getLong(userIdIdx) != Storage.getUserLongId(getContext());

        int kind = c.getInt(kindIdx);

        long startTime = c.getLong(startDateIdx);
        long endTime = c.getLong(endDateIdx);
        long createTime = c.getLong(dateIdx);
        // A start date of 0 means none is set, so the time label falls back to the creation time.
        long time = startTime != 0 ? startTime : createTime;

        boolean started = Utils.isStarted(startTime, endTime, createTime);
        boolean isOld = Utils.isOld(endTime, createTime);

        holder.postId = postId;
        holder.attended = c.getShort(myStatusIdx) != 2;// every status except 2 counts as attending
        holder.useCheckin = started || isOld;
        holder.isChecked = c.getShort(myStatusIdx) == 3;// checked state
        holder.remotePostId = c.getLong(postPostIdIdx);
        holder.userId = c.getLong(userIdIdx);
        // Rebinding clears any in-flight attend request flag, so a recycled row accepts a new tap
        // even if an earlier command has not reported back yet.
        holder.isAction = false;

        bindAvatar(c, holder, postId, isPrivate, isUpdated, kind);
        bindTitle(c, holder, isPrivate);
        bindTime(c, holder, started, isOld, time);
        bindPlace(c, holder);

        String owner = c.getString(userNameIdx);
        setOrHide(owner, holder.owner);

        bindStats(c, holder, started, isOld);
        bindImage(c, holder, kind);
        // Only events that have neither started nor ended show the joined-user strip. Otherwise
        // the strip is hidden and the stats and owner blocks return.
        if (!started && !isOld) {
            bindJoinUser(holder, c);
        } else {
            showAcceptedUsers(holder, false);
        }
    }

    /**
     * Picks the first non-empty source in this order: item images 1 to 3, the event cover, then a
     * map image URL from the place coordinates. If all are empty, a rounded built-in icon for the
     * event kind is used.
     */
    private void bindImage(Cursor c, Holder holder, int kind) {
        String img = c.getString(postImage1IconIdx);
        if (TextUtils.isEmpty(img)) {
            img = c.getString(postImage2IconIdx);
        }
        if (TextUtils.isEmpty(img)) {
            img = c.getString(postImage3IconIdx);
        }
        //add cover
        if (TextUtils.isEmpty(img)) {
            img = c.getString(postCoverIdx);
        }
        if (TextUtils.isEmpty(img)) {
            float lat = c.getFloat(placeLatIdx);
            float lon = c.getFloat(placeLonIdx);
            // Both coordinates must be nonzero, so a place exactly on the equator or the prime
            // meridian gets no map image.
            if (lat != 0 && lon != 0) {
                img = ImageUtils.getGoogleUrl(lat, lon);
            }
        }
        if (!TextUtils.isEmpty(img)) {
            ImageCache.ImageCacheTag tag = holder.eventImg.getCacheTag();
            // Rebinding the same row with the same URL skips both the placeholder reset and the
            // new load, so scrolling does not make a loaded picture flicker.
            if (tag == null || tag.url == null || !tag.url.equals(img)) {
                holder.eventImg.setImageDrawable(eventPlaceHolder);
                getImageBinder().bindImageNotAsync(ImageUtils.getEventRoundedImage(img), holder.eventImg);
            }
        } else {
            holder.eventImg.setImageDrawable(getResources().getDrawable(CoverUtils.getCoverRoundedIconResId(kind)));
        }
    }

    /**
     * Fills three counters. Each one shows "+n" for items added since the last visit when a visit
     * time exists, or the plain total otherwise. A null or empty string hides the counter and its
     * icon.
     */
    private void bindStats(Cursor c, Holder holder, boolean started, boolean isOld) {
        int count;
        String countStr;

        long visitTime = c.getLong(visitHistoryTimeIdx);

        // Events that have started or ended count checked-in people; upcoming events count
        // accepted people. The same choice picks the column for the total below.
        count = c.getInt(started || isOld ? visitHistoryCheckedUsersCountIdx : visitHistoryAcceptedUsersCountIdx);
        countStr = null;
        int total = c.getInt(started || isOld ? checkedPeopleCountIdx : acceptedPeopleCountIdx);
        // For example, with a visit time, total 10 and seen count 7, the label is "+3". With seen
        // count 10 or more, or no visit time, it is "10". With total 0 the counter is hidden.
        if (visitTime == 0 || total == 0 || count >= total) {
            if (total != 0) {
                countStr = String.valueOf(total);
            }
        } else {
            countStr = "+" + String.valueOf(total - count);
        }
        setOrHide(countStr, holder.peopleCount, holder.peopleCountImg);

        // The plain photo count comes from the post's item count, not from the visit-history total
        // used for the "+n" case.
        count = c.getInt(imageCountIdx);

        total = c.getInt(visitHistoryPhotoTotlaCountIdx);
        int sow = c.getInt(visitHistoryPhotoSowCountIdx);
        int newItemsCount = total - sow;
        String itemCountStr = null;
        // With total 8 and seen 5 after a visit, the label is "+3". If the difference is 0 or
        // negative, the plain item count shows, or nothing when that count is 0.
        if (visitTime != 0 && newItemsCount > 0) {
            itemCountStr = "+" + String.valueOf(newItemsCount);
        } else {
            if (count != 0) {
                itemCountStr = String.valueOf(count);
            }
        }
        setOrHide(itemCountStr, holder.photoCount, holder.photoCountImg);

        // Comments use the visit-history total for both the "+n" case and the plain count.
        total = c.getInt(visitHistoryPostsTotlaCountIdx);
        sow = c.getInt(visitHistoryPostsSowCountIdx);
        newItemsCount = total - sow;
        countStr = null;
        if (visitTime != 0 && newItemsCount > 0) {
            countStr = "+" + String.valueOf(newItemsCount);
        } else {
            if (total != 0) {
                countStr = String.valueOf(total);
            }
        }
        setOrHide(countStr, holder.commentCount, holder.commentCountImg);
    }

    /**
     * Tries the place name first, then its address, then the free-text place string stored on the
     * post. The label is hidden if all three are empty.
     */
    private void bindPlace(Cursor c, Holder holder) {
        String place = c.getString(namePlaceIdx);
        if (TextUtils.isEmpty(place)) {
            place = c.getString(addressPlaceIdx);
        }
        if (TextUtils.isEmpty(place)) {
            place = c.getString(placeStringIdx);
        }
        setOrHide(place, holder.placeInfo);
    }

    private void bindTime(Cursor c, Holder holder, boolean started, boolean isOld, long time) {
        if (started) {
            holder.startedImg.setVisibility(View.VISIBLE);
        } else {
            holder.startedImg.setVisibility(View.GONE);
        }
        String format = dateFormat.dateFormatTimeOnly(time);
        // In 12-hour mode the last two characters of the formatted time go into the separate am/pm
        // view. For example, "7:30 PM" gives "7:30 " and "PM". Layouts without that view get the
        // whole string in the time view.
        if (dateFormat.isAmPm() && format.length() > 2 && holder.amPm != null) {
            String amPm = format.substring(format.length() - 2);
            format = format.substring(0, format.length() - 2);
            holder.time.setText(format);
            holder.amPm.setVisibility(View.VISIBLE);
            holder.amPm.setText(amPm);
        } else {
            holder.time.setText(format);
            if (holder.amPm != null) {
                holder.amPm.setVisibility(View.GONE);
            }
        }
    }

    private void bindTitle(Cursor c, Holder holder, boolean isPrivate) {
        holder.privateImg.setVisibility(isPrivate ? View.VISIBLE : View.GONE);

        String name = c.getString(eventNameIds);
        holder.title.setText(name);
        // holder.attended has already been set by bindView for this row.
        if (holder.attended) {
            holder.title.setTextColor(getResources().getColor(R.color.event_title_active));
        } else {
            holder.title.setTextColor(getResources().getColor(R.color.event_title_normal));
        }
    }

    private void bindAvatar(Cursor c, Holder holder, long postId, boolean isPrivate, boolean isUpdated, int kind) {
        holder.updatesIndicator.setVisibility(isUpdated ? View.VISIBLE : View.GONE);

        getImageBinder().bindAvatar(c.getString(avatarIdx), holder.avatar);
        // Level 1 draws the attending state and level 0 the not-attending state. The post id tag
        // identifies the row's button.
        holder.willGo.setImageLevel(holder.attended ? 1 : 0);
        holder.willGo.setTag(postId);

        holder.eventType.setImageLevel(getEventTypeImageLevel(kind, isPrivate));
    }

    /**
     * The joined-user strip and the stats and owner blocks take turns: showing one hides the
     * other.
     */
    private void showAcceptedUsers(Holder holder, boolean show) {
        holder.userContainer.setVisibility(show ? View.VISIBLE : View.GONE);

        holder.statBlock.setVisibility(show ? View.GONE : View.VISIBLE);
        holder.ownerBlock.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows up to max avatars from the six joined-user column slots, stopping at the first slot
     * whose id is 0. When more people accepted than there are slots, the last child of the
     * container becomes a "+n" counter.
     */
    private void bindJoinUser(Holder holder, Cursor c) {
        int actualCount = c.getInt(acceptedPeopleCountIdx);

        int width = (int) getResources().getDimension(R.dimen.event_join_user_avatar);
        int padding = (int) getResources().getDimension(R.dimen.event_join_user_avatar_margin);

        // With 6 or fewer accepted, up to all six slots can show. Otherwise, if more than 6 extra
        // people remain, only 3 avatars show, else 4. For example, 10 accepted gives 4 avatars and
        // "+6", and 15 accepted gives 3 avatars and "+12".
        int max = joinUsersIdx.length;
        if (actualCount > joinUsersIdx.length) {
            int needMore = actualCount - joinUsersIdx.length;
            max = needMore > 6 ? 3 : 4;
        }

        // the last child of the container is the "more users" counter, avatars go before it
        int i;
        for (i = 0; i < max; ++i) {
            JoinUserIdx userIdx = joinUsersIdx[i];
            long id = c.getLong(userIdx.idIdx);
            String avatar = c.getString(userIdx.avatarIdx);
            if (id != 0) {
                // The number of avatar children is childCount minus 1, excluding the counter. A
                // new avatar is inserted just before the counter whenever slot i has no child yet,
                // so child i is always an avatar by the next line.
                if (holder.userContainer.getChildCount() - 1 < i + 1) {
                    RemoteImageView img = new RemoteImageView(getContext(), false);
                    RemoteImageView.setupStreamImageParams(img, width, width, padding, null, 0);
                    img.setOnClickListener(usersListener);
                    holder.userContainer.addView(img, holder.userContainer.getChildCount() - 1);
                }
                RemoteImageView img = (RemoteImageView) holder.userContainer.getChildAt(i);
                img.setVisibility(View.VISIBLE);
                // Images come from the joined user's avatar URL via getAvatar4Join. The
                // placeholder replaces the image only when bindImage returns true.
                if (getImageBinder().bindImage(ImageUtils.getAvatar4Join(avatar), img)) {
                    img.setImageDrawable(avatarPlaceHodler);
                }
                // usersListener reads this Long tag to open the right profile.
                img.setTag(id);
            } else {
                break;
            }
        }

        boolean hasUsers = i != 0;
        showAcceptedUsers(holder, hasUsers);

        // The counter shows only when the loop filled all max slots without hitting an empty id
        // and the accepted count is above six.
        boolean hasMore = i == max;
        hasMore = hasMore && actualCount > joinUsersIdx.length;

        int size = holder.userContainer.getChildCount();
        // Without a counter, the loop below also hides the last child. With one, it stops just
        // before it.
        size = size - (hasMore ? 1 : 0);
        for (; i < size; ++i) {
            View child = holder.userContainer.getChildAt(i);
            if (child != null) {
                child.setVisibility(View.GONE);
            }
        }
        if (hasMore) {
            // The number shown is the accepted count minus the avatars drawn, so the avatars and
            // the counter together add up to actualCount.
            holder.moreJoinUsers.setText("+" + (actualCount - max));
            holder.userContainer.getChildAt(holder.userContainer.getChildCount() - 1).setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty or null text hides the view and every related view but leaves the old text in
     * place. A non-empty text is set and makes them all visible.
     */
    protected void setOrHide(String text, TextView textView, View... relatedViews) {
        int visibility = View.GONE;
        if (!TextUtils.isEmpty(text)) {
            visibility = View.VISIBLE;
        }
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
        }
        textView.setVisibility(visibility);
        if (relatedViews != null) {
            for (View v : relatedViews) {
                v.setVisibility(visibility);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = super.newView(context, cursor, parent);
        // The listener is read only when a view is created, so calling setOnItemClickListener
        // later affects only rows inflated after the call.
        if (onItemClickListener != null) {
            v.setOnClickListener(onItemClickListener);
        }
        Holder holder = new Holder();
        holder.startedImg = (ImageView) v.findViewById(R.id.started);
        holder.avatar = (RemoteImageView) v.findViewById(R.id.avatar);
        holder.updatesIndicator = v.findViewById(R.id.avatar_updates);

        holder.willGo = (ImageButton) v.findViewById(R.id.will_go);
        holder.time = (TextView) v.findViewById(R.id.event_time);
        holder.amPm = (TextView) v.findViewById(R.id.event_time_am_pm);
        holder.eventImg = (RemoteImageView) v.findViewById(R.id.event_img);
        holder.eventType = (ImageView) v.findViewById(R.id.event_type);

        holder.title = (TextView) v.findViewById(R.id.title);
        holder.placeInfo = (TextView) v.findViewById(R.id.place_info);
        holder.privateImg = (ImageView) v.findViewById(R.id.private_icon);
        holder.owner = (TextView) v.findViewById(R.id.event_owner);

        holder.ownerBlock = v.findViewById(R.id.owner_block);
        holder.peopleCountImg = (ImageView) v.findViewById(R.id.people_count_img);
        holder.peopleCount = (TextView) v.findViewById(R.id.people_count);
        holder.photoCountImg = (ImageView) v.findViewById(R.id.photo_count_img);
        holder.photoCount = (TextView) v.findViewById(R.id.photo_count);
        holder.commentCountImg = (ImageView) v.findViewById(R.id.comments_count_img);
        holder.commentCount = (TextView) v.findViewById(R.id.comments_count);

        holder.userContainer = (LinearLayout) v.findViewById(R.id.join_users_container);
        holder.statBlock = v.findViewById(R.id.stat_block);
        holder.moreJoinUsers = (TextView) v.findViewById(R.id.users_more_count);

        // Must run after willGo and avatar are looked up, because bind attaches click listeners to
        // them.
        holder.bind();

        v.setTag(holder);
        return v;
    }

    @Override
    public void onScrollStateChanged(int scrollState) {
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // A null cursor is ignored: the adapter keeps its previous cursor and column indices.
        if (cursor != null) {
            super.changeCursor(cursor);

            // The indices are recomputed for the new cursor's column layout, which every later
            // bindView depends on.
            findColumns(cursor);
        }
    }

    /**
     * Caches the row's views and the per-row values that bindView copies from the cursor, which
     * its click listeners read when tapped. One instance lives as the tag of each row view.
     */
    public class Holder implements PostIdHolder {
        ImageView startedImg;
        RemoteImageView avatar;
        ImageButton willGo;
        TextView time;
        TextView amPm;
        TextView owner;

        RemoteImageView eventImg;
        ImageView eventType;

        ImageView privateImg;
        TextView title;
        TextView placeInfo;

        View ownerBlock;
        ImageView peopleCountImg;
        TextView peopleCount;
        ImageView photoCountImg;
        TextView photoCount;
        ImageView commentCountImg;
        TextView commentCount;
        View statBlock;

        View updatesIndicator;

        LinearLayout userContainer;
        TextView moreJoinUsers;

        long postId;
        long remotePostId;
        boolean attended;
        boolean useCheckin;
        boolean isChecked;
        long userId;

        boolean isAction;


        private View.OnClickListener avatarListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                UserProfileActivity.start(getContext(), userId);
            }
        };

        private View.OnClickListener attendEvent = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A tap does nothing once the event uses check-in (started or ended), while an
                // earlier request is still running, or when the user is already checked in (status
                // 3).
                if (!useCheckin && !isAction && !isChecked) {
                    isAction = true;
                    // An attending user sends REJECT and a non-attending user sends ACCEPT.
                    // isAction blocks repeat taps until the result arrives or the row is rebound.
                    new EventActionCommand(postId, (attended
                            ? EventActionCommand.EventActionMode.REJECT
                            : EventActionCommand.EventActionMode.ACCEPT), new ResultReceiver(handler) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            isAction = false;
                        }
                    }).start(getContext());
                }
            }
        };

        /**
         * Each Holder takes two successive values from the shared static counter, so serial and
         * avatarSerial differ from each other and from every other Holder's pair.
         */
        final int serial = ++serialCounter;
        final int avatarSerial = ++serialCounter;

        public void bind() {
            willGo.setOnClickListener(attendEvent);
            avatar.setOnClickListener(avatarListener);
        }

        @Override
        public long getPostId() {
            return postId;
        }

        @Override
        public long getRemoteId() {
            return remotePostId;
        }
    }

    protected static int serialCounter = 0;

    protected DateToDescription dateFormat;

    /**
     * Holds the cursor column indices for one joined user's id and avatar. findColumns fills one
     * per slot.
     */
    private static class JoinUserIdx {
        int idIdx;
        int avatarIdx;
    }

    protected int userIdIdx;
    protected int postIdIdx;
    protected int postPostIdIdx;
    protected int dateIdx;
    protected int updatedAtIdx;
    protected int eventNameIds;
    protected int startDateIdx;
    protected int endDateIdx;
    protected int userNameIdx;
    protected int namePlaceIdx;
    protected int addressPlaceIdx;
    protected int placeStringIdx;
    protected int placeLatIdx;
    protected int placeLonIdx;
    protected int avatarIdx;
    protected int kindIdx;
    protected int actualCommentsIdx;
    protected int imageCountIdx;
    protected int acceptedPeopleCountIdx;
    protected int checkedPeopleCountIdx;
    protected int isEventIdx;
    protected int myStatusIdx;
    protected int publicIdx;
    protected int postCoverIdx;

    protected int postItem1TypeIdx;
    protected int postImage1IconIdx;
    protected int postItem2TypeIdx;
    protected int postImage2IconIdx;
    protected int postItem3TypeIdx;
    protected int postImage3IconIdx;

    protected int visitHistoryTimeIdx;
    protected int visitHistoryCommentsCountIdx;
    protected int visitHistoryItemsCountIdx;
    protected int visitHistoryAcceptedUsersCountIdx;
    protected int visitHistoryCheckedUsersCountIdx;
    protected int visitHistoryPhotoTotlaCountIdx;
    protected int visitHistoryPhotoSowCountIdx;
    protected int visitHistoryPostsTotlaCountIdx;
    protected int visitHistoryPostsSowCountIdx;

    /**
     * Six slots, filled in order by findColumns. Their count sets the avatar limit and the "+n"
     * rules in bindJoinUser.
     */
    private JoinUserIdx[] joinUsersIdx = new JoinUserIdx[]{
            new JoinUserIdx(), new JoinUserIdx(), new JoinUserIdx(),
            new JoinUserIdx(), new JoinUserIdx(), new JoinUserIdx()
    };

    /**
     * Gives callers the local post id and the remote post id of the row a Holder is bound to.
     */
    public static interface PostIdHolder {
        public long getPostId();

        public long getRemoteId();
    }

    /**
     * Private meetups and private parties get their own resource levels. Any other type outside
     * the range from some_public to coffee_private falls back to the generic public or private
     * level. Types inside that range map to themselves.
     */
    protected int getEventTypeImageLevel(int type, boolean isPrivate) {
        int level;
        int some_public = getResources().getInteger(R.integer.event_type_some_public);
        int some_private = getResources().getInteger(R.integer.event_type_some_private);
        int coffee_private = getResources().getInteger(R.integer.event_type_coffee_private);
        int meetup = getResources().getInteger(R.integer.event_type_meetup);
        int party = getResources().getInteger(R.integer.event_type_party);
        level = type;
        if (isPrivate && type == meetup) {
            level = getResources().getInteger(R.integer.event_type_meetup_private);
        } else
            if (isPrivate && type == party) {
                level = getResources().getInteger(R.integer.event_type_party_private);
            } else
                if (type < some_public || type > coffee_private) {
                    level = isPrivate ? some_private : some_public;
                }
                else {
                    level = type;
                }
        return level;
    }

    protected void findColumns(Cursor c) {
        if (c != null) {
            // Looks up columns by table and column name, because several joined tables share names
            // such as "type" and "image".
            MultiTableColumnMap columnMap = new MultiTableColumnMap(c);
            userIdIdx = columnMap.getColumnIndex("posts", "user_id");
            postIdIdx = columnMap.getColumnIndex("posts", "_id");
            postPostIdIdx = columnMap.getColumnIndex("posts", "post_id");
            eventNameIds = columnMap.getColumnIndex("posts", "event_name");
            dateIdx = columnMap.getColumnIndex("posts", "created_at");

            startDateIdx = columnMap.getColumnIndex("posts", "start_date");
            endDateIdx = columnMap.getColumnIndex("posts", "end_date");

            userNameIdx = columnMap.getColumnIndex("users_table", "full_name");
            namePlaceIdx = columnMap.getColumnIndex("places_table", "name");
            addressPlaceIdx = columnMap.getColumnIndex("places_table", "address");
            placeStringIdx = columnMap.getColumnIndex("posts", "place_string");
            avatarIdx = columnMap.getColumnIndex("users_table", "avatar");
            kindIdx = columnMap.getColumnIndex("posts", "kind");
            actualCommentsIdx = columnMap.getColumnIndex("posts", "_local_comments_count");
            imageCountIdx = columnMap.getColumnIndex("posts", "_item_count");
            acceptedPeopleCountIdx = columnMap.getColumnIndex("posts", "accepted_user_count");
            checkedPeopleCountIdx = columnMap.getColumnIndex("posts", "event_checked_user_count");
            updatedAtIdx = columnMap.getColumnIndex("posts", "updated_at");
            isEventIdx = columnMap.getColumnIndex("posts", "is_event");
            myStatusIdx = columnMap.getColumnIndex("posts", "event_my_status");
            publicIdx = columnMap.getColumnIndex("posts", "is_public");
            postCoverIdx = columnMap.getColumnIndex("posts", "event_cover");
            // Latitude and longitude are looked up by bare column name on the cursor itself rather
            // than through the table map.
            placeLatIdx = c.getColumnIndex("latitude");
            placeLonIdx = c.getColumnIndex("longitude");

            postItem1TypeIdx = columnMap.getColumnIndex("post_img1", "type");
            postImage1IconIdx = columnMap.getColumnIndex("post_img1", "image");
            postItem2TypeIdx = columnMap.getColumnIndex("post_img2", "type");
            postImage2IconIdx = columnMap.getColumnIndex("post_img2", "image");
            postItem3TypeIdx = columnMap.getColumnIndex("post_img3", "type");
            postImage3IconIdx = columnMap.getColumnIndex("post_img3", "image");

            visitHistoryTimeIdx = columnMap.getColumnIndex("user_visit_history_table", "last_visit_time");
            visitHistoryCommentsCountIdx = columnMap.getColumnIndex("user_visit_history_table", "comments_count");
            visitHistoryItemsCountIdx = columnMap.getColumnIndex("user_visit_history_table", "items_count");
            visitHistoryAcceptedUsersCountIdx = columnMap.getColumnIndex("user_visit_history_table", "accepted_users_count");
            visitHistoryCheckedUsersCountIdx = columnMap.getColumnIndex("user_visit_history_table", "checked_users_count");
            visitHistoryPhotoTotlaCountIdx = columnMap.getColumnIndex("user_visit_history_table", "events_photo_total_count");
            visitHistoryPhotoSowCountIdx = columnMap.getColumnIndex("user_visit_history_table", "events_photo_sow_count");
            visitHistoryPostsTotlaCountIdx = columnMap.getColumnIndex("user_visit_history_table", "events_total_count");
            visitHistoryPostsSowCountIdx = columnMap.getColumnIndex("user_visit_history_table", "events_sow_count");

            // Each joined-user table supplies one slot's id and avatar columns, in order, for
            // slots 0 to 5.
            joinUsersIdx[0].idIdx = columnMap.getColumnIndex("event_join_user1", "event_user1_id");
            joinUsersIdx[0].avatarIdx = columnMap.getColumnIndex("event_join_user1", "event_user1_avatar");
            joinUsersIdx[1].idIdx = columnMap.getColumnIndex("event_join_user2", "event_user2_id");
            joinUsersIdx[1].avatarIdx = columnMap.getColumnIndex("event_join_user2", "event_user2_avatar");
            joinUsersIdx[2].idIdx = columnMap.getColumnIndex("event_join_user3", "event_user3_id");
            joinUsersIdx[2].avatarIdx = columnMap.getColumnIndex("event_join_user3", "event_user3_avatar");
            joinUsersIdx[3].idIdx = columnMap.getColumnIndex("event_join_user4", "event_user4_id");
            joinUsersIdx[3].avatarIdx = columnMap.getColumnIndex("event_join_user4", "event_user4_avatar");
            joinUsersIdx[4].idIdx = columnMap.getColumnIndex("event_join_user5", "event_user5_id");
            joinUsersIdx[4].avatarIdx = columnMap.getColumnIndex("event_join_user5", "event_user5_avatar");
            joinUsersIdx[5].idIdx = columnMap.getColumnIndex("event_join_user6", "event_user6_id");
            joinUsersIdx[5].avatarIdx = columnMap.getColumnIndex("event_join_user6", "event_user6_avatar");
        }
    }

    protected View.OnClickListener onItemClickListener;

    public void setOnItemClickListener(View.OnClickListener listener) {
        onItemClickListener = listener;
    }

    private View.OnClickListener usersListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the Long id that bindJoinUser set on this avatar. The cast fails if a
            // view without that tag is wired to this listener.
            long userId = (Long) v.getTag();
            UserProfileActivity.start(getContext(), userId);
        }
    };

}
