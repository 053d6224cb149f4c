/*
 * Sends a signed GET to the GushCloud install_facebook_app_callback API, whose path ends with the
 * cloud id and a signature. The signature is the lowercase hex MD5 of the user's Facebook id, the
 * cloud id and the API key concatenated. Only HTTP 200 yields RESULT_OK, and the finally block
 * sends the code to the receiver carried in the parcel. In offline mode nothing is sent and the
 * receiver gets no result.
 */
package com.quanolor.event.network.commands.extra;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.HttpServiceCommand;
import com.quanolor.event.store.Storage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Call GushCloud install_facebook_app_callback API.
 */
public class GushCloud extends HttpServiceCommand {

    public static final Parcelable.Creator<GushCloud> CREATOR=new Parcelable.Creator<GushCloud>() {

        @Override
        public GushCloud[] newArray(int size) {
            return new GushCloud[size];
        }
        
        @Override
        public GushCloud createFromParcel(Parcel source) {
            return new GushCloud(source.<ResultReceiver>readParcelable(GushCloud.class.getClassLoader()));
        }

        
    };
    
    private final ResultReceiver result;

    /**
     * @param result receiver of the result code
     */
    public GushCloud(ResultReceiver result) {
        this.result=result;
    }

    @Override
    public void writeToParcel(Parcel dest,int flags){
        dest.writeParcelable(result,flags);
    }

    @Override
    protected void executeOnline(Context context){
        // Starts as a failure; only a received 200 status turns it into RESULT_OK.
        int resultCode=RESULT_EXCEPTION;
        final Uri.Builder uriBuilder=Uri.parse("http://gushcloud.com/api/install_facebook_app_callback").buildUpon();
        // The resulting URL is .../install_facebook_app_callback/<cloud id>/<md5 signature>.
        uriBuilder.appendPath(GUSHCLOUD_CLOUD_ID);
        uriBuilder.appendPath(getSignature(context));
        HttpGet get=new HttpGet(uriBuilder.build().toString());
        try {
            log.d("GushCloud: get = %s",get.getURI().toString());
            HttpResponse resp=http.execute(get);
            resultCode=resp.getStatusLine().getStatusCode()==200?RESULT_OK:RESULT_EXCEPTION;
            log.d("GushCloud: respo code = %d",resp.getStatusLine().getStatusCode());
            // On 200 the body is read and logged; otherwise the entity is consumed so the
            // connection's content is drained and released.
            if(resp.getStatusLine().getStatusCode()==200){
                String text=EntityUtils.toString(resp.getEntity());
                log.d("GushCloud: respo text = %s",text);
            }else if(resp.getEntity()!=null){
                resp.getEntity().consumeContent();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally{
            sendResult(result,resultCode);
        }
    }

    private String getSignature(Context context){
        final long fbId=Storage.getUserFbId(context);
        log.d("GushCloud: fbId = %d", fbId);
        final StringBuilder sb=new StringBuilder();
        // The three parts are joined with no separator, so the hash covers the Facebook id digits
        // followed directly by the cloud id and then the key.
        sb.append(fbId).append(GUSHCLOUD_CLOUD_ID).append(GUSHCLOUD_API_KEY);
        return md5(sb.toString());
    }
    
    /**
     * These two constants feed the request path and the signature input.
     */
    private static final String GUSHCLOUD_API_KEY="YOUR_GUSHCLOUD_API_KEY";
    private static final String GUSHCLOUD_CLOUD_ID="YOUR_GUSHCLOUD_CLOUD_ID";
    
    @Override
    protected void executeOffline(Context context){
    }

    @Override
    protected String getApiPath(){
        return null;
    }
    
    /**
     * Returns the 16-byte MD5 digest as 32 lowercase hex characters, or null if the MD5 algorithm
     * is unavailable.
     */
    private String md5(String in){
        String out=null;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // getBytes() without a charset uses the platform default encoding, which fixes the
            // bytes that are hashed.
            digest.update(in.getBytes());
            final byte[] digestBytes=digest.digest();
            final int len=digestBytes.length;
            // Each byte becomes two hex characters, so the capacity is len doubled (32 for MD5).
            final StringBuilder sb=new StringBuilder(len<<1);
            for(int i=0;i<len;i++){
                // Masking before the shift keeps Java's sign extension out: byte 0xFF (-1) gives
                // 0xF0 >> 4 = 15, written as 'f', then 0x0F gives another 'f'.
                sb.append(Character.forDigit((digestBytes[i] & 0xF0) >> 4, 16));
                sb.append(Character.forDigit((digestBytes[i] & 0x0F), 16));
            }
            out=sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return out;
    }
}
