package com.drateno.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery that reports a drag past its first or last item, and whose flings can be scaled.
 */
public class YoGallery extends Gallery {
    public interface OnEdgeListener {
        public void onLeftEdge(Gallery view);

        public void onRightEdge(Gallery view);
    }

    private OnEdgeListener edgeListener;
    /**
     * -1, like any value of 0 or less, means no scaling.
     */
    private float velocity = -1;
    private boolean edgeReported;

    public YoGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEdgeListener(OnEdgeListener listener) {
        this.edgeListener = listener;
    }

    /**
     * Scales the speed of flings; 0 or less keeps the Gallery's own speed.
     */
    public void setVelocity(float velocity) {
        this.velocity = velocity;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A new touch may report an edge again.
        edgeReported = false;
        return super.onDown(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Reported once per drag: a drag to the right on the first item, or to the left on the
        // last one.
        if (edgeListener != null && !edgeReported && getCount() > 0) {
            // distanceX is negative while the finger moves right, toward earlier items.
            if (distanceX < 0 && getSelectedItemPosition() == 0) {
                edgeReported = true;
                edgeListener.onLeftEdge(this);
            } else if (distanceX > 0 && getSelectedItemPosition() == getCount() - 1) {
                edgeReported = true;
                edgeListener.onRightEdge(this);
            }
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (velocity > 0) {
            // For example, a velocity of 0.5 turns a 2000 px/s fling into 1000.
            velocityX *= velocity;
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }
}
