package com.quanolor.event.network;

import static com.quanolor.event.network.CommandHost.app;
import static com.quanolor.event.network.CommandHost.call;
import static com.quanolor.event.network.CommandHost.column;
import static com.quanolor.event.network.CommandHost.logged;
import static com.quanolor.event.network.CommandHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.quanolor.event.R;
import com.quanolor.event.network.CommandHost.Receiver;
import com.quanolor.event.network.commands.events.CreatePostCommand;
import com.quanolor.event.network.commands.events.CreatePostWithAttachmentsCommand2;
import com.quanolor.event.network.commands.rpc.CallMethodCommand;
import com.quanolor.event.network.commands.user.GetUserTabsCommand;
import com.quanolor.event.network.offline.PlaybackOfflineQueueCommand;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * The rules the network layer rests on (JsonServiceCommand, HttpServiceCommand, ServiceCommand, ThreadPoolService):
 * how an answer that is not a good one is taken, the offline path, and commands of an ended service generation.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

	private static final String TABS = "users/self/tabs";

	@AfterClass
	public static void stopBackend() {
		CommandHost.stopBackend();
	}

	@Before
	public void signIn() throws Exception {
		CommandHost.signIn();
	}

	@Test
	public void httpStatusOtherThan200GivesAnEmptyAnswer() throws Exception {
		CommandHost.backend.fail(TABS, 500, "{\"meta\":{\"code\":500}}");
		Receiver r = new Receiver();
		String errors = run(new GetUserTabsCommand(r)).toString();
		assertTrue(errors, errors.contains("Server response: 500"));
		assertEquals(4096, r.code);
		assertEquals(0, column("user_tab", "name", null).size());
	}

	@Test
	public void metaCodeOtherThan200IsOnlyLogged() throws Exception {
		CommandHost.backend.fail(TABS, 200, "{\"meta\":{\"code\":403},\"response\":[{\"id\":5,\"name\":\"Kept\","
				+ "\"created_at\":\"2024-01-01T00:00:00Z\",\"updated_at\":\"2024-01-01T00:00:00Z\",\"order\":\"0\","
				+ "\"filters\":\"\",\"user_id\":1}]}");
		Receiver r = new Receiver();
		run(new GetUserTabsCommand(r));
		assertEquals("[Server response meta: 403]", logged(Log.WARN, "Server response").toString());
		assertEquals(4096, r.code);
		assertEquals("[Kept]", column("user_tab", "name", null).toString());
	}

	@Test
	public void malformedBodyFailsTheCommand() throws Exception {
		CommandHost.backend.fail(TABS, 200, "<html>busy</html>");
		Receiver r = new Receiver();
		run(new GetUserTabsCommand(r));
		assertEquals(65535, r.code);
		assertEquals(0, column("user_tab", "name", null).size());
	}

	@Test
	public void offlinePostIsQueuedAndSentWhenOnline() throws Exception {
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		network.setActiveNetworkInfo(null);
		Receiver r = new Receiver();
		run(new CreatePostWithAttachmentsCommand2(new CreatePostCommand.Builder().setText("Written offline")
				.setKind(app.getResources().getInteger(R.integer.status_status)).create(false, app), new Uri[0], r));
		assertEquals(4096, r.code);
		assertEquals("[0]", column("stream/posts", "post_id", "text = ?", "Written offline").toString());
		assertEquals(1, column("offline/queue", "guid", null).size());

		network.setActiveNetworkInfo(online);
		assertEquals("[]", run(new PlaybackOfflineQueueCommand()).toString());
		assertEquals(0, column("offline/queue", "guid", null).size());
		String id = column("stream/posts", "post_id", "text = ?", "Written offline").get(0);
		assertNotEquals("0", id);
		assertEquals("Written offline", call("GET", "/api/posts/" + id, null).getJSONObject("response")
				.getJSONArray("posts").getJSONObject(0).getString("text"));
	}

	@Test
	public void commandOfAnEndedServiceNeitherStoresNorDelivers() throws Exception {
		CommandHost.post(new CreatePostCommand.Builder().setText("Too late").create(false, app), null);
		Receiver r = new Receiver();
		ServiceController<ThreadPoolService> service;
		// The backend answers under its own lock: holding it keeps the answer back while the host stops the service.
		synchronized (CommandHost.backend) {
			service = CommandHost.launch(new CallMethodCommand(7, "sources/feed", null, 0, 0, r));
			for (long end = System.currentTimeMillis() + 10000; logged(Log.DEBUG, "CallMethodCommand: Request").isEmpty()
					&& System.currentTimeMillis() < end;) {
				Thread.sleep(10);
			}
			service.destroy();
		}
		CommandHost.awaitEnd(service);
		assertEquals("[Cannot handle command]", logged(Log.ERROR, "").toString());
		assertEquals(-1, r.code);
		assertEquals(0, column("stream/posts", "_id", null).size());
	}
}
