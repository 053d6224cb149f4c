/*
 * Downloads the places list for a user, or for the signed-in user, and stores each place with its
 * dots and categories in the provider. Every per-place write uses a skipnotify URI, and one
 * notifyChange on places/user/<userId> follows after all places are stored, so observers refresh
 * once per load. Categories are built by GetPlacesNearbyCommand.getCategories. The location does
 * not affect the request or the stored rows; offline execution just reports RESULT_OK.
 */
package com.quanolor.event.network.commands.users;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.places.GetPlacesNearbyCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperProvider;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserPlacesCommand extends JsonServiceCommand {

	private static final GlomperLogger log = GlomperLogger.getLogger();

	/**
	 * The skipnotify fragment keeps each insert from notifying; tryToUpdate is also set on the
	 * place URI.
	 */
	private static final Uri URI_PLACE_SKIP_NOTIFY = Uri
			.withAppendedPath(GlomperProvider.CONTENT_URI, "places/place").buildUpon().fragment("skipnotify")
			.appendQueryParameter("tryToUpdate", "1").build();
	private static final Uri URI_DOTS_SKIP_NOTIFY = Uri
			.withAppendedPath(GlomperProvider.CONTENT_URI, "places/dot").buildUpon().fragment("skipnotify")
			.build();
	private static final Uri URI_CATEGORIES_SKIP_NOTIFY = Uri
			.withAppendedPath(GlomperProvider.CONTENT_URI, "places/category").buildUpon()
			.fragment("skipnotify").build();

	private long userId;
	private Location location;

	private final ResultReceiver result;

	public GetUserPlacesCommand(long userId, Location location, ResultReceiver resultReceiver) {
		super();

		this.userId = userId;
		this.result = resultReceiver;
		this.location = location;
	}

	@Override
	protected void executeOnline(Context context) {
		int resultCode = RESULT_OK;
		long stime = System.currentTimeMillis();

		String uri = getRequestUrl(context);
		log.d("GetUserPlacesCommand.Request to %s", uri);
		try {
			JSONArray json = getJsonArray(new HttpGet(uri));

			log.d("GetUserPlacesCommand.Response: %s", json);

			parsePlacesList(context, json);
		}
		catch (Exception e) {
			log.e(e, "GetUserPlacesCommand.Cannot load data");
			resultCode = RESULT_EXCEPTION;
		}
		finally {
			log.d("GetUserPlacesCommand.Elapsed %s millis [%d]", (System.currentTimeMillis() - stime),
					Thread.currentThread().getId());
			sendResult(result, resultCode);
		}
	}

	private String getRequestUrl(Context context) {
		Uri.Builder builder = getUriBuilder(context);

		builder.appendPath("users");
		// Any userId below 1 maps to self. Example: 0 or -1 request .../users/self/places, while 7
		// requests .../users/7/places.
		if (userId < 1) {
			builder.appendPath("self");
		}
		else {
			builder.appendPath(String.valueOf(userId));
		}

		builder.appendPath("places");

		return builder.build().toString();
	}

	private void parsePlacesList(Context context, JSONArray places) throws JSONException {
		ContentResolver resolver = context.getContentResolver();

		int placeId;

		for (int i = 0; i < places.length(); i++) {
			// If place i fails to parse or store, places before it stay stored, later ones are
			// skipped, and the final notifyChange is not sent.
			JSONObject place = places.getJSONObject(i);

			placeId = place.getInt("id");
			ContentValues placeValues = JsonParserHelper.buildPlaceContentValues(place);
			ContentValues[] dotsValues = getDots(placeId, place.getJSONArray("dots"));
			// Categories are built from placeValues before temp_user_id is added.
			ContentValues[] categoryValues = GetPlacesNearbyCommand.getCategories(placeId, placeValues,
					place.getJSONArray("categories"));
			// Tags the place row with the raw userId, so a self request stores -1 or 0 here rather
			// than a real id.
			placeValues.put("temp_user_id", Long.valueOf(userId));

			// insert data
			resolver.insert(URI_PLACE_SKIP_NOTIFY, placeValues);
			// Dots and categories are bulk inserted after their place row.
			resolver.bulkInsert(URI_DOTS_SKIP_NOTIFY, dotsValues);
			resolver.bulkInsert(URI_CATEGORIES_SKIP_NOTIFY, categoryValues);
		}

		if (location != null && places.length() > 0) {
		}

		// send ONE update
		resolver.notifyChange(Uri.withAppendedPath(GlomperProvider.CONTENT_URI, "places/user/" + userId), null);
	}

	/**
	 * A null array yields an empty array, so bulkInsert gets zero rows. Each dot row holds
	 * place_id, longitude, latitude and radius, and a missing field throws JSONException.
	 */
	private ContentValues[] getDots(int placeId, JSONArray dots) throws JSONException {
		if (dots == null) {
			return new ContentValues[0];
		}

		int dotsSize = dots.length();
		ContentValues[] dotsValues = new ContentValues[dotsSize];

		for (int j = 0; j < dotsSize; j++) {
			ContentValues data = new ContentValues();
			JSONObject dot = dots.getJSONObject(j);

			data.put("place_id", placeId);
			data.put("longitude", dot.getDouble("longitude"));
			data.put("latitude", dot.getDouble("latitude"));
			data.put("radius", dot.getDouble("radius"));

			dotsValues[j] = data;
		}
		return dotsValues;
	}

	@Override
	protected String getApiPath() {
		return null;
	}

	@Override
	protected void executeOffline(Context context) {
		sendResult(result, RESULT_OK);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(userId);
		// A 0/1 flag comes before the optional Location, so CREATOR knows whether to read one.
		dest.writeInt((location != null ? 1 : 0));
		if (location != null) {
			dest.writeParcelable(location, flags);
		}
		dest.writeParcelable(result, flags);
	}

	public static final Parcelable.Creator<GetUserPlacesCommand> CREATOR = new Parcelable.Creator<GetUserPlacesCommand>() {

		@Override
		public GetUserPlacesCommand[] newArray(int size) {
			return new GetUserPlacesCommand[size];
		}

		@Override
		public GetUserPlacesCommand createFromParcel(Parcel source) {
			// Reads the id, then the flag and the optional Location, then the receiver, matching
			// writeToParcel.
			return new GetUserPlacesCommand(source.readLong(), (source.readInt() > 0 ? (Location)source
					.readParcelable(null) : null), (ResultReceiver)source.readParcelable(GetUserPlacesCommand.class
					.getClassLoader()));
		}
	};
}
