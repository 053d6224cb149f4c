/*
 * Exercises the stream, post details and post form as ANNA against the backend. Tests seed content
 * with JobHost.post, comment or ImageJobsTest.photoPost, then log in and drive the screens through
 * the host. Results are then confirmed on the backend with mine or comments. The rule's shown hook
 * collects component-less intents for other apps into outside, because JobHost.launch drops them.
 * MediaScanner stands in for the device media provider in the camera flow, and png writes blank
 * images used as camera, gallery and share input.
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

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.PullToRefreshListView;
import com.quanolor.event.R;
import com.quanolor.event.SuperGalleryPreviewActivity;
import com.quanolor.event.ui.activities.ImageViewActivity;
import com.quanolor.event.ui.activities.MyStreamActivity;
import com.quanolor.event.ui.activities.PostCommentActivity;
import com.quanolor.event.ui.activities.PostDetailsActivity;
import com.quanolor.event.ui.activities.contacts.FriendsListActivity;
import com.quanolor.event.ui.activities.events.TypedListActivity;
import com.quanolor.event.ui.activities.posts.CreatePostActivity;
import com.quanolor.event.ui.activities.posts.PostFriendsActivity;
import com.quanolor.event.ui.activities.posts.PostLocationActivity;
import com.quanolor.event.ui.activities.posts.PostStatusActivity;
import com.quanolor.event.utils.ImagePicker;
import com.quanolor.event.utils.view.RemoteImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Stream paging, counters, comments, reports, attachments and the post form's pickers. */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {

	/** Intents for other apps (no component) started by a screen while the host brought it up. */
	private final List<Intent> outside = new ArrayList<Intent>();

	@Rule
	public final JobHost h = new JobHost() {
		@Override
		protected void shown(Activity activity) {
			// Peeks rather than takes, so JobHost.step still drains the queue. Only an intent with
			// no component is kept, since launch ignores it.
			Intent started = shadowOf(app).peekNextStartedActivity();
			if (started != null && started.getComponent() == null) {
				outside.add(started);
			}
		}
	};

	@Test
	public void scrollingToTheEndLoadsOlderPosts() throws Exception {
		// 25 posts are more than the first load shows, so the test can check that the count grows
		// when the end is reached.
		for (int i = 0; i < 25; i++) {
			h.post(JONAS, "Jonas post " + i, null, 0);
		}
		h.login();
		ListView list = ((PullToRefreshListView) h.top().findViewById(android.R.id.list)).getListView();
		int first = list.getCount();
		// Selecting the last row scrolls to the end and loads the next page. A second round
		// reaches the oldest post, "Jonas post 0".
		list.setSelection(list.getCount() - 1);
		h.settle();
		assertTrue(list.getCount() > first);
		list.setSelection(list.getCount() - 1);
		h.settle();
		assertNotNull(h.text("Jonas post 0"));
	}

	@Test
	public void streamCountersOpenFriendsAndFriendsEvents() throws Exception {
		// A name makes it an event. Starting a day ahead (86400000 ms) keeps it upcoming for the
		// events counter.
		h.post(JONAS, "", "Jonas party", System.currentTimeMillis() + 86400000L);
		h.login();
		// Each counter cell holds a count_view with the number and a clickable count_block_view.
		assertEquals("2", count(R.id.friends_count));
		assertTrue(h.click(h.top().findViewById(R.id.friends_count).findViewById(R.id.count_block_view)) instanceof FriendsListActivity);
		h.back();
		assertEquals("1", count(R.id.events_count));
		assertTrue(h.click(h.top().findViewById(R.id.events_count).findViewById(R.id.count_block_view)) instanceof TypedListActivity);
		assertNotNull(h.text("Jonas party"));
	}

	@Test
	public void editThenDeleteOwnCommentInDetails() throws Exception {
		long id = h.post(JONAS, "Jonas says hi", null, 0).getLong("id");
		comment(ANNA, id, "First tru");
		h.login();
		h.click(h.row("Jonas says hi"));
		longPress(h.text("First tru"));
		// In the comment's long-press dialog, item 0 opens the comment editor and item 1 (used
		// below) removes the comment.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(h.settle() instanceof PostCommentActivity);
		h.type(R.id.post_text, "First try");
		assertTrue(h.click(R.id.create_post_save_button) instanceof PostDetailsActivity);
		assertNotNull(h.text("First try"));
		// Read back as JONAS, so the change is confirmed from the backend, not the app's local
		// data.
		assertEquals("First try", comments(id).getJSONObject(0).getString("text"));
		longPress(h.text("First try"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		h.settle();
		assertNull(h.text("First try"));
		assertEquals(0, comments(id).length());
	}

	@Test
	public void reportAFriendsPost() throws Exception {
		long id = h.post(JONAS, "Jonas rants", null, 0).getLong("id");
		// The next report of this post the backend gets fails; the app's one uses this up, so ours then works.
		h.backend.fail("posts/" + id + "/report_abuse", 500, "busy");
		h.login();
		longPress(h.row("Jonas rants"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		h.settle();
		// HttpURLConnection.getInputStream throws on an error status, so this call is the
		// assertion: it passes only if the app's report already used up the queued failure.
		h.api(ANNA, "GET", "posts/" + id + "/report_abuse", null);
	}

	@Test
	public void photoInAFriendsPostOpensInTheViewer() throws Exception {
		// Two photos, so the viewer's count shows which one opened.
		ImageJobsTest.photoPost(h, JONAS, "Jonas photos", 2);
		h.login();
		assertTrue(h.click(attachment(h.row("Jonas photos"))) instanceof ImageViewActivity);
		// The tapped first thumbnail is the older photo, which the viewer (newest first) shows second.
		assertEquals(h.app.getString(R.string.gallery_photo_count_format, 2, 2),
				((TextView) h.top().findViewById(R.id.photo_count)).getText().toString());
	}

	@Test
	public void quickPhotoPostTakesAPictureAndSendsIt() throws Exception {
		ProviderInfo media = new ProviderInfo();
		media.authority = MediaStore.AUTHORITY;
		// Registers MediaScanner under MediaStore.AUTHORITY, so the app's media-store calls reach
		// it.
		Robolectric.buildContentProvider(MediaScanner.class).create(media);
		h.login();
		// Action 1 of the create panel is photo, which opens the form and asks another app for a
		// picture.
		assertTrue(h.create(1) instanceof CreatePostActivity);
		// The last outside intent wraps the camera intent in EXTRA_INTENT.
		Intent camera = outside.get(outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes the picture where the camera was asked to save it.
		png(new File(output.getPath()));
		// Delivered with no data intent, as a camera that saved to EXTRA_OUTPUT answers.
		shadowOf(h.top()).callOnActivityResult(ImagePicker.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, null);
		h.settle();
		h.type(R.id.post_text, "Sunset");
		assertTrue(h.click(R.id.create_post_save_button) instanceof MyStreamActivity);
		// One uploaded item proves the picture was sent with the post.
		assertEquals(1, mine("Sunset").getJSONArray("items").length());
	}

	@Test
	public void galleryPhotoIsPreviewedAttachedAndSent() throws Exception {
		h.login();
		h.create(0);
		h.click(R.id.post_action_photo);
		// Dialog item 1 picks from the gallery, so the screen then awaits REQUEST_IMAGE_PICK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		h.settle();
		File photo = png(new File(h.app.getExternalCacheDir(), "picked.png"));
		// The gallery's answer carries the picked file's Uri as its data.
		shadowOf(h.top()).callOnActivityResult(ImagePicker.REQUEST_IMAGE_PICK, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));
		assertTrue(h.settle() instanceof SuperGalleryPreviewActivity);
		assertTrue(h.click(R.id.use_it) instanceof CreatePostActivity);
		// After use_it the form shows one attached thumbnail.
		assertEquals(1, ((ViewGroup) h.top().findViewById(R.id.post_photos)).getChildCount());
		h.type(R.id.post_text, "From the gallery");
		h.click(R.id.create_post_save_button);
		assertEquals(1, mine("From the gallery").getJSONArray("items").length());
	}

	@Test
	public void listeningStatusWithASuggestedObject() throws Exception {
		h.login();
		h.create(0);
		assertTrue(h.click(R.id.post_select_status) instanceof PostStatusActivity);
		((ListView) h.top().findViewById(R.id.abs_list_view_container)).setSelection(14);
		// Settling after scrolling row 14 into view is needed because ListView only has child
		// views for visible rows, and row searches visible views.
		h.settle();
		tap("Listening");
		TextView search = (TextView) h.top().findViewById(R.id.search_box);
		h.type(R.id.search_box, "long sum");
		// The search runs from the keyboard's search action, after the text is typed.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		h.settle();
		assertTrue(tap("The Long Summer") instanceof CreatePostActivity);
		h.type(R.id.post_text, "Great tune");
		h.click(R.id.create_post_save_button);
		assertEquals("The Long Summer", mine("Great tune").getString("action_object_name"));
	}

	@Test
	public void placePickedForAPost() throws Exception {
		// The fix is near the Opera House, so the place list offers it.
		h.locate(59.9139, 10.7522);
		h.login();
		h.create(0);
		assertTrue(h.click(R.id.post_action_location) instanceof PostLocationActivity);
		assertTrue(tap("Opera House") instanceof CreatePostActivity);
		assertEquals("Opera House", ((TextView) h.top().findViewById(R.id.post_location_text)).getText().toString());
		h.type(R.id.post_text, "At the opera");
		h.click(R.id.create_post_save_button);
		// A picked place is sent as a non-null place_id.
		assertFalse(mine("At the opera").isNull("place_id"));
	}

	@Test
	public void friendTaggedInAPost() throws Exception {
		h.login();
		h.create(0);
		assertTrue(h.click(R.id.post_action_add_friend) instanceof PostFriendsActivity);
		tap("Jonas Lind");
		// Tapping a friend tags them; going back returns to the form with the tag shown.
		assertTrue(h.back() instanceof CreatePostActivity);
		assertEquals("Jonas Lind", ((TextView) h.top().findViewById(R.id.post_with_text)).getText().toString());
		h.type(R.id.post_text, "With Jonas");
		h.click(R.id.create_post_save_button);
		// JONAS is user 2, so his id must appear in the checked ids text.
		assertTrue(mine("With Jonas").getJSONArray("checked_user_ids").toString().contains("2"));
	}

	@Test
	public void privatePostIsSentAsPrivate() throws Exception {
		h.login();
		h.create(0);
		// The lock makes the post private.
		h.click(R.id.create_post_lock);
		h.type(R.id.post_text, "Only friends");
		h.click(R.id.create_post_save_button);
		assertFalse(mine("Only friends").getBoolean("public"));
	}

	@Test
	public void textAndImageSharedFromAnotherApp() throws Exception {
		h.login();
		// closeAll ends every screen, so the share below opens on an empty task, as a share from
		// another app does.
		h.closeAll();
		File photo = png(new File(h.app.getExternalCacheDir(), "shared.png"));
		// Queued on the shadow application; the next settle launches CreatePostActivity from it.
		h.app.startActivity(new Intent(Intent.ACTION_SEND).setClass(h.app, CreatePostActivity.class).setType("image/png")
				.putExtra(Intent.EXTRA_TEXT, "Look at this").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		assertTrue(h.settle() instanceof CreatePostActivity);
		assertEquals("Look at this", ((TextView) h.top().findViewById(R.id.post_text)).getText().toString());
		h.click(R.id.create_post_save_button);
		assertEquals(1, mine("Look at this").getJSONArray("items").length());
	}

	@Test
	public void editOwnPostText() throws Exception {
		// ANNA's own post with a typo, which the test corrects.
		h.post(ANNA, "Helo world", null, 0);
		h.login();
		longPress(h.row("Helo world"));
		// For her own post, item 0 of the long-press dialog opens the post editor.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(h.settle() instanceof CreatePostActivity);
		h.type(R.id.post_text, "Hello world");
		assertTrue(h.click(R.id.create_post_save_button) instanceof MyStreamActivity);
		assertNotNull(h.text("Hello world"));
		assertNotNull(mine("Hello world"));
	}

	// ------------------------------------------------------------------------------------------ helpers

	/** The device's media provider, outside the app: a scanned file answers with its Uri. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true lets Robolectric's create finish, so the provider is registered.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private String count(int counter) {
		// Reads the number inside the counter cell with this id on the top screen.
		return ((TextView) h.top().findViewById(counter).findViewById(R.id.count_view)).getText().toString();
	}

	/** The first attached item (thumbnail) under v. */
	private static View attachment(View v) {
		// An attached thumbnail is a RemoteImageView whose tag class has the simple name
		// ItemClickTag.
		if (v instanceof RemoteImageView && v.getTag() != null && v.getTag().getClass().getSimpleName().equals("ItemClickTag")) {
			return v;
		}
		// Depth-first in child order, so the first thumbnail in layout order wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = attachment(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the list row showing this text, as the list hands a tap on to its listener. */
	private Activity tap(String text) throws Exception {
		View row = h.row(text);
		ListView list = (ListView) row.getParent();
		// The row's position in the adapter, which performItemClick and getItemIdAtPosition need.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		return h.settle();
	}

	/** Long-presses the view or the nearest parent that takes long presses. */
	private void longPress(View v) throws Exception {
		// Text views inside rows often do not take long presses, so this climbs to the row or list
		// item that does.
		while (!v.isLongClickable()) {
			v = (View) v.getParent();
		}
		v.performLongClick();
		h.settle();
	}

	private void comment(long fbId, long postId, String text) throws Exception {
		// original_id ties the new entry to the post, making it a comment on that post.
		JSONObject e = new JSONObject().put("guid", java.util.UUID.randomUUID().toString()).put("text", text)
				.put("original_id", postId).put("kind", 1).put("raw_data", new JSONObject().put("public", true).put("emocode", 0));
		h.api(fbId, "POST", "posts/create", "{\"events\":[" + e + "]}");
	}

	private JSONArray comments(long postId) throws Exception {
		// Read as JONAS, another phone, so the result comes from the backend.
		return (JSONArray) h.api(JONAS, "GET", "posts/" + postId + "/comments", null);
	}

	/** Anna's post with this text on the backend, or null. */
	private JSONObject mine(String text) throws Exception {
		JSONArray posts = (JSONArray) h.api(ANNA, "GET", "users/self/feed", null);
		for (int i = 0; i < posts.length(); i++) {
			// optString gives "" when text is missing, so posts without text never match and never
			// throw.
			if (text.equals(posts.getJSONObject(i).optString("text"))) {
				return posts.getJSONObject(i);
			}
		}
		return null;
	}

	private static File png(File file) throws Exception {
		// Creates the cache directory first, since ImageIO.write needs it to exist.
		file.getParentFile().mkdirs();
		// A 64×48 RGB image with all pixels zero, written as PNG.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}
}
