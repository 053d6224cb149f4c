/*
 * Re-sends an event action that was queued while offline. A caller builds it with an event id and
 * a mode, and createOfflineRequest stores those two values as one "id:MODE" row in the shared
 * offline queue. Later the playback code builds it with the context-only constructor and calls
 * execute with the stored guid. execute reads the row back, splits it, and runs the event action
 * command on the current thread.
 */
package com.quanolor.event.network.offline;

import android.content.Context;
import android.os.ResultReceiver;

import com.quanolor.event.network.commands.events.EventActionCommand;

import java.util.UUID;

public class EventActionOfflineCommand extends OfflineCommand {

	static final String OPERATION = EventActionOfflineCommand.class.getSimpleName();
	
	private final long eventId;
	private final EventActionCommand.EventActionMode mode;
	
	/**
	 * Used by playback, where execute reads everything from the queued row, so eventId and mode
	 * stay empty.
	 */
	public EventActionOfflineCommand(Context context) {
		super(context);
		eventId = 0L;
		mode = null;
	}
	
	public EventActionOfflineCommand(Context context, long eventId, EventActionCommand.EventActionMode mode) {
		super(context);
		
		this.eventId = eventId;
		this.mode = mode;
	}

	@Override
	public UUID createOfflineRequest() {
		// Encodes the request as eventId, a colon, then mode.name(); for id 42 the data is "42:"
		// followed by the constant's name, which execute later turns back into the enum with
		// valueOf.
		StringBuilder sb = new StringBuilder();
		sb.append(Long.toString(eventId));
		sb.append(":");
		sb.append(mode.name());
		
		return add(new OfflineRequest(OPERATION, sb.toString()));
	}

	@Override
	public boolean execute(UUID guid) {
		OfflineRequest request = get(guid);
		String[] params = request.data.split(":");
		StatusResultReceiver result = new StatusResultReceiver();
		// params[0] is the id and params[1] the mode name; the receiver's flag is read right after
		// execute returns, so it only reflects a result that was sent before that point.
		new EventAction(Long.valueOf(params[0]), EventActionCommand.EventActionMode.valueOf(params[1]), result).execute(context);
		return result.getStatus();
	}
	
	private static class EventAction extends EventActionCommand {

		public EventAction(long eventId, EventActionCommand.EventActionMode mode, ResultReceiver r) {
			super(eventId, mode, r);
		}
		
		@Override
		protected void execute(Context context) {
			super.execute(context);
		}
	}

}
