package com.quanolor.event.network.commands;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

/**
 * The rating started from the screens through ThreadPoolService (the offline playback runs
 * RatingCommand inline). Observers of URI_NOTIFICATION_BASE/<local id> hear every rating change.
 */
public class AsyncRatingCommand extends RatingCommand {

    public static final Uri URI_NOTIFICATION_BASE = buildNotifyUri(AsyncRatingCommand.class);

    public AsyncRatingCommand(ObjectType objectType, long id, long remoteId, Action action, ResultReceiver receiver) {
        super(objectType, id, remoteId, action, receiver);
    }

    public static final Parcelable.Creator<AsyncRatingCommand> CREATOR = new Parcelable.Creator<AsyncRatingCommand>() {
        @Override
        public AsyncRatingCommand createFromParcel(Parcel in) {
            // same order as RatingCommand.writeToParcel
            return new AsyncRatingCommand(ObjectType.valueOf(in.readString()), in.readLong(), in.readLong(),
                    Action.valueOf(in.readString()), (ResultReceiver) in.readParcelable(AsyncRatingCommand.class.getClassLoader()));
        }

        @Override
        public AsyncRatingCommand[] newArray(int size) {
            return new AsyncRatingCommand[size];
        }
    };
}
