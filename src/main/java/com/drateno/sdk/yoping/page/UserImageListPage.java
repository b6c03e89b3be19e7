/*
 * Shows one user's images in a grid, ten per request, with pull-to-refresh and paging inherited
 * from PaginatedListPage. init finds the grid, wires item clicks and starts the first load. Each
 * loadData response is applied on the UI thread to the grid, the image cache, the footer and
 * finally onDataLoaded. The page listens to TopicNotifier, reloading from the first page or
 * removing one image, and replays a pending change when displayed. Closing the owner's own list
 * records the time, clears the new-image status flag and notifies StatusNotifier.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.share.android.res.ResourceIds;
import com.share.android.widget.PullRefreshView;
import com.drateno.community.adapter.UserImageItem;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.CommunityManager2;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.ChangeEvent;
import com.drateno.sdk.yoping.community2.DataCacheManager;
import com.drateno.sdk.yoping.community2.StatusNotifier;
import com.drateno.sdk.yoping.community2.TopicNotifier;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.responseparse.ImagePagination;
import com.drateno.sdk.yoping.responseparse.Pagination;
import com.drateno.util.Logger;
import com.drateno.util.SharedPrefsHelper;
import com.drateno.util.list.ListItem;
import com.drateno.util.list.ListItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class UserImageListPage extends PaginatedListPage implements TopicNotifier.TopicListener {

    private GridView gridView;

    private PullRefreshView refreshView;

    private UserModel2 userModel;

    /**
     * Set from the isMine argument; it picks the title and empty-state text and gates the
     * bookkeeping in onPageClosed.
     */
    private boolean isMyProfile;

    /**
     * Registration happens at construction, so change events can reach the page before it is
     * shown; the pull-to-refresh listener is wired here from the page view rather than in init.
     */
    public UserImageListPage(UserModel2 user, boolean isMine) {
        super(true);

        userModel = user;
        isMyProfile = isMine;

        TopicNotifier.getInstance().registerObserver(this);
        initPullRefresh((View)getPageView());
    }

    @Override
    protected View createView(ViewGroup container) {
        return inflateLayoutByName("drateno_community_user_image_layout", container);
    }

    @Override
    protected void init() {
        findGridView();
        bindItemClick();
        initData();
    }

    /**
     * Takes any change event TopicNotifier holds for this page and replays it through
     * onTopicChanged, the same path a live notification takes.
     */
    @Override
    public void onDisplayed() {
        super.onDisplayed();

        ChangeEvent change = TopicNotifier.getInstance().consumeChanges(this);
        if (change != null) {
            onTopicChanged(change.changeType, change.payload);
        }
    }

    @Override
    public void onDisplayChanged(boolean isDisplayed) {
        super.onDisplayChanged(isDisplayed);
    }

    @Override
    protected void releaseViews() {
        super.releaseViews();

        gridView = null;
        refreshView = null;
        userModel = null;
    }

    private void findGridView() {
        gridView = (GridView) getPageView().findViewById(UIUtils.getViewId(CommunityPage.getActivity(),
                "drateno_community_users_grieview_id"));
    }

    /**
     * Paging must be bound before the first load, since loadData reads the page number and request
     * time from the helper; the wait dialog stays up until the response arrives.
     */
    private void initData() {
        setTitleBar();
        bindAdapterView(gridView);

        showLoading();
        loadData();
    }

    /**
     * A pull goes through refreshData, which resets the page info and then loads, so it always
     * fetches the first page again.
     */
    private void initPullRefresh(final View view) {
        refreshView = (PullRefreshView) view
                .findViewById(ResourceIds
                        .getIdId(CommunityPage.getActivity(), "drateno_community_pull_refresh_viewgroup"));
        if (refreshView != null) {
            refreshView.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    refreshData();
                }
            });
        }
    }

    /**
     * Requests page curPage with a page size of 10 and the last request time from the page info;
     * curPage is captured as final so the callback renders the page number that was actually
     * requested.
     */
    protected void loadData() {
        final int curPage = getCurrentPage();
        final Activity mActivity = CommunityPage.getActivity();

        CommunityApi.getInstance().getUserPictures(AppInfo.getInstance().getGameId(), userModel.getUserId(), curPage, 10,
                0, 0, getPreRequestTime(), new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                // Closure is checked before posting and again inside the runnable, because the
                // page can close between the two.
                if (!isClosed()) {
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (isClosed()) {
                                return;
                            }
                            hideLoading();
                            refreshView.completeRefreshNow();
                            ImagePagination imagePagination = null;
                            // A parsed result is shown and written to the image cache; a
                            // successful response with no parsed object shows nothing but still
                            // reaches onDataLoaded.
                            if (responseObject.isSuccess()) {
                                imagePagination = (ImagePagination) responseObject.getParseObj();
                                if (imagePagination != null) {
                                    ArrayList<ImageModel> images = imagePagination.getImages();
                                    showUserList(images, curPage, imagePagination.getTotal());
                                    DataCacheManager.saveUserImageCache(mActivity, imagePagination);
                                }

                            } else {
                                Logger.error("YpUserScreenshotListPage",
                                        "getListData failed, errorCode = " + responseObject.getErrorCode());
                                HashMap<String, String> codes = ErrorCodeMap.getCodes();
                                // The error code is looked up by its string form, e.g. code 5
                                // becomes the key "5"; a toast appears only when the map holds
                                // that key, otherwise the failure is only logged.
                                String codeKey = "" + responseObject.getErrorCode();
                                if (codes.containsKey(codeKey)) {
                                    String text = codes.get(codeKey);
                                    Toast.makeText(mActivity, text, Toast.LENGTH_SHORT)
                                            .show();
                                }

                            }

                            // Failure is reported as the inverse of isSuccess, with the same page
                            // size of 10 used in the request.
                            onDataLoaded(imagePagination, !responseObject.isSuccess(),
                                    10);
                        }
                    });
                }
            }
        });
    }

    /**
     * A non-first page appends to the existing adapter, and the first page replaces the adapter.
     * The empty-state label shows only for an empty first page.
     */
    void showUserList(ArrayList<ImageModel> models, int page, int total) {
        int len = 0;
        int tvtext = 0;
        Activity mActivity = CommunityPage.getActivity();
        if (isMyProfile) {
            tvtext = ResourceIds.getStringId(mActivity, "has_nothing_image");
        } else {
            tvtext = ResourceIds.getStringId(mActivity, "has_nothing_image_his");
        }

        // Example: page 0 with no images shows the label with the owner or other-user text, while
        // page 2 with no images hides it and appends nothing.
        if ((models == null || models.size() == 0) && isFirstPage(page)) {
            TextView tv = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "ishascount"));
            tv.setVisibility(View.VISIBLE);
            tv.setText(tvtext);
        } else {
            TextView tv = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "ishascount"));
            tv.setVisibility(View.GONE);
        }
        if (models != null) {
            len = models.size();
        }

        // items stays null when there are no images, so a first page builds an adapter with null
        // items and a later page passes null to addItems.
        ArrayList<ListItem> items = null;
        if (len > 0) {
            items = new ArrayList<ListItem>();

            for (int i = 0; i < len; i++) {
                ImageModel img = models.get(i);
                UserImageItem item = new UserImageItem(UserImageListPage.this, img);
                items.add(item);
            }
        }

        if (!isFirstPage(page)) {
            ListItemAdapter adapter = ListItemAdapter.fromAdapterView(gridView);
            adapter.addItems(items);
            adapter.refresh();
        } else {
            ListItemAdapter adapter = new ListItemAdapter(mActivity, gridView, items);
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Passes the clicked position, the grid's current adapter, the shared page info and the user
     * id to a new ImagePage, and shows it through PageLauncher.
     */
    private void bindItemClick() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImagePage userImagePage = new ImagePage(UserImageListPage.this, false, position,
                        (ListItemAdapter) gridView.getAdapter(), getPageInfo(), userModel.getUserId());
                PageLauncher.show(userImagePage);
            }
        });
    }

    /**
     * Both hooks return false, so the helper's onLoadFinished never changes footerShown here;
     * showFooter and onDataLoaded manage the flag instead.
     */
    @Override
    protected boolean shouldShowFooter() {
        return false;
    }

    @Override
    protected boolean shouldHideFooter() {
        return false;
    }

    private void setTitleBar() {
        Activity mActivity = CommunityPage.getActivity();
        TitleBarInfo titlebar = getTitleBarInfo();

        if (isMyProfile) {
            titlebar.titleText = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_button_mymap"));
        } else {
            titlebar.titleText = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_button_hismap"));
        }
        setTitleBarInfo(titlebar);
    }

    /**
     * Attaches the footer to the refresh view's parent at full width, pinned to the bottom, on the
     * community background colour; the flag stops a repeated loadMore from adding it twice.
     */
    @Override
    protected void showFooter() {
        if (!footerShown) {
            FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            footerParams.gravity = Gravity.BOTTOM;
            View view = getFooterView();
            view.setBackgroundResource(ResourceIds.getColorId(CommunityPage.getActivity(), "drateno_community_bg"));
            ((ViewGroup) refreshView.getParent())
                    .addView(view, footerParams);
            footerShown = true;
        }
    }

    /**
     * Only for the owner's own list: stores the close time as a millisecond string in shared
     * preferences, sets UserProfilePage.loggedIn, clears the new-image status flag and publishes
     * the updated status.
     */
    @Override
    protected void onPageClosed() {
        super.onPageClosed();

        if (isMyProfile) {
            SharedPrefsHelper.putString(CommunityPage.getActivity(), "rms_community_datacache_type",
                    "rms_community_datacache_name_change_time_image", String.valueOf(System.currentTimeMillis()));
            UserProfilePage.loggedIn = true;
            CommunityManager2.getInstance().getStatus().setNewImage(false);
            StatusNotifier.getInstance().onStatusChanged(CommunityManager2.getInstance().getStatus());
        }
    }

    /**
     * Redraws the current adapter's items without reloading; it does nothing once the grid is
     * released or has no adapter.
     */
    public void refreshAdapter() {
        if (gridView != null) {
            ListItemAdapter imageAdapter = ListItemAdapter.fromAdapterView(gridView);
            if (imageAdapter != null) {
                imageAdapter.refresh();
            }
        }
    }

    /**
     * After a successful load, the footer added by showFooter is detached and the flag cleared; on
     * failure it stays attached, showing the retry text set by the base class.
     */
    @Override
    protected void onDataLoaded(Pagination paginationBase, boolean isFailed, int pageSize) {
        super.onDataLoaded(paginationBase, isFailed, pageSize);
        if (!isFailed && footerShown) {
            ((ViewGroup) refreshView.getParent())
                    .removeView(getFooterView());
            footerShown = false;
        }
    }

    /**
     * Change type 6 goes back to the first page and reloads; type 8 treats the payload as an image
     * id and removes it from the grid. Other types are ignored, and the result is always false.
     */
    @Override
    public boolean onTopicChanged(int changeType, Object payload) {
        if (changeType == 6) {
            resetPage();
            loadData();
        } else if (changeType == 8) {
            String deletedPhotoId = (String)payload;
            updateTopic(deletedPhotoId);
        }
        return false;
    }

    /**
     * Removes the item by id from the existing adapter and redraws; nothing happens once gridView
     * is released.
     */
    private void updateTopic(String deletedPhotoId) {
        if (gridView != null) {
            ListItemAdapter adapter = ListItemAdapter.fromAdapterView(gridView);
            adapter.removeItemById(deletedPhotoId);
            adapter.refresh();
        }
    }
}
