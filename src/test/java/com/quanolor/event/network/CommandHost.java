package com.quanolor.event.network;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.facebook.android.Facebook;
import com.quanolor.event.R;
import com.quanolor.event.backend.Backend;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared set-up of the network tests: the backend stand-in on the host_url port, the sign-in SplashActivity does
 * (the with_fb exchange, token and user id saved with Storage), and commands run the way the host runs the
 * ThreadPoolService their start() asks for (Robolectric records startService but runs no service by itself).
 */
final class CommandHost {

	private static final long WAIT_MS = 30000;

	static Backend backend;
	static Application app;
	static String token;
	static long me;

	private CommandHost() {
	}

	/** Stops the backend signIn() started (from @AfterClass: the port is free for the next test class). */
	static void stopBackend() {
		if (backend != null) {
			backend.stop();
			backend = null;
		}
	}

	/**
	 * The backend on the host_url port (started once per test class, waiting while another test run holds the
	 * port) with fresh state, and the seed user signed in as SplashActivity.onFacebookComplete does it.
	 */
	static void signIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		for (long end = System.currentTimeMillis() + 4 * WAIT_MS; backend == null;) {
			try {
				backend = Backend.start(Uri.parse(app.getString(R.string.host_url)).getPort());
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		backend.reset();
		token = null;
		JSONObject response = call("GET", "/api/oauth/with_fb?app_id=" + app.getString(R.string.access_key)
				+ "&fb_access_token=" + Facebook.SEED_TOKEN, null).getJSONObject("response");
		token = response.getString("access_token");
		me = response.getLong("user_id");
		Storage.saveTokenInPreference(token, app);
		Storage.saveUserIdInPreference(String.valueOf(me), app);
	}

	/** A request straight to the backend as the signed-in user (test set-up and checks); the whole envelope. */
	static JSONObject call(String method, String path, String body) throws Exception {
		String url = app.getString(R.string.host_url) + path + (token == null ? "" : (path.contains("?") ? "&" : "?")
				+ "access_token=" + token);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			text.write(buffer, 0, n);
		}
		in.close();
		return new JSONObject(text.toString("UTF-8"));
	}

	/** Creates the post (and its uploaded pics, if any) on the backend as the signed-in user; its server id. */
	static long post(JSONObject event, JSONArray pics) throws Exception {
		return call("POST", "/api/posts/create", new JSONObject().put("events", new JSONArray().put(event)).put("pics", pics).toString())
				.getJSONObject("response").getJSONArray("ids").getJSONObject(0).getLong("id");
	}

	/** Starts the command with its own start() and hands the started service on, as a host does. */
	static ServiceController<ThreadPoolService> launch(ServiceCommand command) {
		ShadowLog.clear();
		command.start(app);
		return launchNext();
	}

	/** Waits until the service's worker has ended the command (ThreadPoolService stops itself then). */
	static void awaitEnd(ServiceController<ThreadPoolService> service) throws Exception {
		for (long end = System.currentTimeMillis() + WAIT_MS; !shadowOf(service.get()).isStoppedBySelf(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("command did not end");
			}
		}
	}

	/**
	 * Runs the command to completion, with any command it starts in turn, each service stopped as Android does
	 * once its last command ended; returns the errors the app logged.
	 */
	static List<String> run(ServiceCommand command) throws Exception {
		for (ServiceController<ThreadPoolService> s = launch(command); s != null; s = launchNext()) {
			awaitEnd(s);
			s.destroy();
		}
		return logged(Log.ERROR, "");
	}

	private static ServiceController<ThreadPoolService> launchNext() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (ThreadPoolService.class.getName().equals(intent.getComponent().getClassName())) {
				return Robolectric.buildService(ThreadPoolService.class, intent).create().startCommand(0, 1);
			}
		}
		return null;
	}

	/** The app's log lines of at least this priority that start with prefix. */
	static List<String> logged(int priority, String prefix) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Events")) {
			if (item.type >= priority && item.msg.startsWith(prefix)) {
				lines.add(item.msg);
			}
		}
		return lines;
	}

	/** One column of the provider rows at path (GlomperStore.contentUri) that match the selection, sorted, as text. */
	static List<String> column(String path, String column, String selection, String... args) {
		List<String> values = new ArrayList<String>();
		Cursor c = app.getContentResolver().query(GlomperStore.contentUri(path), new String[] {column}, selection,
				args.length == 0 ? null : args, column);
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}

	/** Records what the command delivers; -1 while nothing came. */
	static final class Receiver extends ResultReceiver {
		volatile int code = -1;
		volatile Bundle data;

		Receiver() {
			super(null);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			code = resultCode;
			data = resultData;
		}
	}
}
