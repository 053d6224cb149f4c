/*
 * Calls a server method chosen by the caller and stores the feed it returns. executeOnline turns
 * the JSON parameter string and the coordinates into query parameters, posts the request, passes
 * the JSON array answer to storeFeed, refreshes poster counts and reports to the ResultReceiver.
 * storeFeed is static, so GetStreamFeedCommand stores its feeds the same way. writeToParcel and
 * CREATOR must keep the same field order.
 */
package com.quanolor.event.network.commands.rpc;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.quanolor.event.Utils;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.FeedAdapter;
import com.quanolor.event.network.commands.SubscriptionAdapter;
import com.quanolor.event.network.commands.util.PosterUtils;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallMethodCommand extends JsonServiceCommand {

    /**
     * The five bulk-insert targets used by storeFeed carry the skipnotify fragment; users, places
     * and posts also add tryToUpdate=1, which dots and images leave out.
     */
    protected static final Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user").buildUpon()
    								.fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
    protected static final Uri URI_PLACES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/place").buildUpon().fragment("skipnotify")
                                    .appendQueryParameter("tryToUpdate", "1").build();
    protected static final Uri URI_DOTS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/dot").buildUpon().fragment("skipnotify").build();
    protected static final Uri URI_STREAMS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/posts").buildUpon().fragment("skipnotify")
                                    .appendQueryParameter("tryToUpdate", "1").build();
    protected static final Uri URI_IMAGES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "items/images").buildUpon().fragment("skipnotify").build();
    protected static final Uri URI_POSTER_STREAMS = GlomperStore.contentUri("poster_streams");

    private long streamId;
    private String apiPath;
    private String jsonParams;
    private double lat;
    private double lon;
	/**
	 * Gets RESULT_OK after a stored response or an offline run, and RESULT_EXCEPTION after a
	 * parse, I/O or JSON failure.
	 */
	private ResultReceiver resultReceiver;


    public CallMethodCommand(long streamId, String apiPath, String jsonParams, double lat, double lon, ResultReceiver resultReceiver) {
        this.streamId = streamId;
        this.apiPath = apiPath;
        this.jsonParams = jsonParams;
        this.lat = lat;
		this.lon = lon;
		this.resultReceiver = resultReceiver;
    }

    /**
     * The write order must match the reads in createFromParcel: a long, two strings, two doubles,
     * then the receiver. Changing only one side shifts every later value.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(streamId);
        dest.writeString(apiPath);
        dest.writeString(jsonParams);
        dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeParcelable(resultReceiver, flags);
    }

    @Override
    protected void executeOnline(Context context) {
        Uri.Builder builder = getUriBuilder(context);
        // appendPath encodes the segment, so a slash inside apiPath is escaped instead of starting
        // a new path segment.
        builder.appendPath(getApiPath());

		// Each top-level key becomes one query parameter with its value read as a string, so
		// {"page":2,"q":"x"} gives page=2 and q=x. If the string does not parse, a stack trace is
		// printed and the request goes out without these parameters.
		if (!TextUtils.isEmpty(jsonParams)) {
			try {
				JSONObject params = new JSONObject(jsonParams);
				Iterator<String> keys = params.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					builder.appendQueryParameter(key, params.getString(key));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The coordinates are always sent, even when jsonParams is empty.
		builder.appendQueryParameter("latitude", Utils.toString(lat));
		builder.appendQueryParameter("longitude", Utils.toString(lon));

		String url = builder.build().toString();
        log.d("CallMethodCommand: Request to %s", url);

        try {
        	log.d("Users Command: Updates: start");
        	// The answer must be a JSON array. A ParseException, IOException or JSONException from
        	// fetching or storing falls through to the RESULT_EXCEPTION report below.
        	JSONArray json = getJsonArray(new HttpPost(url));

        	log.d("CallMethodCommand: JSON response[%d]: %s", json.length(), json);

        	// The numeric id goes to storeFeed as text, so 15 becomes "15" for the poster_streams
        	// stream_id filter.
        	SubscriptionAdapter.SubscriptonValues values = storeFeed(context, json, timestamp, String.valueOf(streamId));
        	ContentResolver resolver = context.getContentResolver();
        	PosterUtils.updateAllPosterCounts(context);

        	// Observers of stream/view are told only when the response held at least one post.
        	if (values.posts != null && values.posts.length > 0) {
        		Uri notifyUri = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/view");
        		resolver.notifyChange(notifyUri, null);
        	}
			sendResult(resultReceiver, RESULT_OK);

        	// Returning here keeps a successful run from also sending RESULT_EXCEPTION.
        	return;

        } catch (ParseException e) {
	        e.printStackTrace();
        } catch (IOException e) {
	        e.printStackTrace();
        } catch (JSONException e) {
			e.printStackTrace();
		}
		sendResult(resultReceiver, RESULT_EXCEPTION);
    }

	@Override
	protected void executeOffline(Context context) {
		// An offline run makes no request and stores nothing, yet the receiver still gets
		// RESULT_OK.
		sendResult(resultReceiver, RESULT_OK);
	}

    @Override
    protected String getApiPath() {
        return apiPath;
    }

    public static final Parcelable.Creator<CallMethodCommand> CREATOR = new Parcelable.Creator<CallMethodCommand>() {

        public CallMethodCommand[] newArray(int size) {
            return new CallMethodCommand[size];
        }

        public CallMethodCommand createFromParcel(Parcel source) {
			return new CallMethodCommand(source.readLong(),
							source.readString(),
							source.readString(),
							source.readDouble(),
							source.readDouble(),
							source.<ResultReceiver>readParcelable(CallMethodCommand.class.getClassLoader()));
        }
    };

    /**
     * Stores a feed answer (users, images, dots, places, posts) and replaces streamId's poster_streams
     * rows with links to its posts; returns what was stored.
     */
    public static SubscriptionAdapter.SubscriptonValues storeFeed(Context context, JSONArray json, long timestamp, String streamId) throws JSONException {
        	// The adapter converts the array once into per-table values, and the tables are
        	// written in a fixed order: users, images, dots, places, posts. The stream cache is
        	// then rebuilt from the same post values.
        	FeedAdapter adapter = new FeedAdapter(context, -1L, timestamp, false);
        	SubscriptionAdapter.SubscriptonValues values = adapter.toContentValues(json, false);

        	ContentResolver resolver = context.getContentResolver();
        	resolver.bulkInsert(URI_USERS,  values.users);
        	resolver.bulkInsert(URI_IMAGES,  values.items);
        	resolver.bulkInsert(URI_DOTS,  values.dots);

        	resolver.bulkInsert(URI_PLACES,  values.places);
        	resolver.bulkInsert(URI_STREAMS,  values.posts);

        	log.d("Users Command: Updates: end");

        	// rebuild streams
        	Map<Long, Long> localIdsMap = LocalProviderManager.rebuildStreamCache(context, values.posts, true);

        	// The stream's poster_streams rows are cleared first, so afterwards it links only this
        	// response's posts; other streams keep theirs.
        	resolver.delete(URI_POSTER_STREAMS, "stream_id = ?", new String[] {streamId});
        	// Each post's server post_id is mapped to its local id. For example, post_id 42 mapped
        	// to 7 gives the row (post_id 7, stream_id streamId). A post that is missing from the
        	// map or mapped to 0 gets no link row.
        	for (ContentValues value : values.posts) {
        		ContentValues idsValues = new ContentValues();
        		Long localId = localIdsMap.get(value.getAsLong("post_id"));
        		if (localId != null && localId != 0) {
        			idsValues.put("post_id", localId);
        			idsValues.put("stream_id", streamId);
        			resolver.insert(URI_POSTER_STREAMS, idsValues);
        		}
        	}
        	return values;
    }
}
