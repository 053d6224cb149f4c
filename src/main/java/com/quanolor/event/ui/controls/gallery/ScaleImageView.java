package com.quanolor.event.ui.controls.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.quanolor.event.ImageCache;
import com.quanolor.event.utils.view.IRemoteImageView;
import com.quanolor.event.utils.view.RemoteDrawable;

/**
 * Full-screen photo of the gallery. The image first fits the view (small ones keep their size);
 * pinch or double tap zooms it up to MAX_ZOOM times that, and a drag pans it while zoomed. It
 * tells the pager it can scroll horizontally only while an edge of the zoomed image is out of
 * view, so paging starts once the image is dragged to its edge.
 */
public class ScaleImageView extends ImageView implements IRemoteImageView {

    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private ImageCache.ImageCacheTag cacheTag;
    private RemoteDrawable remoteDrawable;

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private final RectF rect = new RectF();
    private float fitScale = 1f;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ScaleImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!isZoomed()) {
                    return false;
                }
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomed()) {
                    fitImage();
                } else {
                    zoom(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Touches are taken here, so a plain tap reaches the click listener this way.
                return performClick();
            }
        });
    }

    @Override
    public void setCacheTag(ImageCache.ImageCacheTag cacheTag) {
        this.cacheTag = cacheTag;
    }

    /**
     * Null until the image is loaded; its path is the cached file.
     */
    public ImageCache.ImageCacheTag getCacheTag() {
        return cacheTag;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Only a remote image is tracked for recycle(), as in RemoteImageView.
        remoteDrawable = drawable instanceof RemoteDrawable ? (RemoteDrawable) drawable : null;
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void recycle() {
        if (remoteDrawable != null && !remoteDrawable.isRecycled()) {
            remoteDrawable.getBitmap().recycle();
        }
        remoteDrawable = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A recycled bitmap must not be drawn.
        if (remoteDrawable == null || !remoteDrawable.isRecycled()) {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isZoomed()) {
            return false;
        }
        RectF r = getImageRect();
        return direction < 0 ? r.left < 0 : r.right > getWidth();
    }

    public boolean isZoomed() {
        return getScale() > fitScale * 1.01f;
    }

    /**
     * Centres the image at the fitting scale, which is never above 1.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        int width = getWidth();
        int height = getHeight();
        if (d == null || width == 0 || height == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        fitScale = Math.min(1f, Math.min((float) width / dw, (float) height / dh));
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((width - dw * fitScale) / 2f, (height - dh * fitScale) / 2f);
        setImageMatrix(matrix);
    }

    /**
     * Scales by factor around (x, y), kept between the fitting scale and MAX_ZOOM times it.
     */
    private void zoom(float factor, float x, float y) {
        if (getDrawable() == null) {
            return;
        }
        float scale = getScale();
        float target = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, scale * factor));
        matrix.postScale(target / scale, target / scale, x, y);
        applyMatrix();
    }

    /**
     * Keeps the image covering the view on an axis where it is larger, centred where it is
     * smaller.
     */
    private void applyMatrix() {
        RectF r = getImageRect();
        matrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float offset(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    private RectF getImageRect() {
        Drawable d = getDrawable();
        if (d == null) {
            rect.setEmpty();
        } else {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
        }
        return rect;
    }

    private float getScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }
}
