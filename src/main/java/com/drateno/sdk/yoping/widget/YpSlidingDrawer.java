/*
 * Keeps every child of a FrameLayout shifted down by one shared offset: 0 is open, and the view
 * height minus handleHeight is closed, leaving a strip for the handle. A touch that starts inside
 * the handle bounds drags the offset. On release the drawer closes if the offset is past half the
 * view height and opens otherwise, and a release without movement toggles it. Snaps and toggles
 * run as steps posted to animHandler every 20 ms. Only the final step updates opened, calls the
 * open or close listener and recomputes the handle bounds. The first layout closes the drawer and
 * makes the view visible.
 */
package com.drateno.sdk.yoping.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SlidingDrawer;

import com.drateno.util.Logger;

/**
 * <p>
 * A SildingDrawer is a view that can be hidden bellow the screen in order to
 * leave more space for the other views of the application.
 * </p>
 */
public class YpSlidingDrawer extends FrameLayout
{

    /**
     * Set through setHandleView; its size gives the handle bounds and handleHeight, and without it
     * no drag can start.
     */
    private View handleView;
    private boolean opened = true;

    /**
     * Current top of every child, in pixels.
     */
    private int offset;
    private boolean tracking;
    private boolean laidOut;
    private boolean moved;

    /**
     * Hit area in this view's coordinates; it stays null until updateHandleBounds runs with a
     * handle view.
     */
    private Rect handleBounds;

    /**
     * Height of the strip left showing when closed; it is 50 until updateHandleBounds reads the
     * handle's height.
     */
    private int handleHeight = 50;
    
    private Handler animHandler;
    private int stepSize;

