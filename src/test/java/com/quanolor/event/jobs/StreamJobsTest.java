/*
 * Checks the stream and its posts end to end: refreshing, creating, commenting, opening links,
 * liking and deleting. Each action is done through the app's views, and its effect is checked both
 * on screen and on the backend through h.api, which reads as a given user. Friends' posts are
 * seeded with h.post, either before login so the first sync shows them, or after it so only a
 * refresh does.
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
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.ui.activities.MyStreamActivity;
import com.quanolor.event.ui.activities.PostCommentActivity;
import com.quanolor.event.ui.activities.PostDetailsActivity;
import com.quanolor.event.ui.activities.posts.CreatePostActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** My stream and posts. */
@RunWith(RobolectricTestRunner.class)
public class StreamJobsTest {

	@Rule
	public final JobHost h = new JobHost();

	@Test
	public void pullToRefreshShowsAFriendsNewPost() throws Exception {
		h.login();
		// Posted after login, so the stream already on screen lacks it until it is refreshed.
		h.post(JONAS, "Jonas again", null, 0);
		assertNull(h.text("Jonas again"));
		h.pull(h.top().findViewById(android.R.id.list));
		assertNotNull(h.text("Jonas again"));
	}

	@Test
	public void newPostIsShownInTheStreamAndSent() throws Exception {
		h.login();
		assertTrue(h.create(0) instanceof CreatePostActivity);
		h.type(R.id.post_text, "Hello from Anna");
		assertTrue(h.click(R.id.create_post_save_button) instanceof MyStreamActivity);
		assertNotNull(h.text("Hello from Anna"));
		// Reading Anna's feed back from the backend proves the post was sent, not just shown
		// locally; the substring match expects the JSON written without spaces around the colon.
		assertTrue(h.api(ANNA, "GET", "users/self/feed", null).toString().contains("\"text\":\"Hello from Anna\""));
	}

	@Test
	public void commentOnAFriendsPostFromItsDetails() throws Exception {
		// The server id is kept so the post's comments can be read from the backend afterwards.
		long id = h.post(JONAS, "Jonas says hi", null, 0).getLong("id");
		h.login();
		assertTrue(h.click(h.row("Jonas says hi")) instanceof PostDetailsActivity);
		// The comment screen uses the same post_text field and save button as the new-post screen.
		assertTrue(h.click(R.id.post_details_new_comment_btn) instanceof PostCommentActivity);
		h.type(R.id.post_text, "Nice one");
		assertTrue(h.click(R.id.create_post_save_button) instanceof PostDetailsActivity);
		assertNotNull(h.text("Nice one"));
		// The backend must list the new comment as the first entry of the post's comments.
		JSONArray comments = (JSONArray) h.api(JONAS, "GET", "posts/" + id + "/comments", null);
		assertEquals("Nice one", comments.getJSONObject(0).getString("text"));
	}

	@Test
	public void linkOnlyPostShowsItsLinkWhichOpensInTheBrowser() throws Exception {
		// A text post whose only extra is a URL; its row shows the link in the first slot of
		// photo_row_first.
		h.post(JONAS, "See http://example.com/a", null, 0);
		h.login();
		((ViewGroup) h.row("See http://example.com/a").findViewById(R.id.photo_row_first)).getChildAt(0).performClick();
		// The click must start a VIEW intent carrying exactly the URL, which the browser then
		// handles.
		Intent view = shadowOf(h.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/a", view.getDataString());
	}

	@Test
	public void likeThenUnlikeAFriendsPost() throws Exception {
		long id = h.post(JONAS, "Jonas says hi", null, 0).getLong("id");
		h.login();
		h.click(h.row("Jonas says hi").findViewById(R.id.post_like));
		// One click sets the row's like count to "1" and the backend count to 1; a second click
		// takes the backend count back to 0.
		assertEquals("1", ((TextView) h.row("Jonas says hi").findViewById(R.id.post_like)).getText().toString());
		assertEquals(1, likes(id));
		h.click(h.row("Jonas says hi").findViewById(R.id.post_like));
		assertEquals(0, likes(id));
	}

	@Test
	public void deleteOwnPostFromItsMenu() throws Exception {
		h.login();
		// The post is made in the app and confirmed on the backend first, so the final check shows
		// the delete reached the server.
		h.create(0);
		h.type(R.id.post_text, "Mine to delete");
		h.click(R.id.create_post_save_button);
		assertTrue(h.api(ANNA, "GET", "users/self/feed", null).toString().contains("Mine to delete"));
		h.row("Mine to delete").performLongClick();
		h.settle();
		// Long-pressing the row opens a list dialog; the test takes item 1 to be delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		h.settle();
		assertNull(h.text("Mine to delete"));
		assertFalse(h.api(ANNA, "GET", "users/self/feed", null).toString().contains("Mine to delete"));
	}

	/**
	 * Reads the like count as Jonas: GET posts/{id} returns an object whose "posts" array holds
	 * the post at index 0, and its "likes" value is returned.
	 */
	private int likes(long postId) throws Exception {
		JSONObject subscription = (JSONObject) h.api(JONAS, "GET", "posts/" + postId, null);
		return subscription.getJSONArray("posts").getJSONObject(0).getInt("likes");
	}
}
