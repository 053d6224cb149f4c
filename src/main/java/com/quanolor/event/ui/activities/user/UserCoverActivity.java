/*
 * Lets the user pick a profile cover from the covers/user rows and writes the choice into the
 * user's row. A CoverLoader, created anew for each use, queries covers/user on every onStart and
 * after each add or removal, and refills the CoverAdapter with a null gallery tile first and then
 * each file name. A tap on a cover rewrites its preview prefix to the gallery prefix, saves it,
 * and finishes with the result. A picked gallery photo is copied and inserted by a background task
 * before the grid reloads.
 */
package com.quanolor.event.ui.activities.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.ui.activities.TaskManagerActivity;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.utils.ImagePicker;
import com.quanolor.event.utils.LazyImageBinderAsync2;

import java.util.ArrayList;

/**
 * Grid of the covers in covers/user: the bundled previews and the user's own photos. A tap saves
 * the cover to the user's row and returns it as "cover"; bundled covers are returned as
 * "drawable/user_profile_gallery_N", which the stream and the settings map to their own images.
 * The first tile adds a photo from the gallery, and a long press removes one of the user's photos.
 */
public class UserCoverActivity extends TaskManagerActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private static final String USER_ID_EXTRA = "user_id_extra";
	private static final String PREVIEW_PREFIX = "cover_profile_preview_";
	private static final String COVER_PREFIX = "user_profile_gallery_";

	private long userId;
	private int imageSize;
	private CoverAdapter adapter;
	private LazyImageBinderAsync2 binder;

	/**
	 * Named like Activity.startActivity but always starts for a result.
	 */
	public static void startActivity(Activity activity, long userId, int requestCode) {
		// The user id travels as an extra; onCreate reads it back with 0 as the default when it is
		// missing.
		Intent intent = new Intent(activity, UserCoverActivity.class);
		intent.putExtra(USER_ID_EXTRA, userId);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Loads covers/user oldest or newest first, as orderBy says, and hands the names over with the
	 * bundled prefix replaced by getCoverPrefix. save stores a cover in the user's row under the
	 * user_profile_gallery_ prefix.
	 */
	public static abstract class AbsImageLoader extends QuickAsyncQueryHandler {

		public AbsImageLoader(ContentResolver cr) {
			super(cr);
		}

		protected abstract String orderBy();

		protected abstract void onImageLoaded(ArrayList<String> covers);

		protected abstract String getCoverPrefix();

		public void loadImages() {
			startQuery(0, null, GlomperStore.contentUri("covers/user"), new String[] {"file"}, null, null,
					"_id " + orderBy());
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (cursor == null) {
				return;
			}
			ArrayList<String> covers = new ArrayList<String>();
			while (cursor.moveToNext()) {
				// Column 0 is "file", the only projected column; with a CoverLoader both prefixes
				// are PREVIEW_PREFIX, so the names pass through unchanged.
				covers.add(cursor.getString(0).replace(PREVIEW_PREFIX, getCoverPrefix()));
			}
			// The cursor is closed before the names are handed over, so onImageLoaded gets a plain
			// list and never the cursor.
			cursor.close();
			onImageLoaded(covers);
		}

		public void save(long userId, String cover) {
			ContentValues values = new ContentValues();
			// For example "drawable/cover_profile_preview_3" is stored as
			// "drawable/user_profile_gallery_3"; names without the prefix are stored as they are.
			values.put("cover", cover.replace(getCoverPrefix(), COVER_PREFIX));
			// startUpdate only queues the update; it is written asynchronously.
			startUpdate(0, null, GlomperStore.contentUri("users/user"), values, "_id = ?",
					new String[] {String.valueOf(userId)});
		}
	}

	private class CoverLoader extends AbsImageLoader {

		public CoverLoader() {
			super(getContentResolver());
		}

		@Override
		protected String orderBy() {
			return "desc";
		}

		@Override
		protected void onImageLoaded(ArrayList<String> covers) {
			// Clearing first keeps reloads from stacking a second gallery tile and duplicate
			// covers.
			adapter.clear();
			adapter.add(null); // the gallery tile
			for (String cover : covers) {
				adapter.add(cover);
			}
		}

		@Override
		protected String getCoverPrefix() {
			return PREVIEW_PREFIX;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_cover_activity);
		userId = getIntent().getLongExtra(USER_ID_EXTRA, 0);
		imageSize = (int) getResources().getDimension(R.dimen.cover_grid_item_size);
		binder = new LazyImageBinderAsync2(this);
		adapter = new CoverAdapter();
		GridView grid = (GridView) findViewById(R.id.event_cover_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		binder.onStart();
		new CoverLoader().loadImages();
	}

	@Override
	protected void onStop() {
		binder.onStop();
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String cover = adapter.getItem(position);
		// Only the gallery tile holds null, so a null item means the user wants a new photo from
		// the gallery.
		if (cover == null) {
			new ImagePicker(this).pickFromGallery();
			return;
		}
		// The grid holds preview names, so the same rename as in save is done here to return
		// exactly the value that save stores.
		cover = cover.replace(PREVIEW_PREFIX, COVER_PREFIX);
		new CoverLoader().save(userId, cover);
		setResult(RESULT_OK, new Intent().putExtra("cover", cover));
		finish();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final String cover = adapter.getItem(position);
		// Returning false leaves the gallery tile and bundled covers unconsumed; only the user's
		// own photos can be removed.
		if (cover == null || cover.startsWith("drawable/")) {
			return false;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.cover_remove)
				.setMessage(R.string.cover_ask)
				.setNegativeButton(R.string.cover_btn_cancel, null)
				.setPositiveButton(R.string.cover_btn_remove, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The delete runs on the main thread inside the dialog callback; matching
						// is by the exact file string shown in the grid.
						getContentResolver().delete(GlomperStore.contentUri("covers/user"), "file = ?", new String[] {cover});
						// Clears the binder's copy of the removed cover before the grid is
						// reloaded.
						binder.removeCover(cover);
						new CoverLoader().loadImages();
					}
				})
				.show();
		return true;
	}

	/**
	 * A gallery photo is copied into the cover collection and listed in covers/user off the main
	 * thread; the grid reloads when it is there.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != ImagePicker.REQUEST_IMAGE_PICK || resultCode != RESULT_OK || data == null) {
			return;
		}
		// Indeterminate and not cancelable, so the user waits until the copy and insert have
		// finished.
		final ProgressDialog progress = ProgressDialog.show(this, "", getString(R.string.saving_cover), true, false);
		new AsyncTask<Uri, Void, Uri>() {
			@Override
			protected Uri doInBackground(Uri... params) {
				// A null Uri means the copy failed; no row is inserted, and onPostExecute shows an
				// error instead of reloading.
				Uri cover = binder.saveToCollection(params[0]);
				if (cover != null) {
					ContentValues values = new ContentValues();
					values.put("file", cover.toString());
					getContentResolver().insert(GlomperStore.contentUri("covers/user"), values);
				}
				return cover;
			}

			@Override
			protected void onPostExecute(Uri cover) {
				progress.dismiss();
				if (cover == null) {
					Toast.makeText(UserCoverActivity.this, R.string.err_save_cover, Toast.LENGTH_LONG).show();
				} else {
					new CoverLoader().loadImages();
				}
			}
		}.execute(data.getData());
	}

	private class CoverAdapter extends ArrayAdapter<String> {

		public CoverAdapter() {
			super(UserCoverActivity.this, 0, new ArrayList<String>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every tile is a bare ImageView, so a recycled view can be cast directly; the 0
			// resource id passed to ArrayAdapter is never inflated because getView is overridden.
			ImageView image = (ImageView) convertView;
			if (image == null) {
				image = new ImageView(getContext());
				image.setLayoutParams(new GridView.LayoutParams(imageSize, imageSize));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			String cover = getItem(position);
			if (cover == null) {
				image.setImageResource(android.R.drawable.ic_menu_gallery);
			} else if (cover.startsWith("drawable/")) {
				// A name like "drawable/user_profile_gallery_3" is resolved as type and entry
				// within the app's own package.
				image.setImageResource(getResources().getIdentifier(cover, null, getPackageName()));
			} else {
				// Clears the image a recycled view still shows before the user's photo is bound.
				image.setImageDrawable(null);
				binder.bindLocalImageNotAsync(ImageUtils.getCoverGridUrl(cover), image);
			}
			return image;
		}
	}
}
