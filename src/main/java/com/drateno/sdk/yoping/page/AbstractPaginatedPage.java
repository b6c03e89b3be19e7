/*
 * Base for list pages that load data page by page. A subclass calls bindAdapterView, and the
 * PaginationHelper created there calls back into loadNextPage, which runs the onLoadStart hook and
 * then the subclass's loadData. When a request returns, the subclass reports it through
 * onPageLoaded, which updates the footer and hands the result to the helper. The isLoadingMore
 * flag is switched by the helper's finish callback using canLoadMore and isDataExhausted. The
 * footer view is built once on first use and shows either a spinner with loading text or a retry
 * text.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.yoping.responseparse.Pagination;
import com.drateno.sdk.yoping.ui.PaginationHelper;

/**
 * 支持分页加载的页面基类
 * 提供分页加载、Footer显示等通用功能
 */
public abstract class AbstractPaginatedPage {
    Activity activity;
    protected PaginationHelper paginationHelper;
    /**
     * Set only by the onLoadFinished callback below: true once more data is expected, false once
     * the subclass reports the data exhausted.
     */
    protected boolean isLoadingMore = false;
    /**
     * Built lazily by getFooterView and reused afterwards, so the show methods always change the
     * same view.
     */
    private View footerView;

    public AbstractPaginatedPage(Activity activity) {
        this.activity = activity;
    }

    /**
     * getCurrentPage returns 0 when no helper is bound, so an unbound page counts as empty.
     */
    protected boolean isPageEmpty(int page) {
        return page <= 0;
    }

    /**
     * 绑定 AdapterView 到分页助手
     */
    protected void bindAdapterView(AdapterView adapterView) {
        // Must run before paging works; until then getCurrentPage, getCacheTime and
        // resetPagination fall back to 0 or do nothing.
        paginationHelper = new PaginationHelper(adapterView, new PaginationHelper.PaginationListener() {
            @Override
            public void onLoadMore() {
                loadNextPage();
            }

            @Override
            public void onLoadFinished(boolean isAllData) {
                // Enters the loading state only if not yet in it and the subclass allows it. It
                // leaves that state only when all data has arrived and isDataExhausted agrees.
                if (!isAllData) {
                    if (!isLoadingMore && canLoadMore()) {
                        isLoadingMore = true;
                    }
                } else {
                    if (isLoadingMore) {
                        if (isDataExhausted()) {
                            isLoadingMore = false;
                        }
                    }
                }
            }
        });
    }

    /**
     * 子类需要实现：加载下一页数据
     */
    protected abstract void loadData();

    /**
     * 子类需要实现：返回 true 时进入加载更多状态
     */
    protected abstract boolean canLoadMore();

    /**
     * 子类需要实现：返回 true 时退出加载更多状态
     */
    protected abstract boolean isDataExhausted();

    /**
     * 加载下一页
     */
    protected void loadNextPage() {
        onLoadStart();
        loadData();
    }

    /**
     * 加载开始时调用（可选）
     * 子类可重写以实现自定义逻辑
     */
    protected void onLoadStart() {
    }

    /**
     * 获取当前页码
     */
    protected int getCurrentPage() {
        // Reads the page count kept by the helper's page info; 0 when no helper is bound yet.
        return paginationHelper != null ? paginationHelper.getPageInfo().getPageCount() : 0;
    }

    /**
     * 获取缓存时间戳
     */
    protected long getCacheTime() {
        return paginationHelper != null ? paginationHelper.getPageInfo().getLastRequestTime() : 0;
    }

    /**
     * 重置分页状态
     */
    protected void resetPagination() {
        if (paginationHelper != null) {
            paginationHelper.getPageInfo().reset();
        }
    }

    /**
     * 子类在数据加载完成后调用此方法
     * 处理 Footer 状态和分页助手的状态更新
     *
     * @param paginationBase 分页数据
     * @param isFailed       是否请求失败
     * @param pageSize       每页条数
     */
    protected void onPageLoaded(Pagination paginationBase, boolean isFailed, int pageSize) {
        // 处理请求失败的情况
        if (isFailed) {
            // 显示加载失败提示
            showLoadFailedFooter();
        } else {
            int pageIndex = getCurrentPage();
            // On the first page (count 0) the footer is reset to the loading look, replacing any
            // earlier retry text.
            if (isPageEmpty(pageIndex)) {
                showLoadingFooter();
            }

            // 更新分页助手的成功状态
            if (paginationHelper != null) {
                // Reached only when the request did not fail, so this always passes true.
                paginationHelper.setLoadSuccess(!isFailed);
            }
        }

        // 通知分页助手加载完成
        if (paginationHelper != null) {
            // Runs for both outcomes, so the helper learns of failures too.
            paginationHelper.onPageLoaded(paginationBase, pageSize);
        }
    }

    /**
     * 获取或创建 Footer View
     */
    protected View getFooterView() {
        if (footerView == null) {
            // Assigned before showLoadingFooter runs, because that method calls getFooterView
            // again and would otherwise build a second footer.
            footerView = createFooterView();
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the footer, for example after a failure, shows loading again and
                    // asks the helper to refresh.
                    if (paginationHelper != null) {
                        showLoadingFooter();
                        paginationHelper.refresh();
                    }
                }
            });
            showLoadingFooter();
        }
        return footerView;
    }

    /**
     * 创建 Footer View
     * 子类可重写以实现自定义 Footer
     *
     * @return Footer View
     */
    protected View createFooterView() {
        // Inflated with no parent, so the caller decides where the footer is attached.
        return activity.getLayoutInflater()
                .inflate(ResourceIds.getLayoutId(activity,
                        "drateno_community_adapterview_footer"), null);
    }

    /**
     * 显示加载中 Footer
     */
    protected void showLoadingFooter() {
        View footerView = getFooterView();

        View progressBar = footerView.findViewById(ResourceIds.getIdId(activity, "drateno_community_footerview_progressbar"));
        // The null checks let a custom footer from createFooterView omit the progress bar or text
        // view.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        TextView footerText = (TextView) footerView.findViewById(ResourceIds.getIdId(activity, "drateno_community_footerview_text"));
        String loadingText = activity.getString(
                ResourceIds.getStringId(activity, "drateno_community_loading"));
        if (footerText != null) {
            footerText.setText(loadingText);
        }

    }

    /**
     * 显示加载失败 Footer
     */
    protected void showLoadFailedFooter() {
        View footerView = getFooterView();

        // 隐藏进度条
        View progressBar = footerView.findViewById(ResourceIds.getIdId(activity, "drateno_community_footerview_progressbar"));
        if (progressBar != null) {
            // INVISIBLE rather than GONE keeps the spot of the progress bar, so the text does not
            // shift.
            progressBar.setVisibility(View.INVISIBLE);
        }

        // 显示重试提示
        TextView footerText = (TextView) footerView.findViewById(ResourceIds.getIdId(activity, "drateno_community_footerview_text"));
        String retryText = activity.getString(
                ResourceIds.getStringId(activity, "drateno_community_load_failed_retry"));
        if (footerText != null) {
            footerText.setText(retryText);
        }

    }
}
