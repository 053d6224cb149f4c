/*
 * Walks through the event screen's choices (kind, place, date, cover), editing, lists, people and
 * settings, using JobHost to log in, tap and type, then reads back what the backend stored. Most
 * event tests go newEvent, a choice, then save: newEvent logs in at a fixed position and opens a
 * new event from the calendar, and save taps save, expects the calendar list and returns the
 * single event the backend lists for Anna. pick taps a list row by its text and pickRow by
 * position; both let the app settle and return the top activity.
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

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.ui.activities.FacebookSettingsActivity;
import com.quanolor.event.ui.activities.InvitePeopleActivity;
import com.quanolor.event.ui.activities.SettingsActivity;
import com.quanolor.event.ui.activities.events.CalendarListActivity;
import com.quanolor.event.ui.activities.events.CreateEventActivity;
import com.quanolor.event.ui.activities.events.EventCoverActivity;
import com.quanolor.event.ui.activities.events.EventDateActivity;
import com.quanolor.event.ui.activities.events.EventDateTemplatesActivity;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;
import com.quanolor.event.ui.activities.events.UserEventsListActivity;
import com.quanolor.event.ui.activities.events.UsersListActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.posts.EventKindActivity;
import com.quanolor.event.ui.activities.posts.EventLocationActivity;
import com.quanolor.event.ui.activities.user.UserCoverActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/** Event lists and details, the event screen's choices, people, settings. */
@RunWith(RobolectricTestRunner.class)
public class EventEditJobsTest {

	/**
	 * A third seed user's id, passed to post and api like ANNA and JONAS.
	 */
	private static final long MIRA = 100003;

	@Rule
	public final JobHost h = new JobHost();

	@Test
	public void chosenKindIsSent() throws Exception {
		newEvent("Kick-off");
		assertTrue(h.click(R.id.event_action_type) instanceof EventKindActivity);
		assertTrue(pick("Party") instanceof CreateEventActivity);
		assertEquals(1003, save().getInt("kind"));
	}

	@Test
	public void chosenPlaceIsSent() throws Exception {
		newEvent("Ballet night");
		assertTrue(h.click(R.id.event_action_location) instanceof EventLocationActivity);
		pick("Opera House");
		assertEquals("Opera House", save().getString("place_string"));
	}

	@Test
	public void tomorrowFromTheDateTemplatesIsSent() throws Exception {
		newEvent("Breakfast");
		assertTrue(h.click(R.id.event_action_date) instanceof EventDateActivity);
		// Row 0 of the date screen opens the templates; row 1 there is the one this test expects
		// to give tomorrow.
		assertTrue(pickRow(0) instanceof EventDateTemplatesActivity);
		assertTrue(pickRow(1) instanceof EventDateActivity);
		assertTrue(h.click(R.id.list_title_button) instanceof CreateEventActivity);
		// The start date comes back as an ISO-8601 instant; it is turned into a local date so the
		// check holds in any time zone.
		Instant start = Instant.parse(save().getString("start_date"));
		assertEquals(LocalDate.now().plusDays(1), start.atZone(ZoneId.systemDefault()).toLocalDate());
	}

	@Test
	public void coverFromTheCoverGridIsSent() throws Exception {
		newEvent("Art walk");
		h.click(R.id.event_action_cover);
		// Item 0 of the cover dialog leads to the cover grid.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(h.settle() instanceof EventCoverActivity);
		AdapterView<?> grid = (AdapterView<?>) h.top().findViewById(R.id.event_cover_grid);
		// Picks the grid's fourth cell; its cover is expected to end in covers/13.png.
		grid.performItemClick(grid.getChildAt(3), 3, grid.getItemIdAtPosition(3));
		assertTrue(h.settle() instanceof CreateEventActivity);
		assertTrue(save().getString("def_icon").endsWith("/images/covers/13.png"));
	}

	@Test
	public void editedEventNameReachesTheServer() throws Exception {
		h.post(ANNA, "", "Old name", System.currentTimeMillis() + 86400000L);
		h.login();
		// A long press on Anna's own event opens its options dialog; item 0 there opens the edit
		// screen.
		h.row("Old name").performLongClick();
		h.settle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(h.settle() instanceof CreateEventActivity);
		h.type(R.id.event_name, "New name");
		h.click(R.id.create_event_save_button);
		assertEquals("New name", myEvents().getJSONObject(0).getString("name"));
	}

	@Test
	public void friendsModeHidesEventsOfPeopleNotFollowed() throws Exception {
		// Anna stops following user 2, Jonas, before anything is posted, so his event must go once
		// the list is set to friends only.
		h.api(ANNA, "POST", "users/2/unfollow", null);
		h.post(JONAS, "", "Jonas party", System.currentTimeMillis() + 60000L);
		h.post(MIRA, "", "Mira brunch", System.currentTimeMillis() + 60000L);
		h.login();
		h.menu(MenuEnum.EVENTS_CALENDAR);
		assertNotNull(h.text("Jonas party"));
		h.click(R.id.bt_event_list_friends_mode);
		assertNull(h.text("Jonas party"));
		// Mira is still followed, so her event stays.
		assertNotNull(h.text("Mira brunch"));
	}

	@Test
	public void checkInToAStartedEventFromItsDetails() throws Exception {
		// The event started ten minutes ago (600,000 ms back), so the action on its details is a
		// check-in.
		long id = h.post(JONAS, "", "Jonas party", System.currentTimeMillis() - 600000L).getLong("id");
		h.login();
		h.menu(MenuEnum.FRIENDS_EVENTS);
		assertTrue(h.click(h.row("Jonas party")) instanceof EventDetailsListActivity);
		h.click(R.id.action_block);
		// The posts/<id> answer wraps the event in a posts array.
		JSONObject event = ((JSONObject) h.api(JONAS, "GET", "posts/" + id, null)).getJSONArray("posts").getJSONObject(0);
		// Jonas was checked in when he made it; Anna now too.
		assertEquals("[2,1]", event.getJSONArray("checked_user_ids").toString());
	}

