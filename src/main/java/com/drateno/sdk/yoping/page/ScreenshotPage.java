/*
 * Shows a horizontally scrolling gallery of screenshots for the current game, with a total-count
 * label, an add-screenshot button and a button that opens the game store. On init, views are bound
 * and listeners attached. Any cached page is shown at once, and then loadData asks CommunityApi
 * for the current page. Each response is moved to the UI thread, drawn by showImages, written back
 * to the cache and passed to onDataLoaded for paging state. Topic and config notifications arrive
 * through onTopicChanged and onConfigChanged. Changes still pending in the notifiers are taken and
 * applied in onDisplayed, and onPageClosed must run to stop the notifications.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.share.android.res.ResourceIds;
import com.share.android.widget.PullRefreshView;
import com.drateno.common.analytics.Yodo1Analytics;
import com.drateno.sdk.MessageCallback;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.listener.ReloadListener;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.ChangeEvent;
import com.drateno.sdk.yoping.community2.ConfigManager;
import com.drateno.sdk.yoping.community2.DataCacheManager;
import com.drateno.sdk.yoping.community2.TopicNotifier;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.responseparse.ImagePagination;
import com.drateno.sdk.yoping.responseparse.Pagination;
import com.drateno.sdk.yoping.responseparse.StoreConfigPagination;
import com.drateno.sdk.yoping.tools.DisplayHelper;
import com.drateno.sdk.yoping.tools.ScreenshotMenu;
import com.drateno.sdk.yoping.ui.ErrorPrompter;
import com.drateno.sdk.yoping.ui.LoginFlow;
import com.drateno.sdk.yoping.ui.WaitDialog;
import com.drateno.community.adapter.ScreenshotImageItem;
import com.drateno.util.Logger;
import com.drateno.util.list.ListItem;
import com.drateno.util.list.ListItemAdapter;
import com.drateno.widget.TouchFeedbackListener;
import com.drateno.widget.YoGallery;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The gallery adapter is the only holder of the displayed items, so appends, removals and
 * refreshes all fetch it through ListItemAdapter.fromAdapterView instead of keeping a separate
 * list.
 */
public class ScreenshotPage extends PaginatedListPage implements ConfigManager.ConfigListener, TopicNotifier.TopicListener {
    /**
     * 宝贝列表
     **/
    private YoGallery imageGallery;

    /**
     * 宝贝数量
     **/
    private TextView imagesNumText;

    /**
     * 添加截图按钮
     **/
    private View addButton;

    /**
     * 热门游戏按钮
     **/
    private TextView hotGameButton;

    /**
     * 宝贝列表父布局
     **/
    private ViewGroup imageListGroup;

    /**
     * 宝贝宽度
     **/
    private int imageWidth;

    /**
     * 宝贝数量
     **/
    private int imagesNum;

    /**
     * Held as a CommunityPage so it can be passed to LoginFlow.checkLoggedIn; releaseViews clears
     * it along with the view references.
     */
    private CommunityPage hostPage = this;

    /**
     * Set in the constructor, not in init. The load callback null-checks it because releaseViews
     * may clear it before a response arrives.
     */
    private PullRefreshView pullRefreshView;

    public ScreenshotPage() {
        super(false);
        // Registered here and unregistered in onPageClosed.
        TopicNotifier.getInstance().registerObserver(this);
        ConfigManager.getInstance().registerObserver(this);
        // Pull-to-refresh is wired here from the page view, before init binds the gallery and the
        // buttons.
        createAnimationListener(getPageView());
    }

    @Override
    protected View createView(ViewGroup container) {
        // The layout is found by resource name; every later view lookup also resolves ids by name
        // against the activity's resources.
        return inflateLayoutByName("drateno_yoping_image_layout", container);
    }

    @Override
    protected void init() {
        // Order matters: bindListeners and setupImageList both use views that bindImageViews looks
        // up, and setupImageList starts the first network request.
        bindImageViews();
        bindListeners();
        setupImageList();
    }

