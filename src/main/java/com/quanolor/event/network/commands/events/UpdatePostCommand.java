/*
 * Sends an edit or a delete of one locally stored post to the server and, if the server reports it
 * processed, applies the same change to the local content provider. The CREATOR reads fields in
 * the order writeToParcel writes them: local id, name, text, delete flag as an int, receiver.
 * executeOnline first reads the post's remote id and original id from the local row by its _id. It
 * then posts a one-event JSON body to posts/update, checks the first returned id's processed flag
 * and, on success, calls updateDb. The receiver gets RESULT_EXCEPTION when no remote id is found;
 * otherwise it gets the request's code from the finally block.
 */
package com.quanolor.event.network.commands.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdatePostCommand extends JsonServiceCommand {

    public static final Parcelable.Creator<UpdatePostCommand> CREATOR=new Parcelable.Creator<UpdatePostCommand>() {

        @Override
        public UpdatePostCommand[] newArray(int size) {
            return new UpdatePostCommand[size];
        }
        
        @Override
        public UpdatePostCommand createFromParcel(Parcel source) {
            long localPostId=source.readLong();
            String name=source.readString();
            String text=source.readString();
            // The flag travels as an int, 1 for true and 0 for false, matching writeToParcel.
            boolean delete=source.readInt()==1;
            ResultReceiver result=source.readParcelable(CreatePostCommand.class.getClassLoader());
            return new UpdatePostCommand(localPostId,name,text,delete,result);
        }
    };
    
    private final long localPostId;
    private final String name;
    private final String text;
    private final boolean delete;
    private final ResultReceiver result;

    /**
     * localEditId is stored as localPostId, the local _id of the row to edit, not the server's
     * post id.
     */
    public UpdatePostCommand(long localEditId,String name,String text,boolean delete,ResultReceiver result){
        this.localPostId=localEditId;
        this.result=result;
        this.name=name;
        this.text=text;
        this.delete=delete;
    }
    
    @Override
    public void writeToParcel(Parcel dest,int flags){
        dest.writeLong(localPostId);
        dest.writeString(name);
        dest.writeString(text);
        dest.writeInt(delete?1:0);
        dest.writeParcelable(result,flags);
    }

    @Override
    protected void executeOnline(Context context){
        // -1 marks "no row found"; if the query matches nothing it stays -1 and the command ends
        // with RESULT_EXCEPTION without contacting the server.
        long remotePostId=-1;
        long originalId=-1;
        // Columns are read back by position, so post_id is index 0 and original_id is index 1.
        final Cursor c=context.getContentResolver().query(GlomperStore.contentUri("stream/posts"),new String[] {
            "post_id","original_id"}, "_id = "+localPostId, null, null);
        if(c.moveToFirst()){
            remotePostId=c.getLong(0);
            originalId=c.getLong(1);
        }
        c.close();
        if (remotePostId == -1) {
            result.send(RESULT_EXCEPTION,null);
            return;
        } else {
            // RESULT_OK is kept even when the server does not report the post as processed; only a
            // thrown exception changes it.
            int resultCode = RESULT_OK;
            Uri.Builder builder=getUriBuilder(context);
            builder.appendPath("posts").appendPath("update");
            String url=builder.build().toString();
            try {
                // The body takes the shape
                // {"events":[{"id":remotePostId,"name":...,"text":...,"mark_deleted":delete}]}, a
                // one-element array.
                JSONObject event = new JSONObject();
                event.put("id", remotePostId);
                event.put("name", name);
                event.put("text", text);
                event.put("mark_deleted",delete);
                JSONObject post = new JSONObject();
                JSONArray events = new JSONArray();
                events.put(event);
                post.put("events", events);
                String postString=post.toString();
                
                HttpPost postUrl = new HttpPost(url);
                StringEntity eventsEntity = new StringEntity(postString, "UTF-8");
                eventsEntity.setContentType("application/json");
                postUrl.setEntity(eventsEntity);
                JSONObject json = getJsonObject(postUrl);
                log.d("%s response: %s",getClass().getSimpleName(),json);
                boolean success=false;
                // Success needs a non-null "ids" array with at least one element whose "processed"
                // is true; optBoolean gives false when the key is absent. For example,
                // {"ids":[{"processed":true}]} triggers the local update, while {"ids":[]} does
                // not.
                if (!json.isNull("ids")) {
                    JSONArray ids = json.getJSONArray("ids");
                    if (ids.length() > 0) {
                        JSONObject responseId = ids.getJSONObject(0);
                        success=responseId.optBoolean("processed");
                    }
                }
                if(success){
                    updateDb(context,remotePostId,originalId);
                }
            } catch (Exception e) {
                resultCode = RESULT_EXCEPTION;
                e.printStackTrace();
            } finally{
                sendResult(result, resultCode);
            }
        }
        
    }
    
    /**
     * On delete it records the post as deleted and fixes the parent's reply count; on edit it
     * rewrites name, text and timestamp. It runs only after the server confirmed the change.
     */
    private void updateDb(Context context,long remotePostId,long originalId){
        if(delete){
            ContentValues values=new ContentValues();
            // The deletion is written as an insert keyed by the remote post_id; is_event is 1 when
            // name is non-empty, 0 for null or "".
            values.put("post_id",remotePostId);
            values.put("is_deleted",1);
            values.put("is_event",TextUtils.isEmpty(name)?0:1);
            context.getContentResolver().insert(GlomperStore.contentUri("stream/posts"),values);
            // A positive original id means the deleted post was a reply, so the parent row needs
            // its count and cache adjusted.
            if(originalId>0){ //this is a reply
                int commentsCount=0;
                final Cursor c=context.getContentResolver().query(GlomperStore.contentUri("stream/posts"),new String[] {
                    "comments_count"}, "_id = "+originalId, null, null);
                if(c.moveToFirst()){
                    commentsCount=c.getInt(0);
                }
                c.close();
                // The count is decremented only when above zero, so it never goes negative: 3
                // becomes 2, while 0 is left unchanged.
                if(commentsCount>0){
                    commentsCount--;
                    values.clear();
                    values.put("comments_count",commentsCount);
                    context.getContentResolver().update(GlomperStore.contentUri("stream/posts"),values,"_id = "+originalId,null);
                }
                values.clear();
                // The parent's cached post data is rebuilt after its comment count changed.
                LocalProviderManager.rebuildPostCache(context,originalId);
            }
            // Observers of stream/view are notified so any list showing the stream reloads.
            context.getContentResolver().notifyChange(GlomperStore.contentUri("stream/view"),null);
        } else{
            ContentValues values=new ContentValues();
            values.put("event_name",name);
            values.put("text",text);
            // timestamp is not set in this class, so its value comes from the inherited command
            // state.
            values.put("my_status_timestamp",timestamp);
            // The edit is matched by the server's post_id, not the local _id used in the lookup.
            context.getContentResolver().update(GlomperStore.contentUri("stream/posts"),values,"post_id = "+remotePostId,null);
        }
    }

    @Override
    protected void executeOffline(Context context){
        // No local change is made and no request is queued, yet the receiver is told RESULT_OK.
        log.w("%s no offline support yet",getClass().getSimpleName());
        sendResult(result,RESULT_OK);
    }

    @Override
    protected String getApiPath(){
        // The request URL is built directly in executeOnline, so no API path is supplied here.
        return null;
    }

}
