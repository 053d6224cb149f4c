/*
 * Fetches the authenticated user's mobile settings from users/mobile_settings, stores the og_flags
 * integer through Storage, then notifies URI_NOTIFY so observers can reload. The result code goes
 * to the optional receiver from finally: RESULT_OK on success, RESULT_EXCEPTION on any failure.
 * GetUserSettingsCommand runs this command inline through the no-argument constructor.
 */
package com.quanolor.event.network.commands.users;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.Storage;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load mobile settings of the authenticated user
 */
public class GetUserMobileSettingsCommand extends JsonServiceCommand {

	/**
	 * Observers of this URI are notified only after og_flags has been saved.
	 */
	public static final Uri URI_NOTIFY = buildNotifyUri(GetUserMobileSettingsCommand.class);

	private final ResultReceiver result;

	/**
	 * Leaves the receiver null; used when another command runs this one inline.
	 */
	public GetUserMobileSettingsCommand() {
		this(null);
	}

	public GetUserMobileSettingsCommand(ResultReceiver result) {
		this.result = result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the receiver is parcelled, and CREATOR reads it back.
		dest.writeParcelable(result, flags);
	}

	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());
		// Replies RESULT_OK without fetching anything, so the stored flags stay as they were.
		sendResult(result, RESULT_OK);
	}

	@Override
	protected void executeOnline(Context context) {
		long stime = System.currentTimeMillis();
		int resultCode = RESULT_OK;

		Uri.Builder builder = getUriBuilder(context);

		builder.appendPath("users").appendPath("mobile_settings");

		String uri = builder.build().toString();
		log.d("GetUserMobileSettingsCommand: request: %s", uri);

		try {
			JSONObject respond = getJsonObject(new HttpGet(uri));

			log.d("GetUserMobileSettingsCommand: response %s", respond);

			// getInt throws when og_flags is missing or not numeric; then nothing is saved and no
			// change is notified.
			final int ogFlags = respond.getInt("og_flags");
			saveSettings(context, ogFlags);
			context.getContentResolver().notifyChange(URI_NOTIFY, null);
		}
		catch (Exception e) {
			log.e(e, "GetUserMobileSettingsCommand: cannot load mobile settings");
			resultCode = RESULT_EXCEPTION;
		} finally {
			log.d("GetUserMobileSettingsCommand - Elapsed %s millis [%d]", (System.currentTimeMillis() - stime),
					Thread.currentThread().getId());
			sendResult(result, resultCode);
		}
	}

	private void saveSettings(Context context, final int ogFlags) throws JSONException {
		Storage.saveOgFlags(context, ogFlags);
	}

	@Override
	protected String getApiPath() {
		return null;
	}

	public static final Parcelable.Creator<GetUserMobileSettingsCommand> CREATOR = new Parcelable.Creator<GetUserMobileSettingsCommand>() {

		public GetUserMobileSettingsCommand[] newArray(int size) {
			return new GetUserMobileSettingsCommand[size];
		}

		public GetUserMobileSettingsCommand createFromParcel(Parcel source) {
			return new GetUserMobileSettingsCommand((ResultReceiver)source.readParcelable(GetUserMobileSettingsCommand.class.getClassLoader()));
		}
	};
}
