/*
 * Fades a page in from 30% to full opacity and out from full to 30%, each linearly over 150 ms.
 * The constructor hands both animations to the superclass hooks.
 */
package com.drateno.sdk.yoping.page;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

public abstract class FadePage extends CommunityPage {

	public FadePage(boolean isSubPage) {
		super(isSubPage);
		onShowAnimationEnd(createEnterAnimation());
		onHideAnimationEnd(createExitAnimation());
	}

	@Override
	protected Animation createEnterAnimation() {
		AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(150);
		return animation;
	}

	@Override
	protected Animation createExitAnimation() {
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.3f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(150);
		return animation;
	}

}
