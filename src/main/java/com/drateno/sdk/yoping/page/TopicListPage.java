/*
 * Shows a paged list of community topics with a search header, a pull-to-refresh wrapper, a topic
 * count and buttons to publish a topic or open the game store. Setup runs in order: the
 * constructor registers for topic and config events and wires pull-to-refresh, then init finds
 * views, binds listeners, shows the cached first page and asks loadData for fresh data.
 * Pull-to-refresh is the single entry for network loads: it calls requestSearch while a search is
 * pending, otherwise the base-class refreshData, which comes back through loadData and
 * requestTopicPage. The flags isSearchPending and isSearchMode, and the topicItems list, are
 * shared by the search, refresh and removal paths. Every network callback reports its page to
 * onDataLoaded, with a page size of 15 for topics and 20 for search.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.share.android.res.ResourceIds;
import com.share.android.widget.PullRefreshView;
import com.drateno.common.analytics.Yodo1Analytics;
import com.drateno.community.adapter.GamePromotionAdapter;
import com.drateno.community.adapter.TopicListAdapter;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.Yodo1Community;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.ChangeEvent;
import com.drateno.sdk.yoping.community2.ConfigManager;
import com.drateno.sdk.yoping.community2.DataCacheManager;
import com.drateno.sdk.yoping.community2.TopicNotifier;
import com.drateno.sdk.yoping.data.struct.TopicModel;
import com.drateno.sdk.yoping.responseparse.StoreConfigPagination;
import com.drateno.sdk.yoping.responseparse.TopicPagination;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.sdk.yoping.ui.ErrorPrompter;
import com.drateno.sdk.yoping.ui.LoginFlow;
import com.drateno.sdk.yoping.ui.PaginationHelper;
import com.drateno.sdk.yoping.ui.Toaster;
import com.drateno.util.Logger;
import com.drateno.util.list.ListItem;
import com.drateno.util.list.ListItemAdapter;
import com.drateno.widget.TouchFeedbackListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements both listener interfaces so that TopicNotifier and ConfigManager can deliver events
 * while the page is live; events queued while it is hidden are pulled in onDisplayed.
 */
public class TopicListPage extends PaginatedListPage implements ConfigManager.ConfigListener, TopicNotifier.TopicListener {

    /**
     * Passed as the host to LoginFlow and to PublishTopicPage; releaseViews sets it to null.
     */
    private CommunityPage pageHost = this;
    
    private TextView topicNumView;
    private ListView listView;
    private int topicNum;
    private TextView addButton;
    private PullRefreshView pullRefreshView;

    private TextView searchButton;
    private ImageView searchClearView;
    private EditText searchText;

    /**
     * Set by startSearch so that the next pull-to-refresh runs requestSearch instead of a topic
     * reload. It is cleared when a search response is handled, when the text is edited and when
     * search state is cleared.
     */
    private boolean isSearchPending;
    /**
     * True only while the list holds search results, set by appendSearchItems and cleared by
     * showItems. While true, pull-to-refresh just stops its spinner, and removeTopic edits the
     * adapter instead of topicItems.
     */
    private boolean isSearchMode;
    /**
     * Items of the normal topic list: showItems passes this list to a new adapter on page 0 and
     * appends later pages to it before refreshing.
     */
    private ArrayList<ListItem> topicItems;
    /**
     * Paging info from the base loader; startSearch resets it and hands it to the page controller
     * so a search starts from the beginning.
     */
    private PaginationHelper.PageInfo pageData;

    private TextView hotGameButton;


    /**
     * Observers are registered before any view work and are only removed in onPageClosed. The
     * pull-refresh listener is attached here, from the page view, before init runs.
     */
    public TopicListPage() {
        super(false);
        TopicNotifier.getInstance().registerObserver(this);
        ConfigManager.getInstance().registerObserver(this);
        createAnimationListener(((View) getPageView()));
    }

    @Override
    protected View createView(ViewGroup root) {
        return inflateLayoutByName("drateno_yoping_topic_layout", root);
    }

    /**
     * Order matters: bindListeners dereferences addButton and hotGameButton found by findViews,
     * and setupList needs listView.
     */
    @Override
    protected void init() {
        findViews();
        bindListeners();
        setupList();
    }

