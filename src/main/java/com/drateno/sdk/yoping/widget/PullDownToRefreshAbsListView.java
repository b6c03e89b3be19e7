/*
 * Places an inflated header strip above an AbsListView and lets a downward drag, while the list's
 * first item is at its top, scroll the whole group to reveal the header and, pulled far enough,
 * start a refresh. dispatchTouchEvent turns each move into a change of the group's scrollY and
 * picks a status, and setStatus redraws the header to match. A scrollY equal to headerHeight hides
 * the header, 0 shows all of it, and negative values pull it further down. On release,
 * handleStatus does one of two things. It may scroll to 0 and, once the Scroller finishes in
 * computeScroll, call the listener's onRefresh. Otherwise it scrolls back and, 500 ms later,
 * statusHandler returns status to IDLE.
 */
package com.drateno.sdk.yoping.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.drateno.sdk.yoping.util.ResourceLookup;
import com.drateno.sdk.yoping.tools.TimeFormatter;

/**
 * Child 0 is the header added in initViews, and child 1 must be the AbsListView, which onMeasure
 * and onLayout look up the first time they need it; no other children are measured or placed.
 */
public class PullDownToRefreshAbsListView extends ViewGroup {
    
    private boolean atTop = true;
    private View headerView;
    private AbsListView listView;
    private int listHeight;
    
    private boolean initialLayout = true;
    /**
     * Set on a release in the refresh-ready state and consumed by computeScroll when the scroll to
     * 0 ends, so onRefresh runs once per such release.
     */
    private boolean refreshPending = false;
    /**
     * False after a release that left a non-IDLE status; while false, downward moves only reapply
     * the header status. statusHandler, an upward move or a list scroll sets it back to true.
     */
    private boolean idle = true;

    private ImageView arrowImage;
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView timeText;
    private RotateAnimation flipUpAnimation;
    private RotateAnimation flipDownAnimation;
    private PullRefreshListener refreshListener;

    private Scroller scroller;
    private AccelerateDecelerateInterpolator interpolator;

    /**
     * A copy made with MotionEvent.obtain, because the framework reuses the event it passes in;
     * moves measure their total x and y travel from it.
     */
    private MotionEvent downEvent;
    private boolean touching;
    
    private float downY;
    private float moveY;
    /**
     * Between events this holds the previous moveY; within a move it briefly holds the increment
     * since that event.
     */
    private float lastDeltaY;
    /**
     * Minimum vertical travel in pixels from the down point before a move can pull the header.
     */
    private final int moveThreshold;
    
    @SuppressLint("HandlerLeak")
	private Handler statusHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Both messages come from handleStatus 500 ms after a scroll-back starts, the same as
			// the scroll's duration. They reset status and idle without calling setStatus, so the
			// header views keep their last look.
			switch (msg.what) {
			case 1:
				status = 4;
				idle=true;
				break;
			case 3:
				status = 4;
				idle = true;
				break;

			default:
				break;
			}
		    
