/*
 * Builds image URLs tagged with a "#" fragment that names a display variant (scale, avatar size,
 * cover, poster, rounded event, gallery block), each in a String and a Uri form. It also lazily
 * reads pixel sizes from resources into static fields, and decodes bitmap files. It picks a cache
 * folder, widens Facebook avatar requests and formats a static map URL. The String overloads
 * return null or empty input unchanged and append the fragment blindly. The Uri overloads replace
 * any existing fragment, and getRawUrl strips it again. The size getters fill the static fields on
 * first use, so other static size fields stay 0 until one of them runs.
 */
package com.quanolor.event;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class ImageUtils {

	public static final int COMMENT_IMAGE_SCALE = 5;
	/**
	 * Set only by init(), so it reads 0 until getImageViewWidth or getImageViewHeight has been
	 * called at least once.
	 */
	public static int IMAGE_MARGIN;

	/**
	 * Needs the application instance to exist. getDimension returns float pixels for the current
	 * density, and the int cast truncates them, so 47.9 becomes 47.
	 */
	private static void init(){
		final Resources re = EventsApplication.getApplication().getResources();
		IMAGE_X1_WIDTH = (int) re.getDimension(R.dimen.image_x1_width);
		IMAGE_X1_HEIGHT = (int) re.getDimension(R.dimen.image_x1_height);
		IMAGE_X2_WIDTH = (int) re.getDimension(R.dimen.image_x2_width);
		IMAGE_X2_HEIGHT = (int) re.getDimension(R.dimen.image_x2_height);
		IMAGE_X2_HEIGHT_SECOND = (int) re.getDimension(R.dimen.image_x2_height_second);
		IMAGE_X3_WIDTH = (int) re.getDimension(R.dimen.image_x3_width);
		IMAGE_X3_HEIGHT = (int) re.getDimension(R.dimen.image_x3_height);
		IMAGE_X5_WIDTH = (int) re.getDimension(R.dimen.image_x5_width);
		IMAGE_X5_HEIGHT = (int) re.getDimension(R.dimen.image_x5_height);
		IMAGE_MARGIN = (int) re.getDimension(R.dimen.image_margin);
	}
	
	/**
	 * Public like IMAGE_MARGIN and likewise 0 until init() has run through one of the size
	 * getters.
	 */
	public static int IMAGE_X2_HEIGHT_SECOND;
	private static int IMAGE_X1_WIDTH;
	private static int IMAGE_X1_HEIGHT;
	private static int IMAGE_X2_WIDTH;
	private static int IMAGE_X2_HEIGHT;
	private static int IMAGE_X3_WIDTH;
	private static int IMAGE_X3_HEIGHT;
	private static int IMAGE_X5_WIDTH;
	
	private static int IMAGE_X5_HEIGHT;
	public static final int IMAGE_VIEW_PADDING = 8;

	public static final String FRAGMENT_AVATAR_4JOIN = ".avatar_4j";

	public static final String FRAGMENT_SCALE_X = ".scaleX_";
	public static final String FRAGMENT_USER_PROFILE_COVER = ".profile_cover";
	public static final String FRAGMENT_MY_STREAM_COVER = ".stream_cover";
	public static final String FRAGMENT_EVENT_STREAM_COVER = ".event_stream_cover";
	public static final String FRAGMENT_COVER_GRID = ".cover_grid";
	public static final String FRAGMENT_POSTER = ".poster";
	public static final String POSTFIX_AVATAR = "AVT";

	public static final String FRAGMENT_AVATAR = ".avatar";
	public static final String FRAGMENT_AVATAR_X2 = ".avatar_x2";
	
	public static final String FRAGMENT_AVATAR_X1_5 = ".avatar_x1_5_2";

	public static final String FRAGMENT_EVENT_PHOTO_BLOCK = ".event_photo_gallery";
	public static final String FRAGMENT_ROUNDED_EVENT = ".rounded_event";

	
	public static final long TAG_AVATAR = -9223372036854775786L;
	public static final long TAG_AVATAR2 = -9223372036854775785L;
	public static final long TAG_EVENT_DETAILS_COVER = -9223372036854775787L;
	public static final long TAG_EVENT_DETAILS_COVER2 = -9223372036854775783L;
	public static final long TAG_EVENT_DETAILS_MAP = -9223372036854775788L;
	public static final long TAG_POSTER = -9223372036854775784L;
	public static final long TAG_PROVIDER_IMAGE_REQ = -9223372036854775797L;
	public static final long TAG_EVENT_DETAILS_IMAGE_GALLERY = -9223372036854775796L;
	public static final long TAG_EVENT_DETAILS_IMAGE_GALLERY2 = -9223372036854775795L;
	public static final long TAG_COMMENTS_VIEW = -9223372036854775803L;
	public static final long TAG_COMMENTS_VIEW2 = -9223372036854775805L;

	public static final int UPLOAD_IMAGE_W = 620;
	public static final int UPLOAD_IMAGE_H = 940;

	/**
	 * The four %s slots take latitude and longitude twice: first as the map center, then as the
	 * marker position.
	 */
	private static final String GOOGLE_MAP_TEMP = "http://maps.google.com/staticmap?center=%s,%s&zoom=15&size=480x298&maptype=mobile&markers=%s,%s";

	public static final int POST_STREAM_POST_ITEMS_COUNT = 4;
	public static final int POST_STREAM_COMMENT_ITEMS_COUNT = 5;
	public static final int POST_STREAM_EVENT_PHOTOS_COUNT = 5;

	/**
	 * Uses IMAGE_X1_WIDTH == 0 as the "not loaded" signal, so a zero x1 dimension makes every call
	 * re-read resources. Only scales 1, 2, 3 and 5 map to a size, and any other scale such as 4
	 * yields 0. Example: getImageViewWidth(COMMENT_IMAGE_SCALE) returns IMAGE_X5_WIDTH.
	 */
	public static int getImageViewWidth(final int scale){
		if ( IMAGE_X1_WIDTH == 0 ) init();
		return scale == 1 ? IMAGE_X1_WIDTH
				: scale == 2 ? IMAGE_X2_WIDTH
						: scale == 3 ? IMAGE_X3_WIDTH
								: scale == 5 ? IMAGE_X5_WIDTH
									     : 0;
	}
	
	/**
	 * Same lookup as the width getter, but it tests IMAGE_X1_HEIGHT as the load signal, so either
	 * getter can trigger the shared init().
	 */
	public static int getImageViewHeight(final int scale){
		if ( IMAGE_X1_HEIGHT == 0 ) init();
		return scale == 1 ? IMAGE_X1_HEIGHT
				: scale == 2 ? IMAGE_X2_HEIGHT
						: scale == 3 ? IMAGE_X3_HEIGHT
								: scale == 5 ? IMAGE_X5_HEIGHT
										: 0;
	}
	
	public static String getScaleImageUri(final String url, final int scale) {
		return (TextUtils.isEmpty(url)) ? url : url + "#" + FRAGMENT_SCALE_X
				+ scale;

	}

	/**
	 * Returns the fragment without "#", e.g. 3 gives ".scaleX_3", which matches what
	 * getScaleImageUri attaches.
	 */
	public static String getFragment(final int scale) {
		return FRAGMENT_SCALE_X + scale;
	}

	/**
	 * Unlike the String overload, this replaces any fragment already on the Uri and has no empty
	 * check.
	 */
	public static Uri getScaleImageUri(final Uri url, final int scale) {

		return url.buildUpon().fragment(FRAGMENT_SCALE_X + scale).build();
	}

	public static String getRawUrl(final String url) {
		Uri uri = Uri.parse(url);
		return uri.buildUpon().fragment(null).toString();
	}

	public static Uri getEventRoundedImage(final Uri url) {
		return url.buildUpon().fragment(FRAGMENT_ROUNDED_EVENT).build();
	}

	public static String getEventRoundedImage(final String url) {
		return (TextUtils.isEmpty(url)) ? url : url + "#"
				+ FRAGMENT_ROUNDED_EVENT;
	}

	/**
	 * Example: lat 52.5f, lon 13.4f gives "...center=52.5,13.4&...&markers=52.5,13.4". The replace
	 * turns any comma in the number text into a point.
	 */
	public static String getGoogleUrl(float lat, float lon) {
		String latitude = String.valueOf(lat).replace(",", ".");
		String longitude = String.valueOf(lon).replace(",", ".");
		return String.format(GOOGLE_MAP_TEMP, latitude, longitude, latitude,
				longitude);
	}

	public static String getAvatarUrl(final String url) {
		return (TextUtils.isEmpty(url)) ? url : url + "#" + FRAGMENT_AVATAR;
	}

	public static Uri getAvatarUrl(final Uri url) {
		return url.buildUpon().fragment(FRAGMENT_AVATAR).build();
	}

	public static String getAvatar4Join(final String url) {
		return (TextUtils.isEmpty(url)) ? url : url + "#" + FRAGMENT_AVATAR_4JOIN;
	}

	public static Uri getAvatar4Join(final Uri url) {
		return url.buildUpon().fragment(FRAGMENT_AVATAR_4JOIN).build();
	}
	
	public static String getAvatarX1_5Url(final String url){
		return (TextUtils.isEmpty(url)) ? url : url + "#" + FRAGMENT_AVATAR_X1_5;
	}
	
	public static Uri getAvatarX1_5Url(final Uri url){
		return url.buildUpon().fragment(FRAGMENT_AVATAR_X1_5).build();
	}
	
	public static String getAvatarX2Url(final String url){
		return (TextUtils.isEmpty(url)) ? url : url + "#" + FRAGMENT_AVATAR_X2;
	}
	
	public static Uri getAvatarX2Url(final Uri url){
		return url.buildUpon().fragment(FRAGMENT_AVATAR_X2).build();
	}

	/**
	 * This is a plain substring test, so ".avatar_x2", ".avatar_4j" and ".avatar_x1_5_2" URLs also
	 * count as avatars, and a match anywhere in the URL counts, not only in the fragment.
	 */
	public static boolean isAvatarUrl(final String url){
		if(TextUtils.isEmpty(url)) return false;
		return url.contains(FRAGMENT_AVATAR);
	}

	public static boolean isSendAnswer(final String text){
		return true;
	}
	
	public static String getEventPhotoBlockUrl(final String url) {
		return (TextUtils.isEmpty(url)) ? url : url + "#"
				+ FRAGMENT_EVENT_PHOTO_BLOCK;
	}

	public static Uri getEventPhotoBlockUrl(final Uri url) {
		return url.buildUpon().fragment(FRAGMENT_EVENT_PHOTO_BLOCK).build();
	}
	
	public static Uri getEventStreamCoverUrl(final Uri url) {
		return url.buildUpon().fragment(FRAGMENT_EVENT_STREAM_COVER).build();
	}

	public static String getEventStreamCoverUrl(final String url) {
		return (TextUtils.isEmpty(url)) ? url : url + "#"
				+ FRAGMENT_EVENT_STREAM_COVER;
	}


	public static Uri getProfileCoverUrl(final Uri url) {
		return url.buildUpon().fragment(FRAGMENT_USER_PROFILE_COVER).build();
	}

	public static String getProfileCoverUrl(final String url) {
		return (TextUtils.isEmpty(url)) ? url : url + "#"
				+ FRAGMENT_USER_PROFILE_COVER;
	}
	
	public static Uri getStreamCoverUrl(final Uri url) {
		return url.buildUpon().fragment(FRAGMENT_MY_STREAM_COVER).build();
	}

	public static String getStreamCoverUrl(final String url) {
		return (TextUtils.isEmpty(url)) ? url : url + "#"
				+ FRAGMENT_MY_STREAM_COVER;
	}

	public static Uri getCoverGridUrl(final Uri url) {
		return url.buildUpon().fragment(FRAGMENT_COVER_GRID).build();
	}

	public static String getCoverGridUrl(final String url) {
		return (TextUtils.isEmpty(url)) ? url : url + "#"
				+ FRAGMENT_COVER_GRID;
	}

	public static String getPosterUrl(final String url) {
		return (TextUtils.isEmpty(url)) ? url : url + "#" + FRAGMENT_POSTER;
	}
	
	public static Uri getPosterUrl(final Uri url) {
		return url.buildUpon().fragment(FRAGMENT_POSTER).build();
	}

	/**
	 * RGB_565 stores 2 bytes per pixel and no alpha, which halves memory against ARGB_8888. Any
	 * Throwable, including OutOfMemoryError or a null file, is swallowed, so callers must handle a
	 * null result.
	 */
	public static Bitmap decodeBitmap(File f) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();

			o.inPreferredConfig = Bitmap.Config.RGB_565;

			bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
		} catch (Throwable t) {
	
		}
		return bitmap;

	}

	public static File getCacheFolder(Context context){
		File cache = context.getCacheDir();
		// Falls back to ImageDiskCache's directory when the context reports no cache dir or a dir
		// that does not exist.
		if ( cache == null || !cache.exists() )
			cache = ImageDiskCache.getCacheDir(context);
		return cache;
	}

	public static final String normalizeFbAvatar(final String avatar) {
		if (TextUtils.isEmpty(avatar))
			return avatar;
		if (!avatar.contains("://graph.facebook.com/"))
			return avatar;
		Uri fbAvatar = Uri.parse(avatar);
		fbAvatar = fbAvatar.buildUpon()
				.appendQueryParameter("type", "large").build();
		return fbAvatar.toString();
	}
}
