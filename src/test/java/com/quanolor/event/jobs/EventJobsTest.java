/*
 * Covers creating, listing and joining events and the poster screens, each test seeding the
 * backend through JobHost's post and api calls before h.login so the app's first sync loads them.
 * Steps on screens go through h.menu, h.click and h.row, each letting the app settle; checks then
 * read the visible text, list cursors, the content provider or the backend's own view of the user.
 * DAY puts events a day ahead, and the counter helper reads a poster row's number.
 */
package com.quanolor.event.jobs;

import static com.quanolor.event.jobs.JobHost.ANNA;
import static com.quanolor.event.jobs.JobHost.JONAS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.ui.activities.events.CalendarGridActivity;
import com.quanolor.event.ui.activities.events.CalendarListActivity;
import com.quanolor.event.ui.activities.events.CreateEventActivity;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;
import com.quanolor.event.ui.activities.events.TypedListActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.posters.PosterStreamActivity;
import com.quanolor.event.ui.activities.posters.PostersListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Calendar;

/** Event lists, calendar, details, posters, creating and joining events. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

	/**
	 * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
	 */
	private static final long DAY = 86400000L;

	@Rule
	public final JobHost h = new JobHost();

	@Test
	public void newEventIsListedInTheCalendarAndSent() throws Exception {
		h.locate(59.9139, 10.7522);
		h.login();
		h.menu(MenuEnum.EVENTS_CALENDAR);
		assertTrue(h.create(2) instanceof CreateEventActivity);
		h.type(R.id.event_name, "  ");
		// A name of only spaces keeps save disabled, so a blank name can't be saved.
		assertFalse(h.top().findViewById(R.id.create_event_save_button).isEnabled());
		h.type(R.id.event_name, "Picnic in the park");
		assertTrue(h.click(R.id.create_event_save_button) instanceof CalendarListActivity);
		assertNotNull(h.text("Picnic in the park"));
		// Checked on the raw JSON text of Anna's events, which holds the name field as sent.
		assertTrue(h.api(ANNA, "GET", "users/self/events", null).toString().contains("\"name\":\"Picnic in the park\""));
	}

	@Test
	public void joinAFriendsEventFromTheFriendsEventsList() throws Exception {
		long id = h.post(JONAS, "", "Jonas party", System.currentTimeMillis() + DAY).getLong("id");
		h.login();
		assertTrue(h.menu(MenuEnum.FRIENDS_EVENTS) instanceof TypedListActivity);
		h.click(h.row("Jonas party").findViewById(R.id.will_go));
		// 1 is the invite value the backend has for Anna after joining.
		assertEquals(1, h.myInvite(id));
	}

	@Test
	public void joinAFriendsEventFromItsDetails() throws Exception {
		long id = h.post(JONAS, "Bring snacks", "Jonas party", System.currentTimeMillis() + DAY).getLong("id");
		h.login();
		h.menu(MenuEnum.FRIENDS_EVENTS);
		assertTrue(h.click(h.row("Jonas party")) instanceof EventDetailsListActivity);
		// Before joining only Jonas counts; after Anna joins the count must read 2.
		assertEquals("1", ((TextView) h.top().findViewById(R.id.people_count).findViewById(R.id.count_view)).getText().toString());
		h.click(R.id.action_block);
		assertEquals(1, h.myInvite(id));
		assertEquals("2", ((TextView) h.top().findViewById(R.id.people_count).findViewById(R.id.count_view)).getText().toString());
	}

	@Test
	public void calendarGridDayOpensThatDaysEvents() throws Exception {
		h.post(JONAS, "", "Jonas party", System.currentTimeMillis() + DAY);
		h.login();
		h.menu(MenuEnum.EVENTS_CALENDAR);
		// The event is tomorrow's, so today's calendar list doesn't show it.
		assertNull(h.text("Jonas party"));
		assertTrue(h.click(R.id.calendar_button) instanceof CalendarGridActivity);
		// The day with the event is the one showing a count.
		GridView grid = (GridView) h.top().findViewById(R.id.calendar);
		// Keeps the last cell whose visible count reads 1.
		int day = -1;
		for (int i = 0; i < grid.getChildCount(); i++) {
			View count = grid.getChildAt(i).findViewById(R.id.timestrip_count);
			if (count != null && count.isShown() && "1".equals(((TextView) count).getText().toString())) {
				day = i;
			}
		}
		// The child index becomes an adapter position by adding the first visible position; 0 is
		// passed as the id.
		grid.performItemClick(grid.getChildAt(day), grid.getFirstVisiblePosition() + day, 0);
		assertTrue(h.settle() instanceof CalendarListActivity);
		assertNotNull(h.text("Jonas party"));
	}

	@Test
	public void calendarListOpensOnTheDayItIsGiven() throws Exception {
		h.post(JONAS, "", "Jonas party", System.currentTimeMillis() + DAY);
		h.login();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// Opens the list straight on tomorrow, without going through the menu.
		CalendarListActivity.runActivity(h.top(), tomorrow, 0);
		assertTrue(h.settle() instanceof CalendarListActivity);
		assertNotNull(h.text("Jonas party"));
	}

	@Test
	public void friendsEventCountsItsPhotoAndShowsItBesideTheCover() throws Exception {
		// uploads gives one photo item id from Jonas, attached to the event.
		long party = h.post(JONAS, "Bring snacks", "Jonas party", System.currentTimeMillis() + DAY, ImageJobsTest.uploads(h, JONAS, 1)).getLong("id");
		h.login();
		h.menu(MenuEnum.FRIENDS_EVENTS);
		assertEquals("1", ((TextView) h.row("Jonas party").findViewById(R.id.photo_count)).getText().toString());
		h.click(h.row("Jonas party"));
		// The kind's default cover, then the photo.
		assertEquals(2, ((Gallery) h.top().findViewById(R.id.photo_gallery)).getAdapter().getCount());
		// A photo posted at the event, loaded with the event's posts, counts among the event's photos.
		JSONObject at = new JSONObject().put("guid", "at-party").put("text", "Snacks are here").put("kind", 1).put("place_id", party)
				.put("raw_data", new JSONObject().put("public", true).put("emocode", 0));
		// A post of kind 1 placed at the event through place_id, sent with its own uploaded photo.
		h.api(JONAS, "POST", "posts/create", "{\"events\":[" + at + "],\"pics\":" + new JSONArray(ImageJobsTest.uploads(h, JONAS, 1)) + "}");
		// Going back and opening the details again reloads the event's posts, which is when the
		// new photo is counted.
		h.back();
		h.click(h.row("Jonas party"));
		h.back();
		ListView list = (ListView) h.row("Jonas party").getParent();
		// The row's cursor is read directly, as the counted value lives in
		// events_photo_total_count.
		Cursor row = (Cursor) list.getItemAtPosition(list.getPositionForView(h.row("Jonas party")));
		assertEquals(1, row.getInt(row.getColumnIndex("events_photo_total_count")));
	}

	@Test
	public void undatedEventIsKeptOnTheDayItWasMade() throws Exception {
		long made = System.currentTimeMillis() - 3 * DAY;
		// No start date is given, only a created_at three days back.
		JSONObject e = new JSONObject().put("guid", "undated").put("text", "").put("is_event", true).put("name", "Jonas meetup")
				.put("kind", 1000).put("created_at", made).put("raw_data", new JSONObject().put("public", true).put("emocode", 0));
		// The created post's id is read from the first entry of the returned posts array.
		long id = ((JSONObject) h.api(JONAS, "POST", "posts/create", "{\"events\":[" + e + "],\"pics\":[]}")).getJSONArray("posts").getJSONObject(0).getLong("id");
		h.login();
		Cursor c = h.app.getContentResolver().query(GlomperStore.contentUri("stream/posts"), new String[] { "start_date_only" }, "post_id = ?", new String[] { "" + id }, null);
		assertTrue(c.moveToFirst());
		// start_date_only must be the creation time cut to its day by Utils.cutTime.
		assertEquals(Utils.cutTime(made), c.getLong(0));
		c.close();
	}

	@Test
	public void postersCountTheirStreamsAndMyPlansListsItsEvents() throws Exception {
		long party = h.post(JONAS, "Party at mine", "Jonas party", System.currentTimeMillis() + DAY).getLong("id");
		long barbecue = h.post(JONAS, "Barbecue at the lake", "Jonas barbecue", System.currentTimeMillis() + DAY).getLong("id");
		long picnic = h.post(JONAS, "Picnic by the river", "Jonas picnic", System.currentTimeMillis() + DAY).getLong("id");
		// Anna accepts two of Jonas's three events, so My plans holds two of them.
		h.api(ANNA, "POST", "events/" + party + "/accept", null);
		h.api(ANNA, "POST", "events/" + barbecue + "/accept", null);
		h.post(ANNA, "Anyone for a swim?", null, 0);
		h.login();
		// Nothing in the app opens the posters: a caller starts the screen, as the README says.
		h.top().startActivity(new Intent(h.top(), PostersListActivity.class));
		h.settle();
		// Events counts Jonas's three.
		assertEquals("3", counter("Events"));
		assertEquals("2", counter("My plans"));
		// The Lifestream's four posts, Anna's own not new.
		assertEquals("3", counter("Lifestream"));
		View row = h.row("My plans");
		ListView list = (ListView) row.getParent();
		// Opens My plans as a list click with id 0.
		list.performItemClick(row, list.getPositionForView(row), 0);
		assertTrue(h.settle() instanceof PosterStreamActivity);
		assertNotNull(h.text("Jonas barbecue"));
		// The picnic was not accepted, so it is absent from My plans.
		assertNull(h.text("Jonas picnic"));
		assertTrue(h.click(h.row("Jonas party")) instanceof EventDetailsListActivity);
		h.back();
		h.back();
		// Read: the total shows; the next update (every 15 min) counts the new plan.
		assertEquals("2", counter("My plans"));
		h.api(ANNA, "POST", "events/" + picnic + "/accept", null);
		// Advances the main looper's clock by 15 minutes so the periodic update runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		h.settle();
		// Only the newly accepted picnic is new, so the counter now shows 1.
		assertEquals("1", counter("My plans"));
	}

	/** The number a poster's row shows: its new posts, or its total when none is new. */
	private String counter(String poster) {
		return ((TextView) h.row(poster).findViewById(R.id.counter)).getText().toString();
	}
}
