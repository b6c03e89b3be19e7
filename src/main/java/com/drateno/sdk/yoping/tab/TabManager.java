/*
 * Singleton that owns the bottom tab bar. addPage numbers each tab by the order it was added and
 * adds its indicator view, and switchToPage swaps the content area over to one tab's page. init
 * must run before addPage, because addPage adds views to the indicator parent that init sets. When
 * a PageBuilder is set, it creates a tab's page on demand if the page is missing or closed. init
 * registers this object with SessionNotifier, and refresh consumes pending session changes before
 * refreshing every tab.
 */
package com.drateno.sdk.yoping.tab;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.drateno.common.analytics.Yodo1Analytics;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.Yodo1Community;
import com.drateno.sdk.yoping.community2.ChangeEvent;
import com.drateno.sdk.yoping.community2.SessionNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.MessageBoxPage;
import com.drateno.sdk.yoping.page.PageStack;
import com.drateno.sdk.yoping.page.UserProfilePage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 底部tab菜单的管理器,负责添加/显示底部菜单
 */
public class TabManager implements SessionNotifier.SessionListener {
    /**
     * Created lazily by getInstance and set back to null by release, after which the next
     * getInstance makes a new instance.
     */
    private static TabManager instance;
    private ViewGroup tabIndicatorParent;
    private ViewGroup contentParent;
    private ArrayList<TabInfo> pageInfos;
    /**
     * Index of the tab being shown, or -1 when none is (at start, after release and after
     * destroyPages); switchToPage compares against it to ignore repeat selections.
     */
    private int currentIndex = -1;
    private PageBuilder pageBuilder;

    private TabManager() {
    }

    public void init(Context context, ViewGroup tabIndicatorParent, ViewGroup contentParent) {
        this.tabIndicatorParent = tabIndicatorParent;
        this.contentParent = contentParent;
        SessionNotifier.getInstance().addListener(this);
    }

    public void setPageBuilder(PageBuilder pageBuilder) {
        this.pageBuilder = pageBuilder;
    }

    public static TabManager getInstance() {
        if (instance == null)
            instance = new TabManager();
        return instance;
    }

    public void addPage(BaseTab tabPage) {
        // The index equals the tab's position in pageInfos, so showPageAt and currentIndex can
        // look tabs up by it; the third tab added gets index 2.
        tabPage.setTabIndex(getPageInfos().size());

        TabInfo pageInfo = new TabInfo();
        pageInfo.selected = false;
        pageInfo.page = tabPage;
        getPageInfos().add(pageInfo);

        // 添加到父节点
        tabIndicatorParent.addView(tabPage.getTabView());
    }

    /**
     * Creates the list on demand, so callers never see null, even after release has set it to
     * null.
     */
    private ArrayList<TabInfo> getPageInfos() {
        if (pageInfos == null)
            pageInfos = new ArrayList<TabInfo>();
        return pageInfos;
    }

    public void goToPage(BaseTab tabPage) {
        showPage(tabPage);
    }

