/*
 * Runs network commands that are otherwise started only from screens, each through its own start()
 * by CommandHost.run against the local backend. The checks cover the rows written to the content
 * provider, what a Receiver got and, for streams, what the backend holds. run returns the error
 * lines the app logged, so comparing its result with "[]" asserts that no error was logged. column
 * sorts by the column it reads, so list comparisons don't depend on insert order. @Before resets
 * the backend and signs in again for every test, and @AfterClass stops the backend once the class
 * is done.
 */
package com.quanolor.event.network;

import static com.quanolor.event.network.CommandHost.call;
import static com.quanolor.event.network.CommandHost.column;
import static com.quanolor.event.network.CommandHost.me;
import static com.quanolor.event.network.CommandHost.post;
import static com.quanolor.event.network.CommandHost.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.net.Uri;
import android.os.Parcel;

import com.quanolor.event.R;
import com.quanolor.event.jobs.JobHost;
import com.quanolor.event.network.CommandHost.Receiver;
import com.quanolor.event.network.commands.UsersCommand;
import com.quanolor.event.network.commands.events.CreatePostCommand;
import com.quanolor.event.network.commands.events.GetEventImagesCommand;
import com.quanolor.event.network.commands.post.GetPostStatusEntityCommand;
import com.quanolor.event.network.commands.rpc.CallMethodCommand;
import com.quanolor.event.network.commands.streams.AddUserToStream;
import com.quanolor.event.network.commands.streams.CreateStreamCommand;
import com.quanolor.event.network.commands.streams.DeleteStreamCommand;
import com.quanolor.event.network.commands.streams.EditStreamCommand;
import com.quanolor.event.network.commands.streams.GetStreamFeedCommand;
import com.quanolor.event.network.commands.user.GetContactsCommand;
import com.quanolor.event.network.commands.user.GetPlansCommand;
import com.quanolor.event.network.commands.user.GetUserTabsCommand;
import com.quanolor.event.network.commands.users.GetNearbyUsersCommand;
import com.quanolor.event.network.commands.users.GetUserPlacesCommand;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;