    @Override
    public void onDisplayed() {
        super.onDisplayed();

        // Applies changes the notifiers queued for this page while it was not displayed; a null
        // event means nothing is pending. Topic changes are applied before config changes.
        TopicNotifier tn = TopicNotifier.getInstance();
        ChangeEvent event = tn.consumeChanges(this);
        if (event != null) {
            onTopicChanged(event.changeType, event.payload);
        }
        ConfigManager cm = ConfigManager.getInstance();
        event = cm.consumeChanges(this);
        if (event != null) {
            // The config payload is cast to StoreConfigPagination, the same type onConfigChanged
            // takes when called directly by the notifier.
            onConfigChanged((StoreConfigPagination)event.payload);
        }
    }

    @Override
    protected void releaseViews() {
        // Drops the view references so the page does not keep its layout alive; showImages,
        // updateImagesNum and refreshImageAdapter null-check these fields for calls that come
        // later.
        super.releaseViews();
        imageGallery = null;
        imagesNumText = null;
        addButton = null;
        hotGameButton = null;
        imageListGroup = null;
        hostPage = null;
        pullRefreshView = null;
    }

    @Override
    protected void onPageClosed() {
        super.onPageClosed();
        TopicNotifier.getInstance().unregisterObserver(this);
        ConfigManager.getInstance().unregisterObserver(this);
    }

    @Override
    public void onDisplayChanged(boolean isDisplayed) {
        super.onDisplayChanged(isDisplayed);
    }

