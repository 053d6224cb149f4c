/*
 * Wraps an ImageView, optionally inside a border layout that carries the background and, with the
 * single-argument constructor, a centred play icon overlaid in a FrameLayout. Constructors pick
 * the image type and call addImage, which records whether the icon is used. setLayoutParams later
 * reads that flag to choose the inner image's params, and it enlarges explicit outer sizes by
 * imageViewPadding. The static helpers set the frame background, click listener, layout sizes and
 * a placeholder drawable. setImageDrawable remembers a RemoteDrawable so that recycle can free its
 * bitmap and onDraw can check whether it was recycled.
 */
package com.quanolor.event.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.GlomperLogger;
import com.quanolor.event.ImageCache;
import com.quanolor.event.R;

public class RemoteImageView extends LinearLayout implements IRemoteImageView {

    private ImageCache.ImageCacheTag cacheTag;
    private ViewGroup border;
    private ImageView icon;
    private ImageView image;
    private boolean showIcon;
    /**
     * Set only while the current drawable is a RemoteDrawable; recycle and onDraw consult it, so
     * other drawables are not recycled here.
     */
    private RemoteDrawable drawable = null;
	/**
	 * Extra pixels added to explicit widths and heights of LinearLayout params in setLayoutParams;
	 * setupStreamImageParams may replace it.
	 */
	private int imageViewPadding = 8;
	/**
	 * Applied in every setLayoutParams call, so a change made through setOurGravity takes effect
	 * only on the next such call.
	 */
	private int gravity = Gravity.CENTER;

    private final static GlomperLogger log = GlomperLogger.getLogger();
    
    public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        // The outer layout is built without defStyle; only the inner ImageView receives it, along
        // with the attributes.
        image = new ImageView(context, attrs, defStyle);

        TypedArray listStyle = context.obtainStyledAttributes(attrs, R.styleable.RemoteImageView);
        // Index 0 of the RemoteImageView styleable is read as a background resource id. A non-zero
        // id also turns on the border layout, so the background lands on the border rather than on
        // the image.
        int bg = listStyle.getResourceId(0, 0);
        listStyle.recycle();
        addImage(context, image, bg != 0);
        setBackgroundResource(bg);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public RemoteImageView(final Context context){
        super(context);
        image = new ImageView(context);
        // Only this constructor enables the play icon, which places the image and the icon
        // together in a FrameLayout border.
        addImage(context, image, true, true);
    }

    public RemoteImageView(final Context context, boolean useBorder){
        super(context);
        image = new ImageView(context);
        addImage(context, image, useBorder);
    }

    public RemoteImageView(Context context, boolean useBorder, boolean rounded, int corner) {
        super(context);

        if (rounded) {
            image = new RoundedImageView(context, corner);
        } else {
            image = new ImageView(context);
        }

        addImage(context, image, useBorder);
    }
    
