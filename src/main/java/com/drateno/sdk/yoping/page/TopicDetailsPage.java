/*
 * Shows one topic and its replies in a paged list under a header built from that topic. Replies
 * are requested ten at a time from CommunityApi and applied on the UI thread. The constructor
 * registers with TopicNotifier and hooks pull-to-refresh. init then finds the list and add button,
 * sets the title, installs the header with an empty adapter, and starts a refresh. The first page
 * replaces the adapter and later pages append to it, with every outcome reported to onDataLoaded.
 * Changes that arrive while the page is hidden are replayed in onDisplayed, and releaseViews drops
 * every held reference.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.share.android.res.ResourceIds;
import com.share.android.widget.PullRefreshView;
import com.drateno.community.adapter.TopicReplyAdapterItem;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.listener.UpdateListener;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.ChangeEvent;
import com.drateno.sdk.yoping.community2.TopicNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.TopicModel;
import com.drateno.sdk.yoping.data.struct.TopicReplyModel;
import com.drateno.sdk.yoping.responseparse.TopicReplyPagination;
import com.drateno.sdk.yoping.ui.ErrorPrompter;
import com.drateno.sdk.yoping.ui.LoginFlow;
import com.drateno.sdk.yoping.ui.TopicDetailsHeader;
import com.drateno.util.Logger;
import com.drateno.util.list.ListItem;
import com.drateno.util.list.ListItemAdapter;
import com.drateno.widget.TouchFeedbackListener;

import java.util.ArrayList;

public class TopicDetailsPage extends PaginatedListPage implements TopicNotifier.TopicListener {

	private ListView listView;

	private PullRefreshView mPullRefresh;

	private View addButton;

	private TopicModel topic;

	private CommunityPage page;

	private TopicDetailsHeader header;

	private UpdateListener callback;

	public TopicDetailsPage(boolean isSubPage, TopicModel topic) {
		super(isSubPage);
		this.topic = topic;
		// Keeps a reference to this page for the add-button listener to pass to LoginFlow;
		// releaseViews clears it.
		this.page = this;
		// Registration makes this page receive onTopicChanged and pending changes through
		// consumeChanges.
		TopicNotifier.getInstance().registerObserver(this);
		// mPullRefresh is looked up here, before init; setupList later calls refresh on it.
		createAnimationListener(getPageView());
	}
	
	public TopicDetailsPage(boolean isSubPage, TopicModel topic, UpdateListener callback) {
		super(isSubPage);
		this.topic = topic;
		this.page = this;
		// Only this constructor sets callback, which removeReply may fire.
		this.callback = callback;
		TopicNotifier.getInstance().registerObserver(this);
		createAnimationListener(getPageView());
	}

	@Override
	protected View createView(ViewGroup layoutContainer) {
		return inflateLayoutByName("drateno_community_topicreply_layout", layoutContainer);
	}

	@Override
	protected void init() {
		initListView();
		bindAddButton();
		setupList();
	}

	@Override
	protected void releaseViews() {
		super.releaseViews();
		// Listeners are detached while addButton is still reachable, before the field is nulled.
		if (addButton != null) {
			addButton.setOnClickListener(null);
			addButton.setOnTouchListener(null);
		}
		listView = null;
		addButton = null;
		topic = null;
		mPullRefresh = null;
		header = null;
		page = null;
		callback = null;
	}

	@Override
	public void onDisplayed() {
		super.onDisplayed();
		// Returns the change stored for this listener, or null. Replaying it here applies a change
		// made while another page was showing.
		ChangeEvent changes = TopicNotifier.getInstance().consumeChanges(this);
		if (changes != null) {
			onTopicChanged(changes.changeType, changes.payload);
		}
	}

	@Override
	public void onDisplayChanged(boolean isDisplayed) {
		super.onDisplayChanged(isDisplayed);
	}

	/**
	 * Pull-to-refresh reloads from the first page through refreshData.
	 */
	private void createAnimationListener(View parent) {
		mPullRefresh = (PullRefreshView) parent
				.findViewById(ResourceIds.getIdId(getActivity(), "drateno_community_pull_refresh_viewgroup"));
		if (mPullRefresh != null) {
			mPullRefresh
					.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {
						@Override
						public void onRefresh() {
							TopicDetailsPage.this.refreshData();
						}
					});
		}
	}

	private void initListView() {
		Activity activity = getActivity();
		listView = (ListView) getPageView().findViewById(
				ResourceIds.getIdId(activity, "drateno_community_topicrepley_listview"));
		addButton = getPageView().findViewById(
				ResourceIds.getIdId(activity, "drateno_community_topicrepley_addbutton"));
	}

	private void bindAddButton() {
		setupTitleBar();
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				// Only a logged-in user gets the reply page, opened as a sub-page for the same
				// topic.
				if (LoginFlow.checkLoggedIn(page)) {
					TopicReplyPage newPage = new TopicReplyPage(true,
							TopicDetailsPage.this.topic);
					TopicDetailsPage.this.goToPage(newPage);
				}
			}
		});
		addButton.setOnTouchListener(new TouchFeedbackListener());
	}

	private void setupList() {
		setupAdapter();
		bindAdapterView(listView);
		// Refresh runs last, once the header and adapter are already in place.
		mPullRefresh.refresh();
	}

	private void setupAdapter() {
		Activity activity = getActivity();
		// 加上Header
		header = new TopicDetailsHeader(this, topic);
		// Adding the header makes ListView wrap every later adapter in a HeaderViewListAdapter,
		// which showReplies unwraps. The false marks the header as not selectable.
		listView.addHeaderView(header.getHeaderView(), null, false);

		// A null item list lets the header show before any reply arrives.
		ListItemAdapter adapter = new ListItemAdapter(activity, listView, null);
		listView.setAdapter(adapter);
	}

	@Override
	protected void loadData() {
		final Activity activity = getActivity();

		final int curPage = getCurrentPage();
		// Requests the current page with a page size of 10, the same size later passed to
		// onDataLoaded.
		CommunityApi.getInstance().getTopicReplies(
				AppInfo.getInstance().getAppId(), topic.getTopicId(), "800,800",
				curPage, 10, 0, 0, getPreRequestTime(),
				new Yodo1RequestListener() {
					@Override
					public void onYodo1RequestComplete(
							final Yodo1SDKResponse responseObject) {
						// isClosed is checked again inside the runnable because the page can close
						// between posting and running.
						if (!isClosed()) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (isClosed()) {
										return;
									}
									// The refresh indicator is stopped whether the request
									// succeeded or not.
									mPullRefresh.completeRefreshNow();
									TopicReplyPagination pagination = null;
									if (responseObject.isSuccess()) {
										pagination = (TopicReplyPagination) responseObject
												.getParseObj();
										if (header != null) {
											// The header's reply count is taken from the server
											// total, so a count lowered locally by removeReply is
											// overwritten.
											topic.setReplyCount(pagination
													.getTotal());
											header.refresh(topic);
										}
										ArrayList<TopicReplyModel> pageData = pagination
												.getReplies();
										showReplies(pageData, curPage);
									} else {
										Logger.error(
												"YpTopicDetailsPage",
												"getListData failed, errorCode = "
														+ responseObject
																.getErrorCode());
										ErrorPrompter
												.handleError(
														activity,
														responseObject
																.getErrorCode());
									}
									// On failure pagination is still null and the flag is true.
									onDataLoaded(pagination,
											!responseObject.isSuccess(),
											10);
								}
							});
						}
					}
				});
	}

	private void showReplies(ArrayList<TopicReplyModel> pageData, int curPage) {
		Activity activity = getActivity();

		// A null list counts as empty. On the first page an empty result still installs a new
		// adapter, clearing the replies shown before.
		int len = (pageData == null ? 0 : pageData.size());
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		for (int i = 0; i < len; ++i) {
			TopicReplyAdapterItem item = new TopicReplyAdapterItem(this,
					pageData.get(i));
			listItems.add(item);
		}
		// Later pages are appended to the adapter found through the header wrapper. The first page
		// builds a new adapter, so a refresh never duplicates replies.
		if (!isFirstPage(curPage)) {
			ListItemAdapter adapter = (ListItemAdapter) ((HeaderViewListAdapter) listView
					.getAdapter()).getWrappedAdapter();
			adapter.addItems(listItems);
			adapter.refresh();
		} else {
			ListItemAdapter adapter = new ListItemAdapter(activity, listView,
					listItems);
			listView.setAdapter(adapter);
		}
	}

	@Override
	public boolean onTopicChanged(int changeType, Object payload) {
		// A null payload is ignored. The method returns true only when it closed the page.
		if (payload != null) {
			if (changeType == 2) {
				// For change type 2 the payload is a topic id string compared as a number: "42"
				// matches a topic id of 42. A non-numeric string makes parseInt throw
				// NumberFormatException.
				String topicId = (String)payload;
				if (Integer.parseInt(topicId) == this.topic.getTopicId()) {
					close();
					return true;
				}
			} else if (changeType == 3) {
				// For change type 3 the payload is a TopicModel, and a matching id reloads the
				// page.
				TopicModel model = (TopicModel) payload;
				if (model.getTopicId() == this.topic.getTopicId()) {
					// 刷新帖子内容
					refreshData();
				}
			}
		}
		return false;
	}

    public void removeReply(TopicReplyAdapterItem repItem) {
        // Removes a reply and lowers the reply count by one.
        topic.setReplyCount(topic.getReplyCount() - 1);
        // The count is lowered before the header redraws, so a topic with 3 replies shows 2.
        header.refresh(topic);

        ListItemAdapter adapter = ListItemAdapter.fromAdapterView(listView);
        adapter.removeItem(repItem);
        adapter.refresh();
        
        // callback fires only when this removal brings the count to 0, a user is logged in, and
        // that user is not the topic's creator.
        if (topic.getReplyCount() == 0 && UserManager.getInstance().getUser() != null 
        		&& !topic.getCreator().getUserId().equals(UserManager.getInstance().getUser().getUserId())) {
            if (callback != null) {
            	callback.onUpdate();
            }
        }
    }

    private void setupTitleBar() {
        TitleBarInfo info = getTitleBarInfo();
        Activity activity = getActivity();
        info.titleText = activity.getString(ResourceIds.getStringId(activity,
                "drateno_kt_topic_reply_title"));
        setTitleBarInfo(info);
    }

	@Override
	protected boolean shouldShowFooter() {
		// Adds the base page's footer view to the list when the base class asks for it.
		listView.addFooterView(getFooterView());
		return true;
	}

	@Override
	protected boolean shouldHideFooter() {
		// Removes that same footer view when the base class asks to hide it.
		listView.removeFooterView(getFooterView());
		return true;
	}

	@Override
	protected void onRestored() {
		super.onRestored();
	}
}
