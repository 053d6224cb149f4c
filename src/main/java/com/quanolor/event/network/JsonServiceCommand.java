/*
 * Sends HTTP requests that expect a JSON envelope and returns its "response" member to subclasses.
 * Each request method asks for gzip and, while jsonRequest is true, sets JSON Content-Type and
 * Accept headers. It then stamps timestamp, executes through the inherited http field and passes
 * the HttpResponse to the matching reader. Each reader checks the executor id before and after
 * reading, accepts only status 200, logs any meta code other than 200 and consumes the entity. A
 * non-200 answer or a missing entity yields EMPTY, EMPTY_ARRAY or null, depending on the reader.
 */
package com.quanolor.event.network;

import android.net.http.AndroidHttpClient;

import com.quanolor.event.network.commands.JsonDateParser;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command HTTP offering means to interact with the given URI
 * 
 */
abstract public class JsonServiceCommand extends HttpServiceCommand {
    /**
     * getJsonObject(HttpResponse) returns this one shared instance for every non-200 answer or
     * missing entity.
     */
    protected static final JSONObject EMPTY = new JSONObject();
    protected static final JSONArray EMPTY_ARRAY = new JSONArray();
    /**
     * Always true, so every request method asks for a gzip-encoded response.
     */
    private static final boolean gzip = true;

    /**
     * Each request method overwrites this, so it reflects only the latest call.
     */
    protected long timestamp;

    private JsonDateParser jsonDateParser = new JsonDateParser();

    /**
     * When false, the request methods leave Content-Type and Accept untouched, but gzip is still
     * requested.
     */
    private boolean jsonRequest = true;

    protected void setJsonRequest(boolean jsonRequest) {
        this.jsonRequest = jsonRequest;
    }

    protected boolean isJsonRequest() {
        return jsonRequest;
    }

    protected Date parseJsonDate(String dateString) {
        return jsonDateParser.parseJsonDate(dateString);
    }

    protected String formatJsonDate(long date) {
        return jsonDateParser.formatJsonDate(date);
    }

    /**
     * Wraps the checked JSONException in an unchecked RuntimeException so callers need not declare
     * it, and parseJsonArray does the same.
     */
    protected static JSONObject parseJsonObject(String string) {
        try {
            return new JSONObject(string);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    protected static JSONArray parseJsonArray(String string) {
        try {
            return new JSONArray(string);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    protected JSONObject getJsonObject(HttpUriRequest request) throws IOException,
            ParseException, JSONException {
        if (gzip) {
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
        }
        if (jsonRequest) {
            request.setHeader("Content-Type", "application/json;charset=UTF-8");
            request.setHeader("Accept", "application/json");
        }
        // Taken before execute, so it marks when the request was sent rather than when the answer
        // arrived.
        timestamp = System.currentTimeMillis();
        return getJsonObject(http.execute(request));
    }

    protected String getResponseAsString(HttpUriRequest request) throws IOException, ParseException,
            JSONException {
        if (gzip) {
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
        }
        if (jsonRequest) {
            request.setHeader("Content-Type", "application/json;charset=UTF-8");
            request.setHeader("Accept", "application/json");
        }
        timestamp = System.currentTimeMillis();
        return getResponseAsString(http.execute(request));
    }

    /**
     * A missing meta object, or one without a numeric code, gives 0, which differs from 200 and so
     * triggers the warning in each reader.
     */
    private int getMetaResponseCode(JSONObject jmeta) {
        return (jmeta != null) ? jmeta.optInt("code") : 0;
    }

    /**
     * Reads the "response" object from the HTTP response.
     * 
     * @param response
     *            The successful HTTP response.
     * @return The {@link JSONObject} from the entity within the response.
     */
    protected JSONObject getJsonObject(HttpResponse response) throws IOException, ParseException,
            JSONException {
        // Throws "Command canceled!" before any body is read if the service was destroyed after
        // execute stamped this command.
        checkExecutorId();
        JSONObject json = EMPTY;
        StatusLine status = response.getStatusLine();
        if (HttpStatus.SC_OK == status.getStatusCode()) {
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                // The body must be a JSON object; any other body makes this constructor throw
                // JSONException.
                JSONObject jrsp = new JSONObject(toString(entity));
                // a meta code other than 200 is only logged
                if (HttpStatus.SC_OK != getMetaResponseCode(jrsp.optJSONObject("meta"))) {
                    log.w("Server response meta: %d", getMetaResponseCode(jrsp.optJSONObject("meta")));
                }
                // getJSONObject throws JSONException when "response" is absent or not an object,
                // so the caller gets an exception rather than EMPTY.
                json = jrsp.getJSONObject("response");
                entity.consumeContent();
            }
        } else {
            log.e("Server response: %d %s", status.getStatusCode(), status.getReasonPhrase());
            // After the error body is drained, the method returns EMPTY.
            consumeErrorBody(response);
        }
        // Checked again after reading, so a shutdown during the download discards the result by
        // throwing.
        checkExecutorId();
        return json;
    }

    protected String getResponseAsString(HttpResponse response) throws IOException, ParseException,
            JSONException {
        checkExecutorId();
        String resp = null;
        StatusLine status = response.getStatusLine();
        if (HttpStatus.SC_OK == status.getStatusCode()) {
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                JSONObject jrsp = new JSONObject(toString(entity));
                // a meta code other than 200 is only logged
                if (HttpStatus.SC_OK != getMetaResponseCode(jrsp.optJSONObject("meta"))) {
                    log.w("Server response meta: %d", getMetaResponseCode(jrsp.optJSONObject("meta")));
                }
                // getString turns any value into text, so {"response":42} gives "42". A null
                // result means a non-200 status or no entity.
                resp = jrsp.getString("response");
                entity.consumeContent();
            }
        } else {
            log.e("Server response: %d %s", status.getStatusCode(), status.getReasonPhrase());
            consumeErrorBody(response);
        }
        checkExecutorId();
        return resp;

    }

    protected JSONArray getJsonArray(HttpUriRequest request) throws IOException, ParseException,
            JSONException {

        if (gzip) {
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
        }
        if (jsonRequest) {
            request.setHeader("Content-Type", "application/json;charset=UTF-8");
            request.setHeader("Accept", "application/json");
        }
        timestamp = System.currentTimeMillis();
        return getJsonArray(http.execute(request));
    }

    /**
     * Reads out the body of a non-200 answer, so its connection is released.
     */
    private static void consumeErrorBody(HttpResponse response) throws IOException {
        final HttpEntity entity = response.getEntity();
        if (entity != null) {
            entity.consumeContent();
        }
    }

    protected JSONArray getJsonArray(HttpResponse response) throws IOException, ParseException,
            JSONException {
        checkExecutorId();
        JSONArray json = EMPTY_ARRAY;
        StatusLine status = response.getStatusLine();
        if (HttpStatus.SC_OK == status.getStatusCode()) {
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                // Same envelope rules as the object reader: the outer body is still parsed as an
                // object, but "response" must be a JSON array.
                JSONObject jrsp = new JSONObject(toString(entity));
                if (HttpStatus.SC_OK != getMetaResponseCode(jrsp.optJSONObject("meta"))) {
                    log.w("Server response meta: %d", getMetaResponseCode(jrsp.optJSONObject("meta")));
                }
                json = jrsp.getJSONArray("response");
                entity.consumeContent();
            }
        } else {
            log.e("Server response: %d %s", status.getStatusCode(), status.getReasonPhrase());
            consumeErrorBody(response);
        }
        checkExecutorId();
        return json;
    }
}
