/*
 * Stand-in for android.net.http.AndroidHttpClient (gone from the platform since API 23 and absent
 * from the API 35 jar). Only the static helper the app calls, over httpclient 4.0.1's HttpRequest.
 */
package android.net.http;

import org.apache.http.HttpRequest;

public final class AndroidHttpClient {

	private AndroidHttpClient() {
	}

	/**
	 * Asks the server for a gzipped answer; the caller un-gzips it.
	 */
	public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}
}
