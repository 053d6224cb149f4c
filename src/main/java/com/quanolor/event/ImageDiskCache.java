/*
 * Keeps image files in one cache folder: an original per URL without its fragment, named by the
 * MD5 of that URL, and beside it one file per variant, named by the same hash plus the cleaned
 * fragment. put() and copyImage() write originals through a per-thread temporary file and drop
 * stale variants, while getImage() decodes the original and writes a variant the first time it is
 * asked for. The folder is resolved lazily by getDir() and forgotten when the media receiver
 * fires, so it follows external storage as it comes and goes. checkSpace() trims the folder,
 * oldest files first, at most once a day.
 */
package com.quanolor.event;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.quanolor.event.store.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Files of downloaded and local images, keyed by URL. The URL fragment names a variant (see
 * ImageUtils: avatar sizes, scaleX_N, rounded event icon, covers, ...): the original is stored
 * under the URL without fragment, each variant beside it, made from the original on first use.
 */
public class ImageDiskCache {
    private static final GlomperLogger log = GlomperLogger.getLogger();

    private static final String FOLDER = "images";
    /**
     * 30 MiB, measured over every file in the folder: originals, variants and temporary files
     * alike.
     */
    private static final long MAX_CACHE_SIZE = 30L * 1024 * 1024;
    /**
     * One day in milliseconds; checkSpace() skips its scan until this much time has passed since
     * the stored last check.
     */
    private static final long SPACE_CHECK_PERIOD = 24L * 60 * 60 * 1000;

    private final Context context;
    /**
     * Resolved lazily by getDir() and set back to null by the media receiver, so the next call
     * chooses between external and internal storage again; guarded by this object's lock.
     */
    private File dir;
    /**
     * Non-null while registered: registerReceiver() uses it to avoid a second registration, and
     * destroy() unregisters it from receiverContext, the context it was registered with.
     */
    private BroadcastReceiver receiver;
    private Context receiverContext;

    public ImageDiskCache(Context context) {
        // The application context is kept rather than the caller's, since it must outlive any one
        // screen that creates the cache.
        this.context = context.getApplicationContext();
    }

    /**
     * The cache moves between external and internal storage when the card comes or goes.
     */
    public void registerReceiver(Context context) {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Same lock as the synchronized getDir(), so a reset cannot interleave with a
                // lookup that is building the folder.
                synchronized (ImageDiskCache.this) {
                    dir = null;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file Uri as their data, and a filter without a data scheme
        // would not match them.
        filter.addDataScheme("file");
        context.registerReceiver(receiver, filter);
        receiverContext = context;
    }

    public void destroy() {
        if (receiver != null) {
            receiverContext.unregisterReceiver(receiver);
            receiver = null;
            receiverContext = null;
        }
    }

    /**
     * Uses the external cache folder when external storage is mounted and the platform returns
     * one, otherwise a cache folder under the internal files folder; the folder is created if
     * absent.
     */
    public static File getCacheDir(Context context) {
        File cache = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cache = context.getExternalCacheDir();
        }
        if (cache == null) {
            cache = new File(context.getFilesDir(), "cache");
        }
        if (!cache.exists()) {
            cache.mkdirs();
        }
        return cache;
    }

    private synchronized File getDir() {
        // Also rebuilt when the folder no longer exists on disk, not only after a reset.
        if (dir == null || !dir.exists()) {
            dir = new File(getCacheDir(context), FOLDER);
            dir.mkdirs();
        }
        return dir;
    }

    private static String rawKey(String url) {
        // Everything before the first '#', e.g. "a#b" gives "a"; a URL without '#' is returned
        // whole.
        final int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }

