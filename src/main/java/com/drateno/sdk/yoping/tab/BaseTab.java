/*
 * Links a tab indicator view to a community page. Clicking the indicator asks the TabManager
 * singleton to show this tab, and the tab forwards show and resume events to its page. tabIndex
 * must be set through setTabIndex, because refreshBackground compares it with the manager's
 * current index to choose the highlight. getTabName turns a tab index into an event-id string.
 */
package com.drateno.sdk.yoping.tab;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.drateno.sdk.yoping.Yodo1Community;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.PageBase;

public class BaseTab extends PageBase {

	protected int tabIndex;
	private CommunityPage page;
	protected Activity activity;
	protected ViewGroup tabView;

	public BaseTab(Activity activity, ViewGroup tabIndicator) {
		this.activity = activity;
		this.tabView = tabIndicator;
		initialize();
	}

	private void initialize() {
		initDefaults();
		initClickListener();
	}

	private void initDefaults() {

	}

	/**
	 * The listener passes the tab itself, so TabManager decides which page becomes visible.
	 */
	private void initClickListener() {
		tabView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TabManager.getInstance().showPage(BaseTab.this);
			}
		});
	}

	/**
	 * Any index other than the five listed constants gives null; for example TAB_PROFILE gives
	 * "sdk_community_switchingtab_profile".
	 */
	public static String getTabName(int index) {
		String eventID = null;
		switch (index) {
		case Yodo1Community.TAB_HOME: {
			eventID = "sdk_community_switchingtab_home";
		}
			break;
		case Yodo1Community.TAB_TOPICS: {
			eventID = "sdk_community_switchingtab_topic";
		}
			break;
		case Yodo1Community.TAB_SCREENSHOTS: {
			eventID = "sdk_community_switchingtab_photo";
		}
			break;
		case Yodo1Community.TAB_USERS: {
			eventID = "sdk_community_switchingtab_user";
		}
			break;
		case Yodo1Community.TAB_PROFILE: {
			eventID = "sdk_community_switchingtab_profile";
		}
			break;
		}

		return eventID;
	}

	public void refreshBackground() {
		// For example, with current index 2, a tab whose tabIndex is 2 gets the colour and a tab
		// with tabIndex 0 has its background cleared.
		if (TabManager.getInstance().getCurrentIndex() == tabIndex) {
			tabView.setBackgroundColor(activity.getResources().getColor(com.share.android.res.ResourceIds.getColorId(activity, "drateno_community_head_tab_bg")));
		} else {
			tabView.setBackgroundDrawable(null);
		}
	}

	public CommunityPage getPage() {
		return page;
	}

	public void setPage(CommunityPage page) {
		this.page = page;
	}

	/**
	 * Closes the page before dropping the reference, so a second call with no page does nothing.
	 */
	public void releasePage() {
		if (page != null) {
			page.close();
			page = null;
		}
	}

	public ViewGroup getTabView() {
		return tabView;
	}

	public int getTabIndex() {
		return tabIndex;
	}

	public void setTabIndex(int index) {
		this.tabIndex = index;
	}

	@Override
	public void onShow() {
		// The page is animated and notified only when this tab is shown and a show animation
		// exists; otherwise the page gets no onShow call.
		if (isShown() && getShowAnimation() != null) {
			getPage().getPageView().startAnimation(getShowAnimation());
			getPage().onShow();
		}
	}

	@Override
	public void onResumePage() {
		getPage().onResumePage();
	}

	public String getCurrentTabName() {
		return getTabName(tabIndex);
	}

	/**
	 * Empty hook that subclasses override to apply notifier changes they have queued.
	 */
	protected void refresh() {

	}
}
