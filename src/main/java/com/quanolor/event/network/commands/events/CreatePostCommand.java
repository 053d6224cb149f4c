/*
 * Builder turns the create-screen form into a post JSON. The command later sends that JSON,
 * wrapped as {"events":[post],"pics":[ids]}, to {host_url}/api/posts/create. Before sending, a
 * comment's local original_id is swapped for its parent's server post_id, and the send is refused
 * while the parent has none. On a processed answer, storePost links the local unsent row (found by
 * localPostId or guid) to the server post_id, replaces its local image rows and upserts the server
 * copy; the Twitter share broadcast follows. The receiver gets one result from the finally block,
 * and failures are also rethrown as RuntimeException.
 */
package com.quanolor.event.network.commands.events;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.JsonDateParser;
import com.quanolor.event.network.commands.SubscriptionPostAdapter;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;
import com.quanolor.event.store.Storage;
import com.quanolor.event.tw.Message;
import com.quanolor.event.ui.activities.BaseActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a post, event, comment or check-in built by {@link Builder} to posts/create together with
 * the ids of its already uploaded photos. The server copy then replaces the local unsent row that
 * carries the same guid.
 */
public class CreatePostCommand extends JsonServiceCommand {

    /**
     * storePost writes through these URIs and sends a single notifyChange on stream/view after all
     * its writes.
     */
    private static final Uri URI_POSTS = GlomperStore.noNotifyUri("stream/posts");
    private static final Uri URI_ITEMS = GlomperStore.noNotifyUri("items/images");

    /**
     * Left unchanged by executeOnline, which edits a copy, so the parcel still carries the local
     * original_id.
     */
    private final JSONObject event;
    /**
     * Never null: a null argument becomes an empty array, so pics is sent as [] and
     * writeStringArray always gets an array.
     */
    private final String[] photoIds;
    private final long localPostId;
    private final ResultReceiver receiver;

