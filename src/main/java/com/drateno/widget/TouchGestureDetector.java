/*
 * Turns touch events into scroll deltas and scale factors for a GestureListener, with create
 * picking a detector by platform API level. The detectors build on each other: the single-touch
 * one reports the position change on every move, the multi-touch one reads that position from one
 * tracked pointer and hands over when it lifts, and the scale one also feeds ScaleGestureDetector
 * and holds back scrolls while a pinch is in progress.
 */
package com.drateno.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public abstract class TouchGestureDetector 
{
    public interface GestureListener {
        /** Called when a scroll gesture is detected. */
        public void onScroll(float dx, float dy);
        
        /** Called while a scale gesture is in progress. */
        public void onScale(float scaleFactor);
    }
    
    /**
     * Assigned by create after construction and called without a null check, so detectors are
     * obtained through create.
     */
    GestureListener listener;
    
    public abstract boolean onTouchEvent(MotionEvent ev);
    
    private static class SingleTouchDetector extends TouchGestureDetector
    {
        float lastX;
        float lastY;
        
        float readX(MotionEvent ev) {
            return ev.getX(); 
        }

        float readY(MotionEvent ev) {
            return ev.getY();
        }
        
        boolean canDrag() {
            return true;
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // The raw action is compared, so pointer down and up events, which carry index bits,
            // fall to default.
            switch (ev.getAction()) {
            
            case MotionEvent.ACTION_DOWN:
                lastX = readX(ev);
                lastY = readY(ev);
                break;
                
            case MotionEvent.ACTION_MOVE:
                float x = readX(ev);
                float y = readY(ev);
                if (canDrag()) {
                    // Example: last (100, 50), move to (112, 47) gives onScroll(12, -3). The
                    // position is updated even when dragging is blocked, so no jump follows a
                    // pinch.
                    listener.onScroll(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                break;
                
            default:
                break;
            }
            return true;
        }
        
    }
    
	// MULTITOUCH
	private static class MultiTouchDetector extends SingleTouchDetector {
	    
		private int activePointerId = -1;
		private int activePointerIndex = 0;
		
		@Override
		float readX(final MotionEvent ev) {
			return ev.getX(activePointerIndex);
		}

		@Override
		float readY(MotionEvent ev) {
			return ev.getY(activePointerIndex);
		}
		
		@Override
		public boolean onTouchEvent(final MotionEvent ev) {
			final int action = ev.getAction();
		    
			switch (action & MotionEvent.ACTION_MASK) {
			
			case MotionEvent.ACTION_DOWN:
				activePointerId = ev.getPointerId(0);
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:					
				break;
				
			case MotionEvent.ACTION_MOVE:
				break;
				
			case MotionEvent.ACTION_UP:				
			case MotionEvent.ACTION_CANCEL:
				activePointerId = -1;
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
				// Extract the index of the pointer that left the touch sensor
				final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = ev.getPointerId(pointerIndex);
				
				if (pointerId == activePointerId) {
					// This was our active pointer going up. Choose a new
					// active pointer and adjust accordingly.
					final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
					activePointerId = ev.getPointerId(newPointerIndex);
					lastX = ev.getX(newPointerIndex);
					lastY = ev.getY(newPointerIndex);
				}
				break;
			}       
			
			// After UP or CANCEL this becomes -1, but the parent reads coordinates only on DOWN
			// and MOVE, so that value is not read.
			activePointerIndex = ev.findPointerIndex(activePointerId);
			return super.onTouchEvent(ev);
        } 
	}
	
	@SuppressLint("NewApi")
	private static class ScaleDetector extends MultiTouchDetector {
		private ScaleGestureDetector scaleDetector;
		
		public ScaleDetector(Context context) {
			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				
				@Override
				public boolean onScale(ScaleGestureDetector detector) {					
					listener.onScale(detector.getScaleFactor());
				    return true;
				}
			});
		}
		
		@Override
		boolean canDrag() {
			return !scaleDetector.isInProgress();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Fed first so isInProgress already reflects this event when canDrag is checked in the
			// parent.
			scaleDetector.onTouchEvent(ev);	 
			return super.onTouchEvent(ev);
		}
		
	}
	
	public static TouchGestureDetector create(Context context, GestureListener listener) {
		TouchGestureDetector detector;
		// Below 5 only single-pointer input is used, 5 to 7 adds pointer tracking, and 8 and up
		// adds pinch scaling.
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		if (sdkVersion < 5) {
		    detector = new SingleTouchDetector();
		} else if (sdkVersion < 8) {
		    detector = new MultiTouchDetector();
		} else {
		    detector = new ScaleDetector(context);
		}
		detector.listener = listener;
		return detector;
	}
}
