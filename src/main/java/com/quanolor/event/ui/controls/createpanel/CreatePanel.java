/*
 * Draws a fan-out menu: a plus button at the bottom center that, on tap, flies three icon buttons
 * with labels along curved, spinning paths onto an arc above it, scales in a background and
 * toggles the plus image. init creates every child hidden except the plus views, onMeasure and
 * onLayout place them, and layoutButton stores each button's resting corner in its tag, which
 * animateOpen and animateClose read, so a layout pass must happen before the first toggle. The
 * opened flag is the shared state: the plus listener flips it after picking an animation, and
 * close clears it. Subclasses supply the three button actions by overriding the run hooks.
 */
package com.quanolor.event.ui.controls.createpanel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.R;

public class CreatePanel extends ViewGroup {

    /**
     * Base duration in ms; the others derive from it: 300 for label fades and background scale,
     * 225 for the plus cross-fade, 400 and 500 for button fades.
     */
    private static final int ANIM_TIME = 450;
    /**
     * True while the menu is shown; it is flipped by plus taps and cleared by close.
     */
    private boolean opened;

    private View clickHolder;
    private ImageView btn1, btn2, btn3;
    private TextView text1, text2, text3;
    private ImageView background, plusBg, plusBgActive, plusImg;
    /**
     * x0 and y0 are the arc center: mid-width, and bottomPadding below the bottom edge, so the
     * buttons sit on the upper part of a circle of the given radius.
     */
    private int x0, y0, radius, bottomPadding, centralPadding;

    public CreatePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CreatePanel(Context context) {
        super(context);
        init();
    }

    private void init() {
        bottomPadding = (int) getResources().getDimension(R.dimen.create_panel_bottom_padding);
        centralPadding = (int) getResources().getDimension(R.dimen.create_panel_center_button_padding);
        radius = (int) getResources().getDimension(R.dimen.create_panel_radius);

        // This full-size clickable view is added first, so every later child draws above it and
        // gets touches first. It is shown only while the panel is open, so a tap anywhere outside
        // the buttons reaches it and closes the panel.
        clickHolder = new View(getContext());
        clickHolder.setClickable(true);
        clickHolder.setVisibility(View.GONE);
        addView(clickHolder);

        background = new ImageView(getContext());
        background.setImageResource(R.drawable.opened_add_block_bg);
        // The background gets WRAP_CONTENT params; onMeasure limits its width to the drawable's
        // own width, which may exceed this view's width.
        addView(background, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        background.setVisibility(View.GONE);

        btn1 = new ImageView(getContext());
        btn1.setImageResource(R.drawable.btn_add_post);
        btn1.setVisibility(View.GONE);
        addView(btn1);

        btn2 = new ImageView(getContext());
        btn2.setImageResource(R.drawable.btn_add_photo);
        btn2.setVisibility(View.GONE);
        addView(btn2);

        btn3 = new ImageView(getContext());
        btn3.setImageResource(R.drawable.btn_add_event);
        btn3.setVisibility(View.GONE);
        addView(btn3);

        text1 = new TextView(getContext());
        text1.setTextColor(Color.parseColor("#CAD1D4"));
        text1.setText(R.string.menu_add_post);
        text1.setVisibility(View.GONE);
        addView(text1);
        
        text2 = new TextView(getContext());
        text2.setTextColor(Color.parseColor("#CAD1D4"));
        text2.setText(R.string.menu_add_photo);
        text2.setVisibility(View.GONE);
        addView(text2);
        
        text3 = new TextView(getContext());
        text3.setTextColor(Color.parseColor("#CAD1D4"));
        text3.setText(R.string.menu_add_event);
        text3.setVisibility(View.GONE);
        addView(text3);
        
        // The two plus views use the same drawable and are cross-faded during each toggle.
        plusBg = new ImageView(getContext());
        plusBg.setImageResource(R.drawable.create_panel_plus_normal);
        addView(plusBg);
        plusBgActive = new ImageView(getContext());
        plusBgActive.setImageResource(R.drawable.create_panel_plus_normal);
        plusBgActive.setVisibility(View.GONE);
        addView(plusBgActive);
        
        plusImg = new ImageView(getContext());
        // Set as a background, not as an image, because both animations cast getBackground to
        // AnimationDrawable and start it; a drawable of any other type would make that cast throw.
        plusImg.setBackgroundResource(R.anim.plus_animation);
        addView(plusImg);
        
        initListeners();
    }
    
    /**
     * Closes without a plus tap; it does nothing when the panel is already closed.
     */
    public void close() {
        if (isOpened()) {
            // The flag is cleared before animating, unlike the plus listener, which flips it
            // after.
            setOpened(false);
            animateClose();
        }
    }

    private void initListeners() {
        OnClickListener createEventListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                runCreateEvent();
            }
        };
        
