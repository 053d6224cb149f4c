/*
 * Holds the views of each post layout so they are looked up once and then rebound by their users.
 * BaseHolder keeps the views every row has as public fields, and PostHolder adds status, location,
 * text, text container and recent comments behind the StatusHolder, TextHolder and CommentsHolder
 * getters. PhotoBlockHolder adds two thumbnail rows and a "more" count and label through
 * ItemsHolder, and GeneralHolder extends it with an action object line and a zero-post flag.
 * Constructors only store the references they are given, and each subclass takes its views in its
 * own order before forwarding them to PostHolder's.
 */
package com.quanolor.event.ui.activities.streams;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolor.event.utils.view.RemoteImageView;

/**
 * View holders of the post rows (PostStreamAdapter) and of the post details screen. They only keep
 * the views; all binding is done by their users. A row's capabilities are the interfaces its
 * holder implements.
 */
public final class Holders {

    /**
     * Never instantiated; the class only groups the nested holder types.
     */
    private Holders() {
    }

    /**
     * Views every post row has. emotion and actionIcon may be null; id and remoteId are the post
     * bound last.
     */
    public static class BaseHolder {
        /**
         * Not set by the constructor, so id and remoteId stay 0 until the binder writes them.
         */
        public long id;
        public long remoteId;
        public TextView name;
        public RemoteImageView avatar;
        public ImageView avatarFriend;
        public ImageView avatarUpdates;
        public ImageView actionIcon;
        public ImageView emotion;
        public TextView date;
        public TextView likes;
        public TextView comments;
        public View divider;
        public View privateMarker;

        /**
         * Stores every reference as given, without null checks; note that date comes before
         * emotion here, unlike the field order.
         */
        public BaseHolder(TextView name, RemoteImageView avatar, ImageView avatarFriend, ImageView avatarUpdates,
                ImageView actionIcon, TextView date, ImageView emotion, TextView likes, TextView comments, View divider,
                View privateMarker) {
            this.name = name;
            this.avatar = avatar;
            this.avatarFriend = avatarFriend;
            this.avatarUpdates = avatarUpdates;
            this.actionIcon = actionIcon;
            this.date = date;
            this.emotion = emotion;
            this.likes = likes;
            this.comments = comments;
            this.divider = divider;
            this.privateMarker = privateMarker;
        }
    }

    /**
     * Implemented by PostHolder, and so by every concrete holder in this class.
     */
    public interface StatusHolder {
        /** [0] the action (entity) line, [1] the "with" line. */
        TextView[] getStatusContainer();

        TextView getLocation();
    }

    public interface TextHolder {
        TextView getText();

        View getTextContainer();
    }

    /**
     * Among these holders, only PhotoBlockHolder and its subclass GeneralHolder provide it;
     * CheckinHolder, QuoteHolder and MediaHolder do not.
     */
    public interface ItemsHolder {
        LinearLayout getImagesFirstRowContainer();

        LinearLayout getImagesSecondRowContainer();

        TextView getMorePhotosCount();

        TextView getMorePhotosLabel();
    }

    /**
     * Implemented through PostHolder; the returned view creates and reuses its comment rows
     * itself.
     */
    public interface CommentsHolder {
        PostCommentsView getRecentComments();
    }

    /**
     * Status, text and recent comments: what all the post layouts share.
     */
    public abstract static class PostHolder extends BaseHolder implements StatusHolder, TextHolder, CommentsHolder {
        /**
         * The caller's array is kept by reference, so the holder and the caller share it and its
         * length is whatever the caller built.
         */
        private final TextView[] status;
        private final TextView location;
        private final TextView text;
        private final View textContainer;
        private final PostCommentsView recentComments;

        /**
         * Package-private, so every PostHolder subclass must live in this package. Many parameters
         * are TextView or View, so a swapped argument still compiles and binds the wrong view.
         */
        PostHolder(TextView name, RemoteImageView avatar, ImageView avatarFriend, ImageView avatarUpdates,
                ImageView actionIcon, TextView location, TextView date, TextView text, ImageView emotion,
                TextView likes, TextView comments, TextView[] status, View textContainer, View divider,
                PostCommentsView recentComments, View privateMarker) {
            super(name, avatar, avatarFriend, avatarUpdates, actionIcon, date, emotion, likes, comments, divider,
                    privateMarker);
            this.status = status;
            this.location = location;
            this.text = text;
            this.textContainer = textContainer;
            this.recentComments = recentComments;
        }

        @Override
        public TextView[] getStatusContainer() {
            return status;
        }

        @Override
        public TextView getLocation() {
            return location;
        }

        @Override
        public TextView getText() {
            return text;
        }

        @Override
        public View getTextContainer() {
            return textContainer;
        }

        @Override
        public PostCommentsView getRecentComments() {
            return recentComments;
        }
    }

    /** Layout post_row_checkin. */
    public static class CheckinHolder extends PostHolder {
        /**
         * Takes textContainer and text last and passes them on in PostHolder's order. For example,
         * text, the final argument here, becomes PostHolder's eighth argument.
         */
        public CheckinHolder(TextView name, RemoteImageView avatar, ImageView avatarFriend, ImageView avatarUpdates,
                ImageView actionIcon, TextView location, TextView date, ImageView emotion, TextView likes,
                TextView comments, TextView[] status, View divider, PostCommentsView recentComments,
                View privateMarker, View textContainer, TextView text) {
            super(name, avatar, avatarFriend, avatarUpdates, actionIcon, location, date, text, emotion, likes,
                    comments, status, textContainer, divider, recentComments, privateMarker);
        }
    }