    private static String md5(String s) {
        try {
            // Hex of the MD5 of the UTF-8 bytes; MD5 and UTF-8 are required on every Java
            // platform, so the checked exceptions are only wrapped.
            return Utils.toHex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private File getOriginalFile(String url) {
        return new File(getDir(), md5(rawKey(url)));
    }

    private File getFile(Uri key) {
        final String fragment = key.getFragment();
        if (fragment == null || fragment.length() == 0) {
            return getOriginalFile(key.toString());
        }
        // Non-word characters are stripped so the fragment fits in a file name, e.g. "a.b-c"
        // becomes "abc"; two fragments differing only in such characters share one file.
        return new File(getDir(), md5(rawKey(key.toString())) + "_" + fragment.replaceAll("\\W", ""));
    }

    public String getUnscaledPath(String url) {
        // The path is returned whether or not the original has been stored yet.
        return getOriginalFile(url).getAbsolutePath();
    }

    /**
     * Null when the original is not cached or cannot be decoded; a ScaledFile for a variant.
     */
    public File getImage(Uri key) throws IOException {
        // Keyed by the URL without its fragment, so every variant of one URL shares this original.
        final File original = getOriginalFile(key.toString());
        final String fragment = key.getFragment();
        if (fragment == null || fragment.length() == 0) {
            return original.exists() ? original : null;
        }
        final File variant = getFile(key);
        // An existing variant is returned as it is; it is made once per original, and put()
        // removes it when the original is replaced.
        if (!variant.exists()) {
            if (!original.exists()) {
                return null;
            }
            final Bitmap source = ImageUtils.decodeBitmap(original);
            if (source == null) {
                return null;
            }
            final Bitmap result = makeVariant(source, fragment);
            save(result, variant);
            // fit() hands back the source itself when no scaling is needed, so the result is
            // recycled only when it is a separate bitmap.
            if (result != source) {
                result.recycle();
            }
            source.recycle();
        }
        // Wrapped so callers can still reach the original's path from the variant.
        return new ScaledFile(variant.getAbsolutePath(), original.getAbsolutePath());
    }

    private Bitmap makeVariant(Bitmap src, String fragment) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final float d = dm.density;
        final String f = fragment;
        // The text after the scale prefix is read as a number with 0 as its default; when either
        // view size from ImageUtils is not positive, the image is only fitted to the screen.
        if (f.startsWith(ImageUtils.FRAGMENT_SCALE_X)) {
            final int scale = Utils.toInt(f.substring(ImageUtils.FRAGMENT_SCALE_X.length()), 0);
            final int w = ImageUtils.getImageViewWidth(scale);
            final int h = ImageUtils.getImageViewHeight(scale);
            return w > 0 && h > 0 ? fit(src, w, h) : fit(src, dm.widthPixels, dm.heightPixels);
        } else if (f.equals(ImageUtils.FRAGMENT_AVATAR)) {
            // Avatars are centre-cropped squares of 48, 72 or 96 dp; at density 2 these are 96,
            // 144 and 192 pixels.
            return ThumbnailUtils.extractThumbnail(src, (int) (48 * d), (int) (48 * d));
        } else if (f.equals(ImageUtils.FRAGMENT_AVATAR_X1_5)) {
            return ThumbnailUtils.extractThumbnail(src, (int) (72 * d), (int) (72 * d));
        } else if (f.equals(ImageUtils.FRAGMENT_AVATAR_X2)) {
            return ThumbnailUtils.extractThumbnail(src, (int) (96 * d), (int) (96 * d));
        } else if (f.equals(ImageUtils.FRAGMENT_AVATAR_4JOIN)) {
            final int size = (int) context.getResources().getDimension(R.dimen.event_join_user_avatar);
            return ThumbnailUtils.extractThumbnail(src, size, size);
        } else if (f.equals(ImageUtils.FRAGMENT_ROUNDED_EVENT)) {
            // A 64 dp square with 5 dp corners, e.g. 128 pixels with a 10 pixel radius at density
            // 2.
            return makeRoundedImage(context, src, (int) (64 * d), 5);
        } else if (f.equals(ImageUtils.FRAGMENT_COVER_GRID)) {
            final int size = (int) context.getResources().getDimension(R.dimen.cover_grid_item_size);
            return ThumbnailUtils.extractThumbnail(src, size, size);
        } else if (f.equals(ImageUtils.FRAGMENT_USER_PROFILE_COVER) || f.equals(ImageUtils.FRAGMENT_MY_STREAM_COVER)) {
            // Cropped to the screen width and half of it, e.g. 1080 x 540 on a 1080 pixel wide
            // screen.
            return ThumbnailUtils.extractThumbnail(src, dm.widthPixels, dm.widthPixels / 2);
        } else if (f.equals(ImageUtils.FRAGMENT_EVENT_STREAM_COVER)) {
            return ThumbnailUtils.extractThumbnail(src, dm.widthPixels, (int) (150 * d));
        } else if (f.equals(ImageUtils.FRAGMENT_EVENT_PHOTO_BLOCK)) {
            // Only the height limits: with 120 dp at density 2, a 1000 x 600 photo becomes 400 x
            // 240.
            return fit(src, Integer.MAX_VALUE, (int) (120 * d));
        }
        // posters and anything else: no bigger than the screen
        return fit(src, dm.widthPixels, dm.heightPixels);
    }

    /**
     * Scales down, never up, keeping the aspect ratio.
     */
    private static Bitmap fit(Bitmap src, int maxWidth, int maxHeight) {
        // The smaller ratio wins, e.g. 2000 x 1000 into 1080 x 1920 gives min(0.54, 1.92) = 0.54
        // and so 1080 x 540.
        final float ratio = Math.min((float) maxWidth / src.getWidth(), (float) maxHeight / src.getHeight());
        // A ratio of 1 or more means the image already fits; the same bitmap is returned, which
        // callers check before recycling.
        if (ratio >= 1f) {
            return src;
        }
        // Math.max(1, ...) keeps a very thin image from scaling to a zero side, which
        // createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(src, Math.max(1, (int) (src.getWidth() * ratio)),
                Math.max(1, (int) (src.getHeight() * ratio)), true);
    }

