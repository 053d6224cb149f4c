/*
 * Fetches places near a location or matching a text query from the server's places/nearby endpoint
 * and stores them, with their dots and categories, through the content provider. executeOnline
 * builds the request URL from whichever of location, distance and query are set, and posts it. For
 * each returned place it builds place, dot and category rows through getPlace, getDots and
 * getCategories, then inserts them on skipnotify URIs. Once any places came back, it sends one
 * notifyChange on the base and nearby URIs after the loop. The receiver gets RESULT_OK whether or
 * not the request succeeded, and the fields travel between processes through the Parcel methods.
 */
package com.quanolor.event.network.commands.places;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperProvider;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPlacesNearbyCommand extends JsonServiceCommand {

    /**
     * Observers of these two URIs are notified explicitly once the whole batch is written, while
     * the per-row write URIs below carry the skipnotify fragment.
     */
    private static final Uri URI_PLACES_NEARBY = Uri.withAppendedPath(
            GlomperProvider.CONTENT_URI, "places/nearby");
    private static final Uri URI_PLACES_BASE = Uri.withAppendedPath(
            GlomperProvider.CONTENT_URI, "places/place");

    private static final Uri placesUri = URI_PLACES_BASE.buildUpon()
            .fragment("skipnotify").appendQueryParameter("tryToUpdate", "1")
            .build();
    private static final Uri dotsUri = Uri.withAppendedPath(
            GlomperProvider.CONTENT_URI, "places/dot").buildUpon()
            .fragment("skipnotify").build();
    private static final Uri categoriesUri = Uri.withAppendedPath(
            GlomperProvider.CONTENT_URI, "places/category").buildUpon()
            .fragment("skipnotify").build();

    private Location location;
    private String partial;
    private boolean nearby;
    /**
     * Sent as the distance query parameter; -1 leaves it out of the request.
     */
    private int distance;

    private final ResultReceiver receiver;

    /**
     * Id of a returned place to leave out of storage; the shorter constructors pass 0, so a place
     * with id 0 would also be skipped.
     */
    private long exceptPlaceId;


    public GetPlacesNearbyCommand(Location location, String partial, boolean nearby, int distance, long exceptPlaceId, ResultReceiver reciever) {
        this.location = location;
        this.partial = partial;
        this.nearby = nearby;
        this.distance = distance;
        this.receiver = reciever;
        this.exceptPlaceId = exceptPlaceId;
    }

    /**
     * Location search with distance 5000, no text query and no excluded place.
     */
    public GetPlacesNearbyCommand(Location location, boolean nearby, ResultReceiver reciever) {
        this(location, null, nearby, 5000, 0, reciever);
    }

    /**
     * Text search without location or distance; nearby is true, so stored results are still
     * flagged in _nearby.
     */
    public GetPlacesNearbyCommand(String partial, ResultReceiver reciever) {
        this(null, partial, true, -1, 0, reciever);
    }

    @Override
    protected void executeOffline(Context context) {
        // Nothing is fetched offline; the receiver still gets RESULT_OK, the same code the online
        // path sends.
        log.w("%s no offline support yet", getClass().getSimpleName());
        sendResult(this.receiver, RESULT_OK);
    }

    @Override
    protected void executeOnline(Context context) {

        long s = System.currentTimeMillis();

        try {
            Uri.Builder builder = getUriBuilder(context);

            builder.appendPath("places");
            builder.appendPath("nearby");
            // Each parameter is added only when set, so a query-only search sends neither
            // coordinates nor distance.
            if (location != null) {
                builder.appendQueryParameter("latitude", Double.toString(location.getLatitude()));
                builder.appendQueryParameter("longitude", Double.toString(location.getLongitude()));
            }
            if (distance != -1) {
                builder.appendQueryParameter("distance", String.valueOf(distance));
            }
            if (partial != null) {
                builder.appendQueryParameter("query", partial);
            }

            String url = builder.build().toString();

            log.d("GetPlacesNearbyCommand: Request to %s", url);

            // load list over json
            HttpPost post = new HttpPost(url);
            JSONArray response = getJsonArray(post);
            log.d("GetPlacesNearbyCommand: JSON response: %s", response);

            // write places into database
            final ContentResolver resolver = context.getContentResolver();

            final int placesSize = response.length();

            // Before inserting, this updates rows already flagged nearby (_nearby>0) with the
            // value "_nearby+1". getPlace inserts fresh rows with _nearby 1, and after the loop
            // rows above 1 are reset to 0. Because this runs only on a non-empty response, an
            // empty result leaves earlier nearby flags as they were.
            if (nearby && placesSize > 0) {
                ContentValues values = new ContentValues(1);

                values.put("_nearby", "_nearby+1");
                resolver.update(placesUri, values, "_nearby>0", null);
            }

            for (int i = 0; i < placesSize; i++) {
                JSONObject place = response.getJSONObject(i);
                int placeId = place.getInt("id");

                // The int id is widened to long for the comparison with exceptPlaceId.
                if (placeId == exceptPlaceId) {
                    continue;
                }

                ContentValues p = getPlace(place);
                ContentValues[] dots = getDots(placeId, place.getJSONArray("dots"));
                // getCategories also writes _category_id and _category_name into p, so it has to
                // run before p is inserted.
                ContentValues[] cat = getCategories(placeId, p, place.getJSONArray("categories"));

                resolver.insert(placesUri, p);
                resolver.bulkInsert(dotsUri, dots);
                resolver.bulkInsert(categoriesUri, cat);
            }

            // With an empty response no flags are reset and no notification is sent.
            if (placesSize > 0) {
                if (nearby) {
                    ContentValues values = new ContentValues(1);

                    values.put("_nearby", 0);
                    resolver.update(placesUri, values, "_nearby>1", null);
                }
                resolver.notifyChange(URI_PLACES_BASE, null);
                resolver.notifyChange(URI_PLACES_NEARBY, null);
            }
        } catch (Exception e) {
            log.e(e, "GetPlacesNearbyCommand: Cannot load data");
            e.printStackTrace();
            log.e("trace: ", Log.getStackTraceString(e));
        } finally {
            log.d(String.format("Create place - Elapsed: [%d]", System.currentTimeMillis() - s));
            sendResult(this.receiver, RESULT_OK);
        }

    }

    /**
     * Adds _nearby 1 only for nearby searches, so text-only results built by other constructors
     * could skip it only if nearby were false.
     */
    private ContentValues getPlace(JSONObject place) throws JSONException {
        ContentValues p = JsonParserHelper.buildPlaceContentValues(place);

        if (nearby) {
            p.put("_nearby", 1);
        }
        return p;
    }

    /**
     * Builds one row per dot with place_id, longitude, latitude and radius. A dot missing any of
     * those throws JSONException and ends the whole command. An empty dots array gives an empty
     * array for bulkInsert.
     */
    private ContentValues[] getDots(int placeId, JSONArray dots) throws JSONException {
        final int dotsSize = dots.length();
        ContentValues[] dtValues = new ContentValues[dotsSize];

        for (int j = 0; j < dotsSize; j++) {
            ContentValues data = new ContentValues();
            JSONObject dot = dots.getJSONObject(j);
            data.put("place_id", placeId);
            data.put("longitude", dot.getDouble("longitude"));
            data.put("latitude", dot.getDouble("latitude"));
            data.put("radius", dot.getDouble("radius"));
            dtValues[j] = data;
        }
        return dtValues;
    }

    /**
     * Each category row takes its _id from the first entry of category_groups, so an empty
     * category_groups throws. The first category also sets the place's primary category. For
     * example, [{category_groups:[7],name:"Cafe"},{category_groups:[3]}] gives rows with _id 7 and
     * 3, and puts _category_id 7 and _category_name "Cafe" into place.
     */
    public static ContentValues[] getCategories(int placeId, ContentValues place, JSONArray cats)
            throws JSONException {
        final int categoriesSize = cats.length();
        ContentValues[] cValues = new ContentValues[categoriesSize];

        for (int j = 0; j < categoriesSize; j++) {
            JSONObject category = cats.getJSONObject(j);
            ContentValues data = new ContentValues();

            JSONArray array = category.getJSONArray("category_groups");
            data.put("_id", array.getInt(0));
            data.put("place_id", placeId);
            data.put("name", category.optString("name", ""));
            cValues[j] = data;
        }

        if (categoriesSize > 0) {
            JSONObject category = cats.getJSONObject(0);
            JSONArray array = category.getJSONArray("category_groups");
            place.put("_category_id", array.getInt(0));
            place.put("_category_name", category.optString("name"));
        }
        return cValues;
    }

    /*
     * Parcelling part
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the argument order read back in createFromParcel.
        dest.writeParcelable(location, flags);
        dest.writeString(partial);
        dest.writeInt(nearby ? 1 : 0);
        dest.writeInt(distance);
        dest.writeLong(exceptPlaceId);
        dest.writeParcelable(receiver, flags);
    }

    public static final Parcelable.Creator<GetPlacesNearbyCommand> CREATOR = new Parcelable.Creator<GetPlacesNearbyCommand>() {
        public GetPlacesNearbyCommand createFromParcel(Parcel in) {

            // nearby is rebuilt from the 1 or 0 written above; the receiver is read with this
            // class's loader and the location with a null loader.
            return new GetPlacesNearbyCommand(in.<Location> readParcelable(null), in.readString(),
                    in.readInt() > 0 ? true : false, in.readInt(), in.readLong(),
                    (ResultReceiver) in.readParcelable(GetPlacesNearbyCommand.class.getClassLoader()));
        }

        public GetPlacesNearbyCommand[] newArray(int size) {
            return new GetPlacesNearbyCommand[size];
        }
    };


    @Override
    protected String getApiPath() {
        return null;
    }


    @Override
    protected String getParams() {
        return "";
    }
}
