/*
 * Binds remote or disk-cached images to image views, holding decoded bitmaps in two bounded
 * soft-reference memory caches: one for avatar URLs with 100 entries and one for other URLs with
 * 30. On a memory miss, a bind call records a BindRequest keyed by the view's hashCode. Views
 * waiting on the same URL are grouped in a DownloadLine, so one download or decode serves them
 * all. Files already on disk are decoded on a shared background HandlerThread; otherwise
 * ImageService is started, and its completion broadcast (received only after onStart registers the
 * receiver) queues the decode. Decoded bitmaps come back through bindHandler on the constructing
 * thread, where bindView caches them and sets them on every still-live waiting view.
 */
package com.quanolor.event.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.ImageCache;
import com.quanolor.event.ImageDiskCache;
import com.quanolor.event.ImageService;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.ScaledFile;
import com.quanolor.event.utils.view.IRemoteImageView;
import com.quanolor.event.utils.view.RemoteDrawable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;

public class LazyImageBinderAsync2 {

    private final static boolean debug = false;

    /**
     * One decode thread is shared by every instance and started once in the static block. Every
     * disk decode posted through decodeHanler runs on it in message order.
     */
    private static HandlerThread imageThread = new HandlerThread("ImageDecodeThread");

    static {
        imageThread.start();
    }
    private static final GlomperLogger log = GlomperLogger.getLogger();
    private Drawable avatarPlaceHodler;
    private Context context;
    private ImageDiskCache imageDiskCache;
    /**
     * Pending bind per view, keyed by the view's hashCode. A later bind for the same view replaces
     * its earlier request, and removeRequest only delivers a result whose URL still matches, so a
     * reused view gets only its latest image.
     */
    private Map<Long, BindRequest> imagesMap = new HashMap<Long, BindRequest>();
    private LimitedImageCache avatars = new LimitedImageCache(100);
    /**
     * Weak-keyed set of every view passed to a bind call, so recicleAllImages can reach them
     * without keeping discarded views alive.
     */
    private Set<IRemoteImageView> imageViews = Collections
            .newSetFromMap(new WeakHashMap<IRemoteImageView, Boolean>());
    /**
     * One DownloadLine per URL whose download or decode is in flight, collecting the tags of all
     * views waiting on it. removeRequest takes the line out when the result arrives.
     */
    private HashMap<String, DownloadLine> loadings = new HashMap<String, LazyImageBinderAsync2.DownloadLine>();
    private ImageDownloadingReciver receiver;
    private Handler decodeHanler;
    private LimitedImageCache limitedImageCache = new LimitedImageCache();

