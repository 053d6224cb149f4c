/*
 * Exercises the photo viewer: opening it from a post's photo counter, paging, saving a photo and
 * handing it to another app, and how stream thumbnails fit. Photos are made by uploads, which
 * draws blank PNGs with ImageIO and posts them to items/upload, and photoPost attaches them to a
 * public post; EventJobsTest reuses both. fitted walks a view tree asserting each shown picture
 * fits its view, and outside waits for an intent with no component.
 */
package com.quanolor.event.jobs;

import static com.quanolor.event.jobs.JobHost.JONAS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.ui.activities.ImageViewActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

/** The photo viewer, saving and sending a photo. */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {

	@Rule
	public final JobHost h = new JobHost();

	@Test
	public void friendsPhotosCounterOpensTheViewer() throws Exception {
		photoPost(h, JONAS, "Two shots", 2);
		h.login();
		assertTrue(h.click(h.top().findViewById(R.id.photos_count).findViewById(R.id.count_block_view)) instanceof ImageViewActivity);
		TextView count = (TextView) h.top().findViewById(R.id.photo_count);
		// The count text is the gallery format filled with position and total: (1, 2) on opening,
		// (2, 2) after paging.
		assertEquals(h.app.getString(R.string.gallery_photo_count_format, 1, 2), count.getText().toString());
		((ViewPager) h.top().findViewById(R.id.image_view_gallery)).setCurrentItem(1);
		h.settle();
		assertEquals(h.app.getString(R.string.gallery_photo_count_format, 2, 2), count.getText().toString());
	}

	@Test
	public void photoIsSavedToTheGalleryAndSent() throws Exception {
		photoPost(h, JONAS, "One shot", 1);
		h.login();
		h.click(h.top().findViewById(R.id.photos_count).findViewById(R.id.count_block_view));
		h.click(R.id.image_view_gallery_options_btn);
		// Item 0 of the options dialog saves, item 1 sends.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		h.settle();
		assertEquals(h.app.getString(R.string.gallery_save_success), ShadowToast.getTextOfLatestToast());
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Exactly one file lands in the public Pictures folder.
		assertEquals(1, pictures.listFiles().length);
		h.click(R.id.image_view_gallery_options_btn);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The send goes through a chooser, so the ACTION_SEND intent is the chooser's
		// EXTRA_INTENT.
		Intent chooser = outside();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared stream URI must point to a non-empty file.
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void galleryOptionsBeforeAnyPhotoSayTheSaveFailed() throws Exception {
		h.login();
		h.click(h.top().findViewById(R.id.photos_count).findViewById(R.id.count_block_view));
		h.click(R.id.image_view_gallery_options_btn);
		// With no photo posted the save has nothing to write, so the fail toast is expected and
		// the viewer stays open.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(h.settle() instanceof ImageViewActivity);
		assertEquals(h.app.getString(R.string.gallery_save_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void streamThumbnailsShowTheWholePicture() throws Exception {
		photoPost(h, JONAS, "One shot", 1);
		h.login();
		// At least two pictures in the row must fit their views.
		assertTrue(fitted(h.row("One shot")) >= 2);
	}

	/** The pictures shown in this view's image views, each checked to fit whole in its view. */
	private static int fitted(View v) {
		int n = 0;
		// Hidden views and their children count as zero.
		if (v.getVisibility() != View.VISIBLE) {
			return 0;
		}
		// Only drawables with a positive intrinsic width are checked, so empty or sizeless ones
		// are skipped.
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && ((ImageView) v).getDrawable().getIntrinsicWidth() > 0) {
			Drawable d = ((ImageView) v).getDrawable();
			assertTrue(d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() + " in " + v.getWidth() + "x" + v.getHeight(),
					d.getIntrinsicWidth() <= v.getWidth() && d.getIntrinsicHeight() <= v.getHeight());
			n++;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			n += fitted(((ViewGroup) v).getChildAt(i));
		}
		return n;
	}

	/** Runs the main thread until the app starts an intent for another app (no component), as it stands. */
	private Intent outside() throws Exception {
		// Polls every 50 ms for up to 10 seconds, idling the main looper each time; peeking leaves
		// the started intent in the queue.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(h.app).peekNextStartedActivity();
			if (started != null && started.getComponent() == null) {
				return started;
			}
		}
		throw new AssertionError("no intent for another app");
	}

	/** A public post with this many uploaded photos by that seed user. */
	static void photoPost(JobHost h, long fbId, String text, int photos) throws Exception {
		h.post(fbId, text, null, 0, uploads(h, fbId, photos));
	}

	/** This many photos uploaded by that seed user, as their item ids. */
	static long[] uploads(JobHost h, long fbId, int photos) throws Exception {
		long[] pics = new long[photos];
		for (int i = 0; i < photos; i++) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// A width of 400 + i gives each upload different bytes; all are 300 high.
			ImageIO.write(new BufferedImage(400 + i, 300, BufferedImage.TYPE_INT_RGB), "png", png);
			// items/upload answers with the new item's id.
			pics[i] = ((JSONObject) h.api(fbId, "POST", "items/upload", png.toByteArray())).getLong("id");
		}
		return pics;
	}
}
