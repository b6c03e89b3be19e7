/*
 * Shows the player's inbox as a paged list with pull-to-refresh and a clear-all action. The layout
 * is inflated while the page is constructed, and the first attach runs init(), which binds views
 * and listeners and requests the first batch. Each request sends the nextPage cursor and a page
 * size of 15. On the UI thread, the response replaces or extends the list, advances nextPage to
 * the last message id, and marks unread messages as read on the server. Pull-to-refresh resets the
 * cursor to 0 before reloading, and every network callback returns early once the page is closed.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.share.android.widget.PullRefreshView;
import com.drateno.community.adapter.MsgBoxItem;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.CommunityManager;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.MessageStateNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.GameInform;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.responseparse.GameInformPagination;
import com.drateno.sdk.yoping.ui.DialogHelper;
import com.drateno.sdk.yoping.ui.ErrorPrompter;
import com.drateno.sdk.yoping.ui.LoginFlow;
import com.drateno.util.Logger;
import com.drateno.util.SysUtils;
import com.drateno.util.list.ListItem;
import com.drateno.util.list.ListItemAdapter;
import com.drateno.widget.TouchFeedbackListener;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageBoxPage extends PaginatedListPage {

    private TextView closeButton;
    private TextView clearAllButton;

    private ListView listView;

    private EditText inputBox;
    /**
     * Cursor sent to the server: 0 fetches from the start, and after each response it holds the
     * last message id returned.
     */
    private int nextPage = 0;

    /**
     * While true, a pull gesture just completes the refresh indicator instead of reloading;
     * showItems clears it.
     */
    private boolean refreshing;

    private PullRefreshView pullRefreshView;
    private ArrayList<ListItem> messageItems;
    /**
     * Per-item shown flags keyed by position, written by the list items through the public methods
     * below. It exists only between init() and releaseViews.
     */
    private HashMap<Integer, Boolean> shownMap;

    /**
     * Passes false to make this a top-level page without a title bar. The pull-refresh view is
     * looked up after super() because the page view is only built inside it.
     */
    public MessageBoxPage() {
        super(false);
        setupPullRefresh(getPageView());
    }

    @Override
    protected View createView(ViewGroup frame) {
        // Inflating into frame attaches the layout, which is what buildPageView relies on.
        return inflateLayoutByName("drateno_yoping_msgbox_layout", frame);
    }

    @Override
    protected void init() {
        shownMap = new HashMap<Integer, Boolean>();
        bindViews();
        bindListeners();
        setupList();
    }

    @Override
    public void onDisplayChanged(boolean displayed) {
        super.onDisplayChanged(displayed);
        if (!displayed) {
            UIUtils.hideSoftInput(CommunityPage.getActivity(), inputBox);
        }
    }

    @Override
    protected void releaseViews() {
        // super runs first, then this page's own views, map and item list are dropped; close()
        // calls this before marking the page closed.
        super.releaseViews();
        closeButton = null;
        clearAllButton = null;
        listView = null;
        pullRefreshView = null;
        inputBox = null;
        shownMap = null;
        messageItems = null;
    }

    private void bindViews() {
        Activity mActivity = getActivity();

        closeButton = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_msgbox_closebutton"));
        clearAllButton = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_msgbox_clearall"));
        listView = (ListView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_msgbox_listview"));
    }

    /**
     * Closing from the close button also clears the community manager's change flag and sends a
     * null message-state notification.
     */
    private void bindListeners() {
        final Activity mActivity = getActivity();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                CommunityManager.getInstance().setHasChanges(false);
                MessageStateNotifier.getInstance().notifyMessagesState(null);
            }
        });
        closeButton.setOnTouchListener(new TouchFeedbackListener());

        // Clear-all asks for confirmation first and then only proceeds when
        // LoginFlow.checkLoggedIn returns true.
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_msgbox_confirm_message_delete_all"));
                DialogHelper.showConfirmDialog(mActivity, message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (LoginFlow.checkLoggedIn(MessageBoxPage.this)) {
                                    // The token stays null when no user is signed in, and the
                                    // request is still sent.
                                    String token = null;
                                    UserModel2 user = UserManager.getInstance().getUser();
                                    if (user != null) {
                                        token = user.getToken();
                                    }
                                    CommunityApi.getInstance().clearAllMessages(SysUtils.getDeviceSignature(), SysUtils.getDeviceSignature(), "" + AppInfo.getInstance().getGameId(), token, new Yodo1RequestListener() {
                                        @Override
                                        public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                            // Checked once on the callback thread and again on the
                                            // UI thread, because the page can close between
                                            // posting the runnable and running it, and
                                            // releaseViews nulls listView.
                                            if (isClosed()) {
                                                return; // Ignore response
                                            }
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isClosed()) {
                                                        return;
                                                    }
                                                    // On success the adapter is emptied and the
                                                    // empty-state text shown; a failed request is only
                                                    // logged, and the list keeps its items.
                                                    if (responseObject.isSuccess()) {
                                                        ListItemAdapter adpter = ListItemAdapter.fromAdapterView(listView);
                                                        adpter.clear();
                                                        adpter.refresh();
                                                        TextView tv = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_msgbox_null"));
                                                        tv.setVisibility(View.VISIBLE);
                                                        tv.setText(ResourceIds.getStringId(mActivity, "has_nothing_message"));
                                                    } else {
                                                        Logger.error("YpMsgBoxListPage", "setEvent failed, errorCode = " + responseObject.getErrorCode());
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
            }
        });
        clearAllButton.setOnTouchListener(new TouchFeedbackListener());
    }

    private void setupList() {
        // The list view is handed to the paging base class before the first request, and the
        // loading indicator stays up until the response arrives.
        bindAdapterView(listView);
        showLoading();
        loadData();
    }

    @Override
    protected void loadData() {
        requestMessages();
    }

    private void requestMessages() {
        final Activity mActivity = getActivity();

        String token = null;
        UserModel2 user = UserManager.getInstance().getUser();
        if (user != null) {
            token = user.getToken();
        }
        // Captured when the request is sent, so the response is placed as the page that was
        // actually requested.
        final int curPage = getCurrentPage();
        String udid = SysUtils.getDeviceSignature();
        // The device signature fills both of the first two arguments, and 15 is the batch size,
        // which is also passed to onDataLoaded.
        CommunityApi.getInstance().getMessageList(udid, udid, "" + AppInfo.getInstance().getGameId(), nextPage, 15, token, new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                if (isClosed()) {
                    return; // Ignore response
                }
                mActivity.runOnUiThread(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        if (isClosed()) {
                            return;
                        }
                        // The loading indicator and the pull indicator are cleared on every
                        // response, whether or not it succeeded.
                        hideLoading();
                        pullRefreshView.completeRefreshNow();
                        GameInformPagination pagination = null;
                        if (responseObject.isSuccess()) {
                            pagination = (GameInformPagination) responseObject.getParseObj();
                            if (pagination != null) {
                                ArrayList<GameInform> models = pagination.getGames();
                                // A null or empty first batch shows the empty-state text. toItems
                                // and markMessagesRead accept null.
                                if ((models == null || models.size() == 0) && isFirstPage(curPage)) {
                                    TextView tv = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_msgbox_null"));
                                    tv.setVisibility(View.VISIBLE);
                                    tv.setText(ResourceIds.getStringId(mActivity, "has_nothing_message"));
                                } else {
                                    ((TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_msgbox_null"))).setVisibility(View.GONE);
                                }

                                // The last message id becomes the cursor for the next request;
                                // Integer.parseInt throws if the id is null or not a decimal
                                // integer.
                                nextPage = Integer.parseInt(pagination.getLastMsgId());

                                // 处理条目
                                showItems(toItems(models), curPage);
                                // messages read
                                markMessagesRead(models);
                            }
                        } else {
                            // Failures are logged and shown to the user through ErrorPrompter, and
                            // pagination stays null.
                            Logger.error("YpMsgBoxListPage", "postRequestStoreData failed, errorCode = " + responseObject.getErrorCode());
                            ErrorPrompter.handleError(mActivity, responseObject.getErrorCode());
                        }
                        // The error flag is true exactly when the request failed, so onDataLoaded
                        // gets a null pagination either on failure or when no parsed result came
                        // back.
                        onDataLoaded(pagination, responseObject.isSuccess() ? false : true, 15);
                    }
                });
            }
        });
    }


    private void setupPullRefresh(View view) {
        pullRefreshView = (PullRefreshView) view.findViewById(ResourceIds.getIdId(CommunityPage.getActivity(), "drateno_community_pull_refresh_viewgroup"));
        // Without the pull-refresh view in the layout, no refresh listener is set.
        if (pullRefreshView != null) {
            pullRefreshView.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    if (!refreshing) {
                        // Resetting the cursor to 0 makes the reload start from the newest
                        // messages again.
                        nextPage = 0;
                        MessageBoxPage.this.refreshData();
                    } else {
                        pullRefreshView.completeRefreshNow();
                    }
                }
            });
        }
    }

    /**
     * 处理列表项
     */
    private ArrayList<ListItem> toItems(ArrayList<GameInform> models) {
        // A null list yields an empty list. Each item keeps a reference to this page so it can
        // call removeItem and the shown-flag methods.
        int len = (models == null ? 0 : models.size());
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            MsgBoxItem item = new MsgBoxItem(models.get(i), this);
            items.add(item);
        }
        return items;
    }

    /**
     * Removes one item from the adapter bound to the list view and redraws the list.
     */
    public void removeItem(MsgBoxItem item) {
        ListItemAdapter adpter = ListItemAdapter.fromAdapterView(listView);
        adpter.removeItem(item);
        adpter.refresh();
    }

    /**
     * Keeps the first value stored for a position; later calls for the same position have no
     * effect.
     */
    public void setShownIfAbsent(Integer loc, Boolean bool) {
        if (!shownMap.containsKey(loc)) {
            shownMap.put(loc, bool);
        }
    }

    public void setShown(Integer loc, Boolean bool) {
        shownMap.put(loc, bool);
    }

    /**
     * Writes false for keys 0 through size()-1. With keys 0, 1 and 2 stored, all three become
     * false.
     */
    public void resetShown() {
        for (int i = 0; i < shownMap.size(); i++) {
            setShown(i, false);
        }
    }

    /**
     * True when at least one position is flagged as shown.
     */
    public boolean hasShown() {
        return shownMap.containsValue(true);
    }

    /**
     * 显示列表项
     */
    private void showItems(ArrayList<ListItem> addItems, int page) {
        // A first-page batch builds a new adapter over the batch, replacing whatever was listed.
        // Later batches are appended to messageItems, the list given to that adapter, after each
        // item is bound to the adapter, and then the list is refreshed.
        refreshing = false;
        if (isFirstPage(page)) {
            messageItems = addItems;
            ListItemAdapter adapter = new ListItemAdapter(getActivity(), listView, messageItems);
            listView.setAdapter(adapter);
        } else {
            ListItemAdapter adapter = ListItemAdapter.fromAdapterView(listView);
            int len = (addItems == null ? 0 : addItems.size());
            for (int i = 0; i < len; i++) {
                ListItem item = addItems.get(i);
                item.setAdapter(adapter);
                messageItems.add(item);
            }
            adapter.refresh();
        }
    }

    private void markMessagesRead(ArrayList<GameInform> models) {
        // Collects the ids whose status is "0" as a comma-led string: ids 7 and 9 with status "0"
        // give ",7,9". The request is sent even when no id matched, with an empty string.
        int len = (models == null ? 0 : models.size());
        String allReadedMsgIds = "";
        for (int i = 0; i < len; i++) {
            GameInform model = models.get(i);
            String status = model.getStatus();
            String msgId = model.getMsg_id();
            if (status != null && msgId != null && status.equals("0")) {
                allReadedMsgIds += "," + msgId;
            }
        }
        String udid = SysUtils.getDeviceSignature();
        String gameId = "" + AppInfo.getInstance().getGameId();
        String token = null;
        UserModel2 user = UserManager.getInstance().getUser();
        if (user != null) {
            token = user.getToken();
        }
        CommunityApi.getInstance().markMessagesRead(udid, udid, gameId, allReadedMsgIds, token, new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                // The response touches no views, so it is handled on the callback thread, and only
                // failures are logged.
                if (isClosed()) {
                    return; // Ignore response
                }
                if (responseObject.isSuccess()) {
                    // nothing to do
                } else {
                    Logger.error("YpMsgBoxListPage", "setMsgListReaded failed, errorCode = " + responseObject.getErrorCode());
                }
            }
        });
    }


    @Override
    protected boolean shouldShowFooter() {
        return true;
    }

    @Override
    protected boolean shouldHideFooter() {
        return true;
    }

}
