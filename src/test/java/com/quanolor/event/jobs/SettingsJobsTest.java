/*
 * Drives the signed-in app through JobHost to check three things on the settings screen: choosing
 * a start screen from a dialog, showing the user's name with linked accounts marked by label
 * colour, and logging out. Every test signs in itself and opens the settings screen from the side
 * menu.
 */
package com.quanolor.event.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.LoginActivity;
import com.quanolor.event.ui.activities.SettingsActivity;
import com.quanolor.event.ui.activities.events.CalendarListActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings, start screen, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	@Rule
	public final JobHost h = new JobHost();

	@Test
	public void chosenStartScreenOpensOnTheNextStart() throws Exception {
		h.login();
		assertTrue(h.menu(MenuEnum.SETTINGS) instanceof SettingsActivity);
		h.click(R.id.settings_starts_with);
		// Index 1 of the list dialog is picked; the checks below expect it to be the events
		// calendar.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		h.settle();
		assertEquals("Events calendar", h.text("Events calendar").getText().toString());
		// Closing every screen and starting again must open the chosen screen, so the choice has
		// to be saved, not just held by the open settings screen.
		h.closeAll();
		assertTrue(h.startApp() instanceof CalendarListActivity);
	}

	@Test
	public void settingsShowTheNameAndTheConnectedAccounts() throws Exception {
		h.login();
		h.menu(MenuEnum.SETTINGS);
		assertEquals("Anna Berg", ((TextView) h.top().findViewById(R.id.settings_name_text)).getText().toString());
		int active = h.app.getResources().getColor(R.color.settings_active_label_color);
		// The Facebook label must use the active colour and the Twitter label the inactive one, so
		// the seeded user counts as linked to Facebook but not to Twitter.
		assertEquals(active, ((TextView) h.top().findViewById(R.id.settings_facebook_label)).getCurrentTextColor());
		assertEquals(h.app.getResources().getColor(R.color.settings_inactive_label_color),
				((TextView) h.top().findViewById(R.id.settings_twitter_label)).getCurrentTextColor());
	}

	@Test
	public void logoutWipesTheDataAndTheNextStartAsksToLogIn() throws Exception {
		h.login();
		h.menu(MenuEnum.SETTINGS);
		h.click(R.id.btn_logout);
		// After logout the token preference holds "ACCESS_TOKEN" again, the value a completed
		// login in StartJobsTest must replace.
		assertEquals("ACCESS_TOKEN", Storage.getTokenFromPreference(h.app));
		// Logout must also empty the users table read through the provider, not only reset the
		// token.
		Cursor users = h.app.getContentResolver().query(GlomperStore.contentUri("users/user"), null, null, null, null);
		assertEquals(0, users.getCount());
		users.close();
		// With the data wiped, a fresh start falls back to the login screen.
		assertTrue(h.startApp() instanceof LoginActivity);
	}
}
