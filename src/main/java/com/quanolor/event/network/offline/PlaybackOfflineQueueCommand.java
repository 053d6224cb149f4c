/*
 * Replays queued offline requests as a service command. execute lets only one playback run at a
 * time, process-wide, through a static flag. processQueue walks the queue rows oldest first. For
 * each row it maps the stored operation name to an OfflineCommand and runs it, recording
 * IN_PROGRESS, then SENT, NEW or FAILED through setState. When the walk ends, SENT and FAILED rows
 * are deleted, so only NEW rows are left for a later run. hasOfflineRequests lets callers check
 * cheaply whether a run is worth starting.
 */
package com.quanolor.event.network.offline;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.store.GlomperStore;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlaybackOfflineQueueCommand extends ServiceCommand {

	// Ensures that only one thread at a time plays back the queue.
	private static AtomicBoolean running = new AtomicBoolean(false);
	private static final Uri URI_OFFLINE_QUEUE = GlomperStore.contentUri("offline/queue");

	/**
	 * Maps the operation name stored with each row to a command built with only a context. An
	 * unknown name throws, and processQueue catches that and marks the row FAILED.
	 */
	private OfflineCommand getOfflineCommand(Context context, String operation) {
		OfflineCommand result;
		if (EventActionOfflineCommand.OPERATION.equals(operation)) {
			result = new EventActionOfflineCommand(context);
		} else if (RatingOfflineCommand.OPERATION.equals(operation)) {
			result = new RatingOfflineCommand(context);
		} else if (CreatePostOfflineCommand.OPERATION.equals(operation)) {
			result = new CreatePostOfflineCommand(context);
		} else {
			throw new IllegalArgumentException("Unsupported operation '" + operation + "'");
		}
		return result;
	}
	
	/**
	 * Counts every row regardless of state, so rows left IN_PROGRESS also make this true.
	 */
	public static boolean hasOfflineRequests(Context context) {
		boolean result = false;
		Cursor cursor = context.getContentResolver().query(URI_OFFLINE_QUEUE, 
				new String[] {"count(*)"},
				null, null,
				null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0) > 0 ? true : false; 
		}
		cursor.close();
		return result;
	}
	
	@Override
	protected void execute(Context context) {
		// Only the caller that flips false to true runs; the finally resets the flag even if
		// processing throws.
		if (running.compareAndSet(false, true)) {
			try {
				processQueue(context);
			} finally {
				running.set(false);
			}
		} else {
			log.w("PlaybackOfflineQueueCommand: another request in progress");
		}
	}

	private void processQueue(Context context) {
		try { 
			// StatusResultReceiver creates a Handler, which needs a Looper on this thread.
			// Looper.prepare throws on a thread that already has one, and that case is only
			// logged.
			Looper.prepare();
		} catch (Exception ex) {
			log.w(ex, "PlaybackOfflineQueueCommand: Cannot prepare looper");
		}
		
		ContentResolver resolver = context.getContentResolver();
		// Sorted by created_at, so requests replay in the order they were queued.
		Cursor cursor = resolver.query(URI_OFFLINE_QUEUE, 
				new String[] {"operation", "guid", "created_at"},
				null, null,
				"created_at");
		
		if (cursor.moveToFirst()) {
			final int operationIdx = cursor.getColumnIndex("operation");
			final int guidIdx = cursor.getColumnIndex("guid");
			
			do {
				UUID guid = UUID.fromString(cursor.getString(guidIdx));
				try {
					setState(resolver, guid, OfflineCommand.State.IN_PROGRESS);
					OfflineCommand command = getOfflineCommand(context, cursor.getString(operationIdx));
					if (command.execute(guid)) {
						setState(resolver, guid, OfflineCommand.State.SENT);
					} else {
						// Back to NEW rather than FAILED, so the delete below keeps the row and a
						// later playback retries it.
						setState(resolver, guid, OfflineCommand.State.NEW);
					}
				} catch (Exception e) {
					log.e(e, "PlaybackOfflineQueueCommand: Cannot execute command %s", guid);
					setState(resolver, guid, OfflineCommand.State.FAILED);
				}
			} while (hasNetworkConnection(context) && cursor.moveToNext());
		}
		
		cursor.close();
		// Only finished rows are removed; NEW rows are kept, and so are IN_PROGRESS rows left
		// behind if processing stopped midway.
		resolver.delete(URI_OFFLINE_QUEUE, "state = ? or state = ?",
				new String[] {Integer.toString(OfflineCommand.State.SENT.ordinal()), Integer.toString(OfflineCommand.State.FAILED.ordinal())});
	}
	
	/**
	 * Targets the single row by appending the guid to the queue URI path, so no selection is
	 * passed.
	 */
	private void setState(ContentResolver resolver, UUID guid, OfflineCommand.State state) {
		ContentValues values = new ContentValues();
		values.put("state", state.ordinal());
		resolver.update(Uri.withAppendedPath(URI_OFFLINE_QUEUE, guid.toString()), 
				values, 
				null, null);
	}
	
	/**
	 * There is no state to write, so CREATOR simply builds a new instance.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {}

	public static final Parcelable.Creator<PlaybackOfflineQueueCommand> CREATOR = new Parcelable.Creator<PlaybackOfflineQueueCommand>() {

		@Override
		public PlaybackOfflineQueueCommand[] newArray(int size) {
			return new PlaybackOfflineQueueCommand[size];
		}

		@Override
		public PlaybackOfflineQueueCommand createFromParcel(Parcel source) {
			return new PlaybackOfflineQueueCommand();
		}
	};
}