/**
 * The jobs only callers start, each through the command's own start() against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerOnlyJobsTest {

	/**
	 * 86400000 ms is 24 hours, so events built with it start a day after the class loads.
	 */
	private static final Date TOMORROW = new Date(System.currentTimeMillis() + 86400000L);

	@AfterClass
	public static void stopBackend() {
		// The backend is a static in CommandHost shared by every test here; stopping it frees the
		// host_url port for the next test class.
		CommandHost.stopBackend();
	}

	@Before
	public void signIn() throws Exception {
		CommandHost.signIn();
	}

	@Test
	public void customStreams() throws Exception {
		// Creates the stream with members 2 and 3 and requires that no error was logged.
		assertEquals("[]", run(new CreateStreamCommand("Climbing", Arrays.asList("2", "3"))).toString());
		run(new CreateStreamCommand("Work", Arrays.asList("3")));
		// The local _id is also passed to streamOnServer, which compares it with the backend's
		// ids, so the test expects both ids to match.
		String climbing = column("stream", "_id", "name = ?", "Climbing").get(0);
		assertEquals(Arrays.asList("2", "3"), column("stream_users", "user_id", "stream_id = ?", climbing));

		run(new EditStreamCommand(climbing, "Bouldering", Arrays.asList("3", "5")));
		run(new AddUserToStream(climbing, "" + me));
		// The rows with kind '2' are the two streams made here, one renamed and one unchanged.
		assertEquals(Arrays.asList("Bouldering", "Work"), column("stream", "name", "kind = '2'"));
		// The backend lists members in the order given, the edited 3 and 5 followed by the added
		// user; locally they come back sorted, which puts the signed-in user's id, 1 here, first.
		assertEquals("[3,5,1]", streamOnServer(climbing).getJSONArray("user_ids").toString());
		assertEquals(Arrays.asList("1", "3", "5"), column("stream_users", "user_id", "stream_id = ?", climbing));

		long id = post(new CreatePostCommand.Builder().setText("On the wall").create(false, CommandHost.app), null);
		// The feed's post is stored in stream/posts and linked in poster_streams by its local _id,
		// not its server id.
		assertEquals("[]", run(new GetStreamFeedCommand(climbing, 20, 0, 0)).toString());
		String local = column("stream/posts", "_id", "post_id = ? and text = ?", "" + id, "On the wall").get(0);
		assertEquals(Arrays.asList(local), column("poster_streams", "post_id", "stream_id = ?", climbing));
		// A page of one holds the newest post alone.
		long newest = post(new CreatePostCommand.Builder().setText("Topped out").create(false, CommandHost.app), null);
		run(new GetStreamFeedCommand(climbing, 1, 0, 0));
		// The link from the earlier fetch is gone, so a fetch replaces the stream's links rather
		// than adding to them.
		assertEquals(column("stream/posts", "_id", "post_id = ?", "" + newest), column("poster_streams", "post_id", "stream_id = ?", climbing));

		// Deleting removes the stream row, its membership rows and the backend copy, leaving only
		// Work and its member 3.
		run(new DeleteStreamCommand(climbing));
		assertEquals(Arrays.asList("Work"), column("stream", "name", null));
		assertEquals(Arrays.asList("3"), column("stream_users", "user_id", null));
		assertEquals(null, streamOnServer(climbing));
	}

	@Test
	public void contactsAndGroups() throws Exception {
		run(new GetContactsCommand(null));
		// A second run replaces the rows of the first.
		run(new GetContactsCommand(null));
		// Groups come back sorted by name.
		assertEquals(Arrays.asList("follows", "friends"), column("groups", "name", null));
		String friends = column("groups", "_id", "kind = '0'").get(0);
		// The group with kind '0' must hold users 2 and 3, with no rows doubled by the second run.
		assertEquals(Arrays.asList("2", "3"), column("users_in_group", "user_id", "group_id = ?", friends));
	}

	@Test
	public void userTabs() throws Exception {
		Receiver r = new Receiver();
		run(new GetUserTabsCommand(r));
		// The receiver starts at -1, so 4096 shows the command delivered that result.
		assertEquals(4096, r.code);
		assertEquals(Arrays.asList("Events", "Lifestream", "My plans"), column("user_tab", "name", "user_id = ?", "" + me));
	}

	@Test
	public void usersFromUriAndNearby() throws Exception {
		// UsersCommand takes a full URI, so the host, path and access_token query parameter are
		// all built here.
		Uri followers = Uri.parse(CommandHost.app.getString(R.string.host_url) + "/api/users/self/followers").buildUpon()
				.appendQueryParameter("access_token", CommandHost.token).build();
		run(new UsersCommand(followers));
		assertEquals(Arrays.asList("Jonas Lind"), column("users/user", "full_name", null));

		Location oslo = new Location("test");
		oslo.setLatitude(59.9139);
		oslo.setLongitude(10.7522);
		Receiver r = new Receiver();
		run(new GetNearbyUsersCommand(oslo, r));
		assertEquals(4096, r.code);
		// Mira Holt joins Jonas Lind, so the nearby fetch keeps the rows the followers fetch
		// wrote.
		assertEquals(Arrays.asList("Jonas Lind", "Mira Holt"), column("users/user", "full_name", null));
	}

	@Test
	@Config(shadows = JobHost.RealResultReceiver.class)
	public void userPlaces() throws Exception {
		// The post carries a place name and a dot at these coordinates, which the places command
		// later picks up.
		post(new CreatePostCommand.Builder().setText("At the park").setPlaceName("Frogner Park").addDot(59.927, 10.70)
				.create(false, CommandHost.app), null);
		Receiver r = new Receiver();
		// Parcelled on its way to the service, as on a phone; the copy's receiver forwards to r.
		Parcel parcel = Parcel.obtain();
		new GetUserPlacesCommand(me, null, r).writeToParcel(parcel, 0);
		// The read position must go back to 0 before createFromParcel; otherwise reading would
		// start after the data writeToParcel wrote.
		parcel.setDataPosition(0);
		run(GetUserPlacesCommand.CREATOR.createFromParcel(parcel));
		assertEquals(4096, r.code);
		// Places are stored under temp_user_id set to the requested user's id.
		assertEquals(Arrays.asList("Frogner Park"), column("places/place", "name", "temp_user_id = ?", "" + me));
	}

	@Test
	public void plans() throws Exception {
		// create(true, ...) builds an event dated TOMORROW, so it is an upcoming plan.
		long id = post(new CreatePostCommand.Builder().setEventName("Picnic").setStartDate(TOMORROW).create(true, CommandHost.app), null);
		assertEquals("[]", run(new GetPlansCommand(me)).toString());
		// Plans land in stream/posts with is_event set and post_id holding the server id.
		assertEquals(Arrays.asList("" + id), column("stream/posts", "post_id", "event_name = ? and is_event = 1", "Picnic"));
	}

	@Test
	public void eventImages() throws Exception {
		// Uploads a body and takes the new item's id from the response envelope.
		long item = call("POST", "/api/items/upload", "jpeg bytes").getJSONObject("response").getLong("id");
		long id = post(new CreatePostCommand.Builder().setEventName("Party").setStartDate(TOMORROW).create(true, CommandHost.app),
				new JSONArray().put(new JSONObject().put("id", item)));
		Receiver r = new Receiver();
		run(new GetEventImagesCommand(id, r));
		assertEquals(4096, r.code);
		// The image row's _id equals the uploaded item's id, and server_root_id is the event's
		// server id.
		assertEquals(Arrays.asList("" + item), column("items/images", "_id", "server_root_id = ?", "" + id));
	}

	@Test
	public void statusObjectSuggestions() throws Exception {
		Receiver r = new Receiver();
		run(new GetPostStatusEntityCommand(15, "summer", r));
		assertEquals(4096, r.code);
		// Titles and subtitles come back as parallel arrays in the result Bundle, one entry each
		// for this query.
		assertArrayEquals(new String[] {"The Long Summer"}, r.data.getStringArray(GetPostStatusEntityCommand.ENTITY_STRING_KEY));
		assertArrayEquals(new String[] {"Album"}, r.data.getStringArray(GetPostStatusEntityCommand.ENTITY_SUBTITLE_KEY));
	}

	@Test
	public void rpcFeed() throws Exception {
		long id = post(new CreatePostCommand.Builder().setText("Hello from the feed").create(false, CommandHost.app), null);
		Receiver r = new Receiver();
		run(new CallMethodCommand(7, "sources/feed", "{\"count\":\"10\"}", 59.91, 10.75, r));
		assertEquals(4096, r.code);
		String local = column("stream/posts", "_id", "post_id = ? and text = ?", "" + id, "Hello from the feed").get(0);
		// The stored links use 7, the first argument given to the command, as their stream_id.
		assertEquals(Arrays.asList(local), column("poster_streams", "post_id", "stream_id = 7"));
	}

	/** The custom stream as the backend lists it among the user's contacts, or null. */
	private static JSONObject streamOnServer(String id) throws Exception {
		// Walks the groups of the backend's contacts response, comparing ids as strings; null
		// means the stream is not listed, which the delete check relies on.
		JSONArray groups = call("GET", "/api/users/self/contacts", null).getJSONObject("response").getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			if (id.equals(groups.getJSONObject(i).getString("id"))) {
				return groups.getJSONObject(i);
			}
		}
		return null;
	}
}