    public YpSlidingDrawer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initHandler();
    }

    // compute the handle bounds from the size of the handle view
    private void updateHandleBounds()
    {
        if (handleView != null)
        {
            int hw = handleView.getWidth();
            int hh = handleView.getHeight();
            int pw = getWidth();
            int ph = getHeight();
            // The bounds are centred across the view, at the top when open and at the bottom when
            // closed. For example, width 480, a 80x40 handle, height 800 and closed give
            // (200,760,280,800).
            int left = (pw - hw) / 2;
            int top = 0;
            int right = left + hw;
            int bottom = top + hh;

            if (!opened)
            {
                top = ph - hh;
                bottom = top + hh;
            }
            handleBounds = new Rect(left, top, right, bottom);
            handleHeight = hh;
        }
    }

    public void setHandleView(View handleView)
    {
        this.handleView = handleView;
    }

    private void initHandler()
    {
        // Stays hidden until the first layout has moved the drawer to its closed position.
        setVisibility(View.INVISIBLE);
        animHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // arg1 is this step's offset and arg2 the target; when they are equal, this is the
                // final step.
                int dis = msg.arg1;
                setOffset(dis);
                if (msg.arg1 != msg.arg2) {
                    scheduleStep(msg.arg1, msg.arg2);
                } 
                else {
                    // The end state depends only on the offset, and a listener is called only when
                    // opened actually changes.
                    if (offset == 0) {
                        if (openListener != null && !opened) {
                            openListener.onDrawerOpened();
                        }
                        opened = true;
                    } else {
                        if (closeListener != null && opened) {
                            closeListener.onDrawerClosed();
                        }
                        opened = false;
                    }
                    updateHandleBounds();
                }
            }
        };
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Logger.debug("YpSlidingDrawer", "onTouchEvent==" + event.getAction());
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // dragStartOffset lets each move set the offset to the start value plus the total raw
            // travel.
            if (!tracking && isInHandle(event.getX(), event.getY()))
            {
                tracking = true;
                moved = false;
                touchStartY = (int) event.getRawY();
                dragStartOffset = offset;
            }
        }
        else
            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                if (tracking)
                {
                    if (!moved && scrollListener != null)
                        scrollListener.onScrollStarted();

                    moved = true;
                    // Example: a start offset of 750 and the finger 200 pixels higher give an
                    // offset of 550.
                    int dis = (int) (event.getRawY() - touchStartY);
                    setOffset(dragStartOffset + dis);
                }
            }
            else
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    if (tracking)
                    {
                        if (moved)
                        {
                            int ph = getHeight();
                            int startDis = offset;
                            // Example: height 800 and offset 450, which is above 400, snap closed
                            // to 750 with handleHeight 50; an offset of 300 snaps open to 0.
                            int endDis = offset > ph / 2 ? ph - handleHeight : 0;
                            animateTo(startDis, endDis);
                            tracking = false;
                            if (scrollListener != null)
                                scrollListener.onScrollEnded();
                        }
                        else
                        {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                onHandleClicked();
                        }
                        tracking = false;
                    }
                }

        // Returns true for every event, so this view consumes every touch that reaches it,
        // including touches outside the handle.
        return true;
    }

    private void onHandleClicked()
    {
        Logger.debug("YpSlidingDrawer", "onHandleClick");
        // When opened, the drawer animates from 0 down to the closed offset. When closed, it
        // animates from the closed offset back up to 0.
        if (opened)
            close();
        else
            open();
    }

    /**
     * Always animates from 0, whatever the current offset is.
     */
    public void close()
    {
        int ph = getHeight();
        animateTo(0, ph - handleHeight);
    }

    private void open()
    {
        int ph = getHeight();
        animateTo(ph - handleHeight, 0);
    }

    private void animateTo(int startDis, int endDis)
    {

        int divisor = 4;
        // Example: 0 to 750 gives a step of 187, so offsets 187, 374, 561, 748 and 750 follow,
        // about 100 ms in all. Short moves use at least 10 per step.
        stepSize = Math.abs(startDis - endDis) / divisor;
        stepSize = Math.max(stepSize, 10);
        scheduleStep(startDis, endDis);
    }

    private void scheduleStep(int startDis, int endDis)
    {
        Message message = new Message();
        if (startDis < endDis)
        {
            int dis = startDis + stepSize;
            // Each step is clamped to the target, so the last step lands on it exactly and ends
            // the loop.
            dis = dis > endDis ? endDis : dis;
            message.arg1 = dis;
        }
        else
        {
            int dis = startDis - stepSize;
            dis = dis < endDis ? endDis : dis;
            message.arg1 = dis;
        }
        message.arg2 = endDis;
        animHandler.sendMessageDelayed(message, 20);
    }

    // instantly move the top of every child to the given offset
    private void setOffset(int dis)
    {
        offset = dis;
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            View view = getChildAt(i);
            int _top = dis;
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            view.layout(0, _top, width, _top + height);
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int len = getChildCount();
        for (int i = 0; i < len; i++) {
            View view = getChildAt(i);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            // Reapplies the current offset, so a relayout keeps the drawer where it was dragged or
            // animated to.
            int _top =  offset; 
            view.layout(0, _top, width, _top + height);
        }
        initOffset();
        updateHandleBounds();
    }

    private void initOffset()
    {
        // Only the first layout pass puts the drawer in the closed position.
        if (!laidOut)
        {
            laidOut = true;
            // onLayout calls this before updateHandleBounds, so unless an animation has already
            // finished, handleHeight is still 50 here: a height of 800 gives an offset of 750.
            int ph = getHeight();
            setOffset(ph - handleHeight);
            opened = false;
            updateHandleBounds();
            setVisibility(View.VISIBLE);
        }
    }

    private boolean isInHandle(float x, float y)
    {
        // Edges count as inside; before bounds exist every touch is outside.
        return handleBounds != null && x >= handleBounds.left && x <= handleBounds.right && y >= handleBounds.top && y <= handleBounds.bottom;
    }

    // /////////////////////////////////////////////////////////////////
    // listener
    private SlidingDrawer.OnDrawerOpenListener openListener;
    private SlidingDrawer.OnDrawerCloseListener closeListener;
    /**
     * onScrollStarted is called on a drag's first move and onScrollEnded when a dragged touch is
     * released; each listener is checked for null before use.
     */
    private SlidingDrawer.OnDrawerScrollListener scrollListener;

    /**
     * Raw screen Y of the down that started the current drag.
     */
    private int touchStartY;
    private int dragStartOffset;
}
