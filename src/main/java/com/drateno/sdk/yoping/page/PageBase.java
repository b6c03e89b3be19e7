/*
 * Base for pages. It supplies empty show, hide, destroy and resume hooks and animation factories
 * that return null, all for subclasses to override. It also holds a visibility flag that starts
 * true and that only markHidden changes.
 */
package com.drateno.sdk.yoping.page;

import android.view.animation.Animation;

public abstract class PageBase {

    private boolean isVisible = true;

    protected boolean isSubPage;

    protected void onShow() {
    }

    protected void onHide() {

    }

    protected void onDestroyPage() {

    }

    protected void onResumePage() {

    }

    protected Animation createExitAnimation() {
        return null;
    }

    public void markHidden() {
        isVisible = false;
    }

    public boolean isShown() {
        return isVisible;
    }

    /**
     * Delegates to createShowAnimation, so overriding that factory also changes what this returns.
     */
    public Animation getShowAnimation() {
        return createShowAnimation();
    }

    public Animation createShowAnimation() {
        return null;
    }

    public Animation createHideAnimation() {
        return null;
    }

    public void onShowAnimationEnd(Animation anim) {

    }

    public void onHideAnimationEnd(Animation anim) {

    }

}
