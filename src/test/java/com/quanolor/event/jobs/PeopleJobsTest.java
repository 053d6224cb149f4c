/*
 * Checks the contacts screens as ANNA. One test toggles follow on JONAS's friends-list row and
 * compares the button text with ANNA's follow list on the backend. The other filters the following
 * list by name, opens JONAS's profile, and confirms the search survives going back.
 */
package com.quanolor.event.jobs;

import static com.quanolor.event.jobs.JobHost.ANNA;
import static com.quanolor.event.jobs.JobHost.JONAS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.ui.activities.contacts.FriendsListActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.user.UserProfileActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Friends, follow, profiles. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

	@Rule
	public final JobHost h = new JobHost();

	@Test
	public void unfollowAndFollowAgainFromTheFriendsList() throws Exception {
		h.login();
		assertTrue(h.menu(MenuEnum.CONTACTS) instanceof FriendsListActivity);
		// The seed data has ANNA already following JONAS, so the button starts as Unfollow.
		assertEquals("Unfollow", followButton().getText().toString());
		// followButton is called again after each click, so the check reads the row as it is now
		// shown.
		h.click(followButton());
		assertEquals("Follow", followButton().getText().toString());
		// JONAS is user 2. The trailing comma keeps an id such as 20 from matching.
		assertFalse(follows().contains("\"id\":2,"));
		h.click(followButton());
		assertEquals("Unfollow", followButton().getText().toString());
		assertTrue(follows().contains("\"id\":2,"));
	}

	@Test
	public void friendsNameOpensTheirProfileWithTheirPosts() throws Exception {
		// The post is made before login so the profile shows it; the start value is ignored
		// because no name is given.
		h.post(JONAS, "Jonas says hi", null, 0);
		h.login();
		h.menu(MenuEnum.CONTACTS);
		h.click(R.id.btn_following);
		assertNotNull(h.text("Mira Holt"));
		h.type(R.id.search_box_friends, "Jonas");
		// Typing the name hides the other followed user.
		assertNull(h.text("Mira Holt"));
		assertTrue(h.click(h.text("Jonas Lind")) instanceof UserProfileActivity);
		assertNotNull(h.text("Jonas says hi"));
		// Back on the list, the search still holds.
		h.back();
		assertNotNull(h.text("Jonas Lind"));
		assertNull(h.text("Mira Holt"));
	}

	private TextView followButton() {
		return (TextView) h.row("Jonas Lind").findViewById(R.id.btn_follow_unfollow);
	}

	private String follows() throws Exception {
		// api returns the "response" value, and toString gives its JSON text for the contains
		// checks.
		return h.api(ANNA, "GET", "users/self/follows", null).toString();
	}
}
