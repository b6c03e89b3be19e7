/*
 * ImageView that a finger can drag, that a double tap toggles between its size and twice it, and
 * that slides back to its laid-out center on release. onLayout records that center after each
 * measure; onTouchEvent counts taps, with a delayed Handler message reporting a lone tap as
 * onSingleTap, treats two downs within 300 ms as a zoom toggle through applyScale and a
 * ScaleAnimation, moves the view by raw-coordinate deltas, and snaps it back on UP. The animating
 * flag, held during the scale animation, blocks dragging and snapping.
 */
package com.drateno.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * ImageView with move effect.
 * 
 */
public class YoMoveImage extends ImageView {
    public interface ZoomListener {
        /** Called when a single tap has been detected. */
        public void onSingleTap();

        /** Called when the view has been scaled **/
        public void onScale(float scale);
    }

    /**
     * Zero, so any nonzero movement counts as a drag and any offset from the center triggers the
     * snap back.
     */
    private int touchSlop = 0;
    private float lastRawX;
    private float lastRawY;
    private float centerX;
    private float centerY;
    private boolean zoomed;
    private boolean animating;
    private ZoomListener listener;
    /**
     * Set by onMeasure and consumed by the next onLayout, so the center is recorded once per
     * measure pass.
     */
    boolean measured;

    private int tapCount;
    private Handler handler;
    private long lastTapTime;
    private long lastEventTime;

    public YoMoveImage(Context context, AttributeSet attrs) {
        super(context, attrs);

        initHandler();
    }

    private void initHandler() {
        // Bound to the constructing thread, normally the UI thread; it fires onSingleTap only if
        // tapCount is still exactly 1 when the delayed message arrives.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                
                if (tapCount == 1) {
                    tapCount = 0;
                    if (listener != null) {
                        listener.onSingleTap();
                    }
                }
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        long curtime = System.currentTimeMillis();
        // count a tap only when it is not too close to the previous event
        if (event.getAction() == MotionEvent.ACTION_DOWN && curtime - lastEventTime > 320L) {
            tapCount++;
            handler.sendEmptyMessageDelayed(0, 320L);
        }
        else if (!zoomed) {
            tapCount = 0;
        }
        
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastRawX = event.getRawX();
            lastRawY = event.getRawY();
            
            // A second down within 300 ms of the previous one toggles zoom and sets tapCount to 0,
            // cancelling the pending single tap.
            if ((System.currentTimeMillis() - lastTapTime) < 300) {
                tapCount = 0;
                lastTapTime = 0;  
                
                float scale;
                if (zoomed) {
                	scale = 0.5f;
                } else {
                	scale = 2.0f;
                }
                applyScale(scale);                
                
                zoomed = !zoomed; 
                
                // The frame already has its new size, so starting at 1 / scale draws the old size
                // first and grows or shrinks about the center to the new one.
                ScaleAnimation trans = new ScaleAnimation(1.0f / scale, 1.0f, 1.0f / scale, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                trans.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animating = false;
                    }
                });
                trans.setDuration(300);
                startAnimation(trans);
            }
            else {
                lastTapTime = System.currentTimeMillis();
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            tapCount = 0;
            
            float x = event.getRawX(); 
            float y = event.getRawY();
            if (!animating && (Math.abs(x - lastRawX) > touchSlop || Math.abs(y - lastRawY) > touchSlop)) {
                moveBy(x - lastRawX, y - lastRawY);
                lastRawX = x;
                lastRawY = y;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            float fromx = getLeft();
            float fromy = getTop();
            // The left and top that put the view's center back on the recorded one; for a
            // 200-pixel-wide view with centerX 150, cx is 50.
            int cx = (int) (centerX - getWidth() / 2);
            int cy = (int) (centerY - getHeight() / 2);
            
            if (!animating) {
                if (Math.abs(fromx - cx) > touchSlop || Math.abs(fromy - cy) > touchSlop) {
                    moveTo(cx, cy);
                    
                    // The view is already back in place, so the animation starts drawn at the old
                    // offset and slides to zero.
                    TranslateAnimation trans = new TranslateAnimation(fromx - cx, 0, fromy - cy, 0);
                    trans.setDuration(500);
                    startAnimation(trans);
                }
            }
        }
        
        lastEventTime = curtime;
        // Returning false for a down while not zoomed means the framework delivers no more events
        // of that gesture, so dragging and snapping back happen only when zoomed.
        return zoomed;
    }

    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);  
        measured = true;
    }  
      
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        if (measured) {
            measured = false;
            
            resetZoom();
            
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            centerX = getLeft() + w / 2;
            centerY = getTop() + h / 2;            
        }
    }

    private void resetZoom() {
        zoomed = false;
    }

    private void moveBy(float x, float y) {
        layout((int) (getLeft() + x), (int) (getTop() + y), (int) (getRight() + x), (int) (getBottom() + y));
    }
    
    private void moveTo(float x, float y) {
        layout((int) x, (int) y, (int) (getWidth() + x), (int) (getHeight() + y));
    }
    
    private void applyScale(float scale) {
        float w = getWidth() * scale;
        float h = getHeight() * scale;
        // Keeps the center fixed: a 200x100 view at (50, 50) scaled by 2 becomes 400x200 at (-50,
        // 0).
        float left = getLeft() - (w - getWidth()) / 2;
        float top = getTop() - (h - getHeight()) / 2;
        setFrame((int) left, (int) top, (int) (left + w), (int) (top + h));
        
        if (listener != null) {
        	listener.onScale(scale);
        }
    }
    
    public void setListener(ZoomListener listener) {
        this.listener = listener;
    }

}
