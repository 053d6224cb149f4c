/*
 * Queues a rating action on an object while offline and replays it later. createOfflineRequest
 * stores id, object type and action as an "id:OBJECT:ACTION" string in the offline queue. During
 * playback, the context-only instance reads that row by guid and rebuilds the three values. It
 * then runs a RatingCommand subclass synchronously and returns whether it reported success.
 */
package com.quanolor.event.network.offline;

import android.content.Context;
import android.os.ResultReceiver;

import com.quanolor.event.network.commands.RatingCommand;

import java.util.UUID;

public class RatingOfflineCommand extends OfflineCommand {

	static final String OPERATION = RatingOfflineCommand.class.getSimpleName();
	
	private final long id;
	private final RatingCommand.ObjectType object;
	private final RatingCommand.Action action;

	/**
	 * Playback constructor: all arguments come from the stored row, so the fields are never used
	 * on this path.
	 */
	public RatingOfflineCommand(Context context) {
		super(context);
		id = 0;
		object = null;
		action = null;
	}
	
	public RatingOfflineCommand(Context context, long id, RatingCommand.ObjectType object, RatingCommand.Action action) {
		super(context);
		this.id = id;
		this.object = object;
		this.action = action;
	}
	
	/**
	 * Uses toString on both enums while execute parses with valueOf, so this only round-trips
	 * while those toString results equal the constant names.
	 */
	@Override
	public UUID createOfflineRequest() {
		StringBuilder sb = new StringBuilder();
		sb.append(Long.toString(id));
		sb.append(":");
		sb.append(object.toString());
		sb.append(":");
		sb.append(action.toString());
		
		return add(new OfflineRequest(OPERATION, sb.toString()));
	}

	@Override
	public boolean execute(UUID guid) {
		OfflineRequest request = get(guid);
		String[] params = request.data.split(":");
		StatusResultReceiver result = new StatusResultReceiver();
		// Field order in the stored string is id, object, action; note that the constructor takes
		// the object type first and the id second.
		new Rate(RatingCommand.ObjectType.valueOf(params[1]), Long.parseLong(params[0]), RatingCommand.Action.valueOf(params[2]), result).execute(context);
		return result.getStatus();
	}
	
	private static class Rate extends RatingCommand {

		public Rate(RatingCommand.ObjectType objectType, long id, RatingCommand.Action action,
				ResultReceiver r) {
			super(objectType, id, -1, action, r);
		}

		@Override
		protected void execute(Context context) {
			super.execute(context);
		}
	}
}
