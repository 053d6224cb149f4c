package com.quanolor.event.jobs;

import static com.quanolor.event.jobs.JobHost.JONAS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.ui.activities.ImageViewActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.imageio.ImageIO;

/** Jobs H: the photo viewer, saving and sending a photo. */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {

	@Rule
	public final JobHost h = new JobHost();

	@Test
	public void friendsPhotosCounterOpensTheViewer() throws Exception {
		photoPost(JONAS, "Two shots", 2);
		h.login();
		assertTrue(h.click(h.top().findViewById(R.id.photos_count).findViewById(R.id.count_block_view)) instanceof ImageViewActivity);
		TextView count = (TextView) h.top().findViewById(R.id.photo_count);
		assertEquals(h.app.getString(R.string.gallery_photo_count_format, 1, 2), count.getText().toString());
		((ViewPager) h.top().findViewById(R.id.image_view_gallery)).setCurrentItem(1);
		h.settle();
		assertEquals(h.app.getString(R.string.gallery_photo_count_format, 2, 2), count.getText().toString());
	}

	@Test
	public void photoIsSavedToTheGalleryAndSent() throws Exception {
		photoPost(JONAS, "One shot", 1);
		h.login();
		h.click(h.top().findViewById(R.id.photos_count).findViewById(R.id.count_block_view));
		h.click(R.id.image_view_gallery_options_btn);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		h.settle();
		assertEquals(h.app.getString(R.string.gallery_save_success), ShadowToast.getTextOfLatestToast());
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		assertEquals(1, pictures.listFiles().length);
		h.click(R.id.image_view_gallery_options_btn);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent chooser = outside();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	/** Runs the main thread until the app starts an intent for another app (no component), as it stands. */
	private Intent outside() throws Exception {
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
	static void photoPost(long fbId, String text, int photos) throws Exception {
		String base = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.host_url) + "/api/";
		String token = new JSONObject(read(open("GET", base + "oauth/with_fb?fb_access_token=fb-token-" + fbId, null)))
				.getJSONObject("response").getString("access_token");
		StringBuilder pics = new StringBuilder();
		for (int i = 0; i < photos; i++) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(64 + i, 48, BufferedImage.TYPE_INT_RGB), "png", png);
			JSONObject item = new JSONObject(read(open("POST", base + "items/upload?access_token=" + token, png.toByteArray())))
					.getJSONObject("response");
			pics.append(i == 0 ? "" : ",").append("{\"id\":").append(item.getLong("id")).append('}');
		}
		JSONObject e = new JSONObject().put("guid", java.util.UUID.randomUUID().toString()).put("text", text).put("kind", 1)
				.put("raw_data", new JSONObject().put("public", true).put("emocode", 0));
		read(open("POST", base + "posts/create?access_token=" + token,
				("{\"events\":[" + e + "],\"pics\":[" + pics + "]}").getBytes("UTF-8")));
	}

	private static HttpURLConnection open(String method, String url, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body);
		}
		return c;
	}

	private static String read(HttpURLConnection c) throws Exception {
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}
}
