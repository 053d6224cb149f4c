package com.quanolor.event;

import java.io.Serializable;

/**
 * Download options of the image cache and the tag a bound view keeps of the image it shows.
 */
public class ImageCache {

    /**
     * The largest size an original is kept at once downloaded; bigger images are scaled down
     * before their variants are made.
     */
    public static class Options implements Serializable {
        private static final long serialVersionUID = 1L;

        public final int maxWidth;
        public final int maxHeight;

        public Options(int maxWidth, int maxHeight) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }
    }

    public static final Options OPTS_AVATAR = new Options(256, 256);
    public static final Options OPTS_STREAM_IMG = new Options(1024, 1024);
    public static final Options OPTS_GALLERY_IMG = new Options(2048, 2048);

    /**
     * url is the requested URL (with its variant fragment), path the unscaled file behind it.
     */
    public static class ImageCacheTag {
        public String url;
        public String path;

        public ImageCacheTag(String url, String path) {
            this.url = url;
            this.path = path;
        }
    }
}
