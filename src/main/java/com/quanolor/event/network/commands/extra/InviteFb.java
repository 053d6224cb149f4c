/*
 * Sends a Facebook app request to one user by POSTing a form with an invite message and the stored
 * access token to graph.facebook.com/<uid>/apprequests. The parcel carries the uid and then the
 * receiver, in that order in both directions. RESULT_OK is reported once a response body has been
 * read, whatever its HTTP status; encoding, protocol and I/O failures report RESULT_EXCEPTION.
 * Offline mode reports RESULT_OK without sending anything.
 */
package com.quanolor.event.network.commands.extra;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.R;
import com.quanolor.event.network.HttpServiceCommand;
import com.quanolor.event.store.Storage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class InviteFb extends HttpServiceCommand {
    /**
     * Facebook id of the user to invite; it is set only in the constructor.
     */
    private long uid;
    
    public static final Parcelable.Creator<InviteFb> CREATOR=new Parcelable.Creator<InviteFb>() {

        @Override
        public InviteFb[] newArray(int size) {
            return new InviteFb[size];
        }
        
        @Override
        public InviteFb createFromParcel(Parcel source) {
            // Reads the uid before the receiver, the same order writeToParcel writes them.
            return new InviteFb(source.readLong(),source.<ResultReceiver>readParcelable(InviteFb.class.getClassLoader()));
        }
    };
    
    private final ResultReceiver result;

    /**
     * @param uid Facebook id of the invited user
     * @param result receiver of the result code
     */
    public InviteFb(long uid,ResultReceiver result) {
        this.uid=uid;
        this.result=result;
    }

    @Override
    public void writeToParcel(Parcel dest,int flags){
        dest.writeLong(uid);
        dest.writeParcelable(result,flags);
    }

    @Override
    protected void executeOnline(Context context){
        int resultCode=RESULT_EXCEPTION;
        final Uri.Builder uriBuilder=Uri.parse("https://graph.facebook.com/").buildUpon();
        uriBuilder.appendPath(String.valueOf(uid));
        uriBuilder.appendPath("apprequests");
        final String uri=uriBuilder.build().toString();
        final List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(2);
        // The message text comes from the fb_invite_msg string resource, so it follows the
        // device's resource locale.
        nameValuePairs.add(new BasicNameValuePair("message",context.getResources().getString(R.string.fb_invite_msg)));
        nameValuePairs.add(new BasicNameValuePair("access_token",Storage.getFBAccessToken(context)));
        HttpPost post=null;
        HttpResponse resp=null;
        log.d("InviteFb %s",uri);
        try{
            post=new HttpPost(uri);
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // http is the inherited client; the response status is logged but never checked.
            resp=http.execute(post);
            log.d("InviteFb code = %d", resp.getStatusLine().getStatusCode());
            log.d("InviteFb %s", EntityUtils.toString(resp.getEntity()));
            // Reached only after the body is read, so a 4xx or 5xx reply still counts as
            // RESULT_OK.
            resultCode = RESULT_OK;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            sendResult(result,resultCode);
        }
    }

    @Override
    protected void executeOffline(Context context){
        // Nothing is sent offline, yet the receiver is told RESULT_OK.
        sendResult(result,RESULT_OK);
    }

    @Override
    protected String getApiPath(){
        // The Graph API URL is built in executeOnline, so no API path is given here.
        return null;
    }

}
