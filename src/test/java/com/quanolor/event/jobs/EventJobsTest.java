package com.quanolor.event.jobs;

import static com.quanolor.event.jobs.JobHost.ANNA;
import static com.quanolor.event.jobs.JobHost.JONAS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.ui.activities.events.CalendarGridActivity;
import com.quanolor.event.ui.activities.events.CalendarListActivity;
import com.quanolor.event.ui.activities.events.CreateEventActivity;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;
import com.quanolor.event.ui.activities.events.TypedListActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs C and D: event lists, calendar, details, creating and joining events. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

	private static final long DAY = 86400000L;

	@Rule
	public final JobHost h = new JobHost();

	@Test
	public void newEventIsListedInTheCalendarAndSent() throws Exception {
		h.locate(59.9139, 10.7522);
		h.login();
		h.menu(MenuEnum.EVENTS_CALENDAR);
		assertTrue(h.create(2) instanceof CreateEventActivity);
		h.type(R.id.event_name, "Picnic in the park");
		assertTrue(h.click(R.id.create_event_save_button) instanceof CalendarListActivity);
		assertNotNull(h.text("Picnic in the park"));
		assertTrue(h.api(ANNA, "GET", "users/self/events", null).toString().contains("\"name\":\"Picnic in the park\""));
	}

	@Test
	public void joinAFriendsEventFromTheFriendsEventsList() throws Exception {
		long id = h.post(JONAS, "", "Jonas party", System.currentTimeMillis() + DAY).getLong("id");
		h.login();
		assertTrue(h.menu(MenuEnum.FRIENDS_EVENTS) instanceof TypedListActivity);
		h.click(h.row("Jonas party").findViewById(R.id.will_go));
		assertEquals(1, myInvite(id));
	}

	@Test
	public void joinAFriendsEventFromItsDetails() throws Exception {
		long id = h.post(JONAS, "Bring snacks", "Jonas party", System.currentTimeMillis() + DAY).getLong("id");
		h.login();
		h.menu(MenuEnum.FRIENDS_EVENTS);
		assertTrue(h.click(h.row("Jonas party")) instanceof EventDetailsListActivity);
		assertEquals("1", ((TextView) h.top().findViewById(R.id.people_count).findViewById(R.id.count_view)).getText().toString());
		h.click(R.id.action_block);
		assertEquals(1, myInvite(id));
		assertEquals("2", ((TextView) h.top().findViewById(R.id.people_count).findViewById(R.id.count_view)).getText().toString());
	}

	@Test
	public void calendarGridDayOpensThatDaysEvents() throws Exception {
		h.post(JONAS, "", "Jonas party", System.currentTimeMillis() + DAY);
		h.login();
		h.menu(MenuEnum.EVENTS_CALENDAR);
		assertNull(h.text("Jonas party"));
		assertTrue(h.click(R.id.calendar_button) instanceof CalendarGridActivity);
		// The day with the event is the one showing a count.
		GridView grid = (GridView) h.top().findViewById(R.id.calendar);
		int day = -1;
		for (int i = 0; i < grid.getChildCount(); i++) {
			View count = grid.getChildAt(i).findViewById(R.id.timestrip_count);
			if (count != null && count.isShown() && "1".equals(((TextView) count).getText().toString())) {
				day = i;
			}
		}
		grid.performItemClick(grid.getChildAt(day), grid.getFirstVisiblePosition() + day, 0);
		assertTrue(h.settle() instanceof CalendarListActivity);
		assertNotNull(h.text("Jonas party"));
	}

	/** Anna's answer to the event on the backend (1 accepted), -1 when she has none. */
	private int myInvite(long eventId) throws Exception {
		JSONObject page = (JSONObject) h.api(JONAS, "GET", "posts/" + eventId, null);
		JSONArray invites = page.getJSONArray("posts").getJSONObject(0).getJSONArray("invites");
		for (int i = 0; i < invites.length(); i++) {
			if (invites.getJSONObject(i).getLong("user_id") == 1) {
				return invites.getJSONObject(i).getInt("state");
			}
		}
		return -1;
	}
}