    /**
     * Listeners are detached before the references are dropped; network callbacks test isClosed
     * before touching any of these fields.
     */
    @Override
    protected void releaseViews() {
        super.releaseViews();
        if (addButton != null) {
            addButton.setOnClickListener(null);
            addButton.setOnTouchListener(null);
        }
        if (hotGameButton != null) {
            hotGameButton.setOnClickListener(null);
            hotGameButton.setOnTouchListener(null);
        }
        
        topicNumView = null;
        listView = null;
        addButton = null;
        pullRefreshView = null;
        
        searchButton = null;
        searchClearView = null;
        searchText = null;

        topicItems = null;
        pageHost = null;
        pageData = null;
        hotGameButton = null;
    }

    /**
     * Replays changes queued for this observer while the page was not displayed, using the same
     * handlers as live events.
     */
    @Override
    public void onDisplayed() {
        super.onDisplayed();
        ChangeEvent changes = TopicNotifier.getInstance().consumeChanges(this);
        if (changes != null) {
            onTopicChanged(changes.changeType, changes.payload);
        }
        // Config changes carry a StoreConfigPagination payload, cast here before it is passed on.
        changes = ConfigManager.getInstance().consumeChanges(this);
        if (changes != null) {
            onConfigChanged((StoreConfigPagination)changes.payload);
        }
        changes = ConfigManager.getInstance().consumeChanges(this);
        if (changes != null) {
            onConfigChanged((StoreConfigPagination)changes.payload);
        }
    }

    @Override
    public void onDisplayChanged(boolean display) {
        super.onDisplayChanged(display);
        // Hides the soft keyboard attached to the search field whenever the page stops being
        // displayed.
        if (!display) {
            UIUtils.hideKeyboard(CommunityPage.getActivity(), searchText);
        }
    }

    /**
     * Views are resolved by resource name through ResourceIds rather than by generated ids; a
     * missing name leaves the matching field null.
     */
    private void findViews() {
        final Activity mActivity = CommunityPage.getActivity();
        
        topicNumView = (TextView) getPageView().findViewById(ResourceIds
                .getIdId(mActivity, "drateno_community_topic_num"));
        listView = (ListView) getPageView().findViewById(ResourceIds
                .getIdId(mActivity, "drateno_community_topic_listview"));
        addButton = (TextView) getPageView().findViewById(ResourceIds
                .getIdId(mActivity, "drateno_community_topic_addbutton"));
        hotGameButton = (TextView) getPageView().findViewById(ResourceIds
                .getIdId(mActivity, "drateno_yoping_hot_gome_button"));
        ViewGroup headerView = (ViewGroup) mActivity.getLayoutInflater().inflate(
                ResourceIds.getLayoutId(mActivity, "drateno_community_search"), null);
        searchButton = (TextView) headerView.findViewById(ResourceIds
                .getIdId(mActivity, "drateno_community_topic_search_button"));
        searchClearView = (ImageView) headerView.findViewById(ResourceIds
                .getIdId(mActivity, "drateno_community_topic_search_clear"));
        searchText = (EditText) headerView.findViewById(ResourceIds
                .getIdId(mActivity, "drateno_community_topic_search_text"));
    }