    /** Layout post_row_quote. */
    public static class QuoteHolder extends PostHolder {
        /**
         * Takes its arguments in exactly PostHolder's order and forwards them unchanged.
         */
        public QuoteHolder(TextView name, RemoteImageView avatar, ImageView avatarFriend, ImageView avatarUpdates,
                ImageView actionIcon, TextView location, TextView date, TextView text, ImageView emotion,
                TextView likes, TextView comments, TextView[] status, View textContainer, View divider,
                PostCommentsView recentComments, View privateMarker) {
            super(name, avatar, avatarFriend, avatarUpdates, actionIcon, location, date, text, emotion, likes,
                    comments, status, textContainer, divider, recentComments, privateMarker);
        }
    }

    /** Layout post_row_media; mediaImage shows what is watched, listened to or read. */
    public static class MediaHolder extends PostHolder {
        /**
         * A public field set once by the constructor, not exposed through any interface, so only
         * code that knows the MediaHolder type reaches it.
         */
        public ImageView mediaImage;

        /**
         * Like CheckinHolder, takes textContainer and text last; mediaImage sits between divider
         * and recentComments.
         */
        public MediaHolder(TextView name, RemoteImageView avatar, ImageView avatarFriend, ImageView avatarUpdates,
                ImageView actionIcon, TextView location, TextView date, ImageView emotion, TextView likes,
                TextView comments, TextView[] status, View divider, ImageView mediaImage,
                PostCommentsView recentComments, View privateMarker, View textContainer, TextView text) {
            super(name, avatar, avatarFriend, avatarUpdates, actionIcon, location, date, text, emotion, likes,
                    comments, status, textContainer, divider, recentComments, privateMarker);
            this.mediaImage = mediaImage;
        }
    }

    /** Layout post_row_photos: a post with up to two rows of attached item thumbnails. */
    public static class PhotoBlockHolder extends PostHolder implements ItemsHolder {
        private final LinearLayout imagesFirstRow;
        private final LinearLayout imagesSecondRow;
        private final TextView morePhotosCount;
        private final TextView morePhotosLabel;

        /**
         * Takes recentComments before status, the reverse of PostHolder's order, and privateMarker
         * last after the photo views.
         */
        public PhotoBlockHolder(TextView name, RemoteImageView avatar, ImageView avatarFriend,
                ImageView avatarUpdates, ImageView actionIcon, TextView location, TextView date, TextView text,
                ImageView emotion, TextView likes, TextView comments, PostCommentsView recentComments,
                TextView[] status, View textContainer, View divider, LinearLayout imagesFirstRow,
                LinearLayout imagesSecondRow, TextView morePhotosCount, TextView morePhotosLabel,
                View privateMarker) {
            // The arguments are rearranged here into PostHolder's order: status, textContainer,
            // divider, recentComments, privateMarker.
            super(name, avatar, avatarFriend, avatarUpdates, actionIcon, location, date, text, emotion, likes,
                    comments, status, textContainer, divider, recentComments, privateMarker);
            // The four photo views are final and reachable only through the ItemsHolder getters.
            this.imagesFirstRow = imagesFirstRow;
            this.imagesSecondRow = imagesSecondRow;
            this.morePhotosCount = morePhotosCount;
            this.morePhotosLabel = morePhotosLabel;
        }

        @Override
        public LinearLayout getImagesFirstRowContainer() {
            return imagesFirstRow;
        }

        @Override
        public LinearLayout getImagesSecondRowContainer() {
            return imagesSecondRow;
        }

        @Override
        public TextView getMorePhotosCount() {
            return morePhotosCount;
        }

        @Override
        public TextView getMorePhotosLabel() {
            return morePhotosLabel;
        }
    }

    /**
     * Layouts post_row_general and post_row_zero. actionObject sits alone in a container that is
     * shown or hidden with it. A zero post stands for an event and opens like one.
     */
    public static class GeneralHolder extends PhotoBlockHolder {
        /**
         * Public and assigned only by the constructor; the binder shows or hides its container
         * along with it.
         */
        public TextView actionObject;
        /**
         * Defaults to false and is never set by the constructor, so it keeps the value of the last
         * setZeroPost call.
         */
        private boolean zeroPost;

        /**
         * Takes PhotoBlockHolder's arguments in its order and appends actionObject at the end.
         */
        public GeneralHolder(TextView name, RemoteImageView avatar, ImageView avatarFriend, ImageView avatarUpdates,
                ImageView actionIcon, TextView location, TextView date, TextView text, ImageView emotion,
                TextView likes, TextView comments, PostCommentsView recentComments, TextView[] status,
                View textContainer, View divider, LinearLayout imagesFirstRow, LinearLayout imagesSecondRow,
                TextView morePhotosCount, TextView morePhotosLabel, View privateMarker, TextView actionObject) {
            super(name, avatar, avatarFriend, avatarUpdates, actionIcon, location, date, text, emotion, likes,
                    comments, recentComments, status, textContainer, divider, imagesFirstRow, imagesSecondRow,
                    morePhotosCount, morePhotosLabel, privateMarker);
            this.actionObject = actionObject;
        }

        public boolean isZeroPost() {
            return zeroPost;
        }

        /**
         * The flag is not reset anywhere in this class, so a binder that passes false for ordinary
         * posts keeps a reused holder from carrying over an earlier true.
         */
        public void setZeroPost(boolean zeroPost) {
            this.zeroPost = zeroPost;
        }
    }
}