        OnClickListener createPhotoListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                runCreatePhotoPost();
            }
        };
        
        OnClickListener createPostListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                runCreatePost();
            }
        };
        
        btn1.setOnClickListener(createPostListener);
        text1.setOnClickListener(createPostListener);

        btn2.setOnClickListener(createPhotoListener);
        text2.setOnClickListener(createPhotoListener);

        btn3.setOnClickListener(createEventListener);
        text3.setOnClickListener(createEventListener);
        
        OnClickListener plusListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The animation is chosen from the current state and the flag is then flipped, so
                // a second tap during an animation starts the opposite one at once.
                if (opened) {
                    animateClose();
                } else {
                    animateOpen();
                }
                opened = !opened;
            }
        };
        plusBg.setOnClickListener(plusListener);
        plusBgActive.setOnClickListener(plusListener);
        plusImg.setOnClickListener(plusListener);
        
        clickHolder.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed only when the bounds change; otherwise earlier positions and button
        // tags stay as they are.
        if (changed) {

            // Children are placed in this view's own coordinates.
            right -= left;
            bottom -= top;
            left = 0;
            top = 0;
            clickHolder.layout(left, top, right, bottom);
            
            int screenWidth = right-left;
            x0 = (right - left) / 2 + left;
            // Uses the measured height, which onMeasure set to the spec height, so the arc center
            // lies bottomPadding below the bottom edge.
            y0 = getMeasuredHeight() + bottomPadding;

            // Screen y grows downward, so the angles -150, -90 and -30 degrees lie above the
            // center: up-left, straight up and up-right. With radius 200, the button points are
            // (x0-173, y0-100), (x0, y0-200) and (x0+173, y0-100). Only the middle button uses the
            // centered offset.
            int d = -150;
            layoutButton(btn1, text1, x0, y0, radius, d, false);
            d += 60;
            layoutButton(btn2, text2, x0, y0, radius, d, true);
            d += 60;
            layoutButton(btn3, text3, x0, y0, radius, d, false);

            // Each plus view is centered on x0 and aligned to the bottom edge.
            int x = x0 - plusBg.getMeasuredWidth() / 2;
            plusBg.layout(x, bottom - plusBg.getMeasuredHeight(), x + plusBg.getMeasuredWidth(), bottom);

            x = x0 - plusBgActive.getMeasuredWidth() / 2;
            plusBgActive.layout(x, bottom - plusBgActive.getMeasuredHeight(), x + plusBgActive.getMeasuredWidth(), bottom);

            x = x0 - plusImg.getMeasuredWidth() / 2;
            plusImg.layout(x, bottom - plusImg.getMeasuredHeight(), x + plusImg.getMeasuredWidth(), bottom);
            
            x = 0;
            // A background wider than the view is centered by a negative left offset, e.g. 500
            // wide in a 400 wide view gives x = -50; a narrower one stays left-aligned at 0.
            if(background.getMeasuredWidth() > screenWidth) {
                x = -(background.getMeasuredWidth() - screenWidth)/2;
            }
            
            background.layout(x, bottom - background.getMeasuredHeight(),
                    x + background.getMeasuredWidth(), bottom);
            
            // Labels are placed last because layoutText reads each button's laid-out left and
            // bottom.
            layoutText(btn1, text1);
            layoutText(btn2, text2);
            layoutText(btn3, text3);
        }

    }

    private void layoutButton(View btn, View text, int x0, int y0, int radius, int d, boolean center) {
        // The point on the circle is computed in doubles and truncated toward zero when cast to
        // int.
        int x = (int) (x0 + radius * Math.cos(Math.toRadians(d)));
        int y = (int) (y0 + radius * Math.sin(Math.toRadians(d)));

        // Centers the button horizontally on the arc point.
        x -= btn.getMeasuredWidth() / 2;
        if (!center) {
            // A side button centers its button-plus-label stack vertically on the point; the
            // middle button instead puts its top centralPadding above the point.
            y -= (btn.getMeasuredHeight() + text.getMeasuredHeight())/2;
        } else {
            y -= centralPadding;
        }
        btn.layout(x, y, x + btn.getMeasuredWidth(), y + btn.getMeasuredHeight());
        // The tag keeps the button's top-left corner for the open and close animations to read.
        btn.setTag(new Coordinates(x, y));
    }

    private static void layoutText(View btn, View text) {
        // Centers the label under its button; a wider label overhangs both sides, e.g. button 80
        // and label 120 give x = left - 20.
        int x = btn.getLeft() - (text.getMeasuredWidth() - btn.getMeasuredWidth()) / 2;
        int y = btn.getBottom();
        text.layout(x, y, x + text.getMeasuredWidth(), y + text.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken as this view's size whatever the spec mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        for (int i = 0; i < getChildCount(); i++) {
            if (background == getChildAt(i)) {
                // The background is measured AT_MOST its drawable's own width rather than the
                // parent width, so it can be wider than the view and keeps its width.
                measureChild(
                        getChildAt(i),
                        MeasureSpec.makeMeasureSpec(background.getDrawable().getIntrinsicWidth(),
                                MeasureSpec.AT_MOST), heightMeasureSpec);
            } else {
                measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
            }
        }
        setMeasuredDimension(width, height);
    }

    private void animateClose() {
        // The click catcher goes away as closing starts, so taps reach views below at once.
        clickHolder.setVisibility(View.GONE);
        Coordinates c1 = (Coordinates) btn1.getTag();
        Coordinates c2 = (Coordinates) btn2.getTag();
        Coordinates c3 = (Coordinates) btn3.getTag();
        
        // Each button gets a start offset based on the middle button (0 for it, +startX and
        // -startX for the outer two, and a quarter of its top y). Each end offset is drawn at
        // random from neighbouring buttons' coordinates, so the paths differ on every toggle.
        int startX = c2.x;
        int startY = c2.y/4;
        btn2.startAnimation(getAnimationBackSet(btn2, 0, startY, randomInRange(c2.x, c3.x), -randomInRange(c3.y, c2.y)));
        btn1.startAnimation(getAnimationBackSet(btn1, startX, startY, randomInRange(c1.x, c2.x), -randomInRange(c1.y, c2.y) + 20));
        btn3.startAnimation(getAnimationBackSet(btn3, -startX, startY, -randomInRange(c2.x, c3.x), -randomInRange(c3.y, c2.y)+ 20));

        text1.startAnimation(getTextAnimationBack(text1));
        text2.startAnimation(getTextAnimationBack(text2));
        text3.startAnimation(getTextAnimationBack(text3));

        // Shrinks to nothing toward its bottom-center pivot over 300 ms and is hidden when done.
        ScaleAnimation b = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                1.0f);
        b.setDuration(ANIM_TIME - 150);
        b.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                background.setVisibility(View.GONE);
            }
        });
        background.startAnimation(b);
        
        // Plays the plus frames; once the cross-fade ends, the forward frames are set back so that
        // the next open plays them from the start.
        AnimationDrawable anim = (AnimationDrawable) plusImg.getBackground();
        anim.start();
        
        // The plain plus fades in while the active one fades out, each over 225 ms, and
        // visibilities are settled in the end callbacks.
        Animation a = getPlusAnimationAnimation(true);
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                plusBg.setVisibility(View.VISIBLE);
                plusImg.setBackgroundResource(R.anim.plus_animation);
            }
        });
        plusBg.startAnimation(a);
        
        a = getPlusAnimationAnimation(false);
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                plusBgActive.setVisibility(View.GONE);
            }
        });
        plusBgActive.startAnimation(a);
    }

    private void animateOpen() {
        // Reads the tags set in layoutButton; a tap before the first layout pass finds null tags
        // here.
        Coordinates c1 = (Coordinates) btn1.getTag();
        Coordinates c2 = (Coordinates) btn2.getTag();
        Coordinates c3 = (Coordinates) btn3.getTag();
        
        int startX = c2.x;
        int startY = c2.y/4;
        btn2.startAnimation(getAnimationSet(btn2, 0, startY, -randomInRange(c2.x, c3.x), -randomInRange(c3.y, c2.y)));
        btn1.startAnimation(getAnimationSet(btn1, startX, startY, randomInRange(c1.x, c2.x), -randomInRange(c1.y, c2.y) + 20));
        btn3.startAnimation(getAnimationSet(btn3, -startX, startY, -randomInRange(c2.x, c3.x), -randomInRange(c3.y, c2.y) + 20));

        text1.startAnimation(getTextAnimation(text1));
        text2.startAnimation(getTextAnimation(text2));
        text3.startAnimation(getTextAnimation(text3));
        
        AnimationDrawable anim = (AnimationDrawable) plusImg.getBackground();
        anim.start();

        // Grows from nothing at the bottom-center pivot; the background and the click catcher
        // become visible only when this ends, so taps outside the buttons cannot close the panel
        // while it is opening.
        ScaleAnimation b = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                1.0f);
        b.setDuration(ANIM_TIME - 150);
        b.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                background.setVisibility(View.VISIBLE);
                clickHolder.setVisibility(VISIBLE);
            }
        });
        background.startAnimation(b);
        
        Animation a = getPlusAnimationAnimation(false);
        a.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                plusBg.setVisibility(View.GONE);
                // Swaps in the reverse frames so that the next close plays them.
                plusImg.setBackgroundResource(R.anim.plus_animation_back);
            }
        });
        plusBg.startAnimation(a);
        
        a = getPlusAnimationAnimation(true);
        a.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                plusBgActive.setVisibility(View.VISIBLE);
            }
        });
        plusBgActive.startAnimation(a);
        
    }

    private Animation getPlusAnimationAnimation(boolean isIn) {
        // Fades in when isIn is true and out otherwise, over half the base time (225 ms).
        AlphaAnimation a = new AlphaAnimation(isIn ? 0f : 1f, isIn ? 1f : 0f);
        a.setDuration(ANIM_TIME/2);
        return a;
    }

    private Animation getTextAnimation(final View v) {
        AlphaAnimation a = new AlphaAnimation(0f, 1f);
        a.setDuration(ANIM_TIME - 150);
        // Labels start fading 400 ms in, after the 450 ms button flight is mostly done, and finish
        // at 700 ms.
        a.setStartOffset(400);
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }
        });

        return a;
    }
    
    private Animation getTextAnimationBack(final View v) {
        // Labels fade out at once with no offset, so they vanish before the buttons land.
        AlphaAnimation a = new AlphaAnimation(1f, 0f);
        a.setDuration(ANIM_TIME - 150);
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }
        });

        return a;
    }
    
    /**
     * Hooks that do nothing in this class, so a button tap has no effect unless a subclass
     * overrides them.
     */
    protected void runCreateEvent() {
        
    }

    protected void runCreatePost() {
        
    }

    protected void runCreatePhotoPost() {
        
    }

    private AnimationSet getAnimationSet(final View v, int startX, int startY, int toX, int toY) {
        // The set shares one interpolator among its parts: a 400 ms fade-in, one full spin about
        // the view's center and the curved path, and the view is made visible when the set ends.
        AnimationSet set = new AnimationSet(true);
        AlphaAnimation a = new AlphaAnimation(0f, 1f);
        a.setDuration(ANIM_TIME - 50);
        set.addAnimation(a);

        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatCount(0);
        rotate.setDuration(ANIM_TIME);
        set.addAnimation(rotate);

        set.addAnimation(new CurveAnimation(startX, startY, toX, toY, ANIM_TIME));

        set.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }
        });
        return set;
    }

    private AnimationSet getAnimationBackSet(final View v, int startX, int startY, int toX, int toY) {
        AnimationSet set = new AnimationSet(true);
        AlphaAnimation a = new AlphaAnimation(1f, 0f);
        // The fade-out runs 50 ms longer than the spin and path, and the view is hidden when the
        // set ends.
        a.setDuration(ANIM_TIME + 50);
        set.addAnimation(a);

        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatCount(0);
        rotate.setDuration(ANIM_TIME);
        set.addAnimation(rotate);

        set.addAnimation(new CurveAnimation(startX, startY, toX, toY, ANIM_TIME, true));

        set.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }
        });
        return set;
    }
    
    private int randomInRange(int min, int max) {
        // Both ends are included: min 10 and max 14 give Math.random()*5 truncated to 0..4, so the
        // result is 10..14.
        int res = min + (int) (Math.random() * ((max - min) + 1));
        Log.d("TAG", "randomInRange:" + min +"; "+max+"; res = "+res);
        return res;
    }
    
    public boolean isOpened() {
        return opened;
    }
    
    /**
     * Lets subclasses change the state without playing either animation.
     */
    protected void setOpened(boolean opened) {
        this.opened = opened;
    }

    /**
     * Top-left corner of a laid-out button, kept in its tag.
     */
    private static class Coordinates {
        int x;
        int y;

        public Coordinates(int x, int y) {
            super();
            this.x = x;
            this.y = y;
        }
    }

}