    private void bindListeners() {
        final Activity mActivity = CommunityPage.getActivity();
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening the publish page is only allowed once LoginFlow reports the user as
                // logged in.
                if (LoginFlow.checkLoggedIn(pageHost)) {
                    final PublishTopicPage page = new PublishTopicPage(true, pageHost);
                    goToPage(page);
                }
            }
            
        });
        addButton.setOnTouchListener(new TouchFeedbackListener());
        
        hotGameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends an analytics event tagged with the discussion trigger before opening the
                // store page.
                final HashMap<String, String> mapAt = new HashMap<String, String>();
                mapAt.put("store_trigger", "discussion");
                Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(), "sdk_community_click_at", mapAt);
                
                final GameStorePage page = new GameStorePage();
                goToPage(page);
            }
            
        });
        hotGameButton.setOnTouchListener(new TouchFeedbackListener());

        
        // The banner response decides whether the hot-game button is shown. isClosed is checked
        // before posting to the UI thread and again inside the Runnable, because the page can
        // close in between.
        CommunityApi.getInstance().getGameBanner(AppInfo.getInstance().getAppId(),
                new Yodo1RequestListener() {

            @Override
            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                if (!isClosed()) {
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (isClosed()) {
                                return;
                            }
                            // Any refresh spinner is stopped whatever the outcome, so a pull that
                            // overlaps this request does not stay stuck.
                            pullRefreshView.completeRefreshNow();

                            if (responseObject.isSuccess()) {
                                final StoreConfigPagination pagination = (StoreConfigPagination) responseObject.getParseObj();
                                                                
                                if (pagination != null) {
                                    // Same visibility rule as onConfigChanged: visible when the
                                    // payload allows discussion, gone otherwise. A null payload
                                    // leaves the button as it was.
                                    if (pagination.isDiscussion()) {
                                        hotGameButton.setVisibility(View.VISIBLE);
                                    } else {
                                        hotGameButton.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                Logger.error("YpTopicListPage", "setEvent failed, errorCode = " + responseObject.getErrorCode());
                                
                                ErrorPrompter.handleError(mActivity, responseObject.getErrorCode());
                            }
                        }
                        
                    });
                }
            }
            
        });
    }

    /**
     * The search header is added before any adapter is set on the list. The cached first page is
     * shown before loadData so the list is not empty while the network call runs. Clearing
     * isSearchPending makes loadData take the normal topic path.
     */
    private void setupList() {
        setupSearchHeader();
        bindAdapterView(listView);

        pageData = getLoaderPageInfo();
        loadCachedTopics();
        
        isSearchPending = false;
        
        loadData();
    }

    /**
     * If no topic cache is stored, the list is left as it is.
     */
    private void loadCachedTopics() {
        final TopicPagination pagination = DataCacheManager.loadTopicCache(CommunityPage.getActivity());
        
        if (pagination != null) {
            showFirstPage(pagination);
        }
    }
    
    /**
     * The header is added as non-selectable, so tapping it does not produce an item click. A
     * placeholder adapter with no items is set until real data arrives.
     */
    private void setupSearchHeader() {
        final Activity mActivity = CommunityPage.getActivity();
        ViewGroup headerView = (ViewGroup) mActivity.getLayoutInflater().inflate(
                ResourceIds.getLayoutId(mActivity, "drateno_community_search"), null);

        searchButton = (TextView) headerView.findViewById(ResourceIds
                .getIdId(mActivity, "drateno_community_topic_search_button"));
        searchClearView = (ImageView) headerView.findViewById(ResourceIds
                .getIdId(mActivity, "drateno_community_topic_search_clear"));
        searchText = (EditText) headerView.findViewById(ResourceIds
                .getIdId(mActivity, "drateno_community_topic_search_text"));

        updateSearchButton(true);
        bindSearchListeners();

        // updateSearchButton(true) just made the button visible with the search label; it is
        // hidden again here and only reappears once text is typed (see afterTextChanged).
        searchButton.setVisibility(View.GONE);
        listView.addHeaderView(headerView, null, false);
        final ListItemAdapter mAdapter = new ListItemAdapter(mActivity, listView, null);
        listView.setAdapter(mAdapter);
    }
    
    /**
     * true shows the button with the search label; false sets the cancel label but hides the
     * button.
     */
    private void updateSearchButton(boolean isSearch) {
        final Activity mActivity = CommunityPage.getActivity();
        if (searchButton != null) {
            if (isSearch) {
                final String str = mActivity.getString(ResourceIds.getStringId(mActivity,
                        "drateno_community_search"));
                searchButton.setText(str);
                searchButton.setVisibility(View.VISIBLE);
            } else {
                final String str = mActivity.getString(ResourceIds.getStringId(mActivity,
                        "drateno_community_search_cancel"));
                searchButton.setText(str);
                searchButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a search without calling the API directly: it marks the search pending, resets paging
     * to the start and triggers pull-to-refresh. The refresh listener sees isSearchPending and
     * calls requestSearch. For example, typing a keyword and tapping search runs validateKeyword,
     * then this, then onRefresh, then requestSearch.
     */
    private void startSearch() {
        isSearchPending = true;
        updateSearchButton(false);

        pageData.reset();
        getPageController().setPageInfo(pageData);
        pullRefreshView.refresh();
    }

    /**
     * The callback always treats the results as page 0 and reports a page size of 20 to
     * onDataLoaded.
     */
    private void requestSearch() {
        final Activity mActivity = CommunityPage.getActivity();
        final long time = getPreRequestTime();
        CommunityApi.getInstance().searchTopics(
                AppInfo.getInstance().getAppId(),
                searchText.getText().toString(),
                "800,800", 0, 20, 0, 0,
                time,
                new Yodo1RequestListener() {

            @Override
            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                if (!isClosed()) {
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (isClosed()) {
                                return;
                            }
                            TopicPagination pagination = null;
                            
                            // If the text was edited while the request was in flight,
                            // afterTextChanged has already cleared the pending flag. The results
                            // are then dropped, but onDataLoaded still runs with a null
                            // pagination.
                            if (isSearchPending) {
                                isSearchPending = false;
    
                                if (responseObject.isSuccess()) {
                                    pagination = (TopicPagination) responseObject.getParseObj();
                                    
                                    if (pagination != null) {
                                        final ArrayList<TopicModel> models = pagination.getTopics();
                                        // An empty result still replaces the list, through
                                        // appendSearchItems, after the no-content toast.
                                        if ((models.size() == 0)) {
                                            Toaster.showToastText(mActivity, mActivity
                                                    .getString(ResourceIds.getStringId(mActivity,
                                                            "drateno_kt_topic_search_nocontent")));
                                        }
                                        appendSearchItems(convertModels(models), 0);
                                        
                                        // The page passed is always 0 here, so the topic count
                                        // shows the search total whenever the search has results.
                                        if (isFirstPage(0)) {
                                            updateTopicNum(pagination.getTotal());
                                        }
                                    }
                                } else {
                                    Logger.error("YpTopicListPage", "postSearch failed, errorCode = " + responseObject.getErrorCode());
    
                                    String errorMessage = null;
    
                                    // Message choice: code 10101 gets its own string resource,
                                    // other codes are looked up in ErrorCodeMap, and unknown codes
                                    // fall back to the load-failed-retry string.
                                    if (responseObject.getErrorCode() == 10101) {
                                        errorMessage = mActivity.getString(ResourceIds.
                                                getStringId(mActivity, "drateno_yoping_net_error"));
                                    } else {
                                        final HashMap<String, String> codes = ErrorCodeMap.getErrorMessages();
                                        final String codeKey = "" + responseObject.getErrorCode();
                                        if (codes.containsKey(codeKey)) {
                                            errorMessage = codes.get(codeKey);
                                        } else {
                                            errorMessage = mActivity.getString(ResourceIds.
                                                    getStringId(mActivity, "drateno_community_load_failed_retry"));
                                        }
                                    }
                                    
                                    Toaster.showToastText(mActivity, errorMessage);
                                }
                            }
                            
                            // Reached on success, on failure and on dropped results alike, so the
                            // base-class paging always learns that the load ended.
                            onDataLoaded(pagination, !responseObject.isSuccess(), 20);

                            pullRefreshView.completeRefreshNow();
                        }
                        
                    });
                }
            }
            
        });

    }
    
    /**
     * Rejects a null or empty keyword and any keyword whose Tools.statusLength is over 100,
     * showing a toast in each case. The length message is formatted with the bounds 1 and 100.
     * Anything else returns true.
     */
    private boolean validateKeyword(String keyword) {
        boolean validated = false;
        
        final Activity mActivity = CommunityPage.getActivity();
        
        if (keyword == null || keyword.length() < 1) {
            keyword =  mActivity.getString(ResourceIds.
                    getStringId(mActivity, "drateno_community_input_search_content_empty"));
            
            showToast(keyword);
        } else if (Tools.statusLength(keyword) > 100) {
            String maxLengthStr = mActivity.getString(ResourceIds.
                    getStringId(mActivity, "drateno_community_input_search_content_illegal"));
            maxLengthStr = String.format(maxLengthStr, 1, 100);

            showToast(maxLengthStr);
        } else {
            validated = true;
        }
        return validated;
    }

    private void showToast(String s) {
        if (null != s) {
            Toast.makeText(CommunityPage.getActivity(), s, Toast.LENGTH_SHORT).show();
        }
    }

    private void bindSearchListeners() {

        final Activity mActivity = CommunityPage.getActivity();
        
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is hidden only when some view in the activity holds focus, since
                // the window token comes from that view.
                if (mActivity.getCurrentFocus() != null) {
                    final InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                }
                
                final String keyword = searchText.getText().toString();
                if (validateKeyword(keyword)) {
                    startSearch();
                }
                
            }
        });
        searchButton.setOnTouchListener(new TouchFeedbackListener());

        searchClearView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged with an empty field, which runs
                // clearSearchState.
                searchText.setText("");
            }

        });

        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text hides the clear and search controls and restores the cached topic
                // list. Any other edit cancels a pending search and leaves search mode, so the
                // next pull-to-refresh reloads topics, and it shows the search button again.
                if (searchText.getText().toString().length() == 0) {
                    searchClearView.setVisibility(View.INVISIBLE);
                    searchButton.setVisibility(View.GONE);
                    clearSearchState();
                } else {
                    searchClearView.setVisibility(View.VISIBLE);
                    isSearchPending = false;
                    isSearchMode = false;
                    updateSearchButton(true);
                }
            }
            
        });

    }

    /**
     * Clearing the text triggers the watcher, which runs clearSearchState and reloads the cache.
     * Page info is then reset and refreshData fetches the topics again from the network.
     */
    private void resetSearch() {
        isSearchPending = false;
        isSearchMode = false;
        if (isSearchPending) {
            pullRefreshView.completeRefreshNow();
        }
        if (searchText != null) {
            searchText.setText("");
        }
        updateSearchButton(false);
        if (getPageController() != null) {
            getPageController().resetPageInfo();
        }
        refreshData();
    }

    /**
     * Restores the cached first page instead of making a request, so returning from a search shows
     * the last saved topics straight away.
     */
    private void clearSearchState() {
        isSearchPending = false;
        isSearchMode = false;
        if (isSearchPending) {
            pullRefreshView.completeRefreshNow();
        }
        updateSearchButton(false);
        if (getPageController() != null) {
            getPageController().resetPageInfo();
        }
        loadCachedTopics();
    }
    
    @Override
    protected void loadData() {
        // In search mode, or while a search is pending, nothing is requested here. Only the
        // pending flag is set, so the next refresh runs requestSearch().
        if (isSearchMode || isSearchPending) {
            isSearchPending = true;
        } else {
            requestTopicPage();
        }
    }

    /**
     * Search controls are disabled while the request runs and enabled again in the callback, on
     * success or failure. Pages hold 15 topics. Only the first page updates the count and
     * overwrites the cache, so loadCachedTopics always restores page 0.
     */
    private void requestTopicPage() {
        final Activity mActivity = CommunityPage.getActivity();
        setSearchEnabled(false);
        
        // Captured before the request so the callback applies results to the page that was asked
        // for, even if paging moves on.
        final int curPage = getCurrentPage();
        
        CommunityApi.getInstance().getChannelTopics(
                AppInfo.getInstance().getAppId(),
                Yodo1Community.channelId,
                "800,800",
                curPage, 15,
                getPreRequestTime(),
                new Yodo1RequestListener() {

            @Override
            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                if (!isClosed()) {
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (isClosed()) {
                                return;
                            }
                            pullRefreshView.completeRefreshNow();
                            setSearchEnabled(true);
                            TopicPagination pagination = null;

                            if (responseObject.isSuccess()) {
                                pagination = (TopicPagination) responseObject.getParseObj();
                                
                                if (pagination != null) {
                                    final ArrayList<TopicModel> models = pagination.getTopics();
                                    // showItems replaces the list for the first page and appends
                                    // to topicItems for later ones.
                                    showItems(convertModels(models), curPage);
                                    if (isFirstPage(curPage)) {
                                        updateTopicNum(pagination.getTotal());
                                        DataCacheManager.saveTopicCache(mActivity, pagination);
                                    }
                                }
                            } else {
                                String errorMessage;
                                Logger.error("YpTopicListPage", "postRequestTopicData failed, errorCode = " + responseObject.getErrorCode());

                                final int errorCode = responseObject.getErrorCode();
                                if (errorCode == 10101) {
                                    errorMessage = mActivity.getString(ResourceIds.
                                            getStringId(mActivity, "drateno_yoping_net_error"));
                                } else {
                                    final HashMap<String, String> codes = ErrorCodeMap.getErrorMessages();
                                    final String codeKey = "" + errorCode;
                                    if (codes.containsKey(codeKey)) {
                                        errorMessage = codes.get(codeKey);
                                    } else {
                                        errorMessage = mActivity.getString(ResourceIds.
                                                getStringId(mActivity, "drateno_community_load_failed_retry"));
                                    }
                                }
                                
                                Toaster.showToastText(mActivity, errorMessage);
                            }
                            
                            onDataLoaded(pagination, !responseObject.isSuccess(), 15);
                        }
                        
                    });
                }
            }
            
        });

    }

    /**
     * Stores the total and looks the count view up again from the page view on each call, so it
     * does not depend on the topicNumView field being set. The string resource is used as a format
     * with the count as its one argument.
     */
    private void updateTopicNum(int topicNum) {
        final Activity mActivity = CommunityPage.getActivity();
        this.topicNum = topicNum;
        final String s = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_topci_num_show"));
        topicNumView = (TextView) getPageView().findViewById(ResourceIds
                .getIdId(mActivity, "drateno_community_topic_num"));
        topicNumView.setText(String.format(s, topicNum));
    }
    
    /**
     * Each view is null-checked because the fields may already be cleared by releaseViews or never
     * found.
     */
    private void setSearchEnabled(boolean enable) {
        if (searchText != null) {
            searchText.setEnabled(enable);
            
        }
        if (searchButton != null) {
            searchButton.setEnabled(enable);
        }
        if (searchClearView != null) {
            searchClearView.setEnabled(enable);
        }
    }
    
    /**
     * Called from the constructor. If the pull-refresh view is missing, no refresh listener exists
     * and startSearch cannot reach requestSearch.
     */
    private void createAnimationListener(View view) {
        pullRefreshView = (PullRefreshView) view.findViewById(ResourceIds
                .getIdId(CommunityPage.getActivity(),
                        "drateno_community_pull_refresh_viewgroup"));
        if (pullRefreshView != null) {
            pullRefreshView.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // In search mode the spinner is stopped at once and nothing is loaded. With a
                    // search pending, requestSearch runs; otherwise the base refreshData path
                    // reloads topics.
                    if (!isSearchMode) {
                        if (isSearchPending) {
                            requestSearch();
                        } else {
                            refreshData();
                        }
                    } else {
                        pullRefreshView.completeRefreshNow();
                    }
                }
            });
        }
    }
    
    /**
     * Only models typed "topic" or "promotion" become list items; any other type is dropped. A
     * promotion gets its index in the source list, not in the output list. For example, [topic,
     * other, promotion] yields two items, and the promotion gets index 2.
     */
    private ArrayList<ListItem> convertModels(ArrayList<TopicModel> models) {
        final int len = models == null ? 0 : models.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            final TopicModel tm = models.get(i);
            if ("topic".equals(tm.getType())) {
                TopicListAdapter item = new TopicListAdapter(this, tm);
                items.add(item);
            } else if ("promotion".equals(tm.getType())) {
                GamePromotionAdapter item = new GamePromotionAdapter(this, tm, i);
                items.add(item);
            }
        }
        
        return items;
    }

    /**
     * Used for cached data: sets the count from the cached total and shows its topics as page 0.
     */
    private void showFirstPage(TopicPagination pagination) {
        updateTopicNum(pagination.getTotal());
        final ArrayList<TopicModel> models = pagination.getTopics();
        showItems(convertModels(models), 0);
    }
    
    /**
     * Always leaves search mode. Page 0 replaces topicItems and installs a new adapter. Later
     * pages attach each item to the current adapter, append it to topicItems and refresh. Nothing
     * happens if the list view is gone.
     */
    private void showItems(ArrayList<ListItem> addItems, int page) {
        isSearchMode = false;
        if (listView != null) {
            if (isFirstPage(page)) {
                topicItems = addItems;
                final ListItemAdapter adapter = new ListItemAdapter(CommunityPage.getActivity(), listView, topicItems);
                listView.setAdapter(adapter);
            } else {
                final ListItemAdapter adapter = ListItemAdapter.fromAdapterView(listView);
                
                final int len = addItems == null ? 0 : addItems.size();
                for (int i = 0; i < len; ++i) {
                    final ListItem item = addItems.get(i);
                    item.setAdapter(adapter);
                    topicItems.add(item);
                }
                adapter.refresh();
            }
        }
    }
    
    /**
     * Marks search mode and leaves topicItems untouched. Page 0 gets a fresh adapter; later pages
     * are added through the adapter's own addItems.
     */
    private void appendSearchItems(ArrayList<ListItem> addItems, int page) {
        isSearchMode = true;
        if (isFirstPage(page)) {
            final ListItemAdapter adapter = new ListItemAdapter(CommunityPage.getActivity(), listView, addItems);
            listView.setAdapter(adapter);
        } else {
            final ListItemAdapter adapter = ListItemAdapter.fromAdapterView(listView);
            adapter.addItems(addItems);
            adapter.refresh();
        }
    }

    /**
     * A type-2 event carries a topic id as payload and removes that topic; a type-3 event resets
     * the search and reloads. The method returns false in every case.
     */
    @Override
    public boolean onTopicChanged(int action, Object payload) {
        if (action == 2) {
            final String topicId = (String) payload;
            removeTopic(topicId);
        } else if (action == 3) {
            resetSearch();
        }
        
        return false;
    }
    
    /**
     * In search mode the current adapter removes the item itself. Otherwise the item is removed
     * from topicItems, the list backing the normal adapter. The adapter is refreshed either way.
     */
    private void removeTopic(String topicId) {
        final ListItemAdapter adapter = ListItemAdapter.fromAdapterView(listView);
        if (isSearchMode) {
            adapter.removeItemById(topicId);
        } else {
            removeItemById(topicItems, topicId);
        }
        adapter.refresh();
    }
    
    /**
     * Removes only the first item whose key matches. The loop stops right after removing, so the
     * length read at the start is never used past the shrunk list.
     */
    private void removeItemById(ArrayList<ListItem> items, String topicId) {
        final int len = items == null ? 0 : items.size();
        int i = 0;
        while (i < len) {
            if (items.get(i).getItemKey().getKey().equals(topicId)) {
                items.remove(i);
                break;
            }
            ++i;
        }
    }

    /**
     * Matches the registrations in the constructor, so the notifiers stop calling this page after
     * it closes.
     */
    @Override
    protected void onPageClosed() {
        super.onPageClosed();
        TopicNotifier.getInstance().unregisterObserver(this);
        ConfigManager.getInstance().unregisterObserver(this);
    }

    @Override
    protected void onRestored() {
        super.onRestored();
    }

    /**
     * Adds the base-class footer view to the list on every call and reports it as shown.
     */
    @Override
    protected boolean shouldShowFooter() {
        final View footerView = getFooterView();
        listView.addFooterView(footerView);
        return true;
    }

    @Override
    protected boolean shouldHideFooter() {
       listView.removeFooterView(getFooterView());
       return true;
    }

    /**
     * Looks up the hot-game button again from the page view, so it works even after the field is
     * cleared. It shows the button only when the config allows discussion, and returns false.
     */
    @Override
    public boolean onConfigChanged(StoreConfigPagination payload) {
        final Activity mActivity = CommunityPage.getActivity();
        hotGameButton = (TextView) getPageView().findViewById(ResourceIds
                .getIdId(mActivity, "drateno_yoping_hot_gome_button"));
        
        if (hotGameButton != null) {
            if (payload.isDiscussion()) {
                hotGameButton.setVisibility(View.VISIBLE);
            } else {
                hotGameButton.setVisibility(View.GONE);
            }
        }
        
        return false;
    }
    
}
