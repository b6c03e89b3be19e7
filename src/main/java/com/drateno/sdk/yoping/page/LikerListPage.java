/*
 * Shows a paged list of the users who liked a given user's content, eight per request, inside the
 * community page stack. The constructor wires the pull-refresh view, and init() binds the list,
 * sets the title and starts the first load; PaginatedListPage then calls loadData() for later
 * pages. Each response is handled on the UI thread: the first page replaces the adapter, toggles
 * the empty-state text and is cached, and later pages are appended. When the viewer is the profile
 * owner, closing the page stamps the like-change time and clears the new-like status.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.share.android.widget.PullRefreshView;
import com.drateno.community.adapter.LikerAdapterItem;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.CommunityManager2;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.DataCacheManager;
import com.drateno.sdk.yoping.community2.StatusNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.responseparse.UsersPagination;
import com.drateno.sdk.yoping.ui.ErrorPrompter;
import com.drateno.util.Logger;
import com.drateno.util.SharedPrefsHelper;
import com.drateno.util.list.ListItem;
import com.drateno.util.list.ListItemAdapter;

import java.util.ArrayList;

public class LikerListPage extends PaginatedListPage {
	private ListView listView;
	private PullRefreshView refreshView;
	private UserModel2 userModel;
	/**
	 * Holds the first page's items, which are handed to a new adapter; later pages are appended
	 * through the adapter, not through this list.
	 */
	private ArrayList<ListItem> likerItems;

	public LikerListPage(UserModel2 mUserModel) {
		super(true);
		userModel = mUserModel;
		// The pull-refresh view is wired here in the constructor, so it is set before init() and
		// any request callback uses it.
		createAnimationListener((View) getPageView());
	}

	@Override
	protected View createView(ViewGroup root) {
		return inflateLayoutByName("drateno_yoping_liker_layout", root);
	}

	private void updateTitleBar() {
		Activity mActivity = CommunityPage.getActivity();
		CommunityPage.TitleBarInfo barInfo = getTitleBarInfo();

		// The owner title is chosen only when the shown user's id equals the logged-in user's id;
		// a null userModel or no logged-in user falls through to the other title.
		if (userModel != null && UserManager.getInstance().getUser() != null
				&& userModel.getUserId().equals(UserManager.getInstance().getUser().getUserId())) {
			barInfo.titleText = mActivity.getString(ResourceIds.getStringId(
					mActivity, "drateno_community_liker_bar_title"));
		} else {
			barInfo.titleText = mActivity.getString(ResourceIds.getStringId(
					mActivity, "drateno_community_liker_bar_title_his"));
		}

		setTitleBarInfo(barInfo);
	}

	@Override
	protected void init() {
		// bindListView() must run first because setupList() hands listView to the adapter and to
		// bindAdapterView().
		bindListView();
		updateTitleBar();
		setupList();
	}

	@Override
	public void onDisplayChanged(boolean isDisplay) {
		super.onDisplayChanged(isDisplay);
	}

	private void bindListView() {
		listView = (ListView) getPageView().findViewById(
				ResourceIds.getIdId(CommunityPage.getActivity(),
						"drateno_community_topic_listview"));
	}

	private void setupList() {
		createListAdapter();
		// Paging is bound to the list; refreshView stays the one found in the constructor.
		bindAdapterView(listView);

		loadData();
		showLoading();
	}

	@Override
	protected void releaseViews() {
		super.releaseViews();

		listView = null;
		refreshView = null;
		userModel = null;
		likerItems = null;
	}

	private void createListAdapter() {
		// Starts with an empty adapter so the list has one before any response arrives;
		// showItems() replaces it on the first page.
		ListItemAdapter mAdapter = new ListItemAdapter(CommunityPage.getActivity(), listView,
				null);
		listView.setAdapter(mAdapter);
	}

	private void createAnimationListener(View view) {
		refreshView = (PullRefreshView) view.findViewById(ResourceIds.getIdId(
				CommunityPage.getActivity(), "drateno_community_pull_refresh_viewgroup"));
		if (refreshView != null) {
			refreshView
					.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {
						@Override
						public void onRefresh() {
							// Pulling here only ends the refresh indicator; nothing is reloaded.
							refreshView.completeRefreshNow();
						}
					});
		}
	}

	@Override
	protected void loadData() {
		requestLikers();
	}

	private void requestLikers() {
		final Activity mActivity = CommunityPage.getActivity();
		// The page is captured before the request, so the callback handles the page it asked for
		// even if the current page moves on meanwhile.
		final int curPage = getCurrentPage();
		CommunityApi.getInstance().getUserLikers(AppInfo.getInstance().getAppId(), userModel.getUserId(),
				UserManager.getInstance().getToken(), curPage, 8, new Yodo1RequestListener() {

					@Override
					public void onYodo1RequestComplete(
							final Yodo1SDKResponse responseObject) {
						// Closure is checked on the callback thread and again in the posted
						// Runnable, because the page can close between posting and running, and
						// releaseViews() nulls the views the Runnable touches.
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
								refreshView.completeRefreshNow();

								UsersPagination pagination = null;
								if (responseObject.isSuccess()) {
									pagination = (UsersPagination) responseObject
											.getParseObj();
									ArrayList<UserModel2> models = pagination
											.getUsers();
									ArrayList<ListItem> items = toItems(models);
									showItems(items, curPage);

									// Only the first page decides the empty-state visibility,
									// using the server total, and only the first page is written
									// to the liker cache.
									if (isFirstPage(curPage)) {
										if (pagination.getTotal() <= 0) {
											getPageView()
													.findViewById(
															ResourceIds.getIdId(
																	mActivity,
																	"ishascount"))
													.setVisibility(
															View.VISIBLE);
										} else {
											getPageView()
													.findViewById(
															ResourceIds.getIdId(
																	mActivity,
																	"ishascount"))
													.setVisibility(View.GONE);
										}
										DataCacheManager.saveLikerCache(mActivity,
												pagination);
									}
								} else {
									Logger.error(
											"YpUserLikedListPage",
											"postUserLikerData failed, errorCode = "
													+ responseObject
															.getErrorCode());
									ErrorPrompter.handleError(mActivity,
											responseObject.getErrorCode());
								}

								// A failure passes a null pagination with isFailed true; the 8
								// matches the page size sent in the request.
								onDataLoaded(
										pagination,
										!responseObject.isSuccess() ? true
												: false, 8);
							}
						});

					}
				});
	}

	private ArrayList<ListItem> toItems(ArrayList<UserModel2> models) {
		// A null model list is treated as empty and yields an empty item list.
		int len = models == null ? 0 : models.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();

		for (int i = 0; i < len; i++) {
			UserModel2 model = models.get(i);
			ListItem item = new LikerAdapterItem(this, model);
			items.add(item);
		}

		return items;
	}

	private void showItems(ArrayList<ListItem> addItems, int page) {
		Activity mActivity = CommunityPage.getActivity();
		TextView tv = (TextView) getPageView().findViewById(
				ResourceIds.getIdId(mActivity, "ishascount"));
		int tvtext;
		// The empty-state text is reset on every response, choosing the owner or non-owner wording
		// by the same id comparison as the title.
		if (UserManager.getInstance().getUser() != null
				&& userModel.getUserId().equals(UserManager.getInstance().getUser().getUserId())) {
			tvtext = (ResourceIds.getStringId(mActivity, "has_nothing_like"));
			tv.setText(tvtext);

		} else {
			tvtext = (ResourceIds.getStringId(mActivity, "has_nothing_like_his"));
			tv.setText(tvtext);
		}

		// Page one replaces the adapter with a fresh list; a later page is appended to the current
		// adapter, so after pages one and two of eight users each the list shows 16 rows.
		if (isFirstPage(page)) {
			likerItems = addItems;

			ListItemAdapter adapter = new ListItemAdapter(mActivity, listView,
					likerItems);
			listView.setAdapter(adapter);
		} else {
			ListItemAdapter adapter = (ListItemAdapter) listView.getAdapter();
			adapter.addItems(addItems);
			adapter.refresh();
		}
	}

	@Override
	protected void onPageClosed() {
		super.onPageClosed();
		// Only the owner's likers have been seen, as in updateTitleBar.
		if (userModel == null || UserManager.getInstance().getUser() == null
				|| !userModel.getUserId().equals(UserManager.getInstance().getUser().getUserId())) {
			return;
		}
		// Stores the current time in milliseconds under the like change-time key of the data-cache
		// preferences.
		SharedPrefsHelper.putString(CommunityPage.getActivity(),
				"rms_community_datacache_type",
				"rms_community_datacache_name_change_time_like",
				String.valueOf(System.currentTimeMillis()));
		UserProfilePage.loggedIn = true;
		// The new-like flag is cleared and StatusNotifier's listeners re-read the status.
		CommunityManager2.getInstance().getStatus().setNewLike(false);
		StatusNotifier.getInstance().onStatusChanged(CommunityManager2.getInstance().getStatus());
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