			super.handleMessage(msg);
		}
    	
    };
    
    private int headerHeight;
    
    private static final int PULL_DOWN_TO_REFRESH = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int REFRESHED = 3;
    private static final int IDLE = 4;
    private int status;
    /**
     * Status last drawn in the header; it starts at 0, the value of PULL_DOWN_TO_REFRESH, so a
     * first setStatus with that value draws nothing.
     */
    private int lastStatus;

    public PullDownToRefreshAbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        moveThreshold = 80;
        initViews(context);
    }
    
    public PullDownToRefreshAbsListView(Context context, AttributeSet attrs,
    		int defStyle) {
    	super(context, attrs, defStyle);
    	moveThreshold = 80;
    	initViews(context);
    }

    /**
     * The background, layout and view ids are looked up by resource name; both arrow animations
     * turn 180 degrees about the centre in 200 ms and keep the final angle.
     */
    private void initViews(Context context) {
        setBackgroundResource(ResourceLookup.getDrawableId(context,"drateno_yoping_pull_down_header_bg_icon"));
        headerView = LayoutInflater.from(context).inflate(ResourceLookup.getLayoutId(context, "drateno_yoping_pull_down_header_layout"),null);
        arrowImage = (ImageView) headerView.findViewById(ResourceLookup.getId(context, "drateno_yoping_pull_down_header_image"));
        progressBar = (ProgressBar) headerView.findViewById(ResourceLookup.getId(context, "drateno_yoping_pull_down_header_progressbar"));
        statusText = (TextView) headerView.findViewById(ResourceLookup.getId(context, "drateno_yoping_pull_down_header_text"));
        timeText =  (TextView) headerView.findViewById(ResourceLookup.getId(context, "drateno_yoping_pull_down_header_time"));
        addView(headerView);
        status = IDLE;

        interpolator = new AccelerateDecelerateInterpolator();
        scroller = new Scroller(context, interpolator);

        flipUpAnimation = new RotateAnimation(0, -180,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(200);
        flipUpAnimation.setFillAfter(true);

        flipDownAnimation = new RotateAnimation(-180, 0,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(200);
        flipDownAnimation.setFillAfter(true);
    }
    
    private long lastRefreshTime = -1;
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A height spec of 0 is MeasureSpec UNSPECIFIED with size 0, so the header takes the
		// height it wants.
		headerView.measure(widthMeasureSpec, 0);
		if (listView == null){
			// The cast throws ClassCastException if child 1 is not an AbsListView.
			listView = (AbsListView) this.getChildAt(1);
		}
		listView.measure(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (listView == null){
			listView = (AbsListView) this.getChildAt(1);
		}
		headerHeight = headerView.getMeasuredHeight();
		listHeight = listView.getMeasuredHeight();
		headerView.layout(0, 0, headerView.getMeasuredWidth(), headerHeight);
		listView.layout(0, headerHeight, listView.getMeasuredWidth(),listHeight + headerHeight);
		if (initialLayout) {
			// Scrolling down by headerHeight puts the header above the visible area; this repeats
			// on every layout until setStatus clears initialLayout.
			scrollTo(0, headerHeight);
			initialLayout = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = true;
		if (ev.getAction() == MotionEvent.ACTION_DOWN){
			downEvent = MotionEvent.obtain(ev);
        }
		AbsListView lv = listView;
		// Pull handling applies only while the first adapter item is shown; otherwise the event
		// goes straight to the list.
		if (lv.getFirstVisiblePosition() == 0) {
			View fv = lv.getChildAt(0);
			if (fv == null) {
				atTop = true;
			} else {
				// The first item is partly above the top, so the list is scrolling. Any header
				// state is dropped, the header is hidden at once and the event passes through.
				if (fv.getTop() < 0) {//listDown
					notifyListScrolled();
					atTop = false; 
					if(status != IDLE)
					{
						status = IDLE;
						scrollTo(0, headerHeight);
						if (idle == false) {
							idle = true;
							notifyReset();
						}
					}
					return super.dispatchTouchEvent(ev);
				} else {
					atTop = true;
				}
			}
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				touching = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touching = false;
				downY = 0;
				moveY = 0;
				lastDeltaY = 0;
				// handleStatus starts the scroll but leaves status unchanged, so the test below
				// still sees the state at release.
				handleStatus(status);
				if (status != IDLE) {
					if (status == REFRESHING) {
						ev.setAction(MotionEvent.ACTION_UP);
						return super.dispatchTouchEvent(ev);
					} else {
						idle = false;
						// A release in a pull state reaches the list as ACTION_CANCEL, so the drag
						// is not taken as a click on an item.
						ev.setAction(MotionEvent.ACTION_CANCEL);
						return super.dispatchTouchEvent(ev);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:

				// only mostly vertical moves beyond the threshold pull the header; anything else cancels the pull
				float cx = Math.abs(downEvent.getX() - ev.getX());

				float cy = Math.abs(downEvent.getY() - ev.getY());

				// Example: a down at (100,100) and a move to (130,200) give cx 30 and cy 100; 30 <
				// 200 and 100 > 80, so the pull goes on.
				if (cx < 2 * cy && cy > moveThreshold) {;}

				else {
					notifyPullCanceled();
					return super.dispatchTouchEvent(ev);
				}

				if (touching) {
					// The time line is updated once per gesture, on the first move that passes the
					// test, and only when lastRefreshTime holds a value other than -1.
					if(lastRefreshTime!=-1){
						timeText.setText(getContext().getString(ResourceLookup.getStringId(getContext(), "drateno_yoping_pull_down_to_refresh_time"))+TimeFormatter.format(lastRefreshTime));
					}
					touching = false;
				}
				moveY = ev.getY() - downY;
				// Example: the previous move left 120 and this event's moveY is 130, so the
				// increment is 10.
				lastDeltaY = moveY - lastDeltaY;
				if (atTop == true) {
					if (lastDeltaY > 0) 
					{
						if(idle == false){
							setStatus(status);
							return result;
						}
						// This reduces to increment >= scrollY. With headerHeight 100, scrollY 100
						// and increment 10 it is false, so status is RELEASE_TO_REFRESH and
						// scrollY becomes 90. Once the increment reaches scrollY, the header is
						// fully shown and the state becomes the one that refreshes on release.
						if ((-getScrollY() + headerHeight + lastDeltaY) >= headerHeight) {
							status = PULL_DOWN_TO_REFRESH;
							lastDeltaY = limitPullDistance(lastDeltaY);
							moveHeader(lastDeltaY);
							// Storing the total lets the next event's subtraction give only that
							// event's increment.
							lastDeltaY = moveY;
							setStatus(status);
							return result;
						}else {
							status = RELEASE_TO_REFRESH;
							moveHeader(lastDeltaY);
							lastDeltaY = moveY;
							setStatus(status);
							return result;
						}
					} 

					else {
						if(idle == false){
							setStatus(status);
							idle = true;
						}
						// The increment is zero or negative here. The tests compare the header
						// height shown after the move, headerHeight - scrollY + increment, against
						// headerHeight and against 0.
						if ((-getScrollY() + headerHeight + lastDeltaY) > headerHeight) {
							status = PULL_DOWN_TO_REFRESH;
							moveHeader(lastDeltaY);
							lastDeltaY = moveY;
							setStatus(status);
							return result;
						} else if ((-getScrollY() + headerHeight + lastDeltaY) > 0 &&
								(-getScrollY() + headerHeight + lastDeltaY) <= headerHeight) {
							status = RELEASE_TO_REFRESH;
							moveHeader(lastDeltaY);
							lastDeltaY = moveY;
							setStatus(status);
							return result;
						} else if ((-getScrollY() + headerHeight + lastDeltaY) <= 0) {
							// Clamp instead of moving past the hidden position. For example,
							// headerHeight 100 and scrollY 95 give an offset of -5, and
							// moveHeader(-5) sets scrollY to 100. At scrollY 100 or more the
							// status is IDLE and the list gets the move.
							int offset = -(-getScrollY() + headerHeight);
							if (offset < 0) {
								status = RELEASE_TO_REFRESH;
								moveHeader(-(-getScrollY() + headerHeight));
							} else {
								status = IDLE;
							}
							lastDeltaY = moveY;
							setStatus(status);
							break;
						}
						break;
					}

				} 

				else {
					status = IDLE;
					lastDeltaY = moveY;
					break;
				}
			default:
				break;
			}
			result = super.dispatchTouchEvent(ev);
		} else {
			atTop = false;
			result = super.dispatchTouchEvent(ev);
		}
		return result;
	}

    /**
     * Header views change only when the status differs from the one last drawn, and any call stops
     * onLayout from re-hiding the header.
     */
    private void setStatus(int status) {
        initialLayout = false;
        if (lastStatus != status) {
            switch (status) {
                case PULL_DOWN_TO_REFRESH:
                    // push down to refresh
                    arrowImage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setText(ResourceLookup.getText(getContext(), "drateno_yoping_pull_down_to_refresh"));
                    arrowImage.clearAnimation();
                    arrowImage.startAnimation(flipUpAnimation);
                    break;
                case RELEASE_TO_REFRESH:
                    arrowImage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setText(ResourceLookup.getText(getContext(), "drateno_yoping_pull_down_to_refresh"));
                    arrowImage.clearAnimation();
                    arrowImage.startAnimation(flipDownAnimation);
                    break;
                case REFRESHING:
                    // Refreshing
                    arrowImage.setVisibility(View.INVISIBLE);
                    arrowImage.clearAnimation();
                    arrowImage.setImageResource(ResourceLookup.getDrawableId(getContext(), "drateno_yoping_pull_down_header_arrow_icon"));
                    progressBar.setVisibility(View.VISIBLE);
                    statusText.setText(ResourceLookup.getText(getContext(), "drateno_yoping_pull_down_to_refreshing"));
                    break;
                case REFRESHED:
                    arrowImage.setVisibility(View.INVISIBLE);
                    arrowImage.clearAnimation();
                    arrowImage.setImageResource(ResourceLookup.getDrawableId(getContext(), "drateno_yoping_pull_down_header_arrow_icon"));
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setText(ResourceLookup.getText(getContext(), "drateno_yoping_pull_down_to_refreshed"));
                    break;
                case IDLE:
                    arrowImage.setVisibility(View.VISIBLE);
                    arrowImage.clearAnimation();
                    arrowImage.setImageResource(ResourceLookup.getDrawableId(getContext(), "drateno_yoping_pull_down_header_arrow_icon"));
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setText(ResourceLookup.getText(getContext(), "drateno_yoping_pull_down_to_refresh"));
                    break;
            }
            lastStatus = status;
        }
    }

    /**
     * Runs on release. The refresh-ready state scrolls the header fully into view and marks a
     * refresh as pending. RELEASE_TO_REFRESH and REFRESHED scroll it back out and queue a reset to
     * IDLE.
     */
    private void handleStatus(int status) {
        switch (status) {
            case PULL_DOWN_TO_REFRESH:
                refreshPending = true;
                smoothScrollTo(0, 0);
                break;
            case RELEASE_TO_REFRESH:
                smoothScrollTo(0, headerHeight);
                Message msg1 = new Message();
                msg1.what = 1;
                statusHandler.sendMessageDelayed(msg1, 500);
                break;
            case REFRESHING:
                break;
            case REFRESHED:
                smoothScrollTo(0, headerHeight);
                Message msg3 = new Message();
                msg3.what = 3;
                statusHandler.sendMessageDelayed(msg3, 500);
                break;
        }
    }

    /**
     * Starts a 500 ms Scroller run from the current scroll position; invalidate leads to a draw,
     * which calls computeScroll each frame.
     */
    private void smoothScrollTo(int destX, int destY) {
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        int deltaX = destX - scrollX;
        int deltaY = destY - scrollY;
        scroller.startScroll(scrollX, scrollY, deltaX, deltaY, 500);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Only the y value is applied; postInvalidate asks for another frame until the Scroller
        // reports that it is done.
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            scrollTo(0, y);
            postInvalidate();
        }

        if (scroller.isFinished()) {
            if (refreshPending) {
                refreshPending = false;
                triggerRefresh();
            }
        }
    }

    /**
     * Damps downward steps near the pull limit. With headerHeight 100, |scrollY| 85 gives a step
     * of 1.5, 95 gives 1, and 100 or more gives 0, so the pull stops at scrollY -100.
     */
    private float limitPullDistance(float deltaY) {
        if (deltaY > 0) {
            if (Math.abs(getScrollY()) >= headerHeight * 0.8 &&
                    Math.abs(getScrollY()) < headerHeight * 0.9) {
                deltaY = 1.5f;
            } else if (Math.abs(getScrollY()) >= headerHeight * 0.9 &&
                    Math.abs(getScrollY()) < headerHeight) {
                deltaY = 1f;
            } else if (Math.abs(getScrollY()) >= headerHeight) {
                deltaY = 0;
            }
        }
        return deltaY;
    }

    /**
     * Lowers scrollY by the amount, cut to an int, so a positive value shows more header: scrollY
     * 90 and 10.7 give 80.
     */
    private void moveHeader(float scrollTo) {
        scrollTo(0, -(-getScrollY() + (int) scrollTo));
    }

    public void setPullRefreshListener(PullRefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * With no listener set, status stays as it was and the header stays shown.
     */
    private void triggerRefresh() {
        if (refreshListener != null) {
            status = REFRESHING;
            setStatus(status);
            refreshListener.onRefresh(this);
        }
    }

    private void notifyReset(){
    	 if (refreshListener != null) {
         	refreshListener.onReset();
         }
    }
    
    private void notifyListScrolled(){
   	 if (refreshListener != null) {
        	refreshListener.onListScrolled();
        }
   }
   
    private void notifyPullCanceled(){
   	 if (refreshListener != null) {
        	refreshListener.onPullCancel();
        }
   }

    /**
     * onReset is called when a list scroll ends a pending release state. onPullCancel is called
     * for each move that fails the direction test. onListScrolled is called for each event that
     * arrives while the first item is partly above the top.
     */
    public interface PullRefreshListener {
		void onReset();
		void onRefresh(View view);
		void onPullCancel();
		void onListScrolled();
    }
}
