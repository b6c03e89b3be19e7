package com.drateno.kryptanium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

import com.share.android.res.ResourceIds;

/** The community frame's handle as a finger and the display use it; Robolectric draws no frames. */
public class FrameHandle {
	/** A finger on a handle, then the frames that play the switcher's animations. */
	public static void tap(View handle) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at one point and one time make a tap, not a drag or a long press.
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		playAnimation((Activity) handle.getContext());
	}

	/** The first and the last frame of the switcher's animations. */
	public static void playAnimation(Activity activity) {
		ViewAnimator switcher = (ViewAnimator) activity.getWindow().getDecorView()
				.findViewById(ResourceIds.getIdId(activity, "drateno_yoping_slidingdrawer"));
		// Both animations are played, since either may hold end work that the switch needs.
		for (Animation animation : new Animation[] {switcher.getInAnimation(), switcher.getOutAnimation()}) {
			long now = AnimationUtils.currentAnimationTimeMillis();
			animation.getTransformation(now, new Transformation());
			// Past the end by 1 ms, so each animation counts as ended; a 300 ms animation is read
			// at now + 301.
			animation.getTransformation(now + animation.getDuration() + 1, new Transformation());
		}
		// Runs what the ended animations posted.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
