/*
 * Pages through a stream's feed. getParams sends count, updates and offset in a GET request built
 * by getCommandUrl. executeOnline passes the JSON array answer to CallMethodCommand.storeFeed,
 * then notifies stream/view. Any failure is logged, and an offline run only logs a warning.
 */
package com.quanolor.event.network.commands.streams;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.rpc.CallMethodCommand;
import com.quanolor.event.store.GlomperStore;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;

/**
 * Fetches a stream's feed from the server and stores it, with the stream's poster_streams rows.
 */
public class GetStreamFeedCommand extends JsonServiceCommand {

	private static final String FEED_PREFIX = "/streams/%s/feed";
	/**
	 * Upper limit on posts per request, enforced in the constructor.
	 */
	private static final int MAX_FEED_COUNT = 100;

	private String streamId;
	private int count;
	private int updates;
	private int offset;

	public GetStreamFeedCommand(String streamId, int count, int updates, int offset) {
		// 100 passes and 101 throws; zero and negative counts are not checked.
		if (count > MAX_FEED_COUNT) {
			throw new IllegalArgumentException("Feed [count] param can't be grater than " + MAX_FEED_COUNT);
		}
		this.streamId = streamId;
		this.count = count;
		this.updates = updates;
		this.offset = offset;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(streamId);
		dest.writeInt(count);
		dest.writeInt(updates);
		dest.writeInt(offset);
	}

	@Override
	protected String getApiPath() {
		return String.format(FEED_PREFIX, streamId);
	}

	@Override
	protected String getParams() {
		// For example, count 20, updates 0 and offset 40 give count=20&updates=0&offset=40.
		return "count=" + count + "&updates=" + updates + "&offset=" + offset;
	}

	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());
	}


	@Override
	protected void executeOnline(Context context) {
		final long stime = System.currentTimeMillis();
		try {
			String url = getCommandUrl(context);
			log.d("Request to %s", url);

			JSONArray json = getJsonArray(new HttpGet(url));
			log.d("JSON response: %s", json);

			// Stored as CallMethodCommand stores a feed, with this stream's link rows replaced.
			CallMethodCommand.storeFeed(context, json, timestamp, streamId);
			// stream/view is notified after every stored response, even one with no posts.
			context.getContentResolver().notifyChange(GlomperStore.contentUri("stream/view"), null);

		} catch (Exception e) {
			log.e(e, "Cannot load data");
		} finally {
			log.d("Elapsed %s millis [%d]", (System.currentTimeMillis() - stime), Thread.currentThread().getId());
		}
	}

	public static final Parcelable.Creator<GetStreamFeedCommand> CREATOR = new Parcelable.Creator<GetStreamFeedCommand>() {

		@Override
		public GetStreamFeedCommand createFromParcel(Parcel source) {
			// Unparcelling goes through the constructor, so the count limit is checked again on
			// the receiving side.
			return new GetStreamFeedCommand(source.readString(),
					source.readInt(),
					source.readInt(),
					source.readInt());
		}

		@Override
		public GetStreamFeedCommand[] newArray(int size) {
			return new GetStreamFeedCommand[size];
		}
	};

}
