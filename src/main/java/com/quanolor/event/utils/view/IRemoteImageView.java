package com.quanolor.event.utils.view;

import android.graphics.drawable.Drawable;

import com.quanolor.event.ImageCache;

/**
 * A view that LazyImageBinderAsync2 can bind a remote image to. The View methods are declared here
 * because the binder sees only this type.
 */
public interface IRemoteImageView {

    void setImageDrawable(Drawable drawable);

    /**
     * Keeps the url and the cached file of the image now shown.
     */
    void setCacheTag(ImageCache.ImageCacheTag cacheTag);

    /**
     * Frees the bitmap of the bound remote image; the view must not draw it afterwards.
     */
    void recycle();

    boolean isShown();

    void setVisibility(int visibility);
}
