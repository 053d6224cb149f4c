/*
 * Drives the app through background work with JobHost as the harness: each test logs in or starts
 * the app, changes what Android would change (an alarm firing, a battery or connectivity
 * broadcast, a stored token's expiry), lets the main looper settle, then checks the screen, the
 * scheduled alarms or the backend's data. The alarms() and network() helpers go through
 * Robolectric's shadows of the system services, and fire() sends an alarm's pending intent as
 * Android would.
 */
package com.quanolor.event.jobs;

import static com.quanolor.event.jobs.JobHost.ANNA;
import static com.quanolor.event.jobs.JobHost.JONAS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.quanolor.event.ImageDiskCache;
import com.quanolor.event.R;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.MyStreamActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The refresh alarm, the network coming and going, the Facebook token, images, Twitter. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, used to date events a day ahead.
	 */
	private static final long DAY = 86400000L;

	static {
		// Twitter can't be reached from here: its OAuth calls go to a closed port of this machine and fail at once.
		System.setProperty("twitter4j.oauth.requestTokenURL", "http://127.0.0.1:9/oauth/request_token");
		System.setProperty("twitter4j.oauth.accessTokenURL", "http://127.0.0.1:9/oauth/access_token");
	}

	@Rule
	public final JobHost h = new JobHost();

	@Test
	public void refreshAlarmBringsFriendsNewPostsAndIsSetAgain() throws Exception {
		h.login();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		// The first refresh is due within a minute of login, so its trigger time is checked
		// against 60,000 ms from now.
		assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() <= 60000);
		h.post(JONAS, "Fresh from the oven", null, 0);
		// The post is made after login, so it must stay unseen until the alarm's refresh fetches
		// it.
		assertNull(h.text("Fresh from the oven"));
		fire(alarm);
		assertNotNull(h.text("Fresh from the oven"));
		// The refresh sets the next alarm, so one is scheduled again after firing.
		assertNotNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void lowBatteryCancelsTheRefreshAlarmAndBatteryOkaySetsItAgain() throws Exception {
		h.login();
		assertNotNull(alarms().peekNextScheduledAlarm());
		h.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		h.settle();
		assertNull(alarms().peekNextScheduledAlarm());
		h.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		h.settle();
		assertNotNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void offlineJoinIsSentWhenTheNetworkComesBack() throws Exception {
		long id = h.post(JONAS, "", "Jonas party", System.currentTimeMillis() + DAY).getLong("id");
		h.login();
		h.menu(MenuEnum.FRIENDS_EVENTS);
		network(false);
		// Losing the network cancels the refresh alarm.
		assertNull(alarms().peekNextScheduledAlarm());
		h.click(h.row("Jonas party").findViewById(R.id.will_go));
		// Offline, the join is not yet sent, so the backend still reports -1 for Anna's invite to
		// this event.
		assertEquals(-1, h.myInvite(id));
		network(true);
		// Coming back online sends the held join, turning the invite into 1, and sets the refresh
		// alarm again.
		assertEquals(1, h.myInvite(id));
		assertNotNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void facebookTokenNearItsExpiryIsExtendedOnTheNextStart() throws Exception {
		h.login();
		// Keeps the token but moves its expiry to an hour from now, so the next start sees it near
		// expiry.
		Storage.saveFb(h.app, Storage.getFBAccessToken(h.app), System.currentTimeMillis() + 3600000L, true);
		h.closeAll();
		// The next token update the backend gets fails; the app's one uses this up, so ours then works.
		h.backend.fail("users/update_fb_token", 500, "busy");
		h.startApp();
		// Extended means the stored expiry is now more than 30 days out.
		assertTrue(Storage.getFBExpire(h.app) > System.currentTimeMillis() + 30 * DAY);
		h.api(ANNA, "GET", "users/update_fb_token?token=fb-token-100001", null);
	}

	@Test
	public void friendsAvatarIsDownloadedIntoTheDiskCache() throws Exception {
		h.post(JONAS, "Jonas says hi", null, 0);
		String avatar = h.app.getString(R.string.host_url) + "/images/avatars/2.png";
		// The cache holds no avatar before login, so the later hit can only come from the app's
		// download.
		assertNull(new ImageDiskCache(h.app).getImage(Uri.parse(avatar)));
		h.login();
		assertNotNull(h.text("Jonas says hi"));
		assertNotNull(new ImageDiskCache(h.app).getImage(Uri.parse(avatar)));
	}

	@Test
	public void twitterCrossPostAsksForAnAccountAndReportsTheFailedLogin() throws Exception {
		h.login();
		h.create(0);
		// Cross-posting to Twitter is on until the user turns it off.
		h.type(R.id.post_text, "Sunny day");
		// Saving returns to the stream at once; the Twitter question comes up as a dialog over it.
		assertTrue(h.click(R.id.create_post_save_button) instanceof MyStreamActivity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Twitter Account is not set!", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Twitter can't be reached: the login ends in its error path.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The login runs on a thread named TwitterLogin; joining it, for at most two minutes,
			// waits for its failure before the toast is checked.
			if (t.getName().equals("TwitterLogin")) {
				t.join(120000);
			}
		}
		h.settle();
		assertEquals("Twitter login failed", ShadowToast.getTextOfLatestToast());
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The alarm goes off: Android sends its intent. */
	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		// Sending the alarm's PendingIntent delivers whatever it wraps; settle then lets the app
		// finish the refresh.
		alarm.operation.send();
		h.settle();
	}

	/** The device loses or gets back its network, and Android says so. */
	private void network(boolean on) throws Exception {
		// A Wi-Fi network with subtype 0, whose availability and connected state both follow the
		// flag.
		NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, on,
				on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setActiveNetworkInfo(info);
		// Android has answered true here since API 14; Robolectric's default is false.
		cm.setBackgroundDataSetting(true);
		// The app learns of the change only from this broadcast, so the shadow's state must be set
		// before it is sent.
		h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		h.settle();
	}
}
