/*
 * Adds paging to a community page. bindAdapterView wraps an AdapterView in a PaginationHelper,
 * whose listener asks for more data and updates footerShown. Subclasses implement loadData to
 * fetch the current page and report the result through onDataLoaded. Page number, last request
 * time and reset all go through the helper's PageInfo, so before binding (or after release) they
 * fall back to 0, 0 or null. A lazily built footer shows a loading or failed-retry state, and
 * tapping it asks the helper to refresh.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.yoping.responseparse.Pagination;
import com.drateno.sdk.yoping.ui.PaginationHelper;
import com.drateno.sdk.yoping.ui.WaitDialog;

public abstract class PaginatedListPage extends CommunityPage {

    protected PaginationHelper pageController;

    protected boolean footerShown;

    protected WaitDialog loadingHelper;

    private View footerView;

    public PaginatedListPage(boolean isSubPage) {
        super(isSubPage);
    }

    @Override
    public void onDisplayChanged(boolean isDisplayed) {
        super.onDisplayChanged(isDisplayed);
    }


    protected abstract void loadData();

    protected abstract boolean shouldShowFooter();

    protected abstract boolean shouldHideFooter();

    /**
     * Page 0 and any negative number count as first, and getCurrentPage returns 0 when no helper
     * is bound, so an unbound page always looks like the first.
     */
    protected boolean isFirstPage(int page) {
        return page <= 0;
    }

    protected void bindAdapterView(AdapterView adapterView) {
        pageController = new PaginationHelper(adapterView, new PaginationHelper.PaginationListener() {

            @Override
            public void onLoadMore() {
                loadMore();
            }

            // The subclass hooks decide whether the flag flips: it can only become true while more
            // items remain, and only become false once all are loaded.
            @Override
            public void onLoadFinished(boolean isAllItems) {
                if (!isAllItems) {// more items remain to be loaded

                    if (!footerShown) {
                        if (shouldShowFooter()) {
                            footerShown = true;
                        }
                    }

                } else {// every item has been loaded
                    if (footerShown) {
                        if (shouldHideFooter()) {
                            footerShown = false;
                        }
                    }
                }
            }
        });
    }

    /**
     * Resets the helper's page info before loading, so loadData sees page 0 again; with no helper
     * bound it just loads.
     */
    protected void refreshData() {
        if (pageController != null) {
            pageController.getPageInfo().reset();
        }
        loadData();
    }

    /**
     * The footer is shown before fetching so the next page's progress is visible at the list
     * bottom; the base showFooter does nothing.
     */
    protected void loadMore() {
        showFooter();
        loadData();
    }

    protected void showFooter() {

    }

    protected int getCurrentPage() {
        return pageController != null ? pageController.getPageInfo()
                .getPageCount() : 0;
    }

    protected PaginationHelper.PageInfo getPageInfo() {
        return pageController != null ? pageController.getPageInfo() : null;
    }

    protected long getPreRequestTime() {
        return pageController != null ? pageController.getPageInfo()
                .getLastRequestTime() : 0L;
    }

    protected void resetPage() {
        if (pageController != null) {
            pageController.getPageInfo().reset();
        }
    }

    /**
     * Failure puts the footer into its retry state. On success, a first page (judged from the page
     * count before onPageLoaded records this result) resets the footer to loading, and the helper
     * is marked successful. The helper always receives the result, including a null pagination on
     * failure.
     */
    protected void onDataLoaded(Pagination paginationBase, boolean isFailed, int pageSize) {
        if (isFailed) {
            showFooterFailed();
        } else {
            if (isFirstPage(getCurrentPage())) {
                showFooterLoading();
            }

            if (pageController != null) {
                pageController.setLoadSuccess(!isFailed);
            }
        }

        if (pageController != null) {
            pageController.onPageLoaded(paginationBase, pageSize);
        }
    }

    public void setPageInfo(PaginationHelper.PageInfo pageinfo) {
        pageController.setPageInfo(pageinfo);
    }

    protected PaginationHelper.PageInfo getLoaderPageInfo() {
        return pageController.newPageInfo();
    }

    protected PaginationHelper getPageController() {
        return pageController;
    }

    /**
     * One WaitDialog is reused until hideLoading dismisses and drops it; the next call then builds
     * a new one.
     */
    public void showLoading() {
        if (loadingHelper == null) {
            loadingHelper = new WaitDialog();
        }
        loadingHelper.showIn(getPageView());
    }

    public void hideLoading() {
        if (loadingHelper != null) {
            loadingHelper.dismiss();
            loadingHelper = null;
        }
    }

    @Override
    protected void onPageClosed() {
        super.onPageClosed();
    }

    /**
     * The footer's anonymous listener holds a reference to this page, so it is cleared along with
     * the view. The helper is released and nulled, after which the page getters return their
     * fallbacks.
     */
    @Override
    protected void releaseViews() {
        super.releaseViews();

        if (pageController != null) {
            pageController.release();
            pageController = null;
        }
        if (footerView != null) {
            footerView.setOnClickListener(null);
            footerView = null;
        }

        loadingHelper = null;
    }

    /**
     * Built once. The field is assigned before showFooterLoading runs, because that method calls
     * getFooterView again and would otherwise build another footer. A tap only acts while a helper
     * is bound: it switches the footer back to loading and asks the helper to refresh.
     */
    protected View getFooterView() {
        if (footerView == null) {
            footerView = createFooterView();
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PaginatedListPage.this.pageController != null) {
                        showFooterLoading();
                        PaginatedListPage.this.pageController.refresh();
                    }
                }
            });

            showFooterLoading();
        }

        return footerView;
    }

    /**
     * Inflates the footer layout with no parent, so the caller decides where it is attached.
     */
    protected View createFooterView() {
        Activity mActivity = CommunityPage.getActivity();
        return mActivity
                .getLayoutInflater()
                .inflate(ResourceIds.getLayoutId(mActivity, "drateno_community_adapterview_footer"), null);
    }

    /**
     * Both footer states look up the progress bar and text by resource name and skip whichever one
     * the layout lacks; this state shows the bar and the loading string.
     */
    protected void showFooterLoading() {
        Activity mActivity = CommunityPage.getActivity();
        View footerView = getFooterView();
        View progress = footerView.findViewById(ResourceIds.getIdId(mActivity,
                "drateno_community_footerview_progressbar"));
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }

        TextView text = (TextView) footerView
                .findViewById(ResourceIds.getIdId(mActivity, "drateno_community_footerview_text"));
        String textValue = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_loading"));
        if (text != null) {
            text.setText(textValue);
        }
    }

    /**
     * Hides the bar but keeps its space (INVISIBLE) and shows the failed-retry string, which pairs
     * with the footer's tap-to-refresh.
     */
    protected void showFooterFailed() {
        Activity mActivity = CommunityPage.getActivity();
        View footerView = getFooterView();
        View progress = footerView
                .findViewById(ResourceIds.getIdId(mActivity, "drateno_community_footerview_progressbar"));
        if (progress != null) {
            progress.setVisibility(View.INVISIBLE);
        }

        TextView text = (TextView) footerView
                .findViewById(ResourceIds.getIdId(mActivity, "drateno_community_footerview_text"));
        String textValue = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_load_failed_retry"));
        if (text != null) {
            text.setText(textValue);
        }
    }

}