    /**
     * 设置下拉刷新监听
     *
     * @param view
     */
    private void createAnimationListener(View view) {
        // If the layout has no pull-refresh container, no refresh listener is attached and the
        // field stays null.
        pullRefreshView = (PullRefreshView) view.findViewById(ResourceIds.getIdId(CommunityPage.getActivity(), "drateno_community_pull_refresh_viewgroup"));
        if (pullRefreshView != null) {
            pullRefreshView.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The refresh is marked complete right away, before the reload started by
                    // refreshData returns; loadData's callback calls completeRefreshNow again when
                    // data arrives.
                    refreshData();
                    pullRefreshView.onRefreshComplete(true, System.currentTimeMillis(), "");
                }
            });
        }
    }

    /**
     * 绑定UI
     */
    private void bindImageViews() {
        final Activity mActivity = CommunityPage.getActivity();
        // The gallery must exist in the layout, since it is used right away to attach the edge
        // listener.
        imageGallery = (YoGallery) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_image_list"));
        imageGallery.setOnEdgeListener(new YoGallery.OnEdgeListener() {


            @Override
            public void onLeftEdge(Gallery view) {
                // Scrolling past the left edge reloads from the first page. The left spinner shown
                // here is hidden again by loadData's callback, and resetPage rewinds the page
                // counter that loadData reads.
                mActivity.findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_image_loading_left")).setVisibility(View.VISIBLE);
                resetPage();
                loadData();
            }

            @Override
            public void onRightEdge(Gallery view) {
            }
        });
        addButton = getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_image_button_add"));
        hotGameButton = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_hot_gome_button"));
        imageListGroup = (ViewGroup) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_image_list_group"));
        imagesNumText = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_images_num"));
    }

    /**
     * 初始化宝贝列表
     */
    private void setupImageList() {
        bindAdapterView(imageGallery);

        // Item width is 65% of the screen width, truncated to an int; a 1000-pixel-wide screen
        // gives 650. It must be set before loadCachedPage, because showImages passes it to every
        // item.
        imageWidth = (int) (DisplayHelper.getInstance(CommunityPage.getActivity()).getScreenWidth() * 0.65);
        // The cached page is drawn first so the gallery has content while the request started by
        // loadData is in flight; the response then replaces or extends it.
        loadCachedPage();
        loadData();
    }

    /**
     * 读取缓存中的宝贝数据
     */
    private void loadCachedPage() {
        // A null result means no cache was saved, and the gallery stays empty until the first
        // response arrives.
        ImagePagination pagination_image = DataCacheManager.loadImageCache(CommunityPage.getActivity());
        if (pagination_image != null) {  //显示缓存的宝贝
            showImages(pagination_image.getImages(), 0);
        }
    }

    /**
     * 请求数据
     */
    @Override
    protected void loadData() {
        final Activity mActivity = CommunityPage.getActivity();
        // The page index is captured before the request so that the response is drawn and reported
        // for the page that was asked for.
        final int curPage = getCurrentPage();
        // Asks for ten items of the current page; the same 10 is passed to onDataLoaded as the
        // page size.
        CommunityApi.getInstance().getGamePictures(
                AppInfo.getInstance().getGameId(),
                "800,800",
                curPage,
                10,
                0, 0, getPreRequestTime(), new Yodo1RequestListener() {

                    @Override
                    public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                        // Checked on the callback thread and again on the UI thread, since the
                        // page can close between posting the runnable and running it.
                        if (isClosed()) {
                            return;
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isClosed()) {
                                    return;
                                }
                                ImagePagination pagination = null;
                                // The left spinner shown by onLeftEdge and the pull-to-refresh
                                // state are both cleared on every response, success or failure.
                                if (mActivity.findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_image_loading_left")) != null) {
                                    mActivity.findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_image_loading_left")).setVisibility(View.GONE);
                                }
                                hideLoading();
                                if (pullRefreshView != null) {
                                    pullRefreshView.completeRefreshNow();
                                }
                                if (responseObject.isSuccess()) {
                                    pagination = (ImagePagination) responseObject.getParseObj();
                                    if (pagination != null) {
                                        // The label shows the server's total, not the number of
                                        // items loaded so far.
                                        updateImagesNum(pagination.getTotal());
                                        // 显示列表
                                        showImages(pagination.getImages(), curPage);

                                        // 保存到缓存文件中
                                        DataCacheManager.saveImageCache(mActivity, pagination);
                                    }
                                } else {
                                    Logger.error("YpScreenshotPage", "getListData failed, errorCode = " + responseObject.getErrorCode());
                                    // handleError returns false for codes it does not handle
                                    // itself, and only then is a generic toast shown.
                                    if (!ErrorPrompter.handleError(mActivity, responseObject.getErrorCode())) {
                                        String text = "get image failed";
                                        Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // Always called. Pagination is null on failure or when the
                                // response parsed to nothing, and the isFailed flag lets the base
                                // class update its paging state.
                                onDataLoaded(pagination, !responseObject.isSuccess(), 10);
                            }
                        });
                    }
                });
    }


    /**
     * 绑定监听事件
     */
    private void bindListeners() {
        final Activity mActivity = CommunityPage.getActivity();
        // Adding a screenshot needs a login; if checkLoggedIn returns false, the click does
        // nothing more here.
        addButton.setOnClickListener(new View.OnClickListener() { // 添加截图

            @Override
            public void onClick(View v) {
                if (LoginFlow.checkLoggedIn(hostPage)) {
                    ScreenshotMenu.showScreenshotMenu(mActivity,
                            mActivity.findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_tabpage_content_parentview")),
                            ScreenshotPage.this,
                            false, true, new ScreenshotMenu.ScreenshotCallback() {

                        @Override
                        public void onScreenshotResult(byte type, Bitmap bitmap, String imagepath) {
                            if (imagepath != null) {
                                String path;
                                // A path containing this file name is rebuilt to point into the
                                // app's files directory; any other path is used as given, and a
                                // null path opens nothing.
                                if (imagepath.indexOf("kryptanium_screenshot.jpg") != -1) {
                                    path = mActivity.getFilesDir() + "/kryptanium_screenshot.jpg";
                                } else {
                                    path = imagepath;
                                }
                                openImageDetail(path);
                            }
                        }
                    });
                }
            }
        });
        addButton.setOnTouchListener(new TouchFeedbackListener());

        // The hot-game button keeps the visibility set in the layout until the response to
        // loadHotGameStatus sets it.
        loadHotGameStatus();

        imageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The image page gets the gallery's own adapter and the clicked position, so it
                // pages through the same items shown here.
                ImagePage page = new ImagePage(
                        ScreenshotPage.this, false, position, (ListItemAdapter) imageGallery.getAdapter(), getPageInfo(), new ReloadListener() {

                    @Override
                    public void onReload() {
                        // The reload callback lowers the count by one but never below zero: 5
                        // becomes 4, and 0 stays 0.
                        if (imagesNum > 0) {
                            updateImagesNum(imagesNum - 1);
                        } else {
                            updateImagesNum(0);
                        }
                    }
                });
                PageLauncher.show(page);
            }
        });

        hotGameButton.setOnClickListener(new View.OnClickListener() { // 热门游戏
            @Override
            public void onClick(View v) {
                // Logs an analytics event tagged with the screenshot trigger before opening the
                // game store page.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("store_trigger", "screenshot");
                Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(),"sdk_community_click_at", params);
                GameStorePage page = new GameStorePage();
                goToPage(page);
            }
        });
        hotGameButton.setOnTouchListener(new TouchFeedbackListener());
    }

    /*
     * 根据游戏配置决定是否显示热门游戏按钮
     */
    public void loadHotGameStatus() {
        final Activity mActivity = CommunityPage.getActivity();
        CommunityApi api = CommunityApi.getInstance();
        api.getGameBanner(AppInfo.getInstance().getGameId(), new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                if (isClosed()) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isClosed()) {
                            return;
                        }
                        hideLoading();
                        // The button is visible only when the config enables it for screenshots. A
                        // null pagination leaves its visibility unchanged, and a failure only logs
                        // and prompts.
                        if (responseObject.isSuccess()) {
                            StoreConfigPagination pagination = (StoreConfigPagination) responseObject.getParseObj();
                            if (pagination != null) {
                                if (pagination.isScreenshot()) {
                                    hotGameButton.setVisibility(View.VISIBLE);
                                } else {
                                    hotGameButton.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            Logger.error("YpScreenshotPage", "setHotGameIsShow failed, errorCode = " + responseObject.getErrorCode());
                            ErrorPrompter.handleError(mActivity, responseObject.getErrorCode());
                        }
                    }
                });
            }
        });
    }

    /**
     * 宝贝数量
     *
     * @param curTotal
     */
    private void updateImagesNum(int curTotal) {
        // The total is stored in imagesNum even when the label is gone, so a later decrement from
        // ImagePage starts from the right value. The format string is read by name and gets one
        // integer.
        imagesNum = curTotal;
        Activity mActivity = CommunityPage.getActivity();
        String format = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_images_num_show"));
        if (imagesNumText != null) {
            imagesNumText.setText(String.format(format, imagesNum));
        }
    }

    /**
     * 显示数据
     *
     * @param images
     * @param page
     */
    void showImages(ArrayList<ImageModel> images, int page) {
        final Activity mActivity = CommunityPage.getActivity();
        // Null and empty lists both give size 0; items then stays null and the group's visibility
        // is left as it was.
        int size = images == null ? 0 : images.size();

        ArrayList<ListItem> items = null;
        if (size > 0 && imageListGroup != null) {
            imageListGroup.setVisibility(View.VISIBLE);

            items = new ArrayList<ListItem>();
            for (int i = 0; i < size; i++) {
                ImageModel info = images.get(i);
                // Each item is built with the width computed in setupImageList.
                ScreenshotImageItem item = new ScreenshotImageItem(this, info, imageWidth);
                items.add(item);
            }
        }

        if (imageGallery != null) {
            // For a later page the new items are appended to the gallery's existing adapter, which
            // must already be set. For the first page a new adapter replaces the old contents.
            if (!isFirstPage(page)) {
                ListItemAdapter adapter = ListItemAdapter.fromAdapterView(imageGallery);
                adapter.addItems(items);
                adapter.refresh();
            } else {
                ListItemAdapter adapter = new ListItemAdapter(mActivity, imageGallery, items);
                imageGallery.setAdapter(adapter);
            }
        }
    }

    private void openImageDetail(final String imagePath) {
        CommunityPage.getActivity();
        final WaitDialog dialog = new WaitDialog();
        dialog.showInCommunity();
        // The wait dialog stays up for 500 ms, posted to the main thread, and then the publish
        // page opens with the chosen path.
        YoSDKManage.getInstance().runOnMainThread(500L, new MessageCallback() {
            @Override
            public void onMessage(Message msg) {
                dialog.dismiss();
                ScreenshotPublishPage nextpage = new ScreenshotPublishPage(imagePath);
                goToPage(nextpage);
            }
        });
    }

    @Override
    protected boolean shouldShowFooter() {
        return false;
    }

    @Override
    protected boolean shouldHideFooter() {
        return false;
    }

    @Override
    protected void showFooter() {
        final Activity mActivity = CommunityPage.getActivity();
        // The right-edge spinner is shown on every call, while footerShown is set only once per
        // load and is cleared in onDataLoaded after a success.
        mActivity.findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_image_loading_right")).setVisibility(View.VISIBLE);
        if (!footerShown) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.RIGHT;

            footerShown = true;
        }
    }

    @Override
    protected void onDataLoaded(Pagination paginationBase, boolean isFailed, int pageSize) {
        super.onDataLoaded(paginationBase, isFailed, pageSize);
        final Activity mActivity = CommunityPage.getActivity();
        // The right spinner is hidden on every outcome, but footerShown is reset only on success,
        // so after a failure it stays set.
        if (mActivity.findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_image_loading_right")) != null) {
            mActivity.findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_image_loading_right")).setVisibility(View.GONE);
        }

        // 如果成功即认为已加载完毕了
        if (!isFailed) {
            footerShown = false;
        }
    }

    @Override
    protected View createFooterView() {
        final Activity mActivity = CommunityPage.getActivity();
        LayoutInflater inflate = mActivity.getLayoutInflater();
        // Inflated with no parent, so the root's layout attributes are not turned into layout
        // params here.
        return inflate.inflate(ResourceIds.getLayoutId(mActivity, "drateno_community_adapterview_footer_vertical"), null);
    }

    @Override
    protected void showFooterLoading() {
        setFooterLoading(true);
    }

    @Override
    protected void showFooterFailed() {
        setFooterLoading(false);
    }

    private void setFooterLoading(boolean isStartLoad) {
        final Activity mActivity = CommunityPage.getActivity();
        // The footer view is expected to exist here; the progress bar and retry button inside it
        // are each null-checked.
        View footerView = getFooterView();
        View progress_bar = footerView.findViewById(ResourceIds.getIdId(mActivity, "drateno_community_footerview_progressbar"));

        if (progress_bar != null) {
            // Loading shows the progress bar and hides the retry button, and failure does the
            // reverse. INVISIBLE keeps each view's space, so the footer does not change size.
            progress_bar.setVisibility(isStartLoad ? View.VISIBLE : View.INVISIBLE);
        }

        ImageView retryButton = (ImageView) footerView.findViewById(ResourceIds.getIdId(mActivity, "drateno_community_footerview_retry_button"));
        if (retryButton != null) {
            retryButton.setVisibility(isStartLoad ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void refreshImageAdapter() {
        // Does nothing if the gallery was released or has no adapter yet.
        if (imageGallery != null) {
            ListItemAdapter adapter = ListItemAdapter.fromAdapterView(imageGallery);
            if (adapter != null) {
                adapter.refresh();
            }
        }
    }

    @Override
    protected void onRestored() {
        // The items are redrawn before the base class finishes restoring the page.
        refreshImageAdapter();
        super.onRestored();
    }

    @Override
    public boolean onTopicChanged(int changeType, Object data) {
        // Change type 6 reloads the whole list from the first page. Type 8 carries a topic id as a
        // String and removes only that item. Other types are ignored, and false is returned in
        // every case.
        if (changeType == 6) {
            //刷新宝贝列表
            resetPage();
            loadData();

        } else if (changeType == 8) {
            //如果删除了宝贝，我们需要刷新宝贝列表
            String topicId = (String) data;
            refreshTopic(topicId);
        }
        return false;
    }

    /**
     * 如果用户删除了宝贝，我们需要刷新宝贝列表
     *
     * @param topicId
     */
    private void refreshTopic(String topicId) {
        if (imageGallery != null) {
            // The gallery is expected to have an adapter once it exists. The item with this id is
            // removed and the rest are redrawn.
            ListItemAdapter adapter = ListItemAdapter.fromAdapterView(imageGallery);
            adapter.removeItemById(topicId);
            adapter.refresh();
        }
    }

    @Override
    public boolean onConfigChanged(StoreConfigPagination replyPagination) {
        final Activity mActivity = CommunityPage.getActivity();
        // The button is looked up again from the page view and stored back into the field, then
        // shown or hidden by the same rule as loadHotGameStatus.
        hotGameButton = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_hot_gome_button"));
        if (hotGameButton != null) {
            if (replyPagination.isScreenshot()) {
                hotGameButton.setVisibility(View.VISIBLE);
            } else {
                hotGameButton.setVisibility(View.GONE);
            }
        }
        return false;
    }
}
