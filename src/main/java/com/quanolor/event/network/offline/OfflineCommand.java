/*
 * Base for commands that can be stored while offline and replayed later. Subclasses serialise
 * their arguments into an OfflineRequest, and add writes it as a row of the offline queue content
 * URI under a random UUID with state NEW. On replay, the subclass calls get with that UUID to read
 * back operation, data and extra. StatusResultReceiver lets a subclass run a network command and
 * then read, as a boolean, whether it reported RESULT_OK.
 */
package com.quanolor.event.network.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.store.GlomperStore;

import java.util.UUID;

public abstract class OfflineCommand {

	private static final Uri URI_OFFLINE_QUEUE = GlomperStore.contentUri("offline/queue");
	
	protected final Context context;
	
	protected OfflineCommand(Context context) {
		this.context = context;
	}
	
	public abstract UUID createOfflineRequest();
	public abstract boolean execute(UUID key);
	
	/**
	 * Creates a fresh random key, so every call adds a new queue row, even for identical requests.
	 */
	protected UUID add(OfflineRequest request) {
		UUID key = UUID.randomUUID();
		return add(request, key);
	}
	
	protected UUID add(OfflineRequest request, UUID key) {
		ContentValues values = new ContentValues();
		values.put("guid", key.toString());
		values.put("created_at", System.currentTimeMillis());
		// The state is stored as the enum ordinal, so reordering State would change the meaning of
		// rows already in the queue.
		values.put("state", OfflineCommand.State.NEW.ordinal());
		values.put("operation", request.operation);
		values.put("data", request.data);
		values.put("extra", request.extra);
		
		context.getContentResolver().insert(URI_OFFLINE_QUEUE, values);
		
		return key;
	}

	/**
	 * Returns null when no row has this guid; otherwise only the first matching row is read.
	 */
	protected OfflineRequest get(UUID key) {
		OfflineRequest request = null;
		Cursor cursor = context.getContentResolver().query(URI_OFFLINE_QUEUE, 
				null, 
				"guid=?", new String[] {key.toString()},
				null);
		if (cursor.moveToFirst()) {
			request = new OfflineRequest(
					cursor.getString(cursor.getColumnIndex("operation")), 
					cursor.getString(cursor.getColumnIndex("data")),
					cursor.getString(cursor.getColumnIndex("extra")));
		}
		cursor.close();
		
		return request;
	}
	
	/**
	 * The constructor creates a Handler, so it must be built on a thread that has a Looper.
	 */
	protected static class StatusResultReceiver extends ResultReceiver {

		private boolean success = false;
		public StatusResultReceiver() {
			super(new Handler());
		}

		public boolean getStatus() {
			return success;
		}
		
		@Override
		public void send(int resultCode, Bundle resultData) {
			// Setting the flag here, before the handler dispatch, lets a caller read getStatus
			// right after a synchronous execute, without waiting for onReceiveResult to be posted.
			this.success = ServiceCommand.RESULT_OK == resultCode;
			super.send(resultCode, resultData);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle data) {
			success = ServiceCommand.RESULT_OK == resultCode;
		}
	}
	
	public static class OfflineRequest {
		public final String operation;
		public final String data;
		public final String extra;
		
		public OfflineRequest(String operation, String data) {
			this(operation, data, null);
		}

		public OfflineRequest(String operation, String data, String extra) {
			this.operation = operation;
			this.data = data;
			this.extra = extra;
		}
	}
	
	/**
	 * Lifecycle of a queue row: NEW when added or when a retry is due, IN_PROGRESS while
	 * replaying, SENT or FAILED before removal.
	 */
	public enum State {
		NEW,
		IN_PROGRESS,
		SENT,
		FAILED
	}
}
