/*
 * Base for the community UI's pages. Each page builds its own view tree in the constructor: a
 * full-size clickable FrameLayout whose background depends on orientation, with a title bar above
 * the content for sub pages. A page registers with PageStack when it is created and unregisters
 * when it closes. goToPage attaches the next page's view to the same parent and links that page
 * back to this one, so closing it later restores this page. The first attach runs the subclass's
 * init() once, and after close() the views are released and getPageView returns null.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.Yodo1Community;
import com.drateno.sdk.yoping.listener2.CompleteListener;
import com.drateno.util.Logger;
import com.drateno.widget.TouchFeedbackListener;

public abstract class CommunityPage extends PageBase {

    private FrameLayout rootFrame;
    /**
     * Set on the first attach and never cleared, so init() runs at most once per page instance.
     */
    private boolean attached;//是否attach过
    /**
     * True from the start to the end of an animation driven by the listener from
     * createAnimationListener; subclasses can read it.
     */
    protected boolean animating;
    /**
     * Set by buildPageView; setTitleBarInfo builds the view first while this is still false.
     */
    private boolean initialized;

    private ViewGroup pageContainer;
    private boolean closed;
    /**
     * Page that opened this one through goToPage; close() restores it unless it is already closed.
     */
    protected CommunityPage previousPage;
    private TitleBarInfo titleBarInfo;
    private View titleBarView;
    private CompleteListener pageListener;
    /**
     * While false, goToPage always takes its direct view-swap path, whatever its animation
     * argument is.
     */
    private static boolean animationEnabled = false;

    private int padding = 20;

    /**
     * The order matters: the page is registered first, then its view and title bar are built, then
     * the back button is bound, and onInitialize runs last. createView runs inside this super
     * constructor, before any subclass field initializers have run.
     */
    public CommunityPage(boolean isSuPage) {
        super();
        PageStack.register(this);
        isSubPage = isSuPage;
        buildPageView();
        if (isSuPage) {
            addDefaultBackButton();
        }

        onInitialize();
    }

    /**
     * Returns null when YoSDKManage has no instance, and the view-building methods below
     * dereference the result without checking, so the SDK must hold an Activity context before any
     * page is created.
     */
    public static Activity getActivity() {
        YoSDKManage yosdk = YoSDKManage.getInstance();
        return (yosdk != null ? (Activity) yosdk.getContext() : null);
    }

    /**
     * Hook that runs at the end of the constructor, after the view tree and back button exist but
     * before the first attach, which is when init() runs.
     */
    protected void onInitialize() {
    }

    public void onDisplayed() {
        Log.v(getClass().getSimpleName() + "(" + hashCode() + ")", "onDisplayed");
    }

    public void onDisplayChanged(boolean displayed) {
        // sub-class can override
    }

    /**
     * Calls the completion listener if one is set; after releaseViews clears it, this does
     * nothing.
     */
    protected void notifySuccess() {
        if (pageListener != null) pageListener.onComplete();
    }

    public void goToPage(CommunityPage nextPage) {
        goToPage(nextPage, true);
    }

    /**
     * The next page's view is added to the parent that currently holds this page's view, so both
     * end up stacked in the same container.
     */
    public void goToPage(CommunityPage nextPage, boolean animation) {
        Log.v(getClass().getSimpleName() + "(" + hashCode() + ")", "goNextPage(" + nextPage.getClass().getSimpleName() + ")");
        if (!animation || !animationEnabled) {
            View next = nextPage.getPageView();
            ViewGroup root = (ViewGroup) getPageView().getParent();
            // Android throws if a view that already has a parent is added again, so a view already
            // in the container is removed first; re-adding it also puts it on top.
            if (-1 != root.indexOfChild(next)) {
                root.removeView(nextPage.getPageView());
            }
            // Links back before attaching, so that closing nextPage restores this page.
            nextPage.setPreviousPage(this);
            nextPage.addToContainer((ViewGroup) getPageView().getParent());
            // onShow only starts an animation when the page reports itself shown and a show
            // animation exists.
            if (animation) {
                nextPage.onShow();
            }
        }
    }

    /**
     * With isFrame true, the full-screen frame background replaces the orientation background set
     * in buildPageView. On the first attach, init() runs before onDisplayChanged(true). Later
     * attaches only call onDisplayChanged(true), so init() must not depend on being called again.
     */
    public void attachTo(ViewGroup frame, boolean isFrame) {
        ViewGroup page = getPageView();
        if (isFrame) {
            Activity mActivity = getActivity();
            page.setBackgroundResource(ResourceIds.getDrawableId(mActivity, "drateno_community_frame_fullscreen_bg"));

        }
        frame.addView(page);
        onDisplayed();// 每次addToContainer就回调一次
        if (!attached) {
            attached = true;
            onFirstShow();
        } else {
            onDisplayChanged(true);
        }
    }

    private void onFirstShow() {
        init();
        onDisplayChanged(true);
    }

    public void addToContainer(ViewGroup frame) {
        attachTo(frame, false);
    }

    protected abstract void init();

    public boolean isClosed() {
        return closed;
    }

    /**
     * Repeated calls do nothing, because closed is checked first.
     */
    public void close() {
        Logger.debug("KryptaniumPage", "page closed: type=" + getClass().getSimpleName() + ", hash=" + this.hashCode());
        if (!closed) {
            PageStack.unregister(this);
            final View view = getPageView();
            // When no hide animation applies, the view is detached at once, and
            // onDisplayChanged(false) fires through removeFromParent.
            if (isShown() && createHideAnimation() != null) {
                createHideAnimation().setAnimationListener(createAnimationListener(view));
                onHide();
            } else {
                removeFromParent();
            }
            onPageClosed();
            // The previous page gets onRestored and then onDisplayed, but only while it is still
            // open. This must happen before releaseViews, which nulls previousPage.
            if (previousPage != null && !previousPage.isClosed()) {
                previousPage.onRestored();
                previousPage.onDisplayed();
            }
            // closed is set last, so getPageView still returns the view to everything above,
            // including subclass releaseViews overrides.
            releaseViews();
            closed = true;
        }
    }

    /**
     * INVISIBLE keeps the page's layout space while the hide animation, if any, runs.
     */
    public void hide() {
        ViewGroup view = getPageView();
        if (view != null) {
            getPageView().setVisibility(View.INVISIBLE);
            onHide();
        }
    }

    public void show() {
        ViewGroup view = getPageView();
        if (view != null) {
            getPageView().setVisibility(View.VISIBLE);
            onShow();
        }
    }

    protected void onPageClosed() {
        // sub-class can override
    }

    /**
     * Drops the view and listener references. Subclasses override it to null their own views and
     * must call super.
     */
    protected void releaseViews() {
        rootFrame = null;
        titleBarInfo = null;
        titleBarView = null;
        pageContainer = null;
        previousPage = null;
        pageListener = null;
    }

    protected void onRestored() {
        // sub-class can override
    }

    /**
     * The page must currently have a parent, because the cast parent is dereferenced. Listeners
     * are told through onDisplayChanged(false).
     */
    public void removeFromParent() {
        View page = getPageView();
        ((ViewGroup) page.getParent()).removeView(page);
        onDisplayChanged(false);
    }

    private void setPreviousPage(CommunityPage page) {
        previousPage = page;
    }

    /**
     * buildPageView ignores the returned view, so implementations must add their content to the
     * given frame themselves, as inflating with a non-null parent does.
     */
    protected abstract View createView(ViewGroup frame);

    /**
     * With a non-null parent, LayoutInflater attaches the inflated layout to it and returns the
     * parent rather than the new root.
     */
    protected View inflateLayout(int layout, ViewGroup parent) {
        Activity mContext = getActivity();
        return mContext.getLayoutInflater().inflate(layout, parent);
    }

    protected View inflateLayoutByName(String layoutName, ViewGroup parent) {
        Activity mContext = getActivity();
        int layoutID = UIUtils.getLayoutId(mContext, layoutName);
        return inflateLayout(layoutID, parent);
    }

    /**
     * Returns null once the page is closed. If the container was released while the page is still
     * open, the view and the back button are rebuilt before returning.
     */
    public ViewGroup getPageView() {
        if (isClosed()) {
            return null;
        }
        if (pageContainer == null) {
            buildPageView();
            addDefaultBackButton();
        }
        return pageContainer;
    }

    /**
     * In portrait the portrait padding background is used. Otherwise Yodo1Community.orientation
     * picks between the left and right variants: ORIENTATION_LANDSCAPE selects left, and any other
     * value selects right.
     */
    private void buildPageView() {
        Activity mActivity = getActivity();

        rootFrame = new FrameLayout(mActivity);
        rootFrame.setClickable(true);
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            rootFrame.setBackgroundResource(ResourceIds.getDrawableId(mActivity, "drateno_community_frame_contex_padding_port"));
        } else {
            if (Yodo1Community.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rootFrame.setBackgroundResource(ResourceIds.getDrawableId(mActivity, "drateno_community_frame_contex_padding_left"));
            } else {
                rootFrame.setBackgroundResource(ResourceIds.getDrawableId(mActivity, "drateno_community_frame_contex_padding_right"));
            }
        }
        rootFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Sub pages stack the title bar above the subclass content in a vertical LinearLayout,
        // while top-level pages put their content straight into the frame.
        if (isSubPage) {
            LinearLayout root = new LinearLayout(getActivity());
            root.setLayoutParams(new LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
            root.setOrientation(LinearLayout.VERTICAL);
            titleBarView = createTitleBar();
            root.addView(titleBarView);
            createView(root);

            rootFrame.addView(root);
        } else {
            createView(rootFrame);
        }

        rootFrame.invalidate();
        pageContainer = rootFrame;
        initialized = true;
    }

    /**
     * Slides the page in from one parent-width to the right to its resting spot over 250 ms,
     * slowing toward the end.
     */
    protected Animation createEnterAnimation() {
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        translateAnimation.setDuration(250);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        return translateAnimation;
    }

    @Override
    protected Animation createExitAnimation() {
        // The reverse of the enter animation: slides from its resting spot to one parent-width
        // right over 250 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        translateAnimation.setDuration(250);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        return translateAnimation;
    }

    /**
     * Does nothing unless the page reports itself shown and a show animation exists.
     */
    @Override
    public void onShow() {
        if (isShown()) {
            if (createShowAnimation() != null) {
                getPageView().startAnimation(createShowAnimation());
            }
        }
    }

    @Override
    public void onHide() {
        if (isShown()) {
            if (createHideAnimation() != null) {
                getPageView().startAnimation(createHideAnimation());
            }
        }
    }

    @Override
    public void onResumePage() {
        // Stops any running show or hide animation on the page view.
        getPageView().clearAnimation();
    }

    /**
     * The listener clears animating and detaches the given view when the animation ends.
     */
    private Animation.AnimationListener createAnimationListener(final View view) {
        Animation.AnimationListener mListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                // The view may already have been detached elsewhere; removeFromParent would fail
                // on a null parent, so this check guards it.
                if (view.getParent() != null) {
                    removeFromParent();
                }
            }
        };
        return mListener;
    }

    private View createTitleBar() {
        Activity mActivity = getActivity();
        int titlebarview = ResourceIds.getLayoutId(mActivity, "drateno_yoping_layout_titlebar");
        // Inflated without a parent, so nothing attaches it until buildPageView adds it to the
        // vertical layout.
        return mActivity.getLayoutInflater().inflate(titlebarview, null);
    }

    /**
     * Only sub pages get the back button; it closes the page on click.
     */
    private void addDefaultBackButton() {
        if (isSubPage) {
            TitleBarInfo info = new TitleBarInfo();
            info.leftIcon = ResourceIds.getDrawableId(getActivity(), "drateno_community_titlebar_button_back_n");
            info.leftClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            };
            setTitleBarInfo(info);
        }
    }

    public TitleBarInfo getTitleBarInfo() {
        return titleBarInfo;
    }

    /**
     * Ignored for top-level pages and for null. If the view was never built, it is built first so
     * the title bar exists to receive the values.
     */
    public void setTitleBarInfo(TitleBarInfo title) {
        if (isSubPage && null != title) {
            if (!initialized) {
                buildPageView();
            }
            this.titleBarInfo = title;
            applyTitleBar(title);
        }
    }

    /**
     * The same rules apply to each side button. It is hidden (INVISIBLE, keeping its space) when
     * it has neither a positive icon id nor non-empty text. Otherwise it shows the icon as
     * background and the text, and a listener also adds touch feedback. The title is only written
     * when non-empty, so an empty title keeps the previous text.
     */
    private void applyTitleBar(TitleBarInfo title) {
        if (titleBarView != null) {
            Activity mActivity = getActivity();

            TextView leftButton = (TextView) titleBarView.findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_titlebar_left"));
            TextView rightButton = (TextView) titleBarView.findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_titlebar_right"));
            TextView titleView = (TextView) titleBarView.findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_titlebar_title"));

            if (title.leftIcon <= 0 && (title.leftText == null || title.leftText.length() == 0)) {
                leftButton.setVisibility(View.INVISIBLE);
            } else {
                leftButton.setVisibility(View.VISIBLE);
                if (title.leftIcon > 0) {
                    leftButton.setBackgroundResource(title.leftIcon);
                }
                if (title.leftText != null && title.leftText.length() > 0) {
                    leftButton.setText(title.leftText);
                }
                if (title.leftClickListener != null) {
                    leftButton.setOnClickListener(title.leftClickListener);
                    leftButton.setOnTouchListener(new TouchFeedbackListener());
                }
            }
            if (title.rightIcon <= 0 && (title.rightText == null || title.rightText.length() == 0)) {
                rightButton.setVisibility(View.INVISIBLE);
            } else {
                rightButton.setVisibility(View.VISIBLE);
                if (title.rightIcon > 0) {
                    rightButton.setBackgroundResource(title.rightIcon);
                }
                if (title.rightText != null && title.rightText.length() > 0) {
                    rightButton.setText(title.rightText);
                }
                if (title.rightClickListener != null) {
                    rightButton.setOnClickListener(title.rightClickListener);
                    rightButton.setOnTouchListener(new TouchFeedbackListener());
                }
            }
            if (title.titleText != null && title.titleText.length() > 0) {
                titleView.setText(title.titleText);
            }
        }
    }

    public View getTitleBarView() {
        return titleBarView;
    }

    /**
     * Title bar settings. An icon is a drawable resource id, and 0 or a negative value means none.
     * Empty or null texts and null listeners leave that part unchanged.
     */
    class TitleBarInfo {
        int leftIcon;
        int rightIcon;
        String leftText;
        String rightText;
        String titleText;
        View.OnClickListener leftClickListener;
        View.OnClickListener rightClickListener;
    }
}
