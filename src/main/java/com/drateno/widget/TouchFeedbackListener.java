package com.drateno.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a view while it is pressed. Returns false so that the view's click still fires.
 */
public class TouchFeedbackListener implements View.OnTouchListener {

	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			v.setAlpha(0.5f);
		} else if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_OUTSIDE
				|| action == MotionEvent.ACTION_CANCEL) {
			v.setAlpha(1f);
		}
		return false;
	}
}
