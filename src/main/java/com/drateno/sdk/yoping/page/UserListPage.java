/*
 * Builds the community users screen: a paged grid of the app's users with a total count, a
 * five-column grid of popular users, and a button whose visibility follows the store config.
 * init() binds views and listeners, then loadUsers() fires three requests (user page, popular
 * users, game banner), whose callbacks each run on the UI thread and stop once the page is closed.
 * The page listens to topic, refresh and config notifiers, and changes that arrive while it is
 * hidden are consumed in onDisplayed(). Topic and refresh events reload only the popular grid, and
 * only when the relevant user is among DataCacheManager's cached users. It attaches its loading
 * footer to the pull-refresh view's parent and removes it after a successful load.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.share.android.widget.PullRefreshView;
import com.drateno.common.analytics.Yodo1Analytics;
import com.drateno.community.adapter.Top5UserItem;
import com.drateno.community.adapter.UserItem;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.ChangeEvent;
import com.drateno.sdk.yoping.community2.ConfigManager;
import com.drateno.sdk.yoping.community2.DataCacheManager;
import com.drateno.sdk.yoping.community2.RefreshNotifier;
import com.drateno.sdk.yoping.community2.TopicNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.data.struct.TopicModel;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.responseparse.Pagination;
import com.drateno.sdk.yoping.responseparse.StoreConfigPagination;
import com.drateno.sdk.yoping.responseparse.UsersPagination;
import com.drateno.sdk.yoping.ui.ErrorPrompter;
import com.drateno.sdk.yoping.ui.Toaster;
import com.drateno.util.Logger;
import com.drateno.util.list.ListItem;
import com.drateno.util.list.ListItemAdapter;
import com.drateno.widget.TouchFeedbackListener;

import java.util.ArrayList;
import java.util.HashMap;

public class UserListPage extends PaginatedListPage implements ConfigManager.ConfigListener,
		TopicNotifier.TopicListener, RefreshNotifier.RefreshListener {
	private PullRefreshView refreshView;
	private GridView userGrid;
	private GridView popularGrid;
	private TextView mentionButton;
	private TextView usersNumText;
	/**
	 * The last total passed to showUsersNum(), which formats it into the count text.
	 */
	private int usersNum;
	/**
	 * Set on each loadData() call from the screen orientation and passed to onDataLoaded() for the
	 * same request.
	 */
	private int pageSize;

	public UserListPage() {
		super(false);
		// All three registrations are undone in onPageClosed(), so the notifiers stop calling back
		// into a closed page.
		TopicNotifier.getInstance().addListener(this);
		RefreshNotifier.getInstance().addListener(this);
		ConfigManager.getInstance().addListener(this);
		createAnimationListener((View) getPageView());
	}

	@Override
	protected View createView(ViewGroup root) {
		return inflateLayoutByName("drateno_community_users_layout", root);
	}

	@Override
	public void onDisplayed() {
		super.onDisplayed();

		// Each consumeChanges() returns the change pending for this listener, or null; a non-null
		// result replays the matching handler, and the config payload is cast to
		// StoreConfigPagination.
		ChangeEvent changes = RefreshNotifier.getInstance().consumeChanges(this);
		if (changes != null) {
			onRefresh();
		}

		changes = TopicNotifier.getInstance().consumeChanges(this);
		if (changes != null) {
			onTopicChanged(changes.changeType, changes.payload);
		}

		changes = ConfigManager.getInstance().consumeChanges(this);
		if (changes != null) {
			onConfigChanged((StoreConfigPagination) changes.payload);
		}
	}

	@Override
	protected void init() {
		// bindViews() must come first because bindClickListeners() attaches to mentionButton and
		// loadUsers() uses the grids.
		bindViews();
		bindClickListeners();
		loadUsers();
	}

	@Override
	public void onDisplayChanged(boolean isDisplay) {
		super.onDisplayChanged(isDisplay);
	}

	private void bindViews() {
		Activity mActivity = CommunityPage.getActivity();
		usersNumText = (TextView) getPageView().findViewById(
				ResourceIds.getIdId(mActivity, "drateno_community_users_num"));
		userGrid = (GridView) getPageView().findViewById(
				UIUtils.getViewId(mActivity, "drateno_community_users_grieview_id"));
		popularGrid = (GridView) getPageView().findViewById(
				ResourceIds.getIdId(mActivity, "drateno_yoping_hot_player_top5"));
		mentionButton = (TextView) getPageView().findViewById(
				ResourceIds.getIdId(mActivity, "drateno_yoping_hot_gome_button"));
	}

	private void showUsersNum(int usersNum) {
		this.usersNum = usersNum;
		// The count format string is read through the SDK context and filled with the total as its
		// single argument.
		String s = YoSDKManage
				.getInstance()
				.getContext()
				.getString(
						ResourceIds.getStringId(YoSDKManage.getInstance()
								.getContext(),
								"drateno_community_users_num_show"));
		usersNumText.setText(String.format(s, this.usersNum));
	}

	private void loadUsers() {
		// Binds paging to the user grid. All three requests below call
		// completeRefreshNow() or hideLoading() on the page views.
		bindAdapterView(userGrid);

		final Activity mActivity = CommunityPage.getActivity();

		// The user page, the popular users and the banner are requested together and may answer in
		// any order, so each callback hides the loading view itself.
		loadData();
		loadPopular();

		CommunityApi.getInstance().getGameBanner(AppInfo.getInstance().getAppId(),
				new Yodo1RequestListener() {

					@Override
					public void onYodo1RequestComplete(
							final Yodo1SDKResponse responseObject) {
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

								if (responseObject.isSuccess()) {
									StoreConfigPagination pagination = (StoreConfigPagination) responseObject
											.getParseObj();
									if (pagination != null) {

										// isUserPage() alone sets the button's visibility; a null
										// parse result leaves the visibility as it was.
										if (pagination.isUserPage()) {
											mentionButton
													.setVisibility(View.VISIBLE);
										} else {
											mentionButton
													.setVisibility(View.GONE);
										}
									}
								} else {
									Logger
											.error(
													"YpUserListPage",
													"setValue failed, errorCode = "
															+ responseObject
																	.getErrorCode());
									ErrorPrompter.handleError(mActivity,
											responseObject.getErrorCode());
								}
							}
						});
					}

				});
	}

	private void createAnimationListener(View view) {
		refreshView = (PullRefreshView) view.findViewById(ResourceIds.getIdId(
				CommunityPage.getActivity(), "drateno_community_pull_refresh_viewgroup"));
		if (refreshView != null) {
			refreshView
					.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {
						@Override
						public void onRefresh() {
							// Pulling to refresh goes through refreshData(), which reloads from
							// the first page.
							refreshData();
						}
					});
		}
	}

	@Override
	protected void loadData() {
		final Activity mActivity = CommunityPage.getActivity();
		final int curPage = getCurrentPage();

		// Portrait requests 42 users per page and landscape 28; rotating between calls changes the
		// size of the next page request.
		pageSize = 0;

		if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			pageSize = 42;
		} else {
			pageSize = 28;
		}

		CommunityApi.getInstance().getGameUsers(AppInfo.getInstance().getAppId(), curPage, pageSize, 0, 0,
				getPreRequestTime(), new Yodo1RequestListener() {

					@Override
					public void onYodo1RequestComplete(
							final Yodo1SDKResponse responseObject) {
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
									if (pagination != null) {
										ArrayList<UserModel2> userList = pagination
												.getUsers();
										showUsers(userList, curPage,
												pagination.getTotal());
										// Only the first page of users is saved with
										// saveUsersCache().
										if (isFirstPage(curPage)) {
											DataCacheManager.saveUsersCache(mActivity,
													pagination);
										}
									}
								} else {
									Logger.error(
											"YpUserListPage",
											"getListData failed, errorCode = "
													+ responseObject
															.getErrorCode());

									// Code 10101 gets the network-error string; any other code is
									// looked up in ErrorCodeMap by its decimal text, so a code of
									// 500 is looked up as "500", and a code not in the map gets
									// the load-failed-retry string.
									String errorMessage = null;
									int errorCode = responseObject
											.getErrorCode();

									if (errorCode == 10101) {
										errorMessage = mActivity
												.getString(ResourceIds
														.getStringId(
																mActivity,
																"drateno_yoping_net_error"));
									} else {
										HashMap<String, String> codes = ErrorCodeMap
												.getErrorMessages();
										String codeKey = "" + errorCode;
										if (codes.containsKey(codeKey)) {
											errorMessage = codes.get(codeKey);
										} else {
											errorMessage = mActivity
													.getString(ResourceIds
															.getStringId(
																	mActivity,
																	"drateno_community_load_failed_retry"));
										}
									}

									Toaster.showToastText(mActivity,
											errorMessage);
								}

								// A successful response with no parse object still reports
								// isFailed false, with a null pagination.
								onDataLoaded(pagination, !responseObject
										.isSuccess() ? true : false, pageSize);
							}
						});

					}
				});

	}

	private void loadPopular() {

		final Activity mActivity = CommunityPage.getActivity();

		CommunityApi.getInstance().getPopularUsers(AppInfo.getInstance().getAppId(),
				new Yodo1RequestListener() {

					@Override
					public void onYodo1RequestComplete(
							final Yodo1SDKResponse responseObject) {
						if (isClosed()) {
							return;
						}

						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (isClosed()) {
									return;
								}
								// Unlike the other two callbacks, this one hides the loading view
								// but does not complete the pull-refresh.
								hideLoading();

								if (responseObject.isSuccess()) {
									UsersPagination pagination = (UsersPagination) responseObject
											.getParseObj();
									if (pagination != null) {
										ArrayList<UserModel2> userList = pagination
												.getUsers();
										showPopular(userList);
										// The popular-users cache is rewritten on every successful
										// response, not only on the first page.
										DataCacheManager.savePopularUsersCache(mActivity,
												pagination);
									}
								} else {
									Logger
											.error(
													"YpUserListPage",
													"getPopularData failed, errorCode = "
															+ responseObject
																	.getErrorCode());

									String errorMessage = null;
									int errorCode = responseObject
											.getErrorCode();

									if (errorCode == 10101) {
										errorMessage = mActivity
												.getString(ResourceIds
														.getStringId(
																mActivity,
																"drateno_yoping_net_error"));
									} else {
										HashMap<String, String> codes = ErrorCodeMap
												.getErrorMessages();
										String codeKey = "" + errorCode;
										if (codes.containsKey(codeKey)) {
											errorMessage = codes.get(codeKey);
										} else {
											errorMessage = mActivity
													.getString(ResourceIds
															.getStringId(
																	mActivity,
																	"drateno_community_load_failed_retry"));
										}
									}

									Toaster.showToastText(mActivity,
											errorMessage);
								}
							}
						});
					}
				});
	}

	private void showUsers(ArrayList<UserModel2> models, int page, int total) {
		Activity mActivity = CommunityPage.getActivity();
		showUsersNum(total);
		// A null or empty model list leaves items null, and that null is what goes to the adapter.
		int len = models == null ? 0 : models.size();
		ArrayList<ListItem> items = null;
		if (len > 0) {
			items = new ArrayList<ListItem>();
			for (int i = 0; i < len; i++) {
				UserModel2 model = models.get(i);
				ListItem item = new UserItem(model);
				items.add(item);
			}
		}

		// Later pages append to the grid's current adapter; the first page replaces it, so the
		// grid restarts on refresh.
		if (!isFirstPage(page)) {

			ListItemAdapter adapter = (ListItemAdapter) userGrid.getAdapter();
			adapter.addItems(items);
			adapter.refresh();
		} else {
			ListItemAdapter adapter = new ListItemAdapter(mActivity, userGrid,
					items);
			userGrid.setAdapter(adapter);
		}
	}

	private void showPopular(ArrayList<UserModel2> models) {
		Activity mActivity = CommunityPage.getActivity();
		int len = models == null ? 0 : models.size();
		ArrayList<ListItem> items = null;
		if (len > 0) {
			items = new ArrayList<ListItem>();
			for (int i = 0; i < len; i++) {
				UserModel2 model = models.get(i);
				// Each popular item receives its index in the response, 0 for the first user.
				ListItem item = new Top5UserItem(model, i);
				items.add(item);
			}
		}

		// The popular grid is set to five columns on each call.
		popularGrid.setNumColumns(5);
		ListItemAdapter userTop5adapter = new ListItemAdapter(mActivity,
				popularGrid, items);
		popularGrid.setAdapter(userTop5adapter);
	}

	private void bindClickListeners() {
		mentionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The click logs an analytics event tagged store_trigger=user, then opens
				// GameStorePage.
				HashMap<String, String> mapAt = new HashMap<String, String>();
				mapAt.put("store_trigger", "user");
				Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance()
						.getContext(), "sdk_community_click_at", mapAt);

				GameStorePage page = new GameStorePage();
				UserListPage.this.goToPage(page);
			}

		});
		mentionButton.setOnTouchListener(new TouchFeedbackListener());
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
		// footerShown keeps the footer from being added twice; it is pinned to the bottom of the
		// pull-refresh view's parent with the community background colour.
		if (!footerShown) {
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.BOTTOM;

			View view = getFooterView();
			view.setBackgroundResource(ResourceIds.getColorId(CommunityPage.getActivity(),
					"drateno_community_bg"));
			((ViewGroup) refreshView.getParent()).addView(view, layoutParams);

			footerShown = true;
		}
	}

	@Override
	protected void onDataLoaded(Pagination paginationBase, boolean isFailed,
			int pageSize) {
		// The base class runs first; the footer is removed only after a successful load.
		super.onDataLoaded(paginationBase, isFailed, pageSize);

		// A successful load removes the footer that showFooter added. A failed load leaves it
		// in place.
		if (!isFailed) {
			if (footerShown) {
				((ViewGroup) refreshView.getParent())
						.removeView(getFooterView());
				footerShown = false;
			}
		}
	}

	@Override
	public boolean onTopicChanged(int action, Object object) {
		// Actions other than 4 and 5 leave userId null, so nothing is reloaded.
		String userId = null;

		// action 4 carries a topic, action 5 an image
		if (action == 4) {
			TopicModel topicModel = (TopicModel) object;
			userId = topicModel.getCreator().getUserId();
		} else if (action == 5) {
			ImageModel imageModel = (ImageModel) object;

			userId = imageModel.getCreator().getUserId();
		}

		boolean found = false;
		if (userId != null) {
			UsersPagination pagination = DataCacheManager.getCachedUsers(CommunityPage.getActivity());
			if (pagination != null) {
				ArrayList<UserModel2> userList = pagination.getUsers();

				for (UserModel2 uModel : userList) {
					if (uModel.getUserId().equals(userId)) {
						found = true;
						break;
					}
				}
			}
		}

		// The views are looked up again before the reload, because showPopular() needs
		// popularGrid.
		if (found) {
			bindViews();
			loadPopular();
		}

		return false;
	}

	@Override
	public boolean onRefresh() {
		// With no logged-in user, userId stays null and the popular grid is not reloaded.
		String userId = null;

		if (UserManager.getInstance().getUser() != null) {
			userId = UserManager.getInstance().getUser().getUserId();
		}

		boolean found = false;
		if (userId != null) {
			UsersPagination pagination = DataCacheManager.getCachedUsers(CommunityPage.getActivity());
			if (pagination != null) {
				ArrayList<UserModel2> userList = pagination.getUsers();

				for (UserModel2 uModel : userList) {
					if (uModel.getUserId().equals(userId)) {
						found = true;
						break;
					}
				}
			}
		}

		if (found) {
			bindViews();
			loadPopular();
		}

		// Always returns false, the same as onTopicChanged() and onConfigChanged().
		return false;
	}

	@Override
	protected void onPageClosed() {
		super.onPageClosed();
		TopicNotifier.getInstance().removeListener(this);
		RefreshNotifier.getInstance().removeListener(this);
		ConfigManager.getInstance().unregisterObserver(this);
	}

	@Override
	protected void releaseViews() {
		super.releaseViews();

		// Adapters, the click listener and the refresh state are cleared before the references are
		// dropped; the null checks let this run more than once.
		if (userGrid != null) {
			userGrid.setAdapter(null);
			userGrid = null;
		}

		if (popularGrid != null) {
			popularGrid.setAdapter(null);
			popularGrid = null;
		}

		if (mentionButton != null) {
			mentionButton.setOnClickListener(null);
			mentionButton = null;
		}

		if (refreshView != null) {
			refreshView.reset();
			refreshView = null;
		}

		usersNumText = null;
	}

	@Override
	public boolean onConfigChanged(StoreConfigPagination pagination) {
		Activity mActivity = CommunityPage.getActivity();
		// The button is looked up again, since releaseViews() may have nulled it; if the view is
		// not found, the visibility is left unchanged.
		mentionButton = (TextView) getPageView().findViewById(
				ResourceIds.getIdId(mActivity, "drateno_yoping_hot_gome_button"));
		if (mentionButton != null) {
			if (pagination.isUserPage()) {
				mentionButton.setVisibility(View.VISIBLE);
			} else {
				mentionButton.setVisibility(View.GONE);
			}
		}

		return false;
	}
}