    /**
     * One per thread, as two threads may make the same file at once.
     */
    private static File tempFile(File dest) {
        // E.g. "abc" on thread 12 gives "abc.12.tmp"; that name does not start with the original's
        // name plus "_", so removeVariants() leaves it alone.
        return new File(dest.getPath() + "." + Thread.currentThread().getId() + ".tmp");
    }

    /**
     * Written to a temporary file first, so readers never see half a file.
     */
    private static void save(Bitmap bitmap, File dest) throws IOException {
        final File tmp = tempFile(dest);
        final OutputStream os = new FileOutputStream(tmp);
        try {
            // PNG keeps transparency, which rounded icons need; opaque images go to JPEG at
            // quality 90.
            bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
        } finally {
            os.close();
        }
        // The rename swaps the finished file in within the same folder; on failure the temporary
        // file is removed and the caller gets an IOException.
        if (!tmp.renameTo(dest)) {
            tmp.delete();
            throw new IOException("Cannot write " + dest);
        }
    }

    /**
     * Stores the stream as the original of key; variants made from an older original are dropped.
     * An original bigger than the options allow is scaled down.
     */
    File put(InputStream in, Uri key, ImageCache.Options opts) throws IOException {
        // put() owns in from here: it is closed below if the temporary file cannot be opened,
        // otherwise by copy().
        final File original = getOriginalFile(key.toString());
        final File tmp = tempFile(original);
        final OutputStream os;
        try {
            os = new FileOutputStream(tmp);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            copy(in, os);
        } finally {
            os.close();
        }
        if (!tmp.renameTo(original)) {
            tmp.delete();
            throw new IOException("Cannot write " + original);
        }
        // Dropped after the rename so the next getImage() rebuilds each variant from the new
        // original.
        removeVariants(original);
        // Only the bounds are read: an image within the limits is kept byte for byte, a bigger one
        // is decoded, fitted and written over the original. If the bounds cannot be read, outWidth
        // is -1 and nothing is resized.
        if (opts != null) {
            final BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(original.getPath(), bounds);
            if (bounds.outWidth > opts.maxWidth || bounds.outHeight > opts.maxHeight) {
                resizeAndSaveWithoutCrop(Uri.fromFile(original), opts.maxWidth, opts.maxHeight, original);
            }
        }
        return original;
    }

