package com.quanolor.event.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.quanolor.event.R;
import com.quanolor.event.store.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * A command that talks to the server over HTTP. execute() runs executeOnline when a network is
 * connected, executeOffline otherwise.
 *
 * URLs. Every request goes under the API root {host_url}/api and carries the stored access token
 * as the query parameter access_token. getUriBuilder() gives that root; callers append their path
 * segments and parameters. The stream commands give getApiPath() as a path under the same root
 * ("/streams/create") and getCommandUrl() appends it; a path that already starts with "/api/"
 * (DeleteStreamCommand) is not prefixed a second time, so all of them reach {host_url}/api/streams/...
 */
public abstract class HttpServiceCommand extends ServiceCommand {

	private static final String API = "api";

	private static final String ACCESS_TOKEN = "access_token";

	private static final int TIMEOUT_MILLIS = 30000;

	/**
	 * Each command has its own client, so a response left unread never blocks another command.
	 */
	protected HttpClient http = createHttpClient();

	private static HttpClient createHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
		HttpProtocolParams.setUseExpectContinue(params, false);
		return client;
	}

	protected abstract String getApiPath();

	protected abstract void executeOnline(Context context);

	protected abstract void executeOffline(Context context);

	/**
	 * Query parameters of getCommandUrl(), already encoded, as "k=v&k=v".
	 */
	protected String getParams() {
		return "";
	}

	@Override
	protected void execute(Context context) {
		super.execute(context);
		if (hasNetworkConnection(context)) {
			executeOnline(context);
		} else {
			executeOffline(context);
		}
	}

	protected Uri.Builder getUriBuilder(Context context) {
		return Uri.parse(context.getString(R.string.host_url)).buildUpon()
				.appendPath(API)
				.appendQueryParameter(ACCESS_TOKEN, Storage.getTokenFromPreference(context));
	}

	protected String getCommandUrl(Context context) {
		String path = getApiPath();
		if (path.startsWith("/" + API + "/")) {
			path = path.substring(API.length() + 1);
		}
		StringBuilder url = new StringBuilder(context.getString(R.string.host_url));
		url.append('/').append(API).append(path);
		url.append('?').append(ACCESS_TOKEN).append('=').append(Uri.encode(Storage.getTokenFromPreference(context)));
		String params = getParams();
		if (!TextUtils.isEmpty(params)) {
			url.append('&').append(params);
		}
		return url.toString();
	}

	/**
	 * Reads the whole body as text, un-gzipping it when the answer says Content-Encoding: gzip.
	 * The charset is the entity's, UTF-8 when none is given.
	 */
	protected String toString(HttpEntity entity) throws IOException, ParseException {
		InputStream in = entity.getContent();
		if (in == null) {
			return "";
		}
		Header encoding = entity.getContentEncoding();
		if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
			in = new GZIPInputStream(in);
		}
		String charset = EntityUtils.getContentCharSet(entity);
		Reader reader = new InputStreamReader(in, charset != null ? charset : "UTF-8");
		try {
			StringBuilder text = new StringBuilder();
			char[] buffer = new char[4096];
			int count;
			while ((count = reader.read(buffer)) != -1) {
				text.append(buffer, 0, count);
			}
			return text.toString();
		} finally {
			reader.close();
		}
	}
}
