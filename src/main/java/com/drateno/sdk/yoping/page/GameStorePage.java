/*
 * Shows store games in a paginated ListView with pull-to-refresh. The constructor wires the
 * refresh gesture. init then finds views, binds the close button and runs initData, which attaches
 * paging to the list, shows any cached pagination and requests page data from CommunityApi. Each
 * reply is moved to the UI thread. There showItems either replaces the list for a first page or
 * appends to the shared gameItems list, and onDataLoaded reports the outcome to the paging base
 * class. gameItems and the adapter built over it are shared by every load, cached or network.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.share.android.widget.PullRefreshView;
import com.drateno.community.adapter.HotGameItem;
import com.drateno.community.adapter.PlayerStoreItem;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.Yodo1Community;
import com.drateno.sdk.yoping.community2.DataCacheManager;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.data.struct.GameModel;
import com.drateno.sdk.yoping.responseparse.GameListPagination;
import com.drateno.sdk.yoping.ui.ErrorPrompter;
import com.drateno.util.Logger;
import com.drateno.util.list.ListItem;
import com.drateno.util.list.ListItemAdapter;
import com.drateno.widget.TouchFeedbackListener;

import java.util.ArrayList;

public class GameStorePage extends PaginatedListPage {

    private TextView closeButton;
    private ListView listView;
    private PullRefreshView pullRefreshView;

    private EditText searchInput;

    /**
     * Read only by the refresh listener, to choose between starting a reload and ending the
     * gesture; showItems sets it to false on every display.
     */
    private boolean isLoading;

    /**
     * Backing list of the current adapter. First-page loads replace it; later pages append to this
     * same list object, so the existing adapter sees the new rows.
     */
    private ArrayList<ListItem> gameItems;

    public GameStorePage() {
        super(false);
        // The pull-refresh view is looked up once here; initData binds paging to listView.
        createAnimationListener((View) getPageView());
    }

    @Override
    protected View createView(ViewGroup containerView) {
        return inflateLayoutByName("drateno_yoping_game_store_layout",
                containerView);
    }

    @Override
    protected void init() {

        // Views must be found before the close button gets listeners and before initData hands
        // listView to the pager.
        findViews();
        bindListeners();
        initData();
    }

    @Override
    public void onDisplayChanged(boolean displayed) {
        super.onDisplayChanged(displayed);

        // Hiding the page also asks UIUtils to hide the soft keyboard, so it does not stay over
        // whatever is shown next.
        if (!displayed) {
            Activity activity = CommunityPage.getActivity();
            UIUtils.hideSoftInput(activity, searchInput);
        }
    }

    private void findViews() {
        Activity activity = CommunityPage.getActivity();

        closeButton = (TextView) getPageView().findViewById(ResourceIds.getIdId(activity,
                "drateno_community_hot_game_close"));

        listView = (ListView) getPageView().findViewById(ResourceIds.getIdId(activity,
                "drateno_community_topic_listview"));
    }

    private void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });
        closeButton.setOnTouchListener(new TouchFeedbackListener());
    }

    private void initData() {

        // Paging is bound to listView before any items arrive. Cached items then appear at once,
        // and the loading indicator stays until the network reply calls hideLoading.
        bindAdapterView(listView);
        loadCachedData();
        showLoading();

        loadData();
    }

    // 读取缓存数据
    private void loadCachedData() {
        Activity activity = CommunityPage.getActivity();
        GameListPagination activityCache = DataCacheManager.loadActivityCache(activity);
        // With no cache stored, the list stays empty until the request returns.
        if (activityCache != null) {
            showPagination(activityCache);
        }
    }

    @Override
    protected void releaseViews() {
        super.releaseViews();

        // Fields are cleared after the base release; replies still in flight are stopped by the
        // isClosed checks in requestGameList before they touch these views.
        closeButton = null;
        listView = null;
        pullRefreshView = null;
        searchInput = null;
        gameItems = null;

    }

    @Override
    protected void loadData() {
        // initData calls this directly for the first load.
        requestGameList();
    }

    // 请求游戏列表
    private void requestGameList() {
        final Activity activity = CommunityPage.getActivity();
        // The page index is captured before the request, so the reply is placed by the page that
        // was asked for even if the current page moves before it arrives.
        final int curPage = getCurrentPage();

        CommunityApi.getInstance().getStoreContent(
                AppInfo.getInstance().getAppId(),
                Yodo1Community.channelId, new Yodo1RequestListener() {

                    @Override
                    public void onYodo1RequestComplete(
                            final Yodo1SDKResponse responseObject) {
                        // This first check skips posting any UI work for a page that closed while
                        // the request was running.
                        if (isClosed()) {
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Checked again on the UI thread, because the page can close
                                // between posting the Runnable and running it, and releaseViews
                                // nulls listView and pullRefreshView.
                                if (isClosed()) {
                                    return;
                                }
                                hideLoading();
                                // pullRefreshView is dereferenced here without a null check; the
                                // constructor's lookup in the page view found it.
                                pullRefreshView.completeRefreshNow();

                                // games stays null on failure and also when a successful response
                                // has no parsed object, so onDataLoaded receives null in both
                                // cases.
                                GameListPagination games = null;
                                if (responseObject.isSuccess()) {
                                    games = (GameListPagination) responseObject
                                            .getParseObj();
                                    if (games != null) {
                                        ArrayList<GameModel> gameList = games
                                                .getGames();
                                        // A null game list inside games becomes an empty item list
                                        // via toListItems.
                                        showItems(toListItems(gameList),
                                                curPage);
                                    }
                                } else {
                                    // 显示错误信息
                                    Logger.error("YpMoreGamesListPage",
                                            "postRequestStoreData failed, errorCode = "
                                                    + responseObject
                                                    .getErrorCode());
                                    ErrorPrompter.handleError(
                                            activity,
                                            responseObject.getErrorCode());
                                }

                                // Runs for success and failure alike, with the failure flag equal
                                // to the inverse of isSuccess, so the pager learns of every
                                // finished request.
                                onDataLoaded(
                                        games,
                                        !responseObject.isSuccess(),
                                        15);
                            }
                        });
                    }
                });
    }

    // 下拉刷新
    private void createAnimationListener(View view) {
        pullRefreshView = (PullRefreshView) view
                .findViewById(ResourceIds.getIdId(
                        CommunityPage.getActivity(),
                        "drateno_community_pull_refresh_viewgroup"));
        // The lookup returns null if the page layout has no view with that id; then no refresh
        // listener is attached.
        if (pullRefreshView != null) {
            pullRefreshView
                    .setOnRefreshListener(new PullRefreshView.OnRefreshListener() {

                        @Override
                        public void onRefresh() {
                            // While isLoading is set, the gesture is ended at once instead of
                            // starting a second load.
                            if (!isLoading) {
                                refreshData();
                            } else {
                                pullRefreshView.completeRefreshNow();
                            }
                        }
                    });
        }
    }

    private ArrayList<ListItem> toListItems(ArrayList<GameModel> gameList) {
        // A null list gives n = 0 and an empty, non-null result, so the result can always go to
        // showItems.
        int n = (gameList == null) ? 0 : gameList.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < n; ++i) {
            // Each item gets its position within this page, counting from 0 per page; for example,
            // three games become items 0, 1 and 2.
            HotGameItem itemData = new PlayerStoreItem(gameList.get(i), i);
            items.add(itemData);
        }

        return items;
    }

    private void showPagination(GameListPagination pagination) {
        ArrayList<GameModel> gameList = pagination.getGames();
        // Cached data is always shown with page index 0 and goes through the same isFirstPage test
        // as a network reply.
        showItems(toListItems(gameList), 0);
    }

    // 显示游戏的项
    private void showItems(final ArrayList<ListItem> addItems,
                           int pageIndex) {
        isLoading = false;

        // First page: a new adapter is built over addItems and earlier rows are dropped. Later
        // pages: the existing adapter is reused, each item is tied to it and appended to
        // gameItems, and there is one refresh at the end.
        if (isFirstPage(pageIndex)) {
            gameItems = addItems;

            // 将数据显示到ListView上
            ListItemAdapter adapter = new ListItemAdapter(
                    CommunityPage.getActivity(), listView, gameItems);

            listView.setAdapter(adapter);
        } else {
            ListItemAdapter adapter = ListItemAdapter.fromAdapterView(listView);
            int n = 0;
            // A null addItems leaves n at 0, so only the refresh runs.
            if (addItems != null) {
                n = addItems.size();
            }
            for (int i = 0; i < n; ++i) {
                ListItem item = addItems.get(i);
                item.setAdapter(adapter);
                gameItems.add(item);
            }

            adapter.refresh();
        }
    }

    @Override
    protected boolean shouldShowFooter() {
        // 显示分页的footer
        View footerView = getFooterView();
        // Both footer hooks change listView's footer themselves and then report true.
        listView.addFooterView(footerView);

        return true;
    }

    @Override
    protected boolean shouldHideFooter() {
        // 隐藏分页的footer
        listView.removeFooterView(getFooterView());
        return true;
    }
}
