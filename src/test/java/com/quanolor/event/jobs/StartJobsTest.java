/*
 * Checks how the app starts: a first Facebook login that exchanges the token and syncs, a cold
 * start while already signed in, and moving between screens through the side menu. Backend content
 * is seeded with h.post before the app starts, so the first sync has a friend's post to fetch.
 */
package com.quanolor.event.jobs;

import static com.quanolor.event.jobs.JobHost.JONAS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.FacebookSettingsActivity;
import com.quanolor.event.ui.activities.LoginActivity;
import com.quanolor.event.ui.activities.MyStreamActivity;
import com.quanolor.event.ui.activities.contacts.FriendsListActivity;
import com.quanolor.event.ui.activities.events.CalendarListActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, Facebook login with the token exchange and first sync, routing, side menu. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	@Rule
	public final JobHost h = new JobHost();

	@Test
	public void facebookLoginSyncsAndOpensTheStreamWithFriendsPosts() throws Exception {
		// Seeded before the app starts, so the sync that follows login is what has to bring this
		// post in.
		h.post(JONAS, "Jonas says hi", null, 0);
		assertTrue(h.startApp() instanceof LoginActivity);
		// First start: the Facebook sharing screen opens over the stream.
		assertTrue(h.click(R.id.fake_button) instanceof FacebookSettingsActivity);
		assertTrue(h.click(R.id.btn_done) instanceof MyStreamActivity);
		// The token must differ from "ACCESS_TOKEN", so the exchange stored a token from the
		// backend; the saved user name comes from the same sign-in.
		assertNotEquals("ACCESS_TOKEN", Storage.getTokenFromPreference(h.app));
		assertEquals("Anna Berg", Storage.getUserName(h.app));
		// The friend's post showing in the stream proves the first sync ran.
		assertNotNull(h.text("Jonas says hi"));
	}

	@Test
	public void coldStartWhenSignedInOpensTheStartScreenWithoutLogin() throws Exception {
		h.login();
		h.closeAll();
		// With no start screen chosen, a restart after closing all screens must skip login and
		// open the stream.
		assertTrue(h.startApp() instanceof MyStreamActivity);
		assertNotNull(h.text("Anna Berg"));
	}

	@Test
	public void sideMenuOpensTheChosenScreens() throws Exception {
		h.login();
		assertTrue(h.menu(MenuEnum.EVENTS_CALENDAR) instanceof CalendarListActivity);
		assertTrue(h.menu(MenuEnum.CONTACTS) instanceof FriendsListActivity);
		assertTrue(h.menu(MenuEnum.ACTIVITY_FEED) instanceof MyStreamActivity);
		// Settings is opened in between so the feed is reached from another screen.
		h.menu(MenuEnum.SETTINGS);
		assertTrue(h.menu(MenuEnum.ACTIVITY_FEED) instanceof MyStreamActivity);
		// The menu of the screen brought back highlights that screen's row.
		ListView menu = (ListView) h.top().findViewById(R.id.menuListItems);
		// The row is picked by the enum's ordinal, so the menu's rows must be in MenuEnum's
		// declaration order.
		TextView row = (TextView) menu.getChildAt(MenuEnum.ACTIVITY_FEED.ordinal()).findViewById(R.id.item_text);
		assertEquals(h.app.getResources().getColor(R.color.menu_text_active), row.getCurrentTextColor());
	}
}