    public LazyImageBinderAsync2(Context context) {
        this.context = context;
        avatarPlaceHodler = context.getResources()
                .getDrawable(R.drawable.avatar_place_holder);
        imageDiskCache = new ImageDiskCache(context);
        // Bound to the shared decode thread's looper, so bindViewAsync's disk lookup and decode
        // never run on the caller's thread.
        decodeHanler = new Handler(imageThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                BindData data = (BindData) msg.obj;
                bindViewAsync(data);
            }

        };
    }

    /**
     * Must run before downloads can bind: without this receiver, files ImageService finishes never
     * reach bindView. The disk cache also registers its own receiver here.
     */
    public void onStart() {
        context.registerReceiver(
                receiver = new ImageDownloadingReciver(), new IntentFilter(
                        "com.glomper.android.ImageService"));

        imageDiskCache.registerReceiver(context);
    }

    /**
     * Full teardown. It drops both caches and recycles every bitmap still reachable in the
     * non-avatar cache, then detaches drawables from all tracked views, so those views show
     * nothing until bound again.
     */
    public void onStop() {

        avatars.clear();

        imageDiskCache.destroy();
        loadings.clear();

        imagesMap.clear();
        limitedImageCache.clearAndRecicle();
        recicleAllImages();

        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }

    }

    /**
     * Same teardown without recycling. The non-avatar cache only drops its soft references, and
     * the avatar cache and tracked views are left untouched, so images currently on screen stay
     * drawable.
     */
    public void onStopWithotRecicle() {

        imageDiskCache.destroy();

        imagesMap.clear();

        loadings.clear();
        limitedImageCache.clear();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }

    }

    public void onDestroy() {
        onStop();
    }

    /**
     * For each tracked view, recycles it, clears its drawable and removes it from the set, then
     * requests a garbage collection.
     */
    private void recicleAllImages() {
        Iterator<IRemoteImageView> it = imageViews.iterator();
        while (it.hasNext()) {
            final IRemoteImageView iv = it.next();
            iv.recycle();
            iv.setImageDrawable(null);
            it.remove();
        }
        System.gc();
    }

    /**
     * put replaces any request already stored for this tag, so the view's previous URL is
     * abandoned.
     */
    private void addReq(long tag, String url, IRemoteImageView image,
                        Runnable callBack) {
        Log.d("LAZY_BINDER", "addReq tag = " + tag + "; " + url + "; " + image);
        imagesMap.put(tag, new BindRequest(url, image, callBack));
    }

    /**
     * Only the view's request is dropped; its tag stays in any DownloadLine, but removeRequest
     * finds no request for it, so other views waiting on the same URL still get the image.
     */
    private void remove(IRemoteImageView img) {
        long tag = img.hashCode();
        Log.d("LAZY_BINDER", "remove tag = " + tag + "; " + img);
        imagesMap.remove(tag);
    }

    /**
     * An empty path shows the 1.5 placeholder directly. Otherwise the avatar URL is bound
     * synchronously, with a newly loaded 1.5 placeholder shown while it is pending.
     */
    public void bindAvatarX1_5(String path, IRemoteImageView imageView) {
        if (TextUtils.isEmpty(path)) {
            imageView.setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.avatar_place_holder_1_5));
            return;
        }

        String url = ImageUtils.getAvatarX1_5Url(path);
        bindAvatarWithFragment(
                url,
                imageView,
                context.getResources().getDrawable(
                        R.drawable.avatar_place_holder_1_5), true);
    }

    public void bindAvatar(String path, IRemoteImageView imageView) {

        if (TextUtils.isEmpty(path)) {
            imageView.setImageDrawable(avatarPlaceHodler);
            return;
        }

        String url = ImageUtils.getAvatarUrl(path);

        bindAvatarWithFragment(url, imageView, avatarPlaceHodler, true);

    }

    /**
     * Differs from bindAvatar only in passing synch as false, so a disk hit is decoded on the
     * decode thread instead of the calling thread.
     */
    public void bindAvatarAsync(String path, IRemoteImageView imageView) {

        if (TextUtils.isEmpty(path)) {
            imageView.setImageDrawable(avatarPlaceHodler);
            return;
        }

        String url = ImageUtils.getAvatarUrl(path);

        bindAvatarWithFragment(url, imageView, avatarPlaceHodler, false);

    }

    /**
     * A hit in the avatar cache is set at once and cancels the view's pending request. On a miss,
     * the placeholder is applied only when the bind call returns true, meaning the image is still
     * pending. A false return means the real image is already set, and the placeholder must not
     * overwrite it.
     */
    private void bindAvatarWithFragment(String url, IRemoteImageView imageView,
                                        Drawable holder, boolean synch) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageDrawable(holder);
            return;
        }
        imageViews.add(imageView);
        Bitmap bt = avatars.getBitmap(url);
        if (bt != null) {
            Log.d("LAZY_BINDER", "avatare ser : ; " + url + "; " + imageView);
            remove(imageView);
            imageView.setImageDrawable(new RemoteDrawable(bt, url));
        } else {
            boolean binded;
            if (synch) {
                binded = bindImageNotAsync(url, imageView,
                        ImageCache.OPTS_AVATAR);
            } else {
                binded = bindImage(url, imageView, ImageCache.OPTS_AVATAR);
            }
            if (binded) {
                imageView.setImageDrawable(holder);
            }
        }
    }

    public boolean bindImageNotAsync(String url, IRemoteImageView imageView) {
        return bindImageNotAsync(url, imageView, ImageCache.OPTS_STREAM_IMG);
    }

    public boolean bindImage(String url, IRemoteImageView imageView) {
        return bindImage(url, imageView, ImageCache.OPTS_STREAM_IMG);
    }

    /**
     * Returns true while the image is not yet shown (empty URL or load pending) and false when it
     * was set from memory. Example: views A and B bind "u" before it loads. A creates
     * DownloadLine("u", tagA) and starts the load; B finds that line and adds tagB, so a single
     * download serves both.
     */
    public boolean bindImage(String url, IRemoteImageView imageView,
                             ImageCache.Options opts) {

        // An empty URL cancels any pending request for this view but leaves its current drawable
        // in place.
        if (TextUtils.isEmpty(url)) {
            remove(imageView);
            return true;
        }
        final long tag = imageView.hashCode();

        imageViews.add(imageView);
        Bitmap bt;
        if (ImageUtils.isAvatarUrl(url)) {
            bt = avatars.getBitmap(url);
        } else {
            bt = limitedImageCache.getBitmap(url);
        }

        if (bt != null) {
            setupImageDrawable(imageView, url,
                    imageDiskCache.getUnscaledPath(url), bt);
            return false;
        } else {
            // The request is stored before checking loadings so that a view joining an existing
            // line still leaves a request for bindView to find.
            addReq(tag, url, imageView, null);

            synchronized (loadings) {
                DownloadLine line = loadings.get(url);
                if (line != null) {
                    line.add(tag);
                    return true;
                }
            }
            loadings.put(url, new DownloadLine(url, tag));
            tryToDownload(tag, url, opts);
            return true;
        }
    }

    /**
     * If the disk cache has no file, or the lookup throws IOException, ImageService is started
     * with this tag and the result arrives by broadcast. Otherwise a decode is queued on the
     * decode thread, carrying the path that later becomes the view's cache tag file name.
     */
    private void tryToDownload(long tag, String url, ImageCache.Options opt) {
        File f = null;

        try {
            f = imageDiskCache.getImage(Uri.parse(url));
        } catch (IOException ignored) {
        }

        if (f == null) {
            Log.d("LAZY_BINDER", "startService:" + url);
            ImageService.startLoadImage(context, tag, url, opt);
        } else {
            // This is an exact class comparison rather than instanceof. A ScaledFile contributes
            // its unscaled path, and any other file contributes its own absolute path.
            if (f.getClass() == ScaledFile.class) {
                decodeHanler.obtainMessage(
                        0,
                        new BindData(tag, url, ((ScaledFile) f)
                                .getUnscaledPath())).sendToTarget();
            } else {
                decodeHanler.obtainMessage(0, new BindData(tag, url, f.getAbsolutePath())).
                        sendToTarget();
            }
        }
    }

    /**
     * Unlike bindImage, a miss with no load in flight decodes the disk file on the calling thread
     * and returns false if that set the image. It falls back to a download only otherwise. Only
     * the non-avatar memory cache is consulted here; bindAvatarWithFragment checks avatars before
     * calling.
     */
    public boolean bindImageNotAsync(String url, IRemoteImageView imageView,
                                     ImageCache.Options opts) {
        final long tag = imageView.hashCode();
        Log.d("LAZY_BINDER", "!!!notasync!!!: " + url);
        if (TextUtils.isEmpty(url)) {
            remove(imageView);
            return true;
        }

        imageViews.add(imageView);
        Bitmap bt;
        bt = limitedImageCache.getBitmap(url);

        if (bt != null) {
            Log.d("LAZY_BINDER", "notasync: from cache: " + url);
            setupImageDrawable(imageView, url,
                    imageDiskCache.getUnscaledPath(url), bt);
            return false;
        } else {

            addReq(tag, url, imageView, null);

            synchronized (loadings) {
                DownloadLine line = loadings.get(url);
                if (line != null) {
                    line.add(tag);
                    return true;
                }
            }
            // On success, tryToDecodeAndSetImage has already called setupImageDrawable, which
            // removed the request stored above, so no request lingers.
            boolean binded = tryToDecodeAndSetImage(url, imageView);
            if (binded) {
                return false;
            } else {
                loadings.put(url, new DownloadLine(url, tag));
                tryToDownload(tag, url, opts);
                return true;
            }

        }
    }

    /**
     * Never records a request or starts a download. It returns true only when a disk file was
     * found, and false for an empty URL, a memory hit or no file.
     */
    public boolean bindLocalImageNotAsync(String url, IRemoteImageView imageView) {

        if (!TextUtils.isEmpty(url)) {

            Bitmap bt;
            imageViews.add(imageView);
            bt = limitedImageCache.getBitmap(url);
            if (bt != null) {
                Log.d("LAZY_BINDER", "notasync: from cache: " + url);
                setupImageDrawable(imageView, url,
                        imageDiskCache.getUnscaledPath(url), bt);
            } else {
                return tryToDecodeAndSetImage(url, imageView);
            }
        }
        return false;
    }

    /**
     * Plain ImageView variant: the view is not tracked in imageViews and gets a bare bitmap with
     * no cache tag, so onStop does not clear it.
     */
    public boolean bindLocalImageNotAsync(String url, ImageView imageView) {

        if (!TextUtils.isEmpty(url)) {
            Bitmap bt;
            bt = limitedImageCache.getBitmap(url);
            if (bt != null) {
                Log.d("LAZY_BINDER", "notasync: from cache: " + url);
                imageView.setImageBitmap(bt);
            } else {
                return tryToDecodeAndSetImage(url, imageView);
            }
        }
        return false;
    }

    /**
     * Returns true whenever an existing file was found, even if decoding yielded null and nothing
     * was set. It returns false when there is no file or anything is thrown.
     */
    private boolean tryToDecodeAndSetImage(String url, IRemoteImageView imageView) {

        try {
            File f = imageDiskCache.getImage(Uri.parse(url));
            if (f != null && f.exists()) {
                Bitmap bitmap = ImageUtils.decodeBitmap(f);
                if (bitmap != null) {
                    if (f.getClass() == ScaledFile.class) {
                        setupImageDrawable(imageView, url,
                                ((ScaledFile) f).getUnscaledPath(), bitmap);
                    } else {
                        setupImageDrawable(imageView, url,
                                f.getAbsolutePath(), bitmap);
                    }

                    if (ImageUtils.isAvatarUrl(url)) {
                        avatars.add(url, bitmap);
                    } else {
                        limitedImageCache.add(url, bitmap);
                    }
                }
                return true;
            }
        } catch (Throwable e) {
            // An OutOfMemoryError drops the non-avatar cache's references and requests a
            // collection. The error is swallowed and false is returned, so bindImageNotAsync then
            // falls back to a download.
            if (e instanceof OutOfMemoryError) {
                limitedImageCache.clear();
                System.gc();
            }
            e.printStackTrace();
        }
        return false;
    }

    private boolean tryToDecodeAndSetImage(String url, ImageView imageView) {
        try {
            File f = imageDiskCache.getImage(Uri.parse(url));
            if (f != null && f.exists()) {
                Bitmap bitmap = ImageUtils.decodeBitmap(f);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    if (ImageUtils.isAvatarUrl(url)) {
                        avatars.add(url, bitmap);
                    } else {
                        limitedImageCache.add(url, bitmap);
                    }
                }
                return true;
            }
        } catch (Throwable e) {
            if (e instanceof OutOfMemoryError) {
                limitedImageCache.clear();
                System.gc();
            }
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on bindHandler's thread. If no request is left for the URL, because every waiting view
     * was rebound or the binder stopped, the bitmap is recycled since nothing will display it. A
     * null bitmap (no file or failed decode) still consumes the requests but leaves the views
     * unchanged.
     */
    protected void bindView(long tag, String url, String fileName, Bitmap bitmap) {

        List<BindRequest> list = removeRequest(url);
        if (list == null || list.size() == 0) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return;
        }

        if (bitmap != null) {

            if (ImageUtils.isAvatarUrl(url)) {
                avatars.add(url, bitmap);
            } else {
                limitedImageCache.add(url, bitmap);
            }

            for (BindRequest req : list) {
                if (req.imageView != null) {
                    // The weak reference may already be cleared; setupImageDrawable returns early
                    // on null.
                    setupImageDrawable((IRemoteImageView) req.imageView.get(),
                            url, fileName, bitmap);
                }

                if (req.callBack != null) {
                    req.callBack.run();
                }
            }

        }

    }

    /**
     * Returns null when the URL has no line, for example after onStop cleared loadings. Example:
     * view V with tag 7 waits on "a" and is then rebound to "b", so imagesMap[7].url is "b". The
     * result for "a" skips V, which keeps waiting for "b".
     */
    private List<BindRequest> removeRequest(String url) {
        List<BindRequest> list;

        DownloadLine line = loadings.remove(url);

        if (line == null) {
            return null;
        }

        list = new ArrayList<BindRequest>(line.relatives.size());

        for (long tag : line.relatives) {
            BindRequest req = imagesMap.get(tag);
            if (req != null && req.url.equals(url)) {
                list.add(req);
                imagesMap.remove(tag);
            }
        }
        return list;
    }

    /**
     * The pending request is cleared first, so an in-flight result for an older URL cannot later
     * replace this image. The URL and file path are stored as the view's cache tag, and a hidden
     * view is made visible.
     */
    private void setupImageDrawable(IRemoteImageView imageView, String url,
                                    String fileName, Bitmap bitmap) {

        if (imageView == null) {
            return;
        }
        remove(imageView);
        long tag = imageView.hashCode();
        Log.d("LAZY_BINDER", "setupImage: " + url + "; tag = " + tag + ";"
                + fileName + "; " + imageView);
        imageView.setImageDrawable(new RemoteDrawable(bitmap, url));
        imageView.setCacheTag(new ImageCache.ImageCacheTag(url, fileName));
        if (!imageView.isShown()) {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns ImageService result broadcasts into decode jobs. A failure removes the URL's line and
     * requests, so a later bind starts a fresh download instead of joining a dead line.
     */
    private class ImageDownloadingReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String imgUrl = intent.getStringExtra("url");
            String fileName = intent.getStringExtra("filePath");
            // The tag defaults to Long.MIN_VALUE when absent. bindView matches waiting views by
            // URL, not by this tag.
            long tag = intent.getLongExtra("keyTag", Long.MIN_VALUE);
            int resultCode = intent.getIntExtra("resultStatus", 0);
            // status 1 is ignored, status 3 drops the waiting requests instead of decoding
            if (!ImageUtils.isSendAnswer(imgUrl)
                    || resultCode == 1) {
                return;
            }

            if (resultCode == ImageService.STATUS_FAILED) {
                removeRequest(imgUrl);
                return;
            }
            decodeHanler.obtainMessage(0, new BindData(tag, imgUrl, fileName)).sendToTarget();
        }
    }

    /**
     * Carries one result from the decode thread to bindHandler. bitmap is filled on the decode
     * thread and stays null when no file exists.
     */
    private class BindData {
        long tag;
        String url;
        String unscaledPath;
        Bitmap bitmap;

        public BindData(long tag, String url, String fileName) {
            super();
            this.tag = tag;
            this.url = url;
            this.unscaledPath = fileName;
        }
    }

    /**
     * Looks up the disk cache again by URL rather than using unscaledPath. A message is posted in
     * both branches, so the waiting requests are consumed even when no file is found.
     */
    private void bindViewAsync(BindData data) {

        File f = null;
        try {
            f = imageDiskCache.getImage(Uri.parse(data.url));
        } catch (IOException ignored) {
        }

        if (f != null && f.exists()) {
            data.bitmap = ImageUtils.decodeBitmap(f);
            bindHandler.obtainMessage(0, data).sendToTarget();
        } else {
            bindHandler.obtainMessage(0, data).sendToTarget();
        }

    }

    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * constructs this object; that thread must have one. bindView and its map updates run there.
     */
    private Handler bindHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            BindData data = (BindData) msg.obj;
            bindView(data.tag, data.url, data.unscaledPath, data.bitmap);
        }
    };

    public Uri saveToCollection(Uri uri) {

        Uri wantedName = Uri.parse("cover://cover_"
                + System.currentTimeMillis());
        if (imageDiskCache.putCover(uri, wantedName)) {
            return wantedName;
        }
        return null;
    }

    /**
     * Deletes the profile, stream and grid cover variants derived from the given URI string from
     * the disk cache.
     */
    public void removeCover(String fromIntent) {
        Uri uri = Uri.parse(fromIntent);
        imageDiskCache.remove(ImageUtils.getProfileCoverUrl(uri));
        imageDiskCache.remove(ImageUtils.getStreamCoverUrl(uri));
        imageDiskCache.remove(ImageUtils.getCoverGridUrl(uri));
    }

    /**
     * Returns a file URI for the disk-cached image, or null when it is absent or the lookup throws
     * IOException.
     */
    public Uri getFile(Uri uri) {

        try {
            File f = imageDiskCache.getImage(uri);
            if (f != null) {
                return Uri.fromFile(f);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Tags of the views waiting on one URL. The HashSet ignores a tag that joins twice. Equality
     * uses only the URL's hashCode, and lines are stored as map values keyed by URL.
     */
    private static class DownloadLine {
        int hash;
        Set<Long> relatives;

        public DownloadLine(String url, long tag) {
            super();
            this.hash = url.hashCode();
            add(tag);
        }

        void add(long tag) {

            if (relatives == null) {
                relatives = new HashSet<Long>();
            }

            relatives.add(tag);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DownloadLine other = (DownloadLine) obj;
            return hash == other.hash;
        }
    }

    /**
     * The view is held weakly so a pending request does not keep a discarded view alive. callBack
     * runs after the image is set, and every bind path here passes null.
     */
    protected static class BindRequest {

        private final String url;
        private final WeakReference<IRemoteImageView> imageView;
        private final Runnable callBack;

        public BindRequest(String url, IRemoteImageView imageView,
                           Runnable callBack) {
            super();
            this.url = url;
            this.imageView = new WeakReference<IRemoteImageView>(imageView);
            this.callBack = callBack;
        }
    }

    /**
     * Bounded FIFO cache: urls keeps insertion order and bitmaps holds soft references the
     * collector may clear. Example with capacity 30: adding a 31st URL polls the oldest, removes
     * it and clears its reference, then appends the new one. Re-adding a present URL neither
     * refreshes its position nor replaces its bitmap.
     */
    private static class LimitedImageCache {
        private Queue<String> urls = new LinkedList<String>();
        private Map<String, SoftReference<Bitmap>> bitmaps = new HashMap<String, SoftReference<Bitmap>>();
        private int length;

        private LimitedImageCache(int length) {
            super();
            this.length = length;
        }

        public LimitedImageCache() {
            this(30);
        }

        public synchronized void add(String url, Bitmap bt) {
            if (!urls.contains(url)) {
                if (urls.size() == length) {
                    String key = urls.poll();
                    if (key != null) {
                        clearRef(url, bitmaps.remove(key));
                    }
                }
                urls.add(url);
                bitmaps.put(url, new SoftReference<Bitmap>(bt));
            }
        }

        /**
         * When the collector has cleared the reference, the entry is removed from both structures
         * so it stops counting toward capacity, and null is returned.
         */
        public synchronized Bitmap getBitmap(String url) {
            SoftReference<Bitmap> sf = bitmaps.get(url);
            if (sf == null) {
                return null;
            }

            if (sf.get() == null) {
                urls.remove(url);
                bitmaps.remove(url);
            }

            return sf.get();
        }

        /**
         * Only drops the references without recycling, so bitmaps still drawn by views remain
         * usable.
         */
        public synchronized void clear() {
            urls.clear();
            for (SoftReference<Bitmap> sf : bitmaps.values()) {
                clearRef(sf);
            }
            bitmaps.clear();
        }

        private synchronized void clearRef(SoftReference<Bitmap> sf) {
            clearRef(null, sf);
        }

        private synchronized void clearRef(String url, SoftReference<Bitmap> sf) {
            if (sf != null) {
                sf.clear();
            }
        }

        /**
         * Recycles every bitmap still reachable. Views showing them need their drawables reset,
         * which onStop does right after via recicleAllImages.
         */
        public synchronized void clearAndRecicle() {
            urls.clear();
            for (SoftReference<Bitmap> sf : bitmaps.values()) {
                Bitmap bt;
                if (sf != null && (bt = sf.get()) != null) {
                    bt.recycle();
                }
            }
            bitmaps.clear();
        }
    }
}