    /**
     * localPostId is the local row of the unsent post; 0 looks it up by the event's guid.
     */
    public CreatePostCommand(JSONObject event, String[] photoIds, long localPostId, ResultReceiver receiver) {
        this.event = event;
        this.photoIds = photoIds != null ? photoIds : new String[0];
        this.localPostId = localPostId;
        this.receiver = receiver;
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    @Override
    protected void executeOffline(Context context) {
        // Posting goes through CreatePostWithAttachmentsCommand2, which queues it while offline.
        log.w("%s no offline support, the post stays queued", getClass().getSimpleName());
        // Nothing is queued here; the receiver only learns that the send did not happen.
        sendResult(receiver, RESULT_EXCEPTION);
    }

    /**
     * The exception is rethrown after the result is sent: callers that run this inline without a
     * receiver (CreatePostWithAttachmentsCommand) learn of the failure only that way, and the
     * queued post is then kept for the next playback.
     */
    @Override
    protected void executeOnline(Context context) {
        // The catch flips this to RESULT_EXCEPTION; the finally sends whichever value holds.
        int resultCode = RESULT_OK;
        try {
            // A post without a guid throws here and takes the failure path; the guid later finds
            // the local unsent row.
            final String guid = event.getString("guid");
            final JSONObject post = new JSONObject(event.toString());
            // A comment refers to its parent by the local _id; the server knows the parent by its
            // post_id, which exists only once the parent itself was sent.
            final long originalId = event.optLong("original_id", 0L);
            if (originalId != 0) {
                final long remoteOriginalId = LocalProviderManager.getPostIdById(context, originalId);
                if (remoteOriginalId <= 0) {
                    throw new IllegalStateException("Parent post " + originalId + " is not sent yet");
                }
                post.put("original_id", remoteOriginalId);
            }

            final JSONArray pics = new JSONArray();
            for (String id : photoIds) {
                pics.put(id);
            }
            final JSONObject body = new JSONObject();
            // One post per request; the answer is read below in the same single-entry form.
            body.put("events", new JSONArray().put(post));
            body.put("pics", pics);

            Uri.Builder builder = getUriBuilder(context);
            builder.appendPath("posts").appendPath("create");
            // Gives {host_url}/api/posts/create with the access token in the query string.
            final HttpPost request = new HttpPost(builder.build().toString());
            final StringEntity entity = new StringEntity(body.toString(), "UTF-8");
            entity.setContentType("application/json");
            request.setEntity(entity);

            final JSONObject json = getJsonObject(request);
            log.d("%s response: %s", getClass().getSimpleName(), json);

            final JSONArray ids = json.optJSONArray("ids");
            // Only the first ids entry is checked, matching the single post sent.
            // {"ids":[{"processed":false}]} or an empty array counts as failure.
            if (ids == null || ids.length() == 0 || !ids.getJSONObject(0).optBoolean("processed")) {
                throw new IllegalStateException("Post " + guid + " was not processed");
            }
            // A processed answer without posts[0] still throws, so the post is reported as failed.
            storePost(context, guid, json.getJSONArray("posts").getJSONObject(0));
            // Reached only after the store succeeded, so a failed send never broadcasts a share.
            shareOnTwitter(context);
        } catch (Exception e) {
            resultCode = RESULT_EXCEPTION;
            log.e(e, "%s cannot create post", getClass().getSimpleName());
            // The finally runs before the exception leaves, so the receiver hears RESULT_EXCEPTION
            // first.
            throw new RuntimeException(e);
        } finally {
            sendResult(receiver, resultCode);
        }
    }

    /**
     * Gives the local unsent row the server post_id first, so the upsert by post_id that follows
     * overwrites it and attaches the server items. The local copies of the images (negative ids)
     * are dropped.
     */
    private void storePost(Context context, String guid, JSONObject json) throws JSONException {
        final ContentResolver resolver = context.getContentResolver();
        final SubscriptionPostAdapter.PostValues values = new SubscriptionPostAdapter(context, timestamp, true)
                .toContentValues(json);

        // When no row was given, the row is looked up by guid. With no match the id stays 0 and
        // the server copy is simply inserted.
        long localId = localPostId;
        if (localId == 0) {
            final Cursor c = resolver.query(URI_POSTS, new String[] {"_id"}, "guid = ?", new String[] {guid}, null);
            if (c.moveToFirst()) {
                localId = c.getLong(0);
            }
            c.close();
        }
        if (localId != 0) {
            final ContentValues link = new ContentValues();
            // Done before the insert below, so that insert finds the local row by post_id.
            link.put("post_id", values.post.getAsLong("post_id"));
            resolver.update(URI_POSTS, link, "_id = ?", new String[] {String.valueOf(localId)});
            // Runs before the bulk insert, so only the local copies with negative ids go and the
            // server items that follow stay.
            resolver.delete(URI_ITEMS, "root_id = ? and _id < 0", new String[] {String.valueOf(localId)});
        }
        resolver.bulkInsert(URI_ITEMS, values.items);
        resolver.insert(URI_POSTS, values.post);

        // Rebuilds the stream cache from the same post values that were just inserted.
        LocalProviderManager.rebuildStreamCache(context, new ContentValues[] {values.post}, true);
        resolver.notifyChange(GlomperStore.contentUri("stream/view"), null);
    }

    /**
     * Twitter is posted from the device: the stream screen receives this broadcast and asks for a
     * Twitter session when there is none.
     */
    private void shareOnTwitter(Context context) {
        final JSONObject crossposts = event.optJSONObject("crossposts");
        if (crossposts != null && crossposts.optBoolean("twitter")) {
            // Example: name "Party" and text "at 8" give "Party at 8". An empty name gives the
            // text alone, and an empty text gives the name; optString turns missing keys into
            // empty strings.
            final String name = event.optString("name");
            final String text = event.optString("text");
            final Message msg = new Message(TextUtils.isEmpty(name) ? text : (TextUtils.isEmpty(text) ? name : name + " " + text));
            final Intent intent = new Intent(BaseActivity.KEY_SHARING_DATA);
            // The action is the constant BaseActivity.KEY_SHARING_DATA, while the extra key is the
            // literal "KEY_SHARING_DATA".
            intent.putExtra("KEY_SHARING_DATA", msg);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (event text, photo ids, local id, receiver) is the order CREATOR reads
        // them.
        dest.writeString(event.toString());
        dest.writeStringArray(photoIds);
        dest.writeLong(localPostId);
        dest.writeParcelable(receiver, flags);
    }

    public static final Parcelable.Creator<CreatePostCommand> CREATOR = new Parcelable.Creator<CreatePostCommand>() {
        @Override
        public CreatePostCommand createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, which keeps the reads in writeToParcel's
            // order.
            return new CreatePostCommand(parseJsonObject(in.readString()), in.createStringArray(), in.readLong(),
                    (ResultReceiver) in.readParcelable(CreatePostCommand.class.getClassLoader()));
        }

        @Override
        public CreatePostCommand[] newArray(int size) {
            return new CreatePostCommand[size];
        }
    };

    /**
     * Collects the form of the create screens into the post JSON that
     * CreatePostWithAttachmentsCommand2 stores as unsent and this command sends.
     */
    public static class Builder {
        private String text;
        private String eventName;
        /**
         * Keeps the order in which networks were set; a later call for the same network replaces
         * its value.
         */
        private final Map<String, Boolean> crossPosts = new LinkedHashMap<String, Boolean>();
        private String statusEntityName;
        /**
         * -1, or any value of 0 or below, writes no action_object_id.
         */
        private long statusEntityId = -1;
        /**
         * Each entry is a {latitude, longitude} pair.
         */
        private final List<double[]> dots = new ArrayList<double[]>();
        /**
         * The sets drop duplicate ids and keep insertion order, e.g. addGroup(3) twice sends
         * group_ids [3].
         */
        private final Set<Long> groups = new LinkedHashSet<Long>();
        private final Set<Long> checkedUsers = new LinkedHashSet<Long>();
        private final Set<Long> invites = new LinkedHashSet<Long>();
        /**
         * 0 by default, which writes no place_id.
         */
        private long placeId;
        private String placeName;
        /**
         * Always sent, 0 when never set.
         */
        private int kind;
        private String coverUri;
        /**
         * 0 or below means the stored current user.
         */
        private long ownerId;
        /**
         * A null date leaves its key out of the JSON.
         */
        private Date createDate;
        private Date startDate;
        private Date endDate;

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public String getText() {
            return text;
        }

        public Builder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public String getName() {
            return eventName;
        }

        public Builder setCrossPost(String network, Boolean on) {
            // A null Boolean counts as off; the network is still listed, as false.
            crossPosts.put(network, on != null && on);
            return this;
        }

        /**
         * The action object of the status ("watching <name>"); a negative id means free text.
         */
        public Builder setStatusEntity(String name, long id) {
            this.statusEntityName = name;
            this.statusEntityId = id;
            return this;
        }

        public Builder addDot(double latitude, double longitude) {
            dots.add(new double[] {latitude, longitude});
            return this;
        }

        /**
         * A post sent to a group (the friends group) is private.
         */
        public Builder addGroup(long groupId) {
            groups.add(groupId);
            return this;
        }

        public Builder addCheckedUser(long userId) {
            checkedUsers.add(userId);
            return this;
        }

        public Builder addInvites(long userId) {
            invites.add(userId);
            return this;
        }

        /**
         * A place id, or the post id of the event a check-in or event post belongs to. Ids below 1
         * mean no stored place.
         */
        public Builder setPlace(long placeId) {
            this.placeId = placeId;
            return this;
        }

        public Builder setPlaceName(String placeName) {
            this.placeName = placeName;
            return this;
        }

        public Builder setKind(int kind) {
            this.kind = kind;
            return this;
        }

        public Builder setCoverUri(String coverUri) {
            this.coverUri = coverUri;
            return this;
        }

        public Builder setOwnerId(long ownerId) {
            this.ownerId = ownerId;
            return this;
        }

        public Builder setCreateDate(Date createDate) {
            this.createDate = createDate;
            return this;
        }

        public Builder setStartDate(Date startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder setEndDate(Date endDate) {
            this.endDate = endDate;
            return this;
        }

        /**
         * Each call gives the post a new guid. The owner's own invite counts as accepted.
         */
        public JSONObject create(boolean isEvent, Context context) {
            try {
                // Dates go out in UTC with second precision and a trailing Z, so any milliseconds
                // are dropped.
                final JsonDateParser dates = new JsonDateParser();
                final long owner = ownerId > 0 ? ownerId : Storage.getUserLongId(context);
                final JSONObject json = new JSONObject();
                // Calling create twice yields two different guids, and CreatePostCommand matches
                // the local unsent row by the guid it sends.
                json.put("guid", UUID.randomUUID().toString());
                json.put("user_id", owner);
                // Null text is sent as an empty string, never omitted.
                json.put("text", text != null ? text : "");
                json.put("is_event", isEvent);
                json.put("kind", kind);
                // Name, dates and def_icon are written only for events; for other posts they are
                // ignored even when set.
                if (isEvent) {
                    json.put("name", eventName != null ? eventName : "");
                    if (startDate != null) {
                        json.put("start_date", dates.formatJsonDate(startDate.getTime()));
                    }
                    if (endDate != null) {
                        json.put("end_date", dates.formatJsonDate(endDate.getTime()));
                    }
                    if (!TextUtils.isEmpty(coverUri)) {
                        json.put("def_icon", coverUri);
                    }
                }
                if (createDate != null) {
                    json.put("created_at", dates.formatJsonDate(createDate.getTime()));
                }
                if (placeId > 0) {
                    json.put("place_id", placeId);
                }
                // Sent independently of place_id.
                if (!TextUtils.isEmpty(placeName)) {
                    json.put("place_string", placeName);
                }
                if (!TextUtils.isEmpty(statusEntityName)) {
                    json.put("action_object_name", statusEntityName);
                    // Example: setStatusEntity("book", -1) sends only action_object_name; an id
                    // alone, without a name, sends nothing.
                    if (statusEntityId > 0) {
                        json.put("action_object_id", statusEntityId);
                    }
                }

                final JSONArray checked = new JSONArray();
                for (Long id : checkedUsers) {
                    checked.put(id.longValue());
                }
                final JSONObject rawData = new JSONObject();
                // Any group makes the post private. emocode is always 0, and checked_user_ids is
                // always present, [] when none.
                rawData.put("public", groups.isEmpty());
                rawData.put("emocode", 0);
                rawData.put("checked_user_ids", checked);
                json.put("raw_data", rawData);

                if (!invites.isEmpty()) {
                    final JSONArray inviteArray = new JSONArray();
                    for (Long id : invites) {
                        final JSONObject invite = new JSONObject();
                        invite.put("user_id", id.longValue());
                        // Example: owner 10 inviting {10, 11} gives [{user_id 10, state 1},
                        // {user_id 11, state 0}].
                        invite.put("state", id.longValue() == owner ? 1 : 0);
                        inviteArray.put(invite);
                    }
                    json.put("invites", inviteArray);
                }
                if (!groups.isEmpty()) {
                    final JSONArray groupArray = new JSONArray();
                    for (Long id : groups) {
                        groupArray.put(id.longValue());
                    }
                    json.put("group_ids", groupArray);
                }
                if (!dots.isEmpty()) {
                    final JSONArray dotArray = new JSONArray();
                    for (double[] dot : dots) {
                        final JSONObject jsonDot = new JSONObject();
                        jsonDot.put("latitude", dot[0]);
                        jsonDot.put("longitude", dot[1]);
                        dotArray.put(jsonDot);
                    }
                    json.put("dots", dotArray);
                }
                // Always present, {} when no network was set; the command reads its "twitter" key
                // to decide on the share broadcast.
                final JSONObject crossPostJson = new JSONObject();
                for (Map.Entry<String, Boolean> entry : crossPosts.entrySet()) {
                    crossPostJson.put(entry.getKey(), entry.getValue().booleanValue());
                }
                json.put("crossposts", crossPostJson);
                return json;
            } catch (JSONException e) {
                // JSONObject.put throws for NaN or infinite doubles, so a dot with such a
                // coordinate ends here as an unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }
}