	@Test
	public void friendsEventsFromTheirProfile() throws Exception {
		h.post(JONAS, "", "Jonas party", System.currentTimeMillis() + 86400000L);
		h.login();
		h.menu(MenuEnum.CONTACTS);
		h.click(h.text("Jonas Lind"));
		// The profile's events counter opens that user's event list.
		assertTrue(h.click(R.id.events_count) instanceof UserEventsListActivity);
		assertNotNull(h.text("Jonas party"));
	}

	@Test
	public void inviteAFacebookFriendFromTheStream() throws Exception {
		h.login();
		assertTrue(h.click(R.id.btn_stream_invite) instanceof InvitePeopleActivity);
		h.click(h.row("Peter Dahl").findViewById(R.id.btn_invite_uninvite));
		// After the invite, the row's button label changes to Invite again.
		assertEquals("Invite again", ((TextView) h.row("Peter Dahl").findViewById(R.id.btn_invite_uninvite)).getText().toString());
	}

	@Test
	public void eventAttendeesFromThePeopleCount() throws Exception {
		long id = h.post(JONAS, "", "Jonas party", System.currentTimeMillis() + 86400000L).getLong("id");
		// Mira accepts before login, so the attendee list shows both Jonas and her.
		h.api(MIRA, "POST", "events/" + id + "/accept", null);
		h.login();
		h.menu(MenuEnum.FRIENDS_EVENTS);
		h.click(h.row("Jonas party"));
		// The tap target is the count block inside the people counter, not the counter view
		// itself.
		assertTrue(h.click(h.top().findViewById(R.id.people_count).findViewById(R.id.count_block_view)) instanceof UsersListActivity);
		assertNotNull(h.text("Jonas Lind"));
		assertNotNull(h.text("Mira Holt"));
	}

	@Test
	public void privateByDefaultMakesNewEventsPrivate() throws Exception {
		h.login();
		h.menu(MenuEnum.SETTINGS);
		h.click(R.id.settings_post_privacy);
		// Item 1 in the privacy dialog is the private choice this test expects.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		h.settle();
		h.menu(MenuEnum.EVENTS_CALENDAR);
		// Opens a new event from the calendar the same way newEvent does.
		h.create(2);
		h.type(R.id.event_name, "Family dinner");
		// The event is made after the privacy change, so it must arrive with public set to false.
		assertFalse(save().getBoolean("public"));
	}

	@Test
	public void profileCoverChosenInSettingsIsShownAndKept() throws Exception {
		h.login();
		h.menu(MenuEnum.SETTINGS);
		assertTrue(h.click(R.id.settings_cover) instanceof UserCoverActivity);
		AdapterView<?> grid = (AdapterView<?>) h.top().findViewById(R.id.event_cover_grid);
		// Picks the third cover in the grid.
		grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
		assertTrue(h.settle() instanceof SettingsActivity);
		assertTrue(h.top().findViewById(R.id.settings_cover_img_block).isShown());
		// Reads the app's own user row (_id 1) from the content provider to check the cover was
		// stored, not only shown.
		Cursor me = h.app.getContentResolver().query(GlomperStore.contentUri("users/user"), new String[] {"cover"},
				"_id = 1", null, null);
		assertTrue(me.moveToFirst());
		assertNotNull(me.getString(0));
		me.close();
	}

	@Test
	public void facebookSharingSettingIsSentOnDone() throws Exception {
		h.login();
		h.menu(MenuEnum.SETTINGS);
		assertTrue(h.click(R.id.settings_fb_privacy) instanceof FacebookSettingsActivity);
		pick("When I like a post");
		assertTrue(h.click(R.id.btn_done) instanceof SettingsActivity);
		// The expected og_flags is 63 minus 2, that is 61, after the one option is picked.
		assertEquals(63 - 2, ((JSONObject) h.api(ANNA, "GET", "users/mobile_settings", null)).getInt("og_flags"));
	}

	private void newEvent(String name) throws Exception {
		// Sets a position before login, as the new event tests all do.
		h.locate(59.9139, 10.7522);
		h.login();
		h.menu(MenuEnum.EVENTS_CALENDAR);
		h.create(2);
		h.type(R.id.event_name, name);
	}

	/** Saves the event on the screen; returns it as the backend has it. */
	private JSONObject save() throws Exception {
		assertTrue(h.click(R.id.create_event_save_button) instanceof CalendarListActivity);
		JSONArray events = myEvents();
		// Anna has no other event in these tests, so exactly one is expected.
		assertEquals(1, events.length());
		return events.getJSONObject(0);
	}

	private JSONArray myEvents() throws Exception {
		return (JSONArray) h.api(ANNA, "GET", "users/self/events", null);
	}

	/** Taps the list row showing this text. */
	private android.app.Activity pick(String text) throws Exception {
		View row = h.row(text);
		// The row's parent must be the AdapterView; position and id are taken from it so the click
		// carries the same arguments as a real tap.
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		return h.settle();
	}

	private android.app.Activity pickRow(int position) throws Exception {
		AdapterView<?> list = (AdapterView<?>) h.top().findViewById(R.id.abs_list_view_container);
		// The list is found by its fixed id on the top screen, and the child index is passed as
		// the adapter position.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		return h.settle();
	}
}
