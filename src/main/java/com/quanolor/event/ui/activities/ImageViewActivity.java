/*
 * Shows image items from the app's content provider in a swipeable full-screen pager, with a
 * "current / total" counter and an options dialog. The static launch helpers put extras on the
 * intent. onCreate reads them, and loadPhotos picks one query mode by a fixed priority. Every
 * query goes through ImageAsyncQueryHandler. List tokens first collect comma-separated item ids
 * and then issue a token-0 image query, whose cursor feeds ImagePagerAdapter, opening at the row
 * matching the start URL. The options dialog copies the visible page's cached file on a background
 * task, then media-scans or shares it. While resumed, an observer reloads the whole list on
 * offline-upload changes.
 */
package com.quanolor.event.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolor.event.ImageCache;
import com.quanolor.event.ItemType;
import com.quanolor.event.R;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.controls.gallery.CustomImageGallery;
import com.quanolor.event.ui.controls.gallery.ScaleImageView;
import com.quanolor.event.utils.LazyImageBinderAsync2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ImageViewActivity extends BaseActivity 
{
	
	/**
	 * Keys are prefixed with this class's package name, e.g.
	 * "com.quanolor.event.ui.activities.EXTRA_IMAGE_IDS", so they don't collide with extras from
	 * other packages.
	 */
	public static final String	EXTRA_IMAGE_IDS 						= ImageViewActivity.class.getPackage().getName() + ".EXTRA_IMAGE_IDS";
	public static final String 	EXTRA_SUBSCRIPTION_FRIENDS_PHOTO		= ImageViewActivity.class.getPackage().getName() + ".EXTRA_SUBSCRIPTION_FRIENDS_PHOTO";
	public static final String	EXTRA_POST_PHOTOS						= ImageViewActivity.class.getPackage().getName() + ".EXTRA_POST_PHOTOS";
    public static final String  EXTRA_START_URL                         = ImageViewActivity.class.getPackage().getName() + ".EXTRA_START_URL";
    public static final String  EXTRA_USER_ID                           = ImageViewActivity.class.getPackage().getName() + ".EXTRA_USER_ID";
    public static final String  EXTRA_POST_ID                           = ImageViewActivity.class.getPackage().getName() + ".EXTRA_POST_ID";
    public static final String  EXTRA_EVENT_ID                          = ImageViewActivity.class.getPackage().getName() + ".EXTRA_EVENT_ID";

	
	/**
	 * Friends' photos mode is used only when the post flag, a positive post id and a positive user
	 * id are all absent, because loadPhotos checks those first.
	 */
	public static void runSubscriptionFriendsPhotos(Activity context)
	{
		Intent start = new Intent(context, ImageViewActivity.class);
		start.putExtra(ImageViewActivity.EXTRA_SUBSCRIPTION_FRIENDS_PHOTO, true);
		context.startActivityForResult(start, 1);
	}

    /**
     * The id is used only when greater than zero and no post mode applies; only rows of type
     * Entity::Photo by that user are shown.
     */
    public static void runUserPhotos(Activity context, long userId)
    {
        Intent start = new Intent(context, ImageViewActivity.class);
        start.putExtra(ImageViewActivity.EXTRA_USER_ID, userId);
        context.startActivityForResult(start, 1);
    }
	
	/**
	 * ids is a comma-separated list of item ids placed inside an "_id in (...)" clause; only
	 * Entity::Photo rows are kept.
	 */
	public static void start(Activity context, String ids)
	{
		Intent intent = new Intent(context, ImageViewActivity.class);
		intent.putExtra(EXTRA_IMAGE_IDS, ids);
		context.startActivity(intent);
	}
	
	 /**
	  * The EXTRA_POST_PHOTOS flag outranks every other mode: the post's _items_list is read first
	  * and then its items, minus links, are shown.
	  */
	 public static void startPostPhotos(Activity context, long postId, String startUrl) 
     {
		Intent intent = new Intent(context, ImageViewActivity.class);
		intent.putExtra(EXTRA_POST_ID, postId);
		intent.putExtra(EXTRA_START_URL, startUrl);
		intent.putExtra(EXTRA_POST_PHOTOS, true);
		context.startActivity(intent);    	 
     }

    /**
     * Without the flag, the same post id selects images by root_id instead of by the post's item
     * list.
     */
    public static void start(Activity context, long postId, String startUrl) 
    {
		Intent intent = new Intent(context, ImageViewActivity.class);
		intent.putExtra(EXTRA_POST_ID, postId);
		intent.putExtra(EXTRA_START_URL, startUrl);
		context.startActivity(intent);    	 
    }
    
    /**
     * Event mode is checked last, so it applies only when no other extra selects a mode.
     */
    public static void start(Activity context, long eventId) 
    {
      	Intent intent = new Intent(context, ImageViewActivity.class);
      	intent.putExtra(EXTRA_EVENT_ID, eventId);
      	context.startActivity(intent);
    }
	
	/**
	 * Appended to the source file name when copying, so a cached file "abc" becomes "abc.jpg".
	 */
	private static final String 	JPEG_EXT = ".jpg";
	private static final Uri		URI_IMAGES_BASE						= Uri.withAppendedPath(GlomperStore.CONTENT_URI, "items/images");
	private static final Uri 		URI_SUBSCRIPTION_FRIENDS_IMAGES 	= Uri.withAppendedPath(GlomperStore.CONTENT_URI, "items/images/friend");
	/**
	 * Created while the activity is constructed on the main thread, so the observer's onChange
	 * runs there and may touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * These tokens mark queries that return item-id lists; token 0 marks the final image query
	 * handled by the default branch.
	 */
	private static final int ITEMS_LIST_TOKEN = 1;
	private static final int PHOTOS_LIST_TOKEN = 2;
	
	/**
	 * Routes each finished query by its token: list queries chain into a second query, and image
	 * queries install the pager adapter.
	 */
	private class ImageAsyncQueryHandler extends QuickAsyncQueryHandler 
    {
		public ImageAsyncQueryHandler(ContentResolver cr) 
        {
			super(cr);
		}

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) 
        {

        	switch (token)
        	{
        		case ITEMS_LIST_TOKEN:
        		case PHOTOS_LIST_TOKEN:
        		{
        			// Non-empty rows are joined with commas, e.g. rows "3,5", "" and "9" give
        			// "3,5,9"; skipping empties prevents ",," in the IN clause.
        			StringBuilder builder = new StringBuilder();

        			while(cursor.moveToNext())
        			{
        				String items = cursor.getString(0);
        				if (!TextUtils.isEmpty(items))
        				{
        					if (builder.length() > 0)
        					{
        						builder.append(",");
        					}
        					builder.append(items);
        				}
        			}
        			// Only the joined string is needed after this, so the list cursor is closed
        			// here rather than managed.
        			cursor.close();
        			
        			// The follow-up query uses token 0 so its result reaches the default branch;
        			// the token picks the filter: items mode keeps all but links, photos mode
        			// keeps only photos.
        			new ImageAsyncQueryHandler(getContentResolver()).startQuery(0, null, URI_IMAGES_BASE, null, "_id in ("+builder.toString()+")" + " AND " + "type" + (token == ITEMS_LIST_TOKEN ? "!='Entity::Link'" : "='Entity::Photo'"), null, "_id DESC");
        			
        			return;
        		}

        		default:
        		{
        			// The image cursor stays open because the adapter reads rows lazily; managing
        			// it ties its lifetime to the activity.
        			startManagingCursor(cursor);

                    int imageUrlIdx = cursor.getColumnIndex("image");
                    
                    int pos = 0;
                    boolean startUrlFound = false;

                    // Rows come in "_id DESC" order; pos counts rows until one whose image starts
                    // with startUrl. For example, a match on the third row leaves pos at 2, shown
                    // as "3 / N".
                    if (startUrl != null) {
                        while (cursor.moveToNext()) {
                            if (cursor.getString(imageUrlIdx).startsWith(startUrl)) {
                                startUrlFound = true;
                                break;
                            }
                            pos++;
                        }
                    }

                    // With no start URL or no match, the gallery opens at the first row.
                    if (!startUrlFound) {
                        cursor.moveToFirst();
                        pos = 0;
                    }

                    setPhotoCount(cursor.getCount(), pos); 
                    gallery.setAdapter(new ImagePagerAdapter(getApplicationContext(), cursor));
                    // An empty cursor gives a count of 0, so no page is selected.
                    if (gallery.getAdapter().getCount() > pos)
                    {
                    	gallery.setCurrentItem(pos);
                    }
        			return;
        		}
        	}
        }
	}
	/**
	 * Any change notification reruns loadPhotos, which queries again and replaces the adapter.
	 */
	private final ContentObserver offlineUploadedObserver = new ContentObserver(handler) 
    {
        @Override
        public void onChange(boolean selfChange) 
        {
            log.d("ImageViewActivity: offlineUploadedObserver: onChange()");
            loadPhotos();
        }
    };
    
	private CustomImageGallery	gallery;		// image gallery container
	/**
	 * Drawable each new page shows until its image is bound.
	 */
	private Drawable 			placeHodler;	// place holder for target
	private TextView 			photoCount; 		// current photo count in format (index of shown image / photos count)
	
	/**
	 * Started in onStart and stopped in onStop, matching the activity's visible lifetime.
	 */
	private LazyImageBinderAsync2 lazyImageBinderAsync;
	/**
	 * Attached only to video pages; it opens the tag's URL with ACTION_VIEW, and if no app can
	 * handle it, the exception is logged and nothing else happens.
	 */
	private final View.OnClickListener onAttachedItemClickListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			ItemClickTag tag = (ItemClickTag)v.getTag();
			if (tag != null)
			{
				log.d("Click on item %s, location %s", tag.type, tag.url);
				if (ItemType.Video == tag.type && tag.url != null)
				{
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tag.url)));
					}
					catch(Exception e)
					{
						log.w(e, "No activity to handle %s", tag.url);
					}
				}
			}
		}
	};
	/**
	 * Filled once from the intent in onCreate; the defaults of -1 and false make the "> 0" and
	 * flag checks in loadPhotos fail.
	 */
	private String ids;
    private String startUrl;
	private boolean loadSubscriptionFriendsPhoto;
	private boolean loadPostPhotos;
    private long userId;
    private long postId;
    private long eventId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout must provide image_view_gallery, photo_count and the options button looked up
		// below.
		setContentView(R.layout.image_view);

		placeHodler = getResources().getDrawable(R.drawable.gallery_photo_placeholder);
		lazyImageBinderAsync = new LazyImageBinderAsync2(this);

		gallery = (CustomImageGallery)findViewById(R.id.image_view_gallery);
		gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{

			// Keeps the counter in step with swipes; pos is zero-based.
			public void onPageSelected(int pos) 
			{
				setPhotoCount(gallery.getAdapter().getCount(), pos); 
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			public void onPageScrollStateChanged(int state) {}
		});

		photoCount = (TextView)findViewById(R.id.photo_count);
		findViewById(R.id.image_view_gallery_options_btn).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showGalleryDialog();
			}
		});

		// loadPhotos reads these fields, so they must be set before it runs.
		ids = getIntent().getStringExtra(EXTRA_IMAGE_IDS);
        startUrl = getIntent().getStringExtra(EXTRA_START_URL);
        userId = getIntent().getLongExtra(EXTRA_USER_ID, -1);
        postId = getIntent().getLongExtra(EXTRA_POST_ID, -1);
        eventId = getIntent().getLongExtra(EXTRA_EVENT_ID, -1);
		loadSubscriptionFriendsPhoto = getIntent().getBooleanExtra(EXTRA_SUBSCRIPTION_FRIENDS_PHOTO, false);
		loadPostPhotos = getIntent().getBooleanExtra(EXTRA_POST_PHOTOS, false);

		loadPhotos();
	}
	
	/**
	 * Loads photos for image gallery
	 */
	private void loadPhotos()
	{
        // The first matching branch wins. startPostPhotos sets both the flag and postId, so the
        // flag branch runs and the postId branch is not reached.
        if (loadPostPhotos) 
		{
			new ImageAsyncQueryHandler(getContentResolver()).startQuery(ITEMS_LIST_TOKEN, null, GlomperStore.contentUri("stream/posts"), new String[]{"_items_list"}, "_id = " + postId, null, null);
		}
        else if (postId > 0) {
            new ImageAsyncQueryHandler(getContentResolver())
                    .startQuery(0, null, URI_IMAGES_BASE, null, "root_id = " + postId + " AND " + "type" + "!='Entity::Link'", null, "_id DESC");
        }
        else if (userId > 0) {
            new ImageAsyncQueryHandler(getContentResolver()).
                    startQuery(0, null, URI_IMAGES_BASE, null, "user_id = " + userId + " AND " + "type" + "='Entity::Photo'", null, "_id DESC");
        }
	    else if (loadSubscriptionFriendsPhoto)
	    {
	    	// No selection is passed, so the friend filter comes from the URI itself.
	    	new ImageAsyncQueryHandler(getContentResolver()).startQuery(0, null, URI_SUBSCRIPTION_FRIENDS_IMAGES, null, null, null, "_id DESC");
	    } 
	    else if (!TextUtils.isEmpty(ids))
		{
			new ImageAsyncQueryHandler(getContentResolver()).startQuery(0, null, URI_IMAGES_BASE, null, "_id in ("+ids+")" + " AND " + "type" + "='Entity::Photo'", null, "_id DESC");
		}
        else if (eventId > 0)
        {
            new ImageAsyncQueryHandler(getContentResolver()).startQuery(PHOTOS_LIST_TOKEN, null, GlomperStore.contentUri("stream/posts"), new String[]{"_items_list"}, "post_id = " + eventId + " or " + "place_id = "+eventId, null, null);
        }
	    else
	    {
	    	// No mode matched, so the screen closes instead of showing an empty pager.
	    	Toast.makeText(this, "No images to display", Toast.LENGTH_LONG).show();
	    	finish();
	    }
	}



	@Override
	protected void onStart()
	{
		lazyImageBinderAsync.onStart();
		super.onStart();
	}	

	@Override
	protected void onResume()
	{
		super.onResume();
		// The current index is read before the adapter is set again, so the same page can be
		// restored afterwards.
		PagerAdapter adapter = gallery.getAdapter();
		int currentItem = gallery.getCurrentItem();
		if (adapter != null)
		{
			gallery.setAdapter(adapter);
			gallery.setCurrentItem(currentItem);
		}
		// Registered only while resumed and unregistered in onPause, so changes that happen while
		// paused trigger no reload.
		getContentResolver().registerContentObserver(GlomperStore.contentUri("items_offline_uploaded"), false, offlineUploadedObserver);
	}	

	@Override
	protected void onPause() 
	{
	    getContentResolver().unregisterContentObserver(offlineUploadedObserver);
	    super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		lazyImageBinderAsync.onStop();
		super.onStop();
	}	

	/**
	 * Returns the new file, or null when the public Pictures directory isn't writable, the source
	 * is missing, or the copy throws. The destination is always the Pictures directory plus the
	 * source name with ".jpg" appended, and an existing file of that name is overwritten.
	 */
	private static File copyFile(String sourceImagePath, final File to) 
    {
		File result = null;

        File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!gallery.canWrite())
        {
        	return result; //TODO: show dialog
        }

        File source = new File(sourceImagePath);
        String destinationImagePath = source.getName() + JPEG_EXT;
        File destination = new File(gallery, destinationImagePath);

        log.d("ImageViewActivity: saveToGallery: source=%s, destination=%s", source.getAbsolutePath(), destination.getAbsolutePath());

        if (!source.exists())
        {
        	return result; //TODO: show dialog
        }

        FileChannel src = null;
        FileChannel dst = null;
        try
        {
            src = new FileInputStream(source).getChannel();
            dst = new FileOutputStream(destination).getChannel();
            // Copies the whole source, from position 0 up to its current size.
            dst.transferFrom(src, 0, src.size());
            result = destination;
        } 
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } 
        catch (IOException e)
        {
            e.printStackTrace();
        } 
        finally
        {
        	// Each channel is closed in its own try block, so a failure closing the source still
        	// lets the destination close.
        	try
        	{
        		if (src != null)
        		{
        			src.close();
        		}
			}
        	catch (IOException e) 
			{
				e.printStackTrace();
			}
        	try
        	{
        		if (dst != null)
        		{
        			dst.close();
        		}
			}
        	catch (IOException e) 
			{
				e.printStackTrace();
			}
        }

        return result;
	}
	
	/**
	 * Runs copyFile off the main thread; callers subclass it and handle the result in
	 * onPostExecute, which runs on the main thread.
	 */
	private static class CopyFileTask extends AsyncTask<Void, Void, File>
	{
		private String from;
		private File to;

		public CopyFileTask(String from, File to)
		{
			this.from = from;
			this.to = to;
		}
		
		@Override
		protected File doInBackground(Void... params) 
		{
			return copyFile(from, to); 
		}
		
	}
    
	/**
	 * The path comes from the image view's cache tag, which instantiateItem clears and the binder
	 * sets. A page without a cached file shows the failure toast instead.
	 */
	private void saveToGallery(ScaleImageView imageView)
	{
		if (imageView == null || imageView.getCacheTag() == null || imageView.getCacheTag().path == null)
		{
			Toast.makeText(this, getString(R.string.gallery_save_fail), Toast.LENGTH_SHORT).show();
			return;
		}

		final String path = imageView.getCacheTag().path;
		log.d("ImageViewActivity: saveToGallery: path=%s", path);

		final File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		new CopyFileTask(path, gallery) 
		{
			@Override
			protected void onPostExecute(File result) 
			{
				if (result != null)
				{
					// Scanning makes the copied file visible to gallery apps.
					SingleMediaScannerClient mediaScanner = new SingleMediaScannerClient(ImageViewActivity.this);
					mediaScanner.scan(result);
					Toast.makeText(ImageViewActivity.this, 
							getString(result != null ? R.string.gallery_save_success : R.string.gallery_save_fail) , Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(ImageViewActivity.this, getString(R.string.gallery_save_fail), Toast.LENGTH_SHORT).show();
				}
			};
		}.execute();
	}
	/**
	 * Copies the current image via CopyFileTask, then offers it through an ACTION_SEND chooser as
	 * a file URI with type "image/jpg".
	 */
	private void sendEmail(ScaleImageView imageView)
	{
		if (imageView == null || imageView.getCacheTag() == null || imageView.getCacheTag().path == null)
		{
			Toast.makeText(this, getString(R.string.gallery_save_fail), Toast.LENGTH_SHORT).show();
			return;
		}

		final String path = imageView.getCacheTag().path;
		log.d("ImageViewActivity: sendEmail: path=%s", path);

		final File tmp = Environment.getDownloadCacheDirectory();
		new CopyFileTask(path, tmp)
		{
			protected void onPostExecute(File result) 
			{
				if (result != null)
				{
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("image/jpg");
					sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(result));
					startActivity(Intent.createChooser(sendIntent, getString(R.string.gallery_send_by)));
				}
				else
				{
					Toast.makeText(ImageViewActivity.this, getString(R.string.gallery_can_not_copy), Toast.LENGTH_LONG).show();
				}
			};
		}.execute();
	}
	
	/**
	 * Scans one file: scan stores the file and connects, the connection callback starts the scan,
	 * and completion disconnects. A null file does nothing.
	 */
	private class SingleMediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient 
	{

		private MediaScannerConnection mediaScannerConnection;
		private File file;

		public SingleMediaScannerClient(Context context) 
		{
			mediaScannerConnection = new MediaScannerConnection(context, this);
		}

		public void scan(File file) 
		{
			if (file != null)
			{
				this.file = file;
				mediaScannerConnection.connect();
			}
		}

		public void onMediaScannerConnected() 
		{
			// Called only after scan has set file, because connect is issued there.
			mediaScannerConnection.scanFile(file.getAbsolutePath(), null);
		}

		public void onScanCompleted(String path, Uri uri) 
		{
			mediaScannerConnection.disconnect();
		}
	}
	
	/**
	 * Set current photo count in format (idx / count)
	 */
	private void setPhotoCount(int count, int pos)
    {
        // Logic for one photo only
        if (count <= 1) 
        {
            // A single photo, or none, needs no counter.
            photoCount.setVisibility(View.GONE);
            return;
        }
        
        // logic for many photos
        if (!photoCount.isShown()) 
        {
            photoCount.setVisibility(View.VISIBLE);
        }

        // Position is shown one-based, e.g. pos 0 of 5 passes 1 and 5 to the format string.
        photoCount.setText(String.format(getString(R.string.gallery_photo_count_format, pos + 1, count)));
    }
	
	/**
	 * Gallery options pop up dialog
	 */
	private void showGalleryDialog() 
	{
		// Indices follow the gallery_dialog_actions array: 0 saves, 1 sends, and any other index
		// is only logged.
		new AlertDialog.Builder(this).setTitle(R.string.gallery_dialog_title)
				.setItems(R.array.gallery_dialog_actions, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						switch (which) 
						{
							case 0:
							{
								// The adapter's current item is null until the pager has picked a
								// primary page; saveToGallery turns that into a failure toast.
								saveToGallery(gallery.getAdapter() == null ? null : ((ImagePagerAdapter)gallery.getAdapter()).getCurrentItem());
								break;
							}
							case 1:
							{
								sendEmail(gallery.getAdapter() == null ? null : ((ImagePagerAdapter)gallery.getAdapter()).getCurrentItem());
								break;
							}
							
							default:
								log.w("Glomper Gallery Dilog: unsupported item id %d", which);
								break;
						}
					}
				}).create().show();
	}
	
	
    /**
     * One page per cursor row; the cursor is owned by the activity's managed cursors, not closed
     * here.
     */
    private class ImagePagerAdapter extends PagerAdapter 
    {
        private Context context;
		private ViewGroup currentItem;
		private Cursor cursor;
		
		private int imageImageIdx;
		private int imageTypeIdx;
		private int imageUrlIdx;

        public ImagePagerAdapter(Context c, Cursor cursor) 
        {
            context = c;
            this.cursor = cursor;
            findColumns(cursor);
        }
        
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
        	super.setPrimaryItem(container, position, object);
        	// Recording the visible page lets the options dialog act on what the user sees.
        	currentItem = (ViewGroup) object;
        }
        
        /**
         * Null until the pager has called setPrimaryItem. Child 0 is the image because
         * instantiateItem adds it before the play icon.
         */
        public ScaleImageView getCurrentItem()
        {
        	return currentItem == null ? null : (ScaleImageView)currentItem.getChildAt(0);
        }

        public int getCount() 
        {
            return cursor.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) 
        {
            // Pages are the FrameLayout containers returned by instantiateItem, so identity is
            // compared against them.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(View container, int position) 
        {
            final ScaleImageView iv = new ScaleImageView(context);
            iv.setImageDrawable(placeHodler);
            iv.setId(position);

            // Each page moves the shared cursor to its row before reading the image, type and url
            // columns.
            cursor.moveToPosition(position);
            // Clearing the tag before binding keeps a missing image from reporting a path.
            iv.setCacheTag(null);

            lazyImageBinderAsync.bindImageNotAsync(cursor.getString(imageImageIdx), iv, ImageCache.OPTS_GALLERY_IMG);


            FrameLayout imageContainer = new FrameLayout(context);
            imageContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageContainer.addView(iv);

            ImageView icon = new ImageView(context);
            icon.setImageResource(R.drawable.play_icon);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            icon.setLayoutParams(lp);
            imageContainer.addView(icon);
            
            ItemType type = ItemType.parseType(cursor.getString(imageTypeIdx));
            // The play icon is added to every page but shown only for video rows.
            icon.setVisibility(ItemType.Video == type ? View.VISIBLE : View.GONE);
            if (ItemType.Video == type)
            {
            	// The video's url column goes into the tag, which the click listener reads.
            	ItemClickTag itemTag = new ItemClickTag(type, cursor.getString(imageUrlIdx));
            	iv.setTag(itemTag);
            	iv.setOnClickListener(onAttachedItemClickListener);
            }
            else
            {
            	// Non-video pages get no tag or listener, so taps on them do nothing.
            	iv.setTag(null);
            	iv.setOnClickListener(null);
            }

            ((ViewPager) container).addView(imageContainer);
            
            return imageContainer;
        }

        @Override
        public void destroyItem(View container, int position, Object object)
        {
            ((ViewPager) container).removeView((View) object);
        }
        
        /**
         * Column indices are looked up once per cursor; getColumnIndex returns -1 for a missing
         * column.
         */
        private void findColumns(Cursor cursor)
        {
        	imageImageIdx	= cursor.getColumnIndex("image");
        	imageTypeIdx	= cursor.getColumnIndex("type");
        	imageUrlIdx		= cursor.getColumnIndex("url");
        }
    }
    
    
    /**
     * Immutable pair of item type and URL, stored as a view tag for the click listener.
     */
    private static class ItemClickTag
    {
    	private final String url;
    	private final ItemType type;
		
		public ItemClickTag(ItemType type, String url)
		{
			this.url = url;
			this.type = type;
		}
    }
}