    /**
     * 切换到指定的tab页面上
     */
    private void switchToPage(BaseTab tabPage) {
        int index = tabPage.getTabIndex();
        // Selecting the tab already shown does nothing, not even an analytics event.
        if (index != currentIndex) {
            if ((tabPage.getPage() == null || tabPage.getPage().isClosed())
                    && pageBuilder != null) {
                // 如果没有创建,那么这里帮忙创建
                CommunityPage page = pageBuilder.buildContentForTab(index);
                tabPage.setPage(page);
            }
            if (currentIndex >= 0) {
                BaseTab lastPage = getCurrentPage();
                lastPage.onResumePage();
            }
            //关闭除了当前tab的其它page.
            PageStack.closeAllExcept(tabPage.getPage());
            currentIndex = tabPage.getTabIndex();

            // refreshBackground runs on every tab, including the new one, before the content area
            // is cleared and the new page is added.
            pauseAllPages();
            // 把内容显示出来
            // 把contentParent内容清除掉
            clearContent();
            // 把要显示的内容加进去
            getPageInfos().get(currentIndex).selected = true;
            tabPage.getPage().addToContainer(contentParent);
            tabPage.onShow();

            ensureIndex(currentIndex);

            //track
            String eventName = tabPage.getCurrentTabName();
            if (eventName != null && eventName.length() > 0 &&
                    Yodo1Community.sExpanded) {
                Yodo1Analytics.logEvent(YoSDKManage.getInstance().getContext(),
                        tabPage.getCurrentTabName());
            }

            // 如果是第5个菜单,记录打开个人主页的事件
            if(currentIndex == Yodo1Community.TAB_PROFILE && UserProfilePage.loggedIn &&
                    Yodo1Community.sExpanded &&
                    UserManager.getInstance().getUser() != null){
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("from", "self");
                Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(),
                        "sdk_community_appear_profile", map);
            }
        }
    }

    private void clearContent() {
        contentParent.removeAllViews();
    }

    /**
     * Only an index below the tab count switches tabs; with 5 tabs, showPageAt(5) does nothing.
     */
    public void showPageAt(int index) {
        int len = getPageInfos().size();
        if (index < len)
            goToPage(getPageInfos().get(index).page);
    }

    /**
     * A tab must already have been shown, because with currentIndex at -1 the list lookup throws.
     * The method reattaches the current tab's page to the cleared content area, then sends that
     * page to a new MessageBoxPage.
     */
    public void onActivityResume(Activity activity) {
        pauseAllPages();
        // 把内容显示出来
        // 把contentParent内容清除掉
        clearContent();
        // 把要显示的内容加进去
        getPageInfos().get(currentIndex).selected = true;
        getPageInfos().get(currentIndex).page.getPage().addToContainer(
                contentParent);
        getPageInfos().get(currentIndex).page.onShow();

        ensureIndex(currentIndex);
        getPageInfos().get(currentIndex).page.getPage().goToPage(
                new MessageBoxPage());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Returns null when no tab is shown or the index is out of range, for example after
     * destroyPages resets currentIndex.
     */
    public BaseTab getCurrentPage() {
        int size = getPageInfos().size();
        return (currentIndex >= 0 && size > currentIndex) ? getPageInfos()
                .get(currentIndex).page : null;
    }

    public void showPage(BaseTab tabPage) {
        switchToPage(tabPage);
    }

    private void pauseAllPages() {
        int len = getPageInfos().size();
        for (int i = 0; i < len; i++) {
            getPageInfos().get(i).page.refreshBackground();
        }
    }

    private void ensureIndex(int index) {
        getPageInfos().size();
    }

    class TabInfo {
        BaseTab page;
        boolean selected;
    }

    public static interface PageBuilder {
        CommunityPage buildContentForTab(int index);
    }

    @Override
    public boolean onLogout() {
        BaseTab curPage = getCurrentPage();
        if (curPage != null) {
            //trace
            String eventName = curPage.getCurrentTabName();
            if (eventName != null && eventName.length() > 0 &&
                    Yodo1Community.sExpanded) {
                Yodo1Analytics.logEvent(YoSDKManage.getInstance().getContext(),
                        eventName);
            }

            // 如果是第5个菜单,记录打开个人主页的事件
            if(currentIndex == Yodo1Community.TAB_PROFILE && UserProfilePage.loggedIn &&
                    Yodo1Community.sExpanded &&
                    UserManager.getInstance().getUser() != null){
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("from", "self");
                Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(),
                        "sdk_community_appear_profile", map);
            }
        }
        return false;
    }

    public void refresh() {
        // A non-null change set from SessionNotifier triggers onLogout's logging before each tab
        // is refreshed.
        ChangeEvent changes = SessionNotifier.getInstance().consumeChanges(this);
        if(changes != null)
            onLogout();

         if(pageInfos != null){
             for(TabInfo info : pageInfos){
                if(info.page != null){
                    info.page.refresh();
                }
             }
         }
    }

    /**
     * Drops the views, the builder and the tabs and clears the singleton, so init and addPage must
     * run again after the next getInstance; pages are released by destroyPages, not here.
     */
    public void release() {
        currentIndex = -1;

        contentParent = null;
        pageBuilder = null;
        tabIndicatorParent = null;

        if (pageInfos != null) {
            pageInfos.clear();
            pageInfos = null;
        }

        instance = null;
    }

    /**
     * Releases each tab's page but keeps the tabs registered; resetting currentIndex to -1 makes
     * the next switch to any tab, even the previous one, run in full.
     */
    public void destroyPages(){
        ArrayList<TabInfo> tabs = this.getPageInfos();
        for (TabInfo info : tabs){
            BaseTab tabPage = info.page;
            tabPage.releasePage();
        }
        this.currentIndex = -1;
    }
}
