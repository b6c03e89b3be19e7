/*
 * Shows every adapter item as a child laid side by side from x 0, without recycling, and scrolls
 * by moving scrollX between 0 and maxScroll. onLayout builds all children when none exist and
 * places them; the data observer removes them so the next layout rebuilds. Touches go to the
 * children first, then to a GestureDetector that drags, flings through the OverScroller advanced
 * in computeScroll, and turns taps no child took into item clicks.
 */
package com.drateno.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A list laid out left to right that scrolls sideways. Every item of the adapter is a child,
 * placed one after the other; scrolling moves the view's scrollX.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	/**
	 * Off, no HorizontalListView takes touches; it comes on again when one is attached to a window
	 * (the page that turned it off is left and later shown again).
	 */
	private static boolean touchEnabled = true;

	private ListAdapter adapter;
	/**
	 * -1 means no request; onLayout applies an in-range position by scrolling to that child's left
	 * edge, then resets it.
	 */
	private int pendingSelection = -1;
	/**
	 * Set once the detector reports a drag and reset on each down; while true,
	 * onInterceptTouchEvent takes the rest of the gesture from the children.
	 */
	private boolean scrolling;
	/**
	 * True only when the down reached this view's own onTouchEvent, meaning no child consumed it.
	 */
	private boolean ownDown;
	private final OverScroller scroller;
	private final GestureDetector gestureDetector;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			removeAllViewsInLayout();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new OverScroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrolling = true;
				// distanceX is the last x minus the new x, so a leftward drag raises scrollX: at
				// scrollX 100 a 30 pixel move left scrolls to 130, then clamped.
				scrollTo(clamp(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a leftward fling has negative velocity but must
				// raise scrollX; the fling stays within 0..maxScroll.
				scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScroll(), 0, 0);
				postInvalidateOnAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A tap that a child took (a clickable view in the item) is not an item click.
				if (!ownDown) {
					return false;
				}
				// Tap x is moved into content coordinates: at scrollX 300 a tap at 50 is x 350 and
				// hits a child spanning 320 to 420; child index equals adapter position since
				// items are added in order.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						performItemClick(child, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	public static void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		touchEnabled = true;
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		scrollTo(0, 0);
		observer.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		pendingSelection = position;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		// Children are built only when none exist, all at once with no convert view; later layouts
		// just re-place them.
		if (getChildCount() == 0) {
			for (int i = 0; i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				addViewInLayout(child, -1, params != null ? params : generateDefaultLayoutParams(), true);
			}
		}
		int x = 0;
		int height = bottom - top;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// Positive layout sizes are exact; other widths are unspecified so a child takes its
			// own width, and other heights are capped at this view's height.
			child.measure(params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
							: MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		if (pendingSelection >= 0 && pendingSelection < getChildCount()) {
			scrollTo(clamp(getChildAt(pendingSelection).getLeft()), 0);
			pendingSelection = -1;
		} else {
			scrollTo(clamp(getScrollX()), 0);
		}
	}

	private int maxScroll() {
		int count = getChildCount();
		// E.g. five children 200 wide in a 480 wide view give 1000 minus 480, so 520; content
		// narrower than the view gives 0.
		return count == 0 ? 0 : Math.max(0, getChildAt(count - 1).getRight() - getWidth());
	}

	private int clamp(int x) {
		return Math.max(0, Math.min(x, maxScroll()));
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(clamp(scroller.getCurrX()), 0);
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!touchEnabled) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			scrolling = false;
			ownDown = false;
		}
		super.dispatchTouchEvent(ev);
		gestureDetector.onTouchEvent(ev);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once the finger drags sideways the list takes the gesture from its items.
		return scrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A down only arrives here when no child took it, which lets ownDown tell a tap on the
		// list from one on a clickable item view.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			ownDown = true;
		}
		return true;
	}
}
