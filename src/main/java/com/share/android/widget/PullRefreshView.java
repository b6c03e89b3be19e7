/*
 * Pull-to-refresh container that inflates a header from layout resources and places it just above
 * the top edge, so a downward vertical drag shifts every child down by offset and reveals it.
 * Touches pass through dispatchTouchEvent into a GestureDetector whose onScroll drives the pull,
 * moving the state from NORMAL to PULL to RELEASE. When the finger lifts, RELEASE starts a refresh
 * that holds the header fully visible and calls the listener, while PULL snaps the header back.
 * onRefreshComplete returns to NORMAL and updates the last-updated time text.
 */
package com.share.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.share.android.res.ResourceIds;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PullRefreshView extends FrameLayout implements
		GestureDetector.OnGestureListener {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * Static, so each new instance reloads them in loadStrings and all instances share the last
	 * loaded values.
	 */
	private static String pullText;
	private static String releaseText;
	private static String loadingText;
	private static String updateAtText;

	private long mLastUpdateTime = 0;

	private RotateAnimation flipUpAnimation;
	private RotateAnimation flipDownAnimation;

	private OnRefreshListener refreshListener;

	private ImageView arrowImage;
	private TextView statusText;
	private TextView timeText;
	private ProgressBar progressBar;

	/**
	 * Raw screen Y of the last ACTION_DOWN; the pull distance in onScroll is measured from it.
	 */
	private int downY;

	private View headerView;
	private int headerHeight;

	private AdapterView<?> adapterView;
	private GestureDetector gestureDetector;
	/**
	 * Raw X of the first event of the gesture that was last classified; a different e1 X triggers
	 * a new classification.
	 */
	private float lastRawX;
	/**
	 * 1 marks a mainly horizontal gesture, which never pulls the header, 2 a mainly vertical one,
	 * and 0 means no scroll yet.
	 */
	private byte direction;
	/**
	 * Current downward shift of all children in pixels; onLayout applies it so that a re-layout
	 * keeps the header where the drag left it.
	 */
	private int offset;

	public PullRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadStrings();
		gestureDetector = new GestureDetector(getContext(), this);
		initHeaderView();
		initAnimations();
		setState(STATE_NORMAL);
	}

	public void reset() {
		adapterView = null;
		flipUpAnimation = null;
		headerView = null;
		gestureDetector = null;
		refreshListener = null;
	}

	private void loadStrings() {
		pullText = getContext()
				.getString(
						ResourceIds.getStringId(getContext(),
								"drateno_pull_refresh_pullrefresh"));
		releaseText = getContext()
				.getString(
						ResourceIds.getStringId(getContext(),
								"drateno_pull_refresh_loosenfresh"));
		loadingText = getContext().getString(
				ResourceIds
						.getStringId(getContext(), "drateno_pull_refresh_loading"));
		updateAtText = getContext()
				.getString(
						ResourceIds.getStringId(getContext(),
								"drateno_pull_refresh_updateat"));
	}

	private void initHeaderView() {
		View mOverView = inflate(getContext(), ResourceIds.getLayoutId(
				getContext(), "drateno_pull_refreshview_head"), null);
		headerView = mOverView;

		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(mOverView, params);

		arrowImage = (ImageView) mOverView.findViewById(ResourceIds.getIdId(getContext(),
				"drateno_pull_refreshview_image"));
		progressBar = (ProgressBar) mOverView.findViewById(ResourceIds.getIdId(
				getContext(), "drateno_pull_refreshview_progress"));
		statusText = (TextView) mOverView.findViewById(ResourceIds.getIdId(getContext(),
				"drateno_pull_refreshview_text"));
		timeText = (TextView) mOverView.findViewById(ResourceIds.getIdId(getContext(),
				"drateno_pull_refreshview_time"));
	}

	boolean touching = false;
	int scrollDistance = 0;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touching = true;
			scrollDistance = 0;
			downY = (int) ev.getRawY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP
				|| ev.getAction() == MotionEvent.ACTION_CANCEL) {
			touching = false;
			// On finger up, a pull past the threshold starts a refresh and a shorter pull springs
			// back; NORMAL and REFRESHING leave the header as it is.
			if (state == STATE_RELEASE) {
				startRefresh();
			}else if( state== STATE_PULL) {
				restoreHeader();
			}
		}
		// When onScroll consumed the move, the event is rewritten to ACTION_CANCEL before children
		// see it, so the list drops its own scroll or pressed state while the header is dragged.
		boolean bool = gestureDetector.onTouchEvent(ev);
		if (bool){
			ev.setAction(MotionEvent.ACTION_CANCEL);
			return super.dispatchTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (state != STATE_REFRESHING) {
			// e1 is the same down event for every onScroll of one gesture, so its raw X changes
			// only when a new gesture begins; ties between vertical and horizontal distance count
			// as vertical.
			if (Math.abs(e1.getRawX() - lastRawX) > 0.0000001) {
				lastRawX = e1.getRawX();
				float disx = e2.getRawX() - e1.getRawX();
				float disy = e2.getRawY() - e1.getRawY();
				if (Math.abs(disy) >= Math.abs(disx)) {
					direction = 2;
				} else {
					direction = 1;
				}
			}
			// Pull only if the gesture is not horizontal and either there is no list or it is
			// empty, or its first item is at position 0 with its top at or below the list top. In
			// that last case the list must also already be moved down or the finger must not be
			// moving up, since distanceY > 0 means upward movement.
			if (direction != 1
					&& (adapterView == null
							|| adapterView.getChildAt(0) == null
							|| (adapterView.getFirstVisiblePosition() == 0
									&& (adapterView.getFirstVisiblePosition() != 0
											|| adapterView.getChildAt(0) == null || adapterView
											.getChildAt(0).getTop() >= 0) && (adapterView
									.getTop() > 0 || !(distanceY > 0))))) {
				// Children move at 1/2.2 of finger travel, so a 220 px drag below downY shifts
				// them by 100 px, and a drag above downY gives a negative shift.
				int dis = (int) ((e2.getRawY() - downY) / 2.2);
				offsetChildren(dis);
				// The header starts at -headerHeight, so its top passes 0 only once the shift
				// exceeds its height; with a 120 px header that needs about 266 px of finger
				// travel.
				if (headerView != null && headerView.getTop() > 0) {
					// 准备释放
					setState(STATE_RELEASE);
				} else {
					// 下拉状态
					setState(STATE_PULL);
				}
				return true; // 表示已经完成触摸事件，不再处理
			}
		}
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Places each child at x=0 with its measured size, shifted by offset, with the header set
		// its own height above the top so that it is hidden at offset 0. The unshifted bounds
		// replace each child's tag for offsetChildren, and the last AdapterView child found
		// becomes adapterView.
		int len = getChildCount();
		for (int i = 0; i < len; i++) {
			View view = getChildAt(i);
			int width = view.getMeasuredWidth();
			int height = view.getMeasuredHeight();
			int _top = 0;

			if (headerView != null && headerView == view) {
				headerHeight = height;
				_top -= height;
			} else if (view instanceof AdapterView<?>) {
				adapterView = (AdapterView<?>) view;
			}
			view.layout(0, offset + _top, width,
					offset + _top + height);
			view.setTag(new Bounds(0, width, _top, _top + height));
		}
	}

	/**
	 * A child's position at zero offset; right equals the width because every child is laid out
	 * from x=0.
	 */
	class Bounds {
		int left;
		int right;
		int top;
		int bottom;

		Bounds(int l, int r, int t, int b) {
			left = l;
			right = r;
			top = t;
			bottom = b;
		}
	}

	/**
	 * 处于下拉刷新的状态,下拉头部回滚的过程中
	 */
	private final static int STATE_PULL = 2;

	/**
	 * 处于释放刷新的状态,表示松开手后结果
	 */
	private final static int STATE_RELEASE = 1;

	/**
	 * 正常状态
	 */
	private final static int STATE_NORMAL = 3;

	/**
	 * 处于刷新过程中
	 */
	private final static int STATE_REFRESHING = 4;

	/**
	 * Holds one of the STATE_ values, and is 0 until the constructor calls setState(STATE_NORMAL).
	 */
	private int state;

	/**
	 * RELEASE and PULL change the visuals only when coming from the other of the two, so repeated
	 * onScroll calls in the same state do not restart the flip animation. The first move from
	 * NORMAL to PULL keeps the NORMAL visuals, which already show the pull text.
	 */
	private void setState(int state) {
		switch (state) {
		case STATE_RELEASE:
			if (this.state == STATE_PULL) {
				arrowImage.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				arrowImage.clearAnimation();
				arrowImage.startAnimation(flipUpAnimation);

				setStatusText(releaseText);
			}

			break;
		case STATE_PULL:
			if (this.state == STATE_RELEASE) {
				arrowImage.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				arrowImage.clearAnimation();
				arrowImage.startAnimation(flipDownAnimation);
				setStatusText(pullText);
			}
			break;
		case STATE_REFRESHING:
			progressBar.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.INVISIBLE);
			setStatusText(loadingText);
			break;
		case STATE_NORMAL:
			// Resetting offset here makes the next layout pass draw children unshifted.
			offset = 0;
			arrowImage.setImageResource(ResourceIds.getDrawableId(getContext(),
					"drateno_pull_refreshview_arrow"));

			arrowImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			setStatusText(pullText);
			break;
		}

		this.state = state;
	}

	private void restoreHeader() {
		setState(STATE_NORMAL);
		offsetChildren(0);
	}

	private void startRefresh() {
		setState(STATE_REFRESHING);
		// Shifting by exactly headerHeight keeps the whole header visible at the top during the
		// refresh.
		offsetChildren(headerHeight);
		if (refreshListener != null) {
			refreshListener.onRefresh();
		} else {
			// With no listener the refresh finishes at once, returning to NORMAL and stamping the
			// current time.
			onRefreshComplete(false, System.currentTimeMillis(), "");
		}
	}

	/**
	 * Starts a refresh without a drag, whatever the current state is.
	 */
	public void refresh() {
		startRefresh();
	}

	/**
	 * Moves each child vertically by dis from its stored unshifted bounds; a child without a tag
	 * uses its current position as the base instead.
	 */
	private void offsetChildren(int dis) {
		offset = dis;
		int len = getChildCount();

		for (int i = 0; i < len; i++) {
			View view = getChildAt(i);
			Bounds lrtb = (Bounds) view.getTag();

			if (view.getTag() == null) {
				Bounds lrtb_new = new Bounds(view.getLeft(), view.getLeft()
						+ view.getWidth(), view.getTop(), view.getTop()
						+ view.getHeight());
				view.layout(lrtb_new.left, lrtb_new.top + dis, lrtb_new.right,
						lrtb_new.bottom + dis);
			} else {
				view.layout(lrtb.left, lrtb.top + dis, lrtb.right, lrtb.bottom
						+ dis);
			}
		}
		invalidate();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	private void initAnimations() {
		// Rotates about the arrow's centre over 150 ms, and fillAfter keeps the final angle until
		// the reverse animation or clearAnimation runs.
		flipUpAnimation = new RotateAnimation(0, 180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setInterpolator(new LinearInterpolator());
		flipUpAnimation.setDuration(150);
		flipUpAnimation.setFillAfter(true);

		flipDownAnimation = new RotateAnimation(180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setInterpolator(new LinearInterpolator());
		flipDownAnimation.setDuration(150);
		flipDownAnimation.setFillAfter(true);
	}

	private void setStatusText(String str) {
		statusText.setText(str);
	}

	public void onRefreshComplete(boolean isSuccess, long time, String message) {
		setLastUpdateTime(time);
		// State 0 means setState has never run, and in NORMAL nothing is shifted, so in both cases
		// only the time text changes.
		if (state == 0 || state == STATE_NORMAL) {
			return;
		}
		restoreHeader();
	}

	public void completeRefreshNow() {
		onRefreshComplete(true, System.currentTimeMillis(), null);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		mLastUpdateTime = lastUpdateTime;
		// A time of 0 blanks the label; any other value shows updateAtText followed by two-digit
		// month/day and 24-hour time, in the default time zone.
		if (mLastUpdateTime == 0) {
			timeText.setText("");
		} else {
			java.text.SimpleDateFormat sf = new java.text.SimpleDateFormat(
					"MM/dd HH:mm");
			String str = sf.format(new Date(mLastUpdateTime));
			timeText.setText(updateAtText + str);
		}
		timeText.invalidate();
	}
}
