/*
 * Drives the events calendar as the seed user ANNA through the JobHost rule, covering the map
 * marker balloon, the directions intent, the list following the device position, and the city
 * filter. Each test first creates a public JONAS event through the backend API with eventAt. It
 * then sets a GPS fix with locate before login, so the app has a position from its first screen.
 * After that it walks the screens, settling after each action.
 */
package com.quanolor.event.jobs;

import static com.quanolor.event.jobs.JobHost.JONAS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.quanolor.event.R;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;
import com.quanolor.event.ui.activities.filter.FilterActivity;
import com.quanolor.event.ui.activities.events.CalendarListActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** The events map, directions, the device location and the distance or city filter. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

	/** The Opera House in Oslo, near Anna; and London, one of the filter's cities. */
	private static final double OPERA_LAT = 59.9075, OPERA_LON = 10.7531, LONDON_LAT = 51.5074, LONDON_LON = -0.1278;

	@Rule
	public final JobHost h = new JobHost();

	@Test
	public void eventMarkerBalloonOpensTheEvent() throws Exception {
		// The event must exist on the backend before login, so the calendar's first load already
		// includes it.
		eventAt("Opera gala", OPERA_LAT, OPERA_LON);
		h.locate(59.9139, 10.7522);
		h.login();
		h.menu(MenuEnum.EVENTS_CALENDAR);
		h.click(R.id.bt_event_list_map_mode);
		MapView map = (MapView) h.top().findViewById(R.id.map_view);
		assertTrue(map.isShown());
		// GeoPoint takes microdegrees, so each degree value is multiplied by 1E6 and truncated:
		// 59.9075 becomes 59907500. The projection then gives the marker's screen pixel.
		Point at = map.getProjection().toPixels(new GeoPoint((int) (OPERA_LAT * 1E6), (int) (OPERA_LON * 1E6)), null);
		// Taps 5 pixels above the projected point; the balloon that opens shows the event name.
		tap(map, at.x, at.y - 5);
		assertEquals("Opera gala", h.text("Opera gala").getText().toString());
		assertTrue(h.click(map.findViewById(R.id.popup_inner_layout)) instanceof EventDetailsListActivity);
	}

	@Test
	public void directionsRunFromTheDeviceToTheEvent() throws Exception {
		eventAt("Opera gala", OPERA_LAT, OPERA_LON);
		h.locate(59.9139, 10.7522);
		h.login();
		h.menu(MenuEnum.EVENTS_CALENDAR);
		assertTrue(h.click(h.row("Opera gala")) instanceof EventDetailsListActivity);
		// Clicked directly rather than through the host, so the maps intent stays in Robolectric's
		// started-activity queue. Settling would let JobHost.step drain it, and launch ignores it
		// anyway because it has no component.
		h.top().findViewById(R.id.go_to_navigation).performClick();
		Intent maps = shadowOf(h.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// The start is the device fix given to locate and the destination is the event's dot, both
		// as latitude,longitude.
		assertEquals("http://maps.google.com/maps?saddr=59.9139,10.7522&daddr=59.9075,10.7531", maps.getDataString());
	}

	@Test
	public void eventListFollowsTheDevice() throws Exception {
		eventAt("Opera gala", OPERA_LAT, OPERA_LON);
		h.locate(LONDON_LAT, LONDON_LON);
		h.login();
		h.menu(MenuEnum.EVENTS_CALENDAR);
		// From the London fix the Oslo event is not listed.
		assertNull(h.text("Opera gala"));
		h.locate(59.9139, 10.7522);
		// Moving the fix and settling must be enough for the list to pick up the event, with no
		// tap.
		h.settle();
		assertNotNull(h.text("Opera gala"));
	}

	@Test
	public void cityFilterListsThatCitysEvents() throws Exception {
		// Placed 0.01 degrees north of the filter's London point (about 1.1 km), so it is near
		// that point but not on it.
		eventAt("London gig", LONDON_LAT + 0.01, LONDON_LON);
		h.locate(59.9139, 10.7522);
		h.login();
		h.menu(MenuEnum.EVENTS_CALENDAR);
		assertNull(h.text("London gig"));
		assertTrue(h.click(R.id.bt_event_list_filter) instanceof FilterActivity);
		h.click(R.id.btn_city_filter);
		View row = h.row("London, UK");
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		// Passes the row's own adapter position and id, as a real tap on the list would.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// Choosing a city closes the filter and returns to the calendar list.
		assertTrue(h.settle() instanceof CalendarListActivity);
		assertNotNull(h.text("London gig"));
	}

	/** A public event by Jonas starting in a minute at that point, made through the API. */
	private void eventAt(String name, double lat, double lon) throws Exception {
		// Starts one minute from now so the event is still upcoming, and ends two hours later
		// (7200000 ms).
		long start = System.currentTimeMillis() + 60000L;
		// dots carries the event location as one latitude/longitude point, which the map and the
		// distance filter use.
		JSONObject e = new JSONObject().put("guid", UUID.randomUUID().toString()).put("text", "").put("is_event", true)
				.put("name", name).put("kind", 1000).put("start_date", start).put("end_date", start + 7200000L)
				.put("place_string", name + " place")
				.put("dots", new JSONArray().put(new JSONObject().put("latitude", lat).put("longitude", lon)))
				.put("raw_data", new JSONObject().put("public", true).put("emocode", 0));
		// Unlike JobHost.post, this sends no pics field; the response is not used.
		h.api(JONAS, "POST", "posts/create", "{\"events\":[" + e + "]}");
	}

	/** A finger tap on the map at that pixel. */
	private void tap(View map, int x, int y) throws Exception {
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Down and up share one timestamp t, so the pair is an instant tap rather than a long
			// press.
			MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
			map.dispatchTouchEvent(e);
			e.recycle();
		}
		// Settling lets the balloon open before the test looks for its text.
		h.settle();
	}
}
