/*
 * Lists one user's topics, ten per request, with pull-to-refresh and paging inherited from
 * PaginatedListPage. init runs setupViews, which sets the title, installs an empty adapter, binds
 * paging, resets to the first page and loads. Each response is applied on the UI thread to the
 * list, the owner's topic cache and onDataLoaded, and then the pull-to-refresh view is completed.
 * TopicNotifier events either remove a topic or, when the change belongs to this page's user,
 * rerun init to reload from the start. Closing the owner's own list records the time, clears the
 * new-topic status flag and notifies StatusNotifier.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.share.android.res.ResourceIds;
import com.share.android.widget.PullRefreshView;
import com.drateno.community.adapter.UserTopicItem;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.CommunityManager2;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.listener.UpdateListener;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.ChangeEvent;
import com.drateno.sdk.yoping.community2.DataCacheManager;
import com.drateno.sdk.yoping.community2.StatusNotifier;
import com.drateno.sdk.yoping.community2.TopicNotifier;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.data.struct.TopicModel;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.data.struct.UserTopicModel;
import com.drateno.sdk.yoping.responseparse.UserTopicPagination;
import com.drateno.util.Logger;
import com.drateno.util.SharedPrefsHelper;
import com.drateno.util.list.ListItem;
import com.drateno.util.list.ListItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class UserTopicListPage extends PaginatedListPage implements TopicNotifier.TopicListener {

    private ListView listView;

    private PullRefreshView refreshView;

    private UserModel2 userModel;

    private boolean isMyTopics;

    ArrayList<ListItem> items;

    /**
     * Notified whenever a topic item reports an update, before the page reloads itself through
     * init.
     */
    private UpdateListener callback;

    public UserTopicListPage(UserModel2 userModel, boolean isMyTopics,
            UpdateListener listener) {
        super(true);
        this.userModel = userModel;
        this.isMyTopics = isMyTopics;
        callback = listener;

        TopicNotifier.getInstance().registerObserver(this);
        // The pull-refresh view is wired once, from the page view; setupViews binds paging to listView.
        initPullRefresh((View)getPageView());
    }

    @Override
    protected View createView(ViewGroup container) {
        return inflateLayoutByName("drateno_yoping_topic_layout_own", container);
    }

    /**
     * initData is empty, so setupViews does the work; running init again, as item updates and
     * matching topic changes do, rebinds paging and reloads from the first page.
     */
    @Override
    protected void init() {
        findListView();
        initData();
        setupViews();
    }

    @Override
    protected void releaseViews() {
        super.releaseViews();
        listView = null;
        refreshView = null;
        userModel = null;
        items = null;
        callback = null;
    }

    @Override
    public void onDisplayChanged(boolean isDisplayed) {
        super.onDisplayChanged(isDisplayed);
    }

    @Override
    public void onDisplayed() {
        super.onDisplayed();
        ChangeEvent change = TopicNotifier.getInstance().consumeChanges(this);
        if (change != null) {
            onTopicChanged(change.changeType, change.payload);
        }
    }

    private void setTopicTitleBar() {
        Activity mActivity = CommunityPage.getActivity();
        TitleBarInfo titlebar = getTitleBarInfo();

        if (isMyTopics) {
            titlebar.titleText = mActivity.getString(ResourceIds.getStringId
                    (mActivity, "drateno_community_button_mytopic"));
        } else {
            titlebar.titleText = mActivity.getString(ResourceIds.getStringId
                    (mActivity, "drateno_community_button_histopic"));
        }

        setTitleBarInfo(titlebar);
    }

    private void findListView() {
        listView = (ListView) getPageView()
                .findViewById(ResourceIds.getIdId(CommunityPage.getActivity(),
                        "drateno_community_topic_listview"));
    }

    private void initData() {

    }

    private void setupViews() {
        setTopicTitleBar();
        bindAdapter();
        bindAdapterView(listView);
        // The reset ensures that the load which follows asks for the first page.
        resetPage();
        loadTopics();
    }

    /**
     * The adapter is set here; setupViews then binds paging to the list.
     */
    private void bindAdapter() {
        ListItemAdapter mAdapter = new ListItemAdapter(CommunityPage.getActivity(), listView, null);
        listView.setAdapter(mAdapter);
    }

    /**
     * The wait dialog is shown for every request, including paging and pull-to-refresh, and hidden
     * on the UI thread when the response arrives; curPage is captured so the response is rendered
     * as the page that was requested.
     */
    private void loadTopics() {
        final Activity mActivity = CommunityPage.getActivity();

        final int curPage = getCurrentPage();
        long requestTime = getPreRequestTime();

        showLoading();
        CommunityApi.getInstance().getUserPosts(""
                + AppInfo.getInstance().getGameId(),
                userModel.getUserId(), curPage, 10, 0, 0, requestTime, new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                // Closure is checked before posting and again inside the runnable, since the page
                // can close between the two.
                if (!isClosed()) {
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (isClosed()) {
                                return;
                            }
                            UserTopicPagination pagination = null;
                            hideLoading();
                            // A successful response is cast to UserTopicPagination and its topics
                            // are built and shown; a null topic list yields an empty item list
                            // rather than null.
                            if (responseObject.isSuccess()) {
                                pagination = (UserTopicPagination)responseObject
                                        .getParseObj();
                                ArrayList<UserTopicModel> topics = pagination.getTopics();
                                showTopics(buildTopicItems(topics), curPage);
                                // Only the owner's first page is cached as the owner-topic cache.
                                if (isMyTopics && isFirstPage(curPage)) {
                                    DataCacheManager.saveOwnTopicCache(mActivity, pagination);
                                }

                            } else {
                                Logger.error("YpUserTopicPage", "postSearch failed, errorCode = "
                                        + responseObject.getErrorCode());
                                HashMap<String, String> codes = ErrorCodeMap.getCodes();
                                // Error codes map to toast text by their string form; an unmapped
                                // code is only logged.
                                String codeKey = "" + responseObject.getErrorCode();

                                if (codes.containsKey(codeKey)) {
                                    Toast.makeText(mActivity, codes.get(codeKey),Toast.LENGTH_SHORT).show();
                                }
                            }

                            // Paging state is updated before the pull-to-refresh view is told to
                            // finish, on both the success and failure paths.
                            onDataLoaded(pagination,!responseObject.isSuccess(),10);
                            refreshView.completeRefreshNow();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void loadData() {
        loadTopics();
    }

    /**
     * A pull resets the page info and calls loadTopics directly, so it always fetches the first
     * page again.
     */
    private void initPullRefresh(final View pageView) {
        refreshView = (PullRefreshView) pageView
                .findViewById(ResourceIds
                        .getIdId(CommunityPage.getActivity(), "drateno_community_pull_refresh_viewgroup"));
        if (refreshView != null) {
            refreshView.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    resetPage();
                    loadTopics();
                }
            });
        }
    }

    /**
     * Each item gets its own UpdateListener, which notifies the page's callback if still set and
     * then reruns init, rebuilding the adapter and reloading from page 0.
     */
    private ArrayList<ListItem> buildTopicItems (ArrayList<UserTopicModel> topics) {
        int len = 0;
        if (topics != null) {
            len = topics.size();
        }
        ArrayList<ListItem> addItems = new ArrayList<ListItem>();
        for (int i=0;i<len;i++) {
            UserTopicItem item = new UserTopicItem(UserTopicListPage.this,
                    topics.get(i), new UpdateListener() {

                @Override
                public void onUpdate() {
                    if (callback != null) {
                        callback.onUpdate();
                    }
                    init();
                }
            });
            addItems.add(item);
        }
        return addItems;
    }

    /**
     * The first page sets the empty label and replaces the adapter; e.g. page 0 with no topics
     * shows the owner or other-user empty text over a new empty adapter. Later pages append to the
     * existing adapter and leave the label alone.
     */
    private void showTopics(ArrayList<ListItem> addItems, int page) {
        Activity mActivity = CommunityPage.getActivity();
        if(isFirstPage(page))
        {
            int tvtext = 0;
            if (isMyTopics) {
                tvtext =ResourceIds.getStringId(mActivity, "has_nothing_topic");
            } else {
                tvtext = ResourceIds.getStringId(mActivity, "has_nothing_topic_his");
            }

            if (addItems == null || addItems.size() == 0) {
                TextView tv = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "ishascount"));
                tv.setVisibility(View.VISIBLE);
                tv.setText(tvtext);
            } else {
                TextView tv = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "ishascount"));
                tv.setVisibility(View.GONE);
            }

            ListItemAdapter adapter = new ListItemAdapter(mActivity, listView, addItems);
            listView.setAdapter(adapter);
        }
        else
        {
            ListItemAdapter adapter = ListItemAdapter.fromAdapterView(listView);
            adapter.addItems(addItems);
            adapter.refresh();
        }
    }

    /**
     * Type 2 removes the topic whose id is the payload. Types 4 and 5 carry a TopicModel or an
     * ImageModel whose creator id is compared with this page's user, and a match reruns init. For
     * other types userId stays null, so the comparison fails and nothing reloads; the result is
     * always false.
     */
    @Override
    public boolean onTopicChanged(int changeType, Object payload) {
        if (changeType == 2) {
            String deletedTopicId = (String)payload;
            updateTopic(deletedTopicId);
        }

        String userId = null;

        if (changeType == 4) {
            TopicModel modified = (TopicModel)payload;
            userId = modified.getCreator().getUserId();
        } else if (changeType == 5) {
            ImageModel modified = (ImageModel)payload;
            userId = modified.getCreator().getUserId();
        }
        if (userModel != null && userModel.getUserId() != null) {
            if (userModel.getUserId().equals(userId)) {
                init();
            }
        }

        return false;
    }

    /**
     * Removes the item by id from the list's current adapter and redraws.
     */
    private void updateTopic(String deletedTopicId) {
        ListItemAdapter adapter = ListItemAdapter.fromAdapterView(listView);
        adapter.removeItemById(deletedTopicId);
        adapter.refresh();
    }

    /**
     * For the owner's own list, the close time is stored in shared preferences as milliseconds,
     * UserProfilePage.loggedIn is set, and the new-topic status flag is cleared before the status
     * is published.
     */
    @Override
    protected void onPageClosed() {
        super.onPageClosed();

        if (isMyTopics) {
            SharedPrefsHelper.putString(CommunityPage.getActivity(), "rms_community_datacache_type",
                    "rms_community_datacache_name_change_time_topic", String.valueOf(System.currentTimeMillis()));
            UserProfilePage.loggedIn = true;
            CommunityManager2.getInstance().getStatus().setNewTopic(false);
            StatusNotifier.getInstance().onStatusChanged(CommunityManager2.getInstance().getStatus());
        }
    }

    /**
     * Both hooks return true, so the helper's onLoadFinished sets footerShown while more items
     * remain and clears it once all are loaded; showFooter here is the inherited no-op.
     */
    @Override
    protected boolean shouldShowFooter() {
        return true;
    }

    @Override
    protected boolean shouldHideFooter() {
        return true;
    }
}