    private void setupImageIcon(Context context) {
        icon = new ImageView(context);
        icon.setImageResource(R.drawable.play_icon);
        FrameLayout.LayoutParams forIcon = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            );
        forIcon.gravity = Gravity.CENTER;
        icon.setLayoutParams(forIcon);
        // Starts hidden; showIcon(true) reveals it.
        icon.setVisibility(View.GONE);
    }

    /**
     * Show or hide icon for video streaming
     * @param visibility
     */
    public void showIcon(boolean visibility){
        // Does nothing when no icon was created, which is the case without a border or without the
        // icon flag.
        if(icon != null) icon.setVisibility(visibility ? VISIBLE : GONE);
    }

    /**
     * Routes the background to the border when one exists, else to the inner image; this method
     * leaves the outer layout's own background untouched.
     */
    public void setBackgroundResource(int resid) {
        if (border != null) {
            border.setBackgroundResource(resid);
        } else {
            image.setBackgroundResource(resid);
        }
    }

    @Override
    public void setCacheTag(ImageCache.ImageCacheTag cacheTag) {
        this.cacheTag = cacheTag;
    }

    public ImageCache.ImageCacheTag getCacheTag() {
        return cacheTag;
    }

    @Override
    public void setTag(int key, Object tag) {
        super.setTag(key, tag);
    }

    @Override
    public Object getTag(int key) {
        return super.getTag(key);
    }

    @Override
    public Object getTag() {
        return super.getTag();
    }
    
    @Override
    public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
    	
    	// Explicit sizes grow by imageViewPadding, while negative constants such as MATCH_PARENT
    	// and WRAP_CONTENT pass through unchanged. For example, 100 by 80 with padding 8 becomes
    	// 108 by 88. Only the margins are copied from the given params, and the inner image's
    	// params are left as they are.
    	if(params instanceof LinearLayout.LayoutParams){
    		LayoutParams mainLp = new LayoutParams(params.width < 0 ? params.width : params.width + imageViewPadding,
    				params.height < 0 ? params.height : params.height + imageViewPadding);
    		LayoutParams args = (LinearLayout.LayoutParams)params;
    		mainLp.setMargins(args.leftMargin, args.topMargin, args.rightMargin, args.bottomMargin);
        	super.setLayoutParams(mainLp);
    	}
    	else{
    		super.setLayoutParams(params);
    		ViewGroup.LayoutParams lp;
    		// The inner image is stretched to fill its parent. It needs FrameLayout params when
    		// that parent is the icon FrameLayout border, and LinearLayout params otherwise.
    		if(showIcon) lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    		else lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    		image.setLayoutParams(lp);
    	}
    	// Reapplies the stored gravity to the outer layout on every call.
    	setGravity(gravity);
    	
    }
    
    public void setOurGravity(int gravity){
    	this.gravity = gravity;
    }

    /**
     * Add ImageView, optionally wrapped into a border layout that carries the background
     */
    private void addImage(Context context, ImageView image, boolean useBorder) {
        addImage(context, image, useBorder, false);
    }

    private void addImage(Context context, ImageView image, boolean useBorder, boolean showIcon) {
        // Stored for setLayoutParams, which picks the inner image's param type from it.
        this.showIcon = showIcon;
    	if (useBorder) {
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setAdjustViewBounds(false);

            // A FrameLayout lets the play icon overlay the image; otherwise a LinearLayout just
            // holds the image.
            border = showIcon ? new FrameLayout(context) : new LinearLayout(context);

            border.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            border.addView(image);

            if(showIcon){
                setupImageIcon(context);
                border.addView(icon);
            }

            addView(border);
        } else {
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setAdjustViewBounds(false);
            addView(image);
        }
    }

    /**
     * Frees the remembered RemoteDrawable's bitmap and clears both the bitmap field and the
     * reference. With no RemoteDrawable set, it does nothing. The inner ImageView keeps its
     * drawable.
     */
    public void recycle() {
        if (drawable != null) {
            drawable.mBitmap.recycle();
            drawable.mBitmap = null;
            drawable = null;
        }
    }

    public void setImageDrawable(final Drawable drawable) {
        // Any drawable that is not a RemoteDrawable clears the reference, so a later recycle
        // leaves it alone.
        this.drawable = drawable instanceof RemoteDrawable ? (RemoteDrawable) drawable : null;
        image.setImageDrawable(drawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skip drawing once the remote bitmap has been recycled
        if (drawable == null || !drawable.isRecycled()) {
            super.onDraw(canvas);
        }
    }

    public void setImageResource(int id) {
        image.setImageResource(id);
    }

    /**
     * Create empty RemoteImageView with background frame and given onClickListener for stream
     */
    public static RemoteImageView createStreamImage(Context context, View.OnClickListener onClickListener) {
        // Uses the single-argument constructor, so the frame background goes onto the icon
        // FrameLayout border.
        RemoteImageView item = new RemoteImageView(context);
        item.setBackgroundResource(R.drawable.image_frame);

        if (onClickListener != null) {
            item.setOnClickListener(onClickListener);
        }

        return item;
    }

    /**
     * Set background frame and given onClickListener on an existing view
     */
    public static RemoteImageView initImageView(RemoteImageView item, View.OnClickListener onClickListener) {
        // The frame goes to the border if the view has one, else to the inner image.
        item.setBackgroundResource(R.drawable.image_frame);

        if (onClickListener != null) {
            item.setOnClickListener(onClickListener);
        }

        return item;
    }

    /**
     * Update existing view for stream event. Initialize Remote Image View by adding placeholder to given
     * size and margins to it's LayoutParams
     *
     * @param item
     * @param w          - size of image in given RemoteImageView
     * @param h          - size of image in given RemoteImageView
     * @param marginRigth - margin right of place holder
     */
    public static RemoteImageView setupStreamImageParams(RemoteImageView item, final int w, final int h, final int marginRigth) {
    	// Delegates with the application-wide placeholder and a padding of 8.
    	return setupStreamImageParams(item, w, h, marginRigth, EventsApplication.placeholder, 8);
    }
    
    public static RemoteImageView setupStreamImageParams(RemoteImageView item, final int w, final int h, final int marginRigth
    		, Drawable placeHodler, int imageViewPadding) {
    	// Must be set before the setLayoutParams call below, which adds it to w and h. For
    	// example, w=120, h=90 and padding 8 give outer params of 128 by 98 and a placeholder
    	// sized 120 by 90.
    	item.imageViewPadding = imageViewPadding;
        // Setup LayoutParams with given sizes
        LayoutParams lp = new LayoutParams(w, h);
        // setLayoutParams copies only the sizes and margins into new params, so the view's stored
        // gravity is what gets applied, not this value.
        lp.gravity = Gravity.CENTER;
        lp.setMargins(0, 0, marginRigth, 0);
        item.setLayoutParams(lp);

        // A null placeholder leaves the current image untouched.
        if (placeHodler != null) {
        	item.setImageDrawable(new PlaceholderDrawable(placeHodler, w, h));
        }

        return item;
    }

    public static RemoteImageView setupSizeParams(RemoteImageView item, final int w, final int h) {
        // Sets only a placeholder of the given size; the layout params are not changed.
        item.setImageDrawable(new PlaceholderDrawable(EventsApplication.placeholder, w, h));
        return item;
    }
    
    public void setScaleCenter(){
    	// Same scale settings that addImage applies: centred and without bounds adjustment.
    	image.setScaleType(ImageView.ScaleType.CENTER);
        image.setAdjustViewBounds(false);
    }

}