    private void removeVariants(File original) {
        // Variant names start with the original's name and "_", as getFile() builds them.
        final String prefix = original.getName() + "_";
        final File[] files = getDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(prefix)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * A content Uri through the resolver, anything else as a file path.
     */
    public static InputStream open(ContentResolver resolver, Uri src) throws IOException {
        if ("content".equals(src.getScheme())) {
            return resolver.openInputStream(src);
        }
        return new FileInputStream(src.getSchemeSpecificPart());
    }

    /**
     * Copies in to out, then closes in.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // The finally closes in even when a read or write fails; out stays open for the caller to
        // close.
        try {
            final byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
    }

    public void copyImage(Uri src, Uri key, boolean overwrite) throws IOException {
        // Without overwrite an existing original is kept and src is never opened.
        if (!overwrite && getOriginalFile(key.toString()).exists()) {
            return;
        }
        // No options, so the copy keeps the source's full size.
        put(open(context.getContentResolver(), src), key, null);
    }

    /**
     * Covers picked from the device are kept under a cover:// key.
     */
    public boolean putCover(Uri src, Uri key) {
        try {
            // Covers bigger than 2048 x 2048 are scaled down; an IOException is logged and
            // reported as false instead of thrown.
            put(open(context.getContentResolver(), src), key, ImageCache.OPTS_GALLERY_IMG);
            return true;
        } catch (IOException e) {
            log.e(e, "ImageDiskCache: cannot store cover %s", src);
            return false;
        }
    }

    public void remove(Uri key) {
        // For a key with a fragment only that variant file is deleted; without one only the
        // original goes, and its variants stay.
        getFile(key).delete();
    }

    /**
     * Once uploaded, the cached copy of a local file is filed under the server URL so the stream
     * does not download it again.
     */
    public boolean renameLocalCopy(Uri file, String url) {
        final File local = getOriginalFile(file.toString());
        final File remote = getOriginalFile(url);
        if (!local.exists()) {
            return false;
        }
        // Variants of both names are dropped: the local ones would be left under the old hash, the
        // remote ones may come from an earlier download of that URL.
        removeVariants(local);
        removeVariants(remote);
        remote.delete();
        // The result of the rename is returned; by then the remote original and all variants are
        // already gone.
        return local.renameTo(remote);
    }

    public File resizeAndSaveWithoutCrop(Uri src, int width, int height, File dest) throws IOException {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream in = open(context.getContentResolver(), src);
        try {
            BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
        // Two passes over src: the first reads only the size, the second decodes at this sample
        // size, and fit() then brings it the rest of the way; src is opened twice, so it must be
        // readable more than once.
        opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, width, height);
        opts.inJustDecodeBounds = false;
        in = open(context.getContentResolver(), src);
        final Bitmap decoded;
        try {
            decoded = BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
        // A null decode becomes an IOException, so the caller sees a failure rather than an empty
        // file.
        if (decoded == null) {
            throw new IOException("Cannot decode " + src);
        }
        final Bitmap result = fit(decoded, width, height);
        try {
            save(result, dest);
        } finally {
            // Both bitmaps are freed even if saving fails; the result only when it differs from
            // the decoded one.
            if (result != decoded) {
                result.recycle();
            }
            decoded.recycle();
        }
        return dest;
    }

    /**
     * The largest power of two that still leaves the image at least width x height.
     */
    private static int sampleSize(int outWidth, int outHeight, int width, int height) {
        // E.g. 4000 x 3000 for 1024 x 1024: halving once gives 2000 x 1500, still large enough,
        // halving twice gives 1000, too small, so 2 is returned; sizes of -1 from a failed bounds
        // read give 1.
        int sample = 1;
        while (outWidth / (sample * 2) >= width && outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }

    public static Bitmap getBitmap(Context context, File file, int width, int height) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), opts);
        opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, width, height);
        opts.inJustDecodeBounds = false;
        // Null when the file cannot be decoded.
        return BitmapFactory.decodeFile(file.getPath(), opts);
    }

    /**
     * A centre-cropped square of size pixels with corners of radius dp; null for a null bitmap.
     */
    public static Bitmap makeRoundedImage(Context context, Bitmap bitmap, int size, int radius) {
        if (bitmap == null) {
            return null;
        }
        // The centre is cropped to a square first; the shader then paints that square through a
        // rounded rectangle onto a new transparent ARGB_8888 bitmap.
        final Bitmap square = ThumbnailUtils.extractThumbnail(bitmap, size, size);
        final Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        final float r = radius * context.getResources().getDisplayMetrics().density;
        new Canvas(output).drawRoundRect(new RectF(0, 0, size, size), r, r, paint);
        // Only the intermediate square is recycled; the input bitmap stays the caller's to free.
        if (square != bitmap) {
            square.recycle();
        }
        return output;
    }

    /**
     * At most once a day the oldest files go until the cache is under its limit.
     */
    void checkSpace() {
        final long now = System.currentTimeMillis();
        if (now - Storage.getLastSpaceCheck(context) < SPACE_CHECK_PERIOD) {
            return;
        }
        // The time is stored before the scan, so a failed or empty listing also waits a full
        // period.
        Storage.saveLastSpaceCheck(context, now);
        final File[] files = getDir().listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        // Originals and variants are sorted together by modification time, oldest first, and each
        // is removed on its own.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
            }
        });
        // E.g. 35 MiB in total with oldest files of 3 and 4 MiB: after deleting both, 28 MiB is
        // left and the loop stops.
        for (int i = 0; i < files.length && total > MAX_CACHE_SIZE; i++) {
            total -= files[i].length();
            files[i].delete();
        }
        log.d("ImageDiskCache: %d bytes left after space check", total);
    }
}
