/*
 * Keeps every live CommunityPage in one static list in creation order, with the last entry treated
 * as the top page. Pages add themselves in their constructor and remove themselves in close(). The
 * bulk-close methods walk a copy newest-first because each close() removes its page from the live
 * list.
 */
package com.drateno.sdk.yoping.page;

import com.drateno.util.Logger;

import java.util.ArrayList;

public class PageStack {

    private static ArrayList<CommunityPage> pageStack = new ArrayList<CommunityPage>();

    public static void register(CommunityPage page) {
        if (null != page) {
            pageStack.add(page);
            Logger.debug("KryptaniumPage", "page created: type=" + page.getClass().getSimpleName() + " hash=" + page.hashCode());
        }
    }

    public static void unregister(CommunityPage page) {
        pageStack.remove(page);
        Logger.debug("KryptaniumPage", "page removed: type=" + page.getClass().getSimpleName() + " hash=" + page.hashCode());
    }

    public static void closeAll() {
        ArrayList<CommunityPage> tmpPages = new ArrayList<CommunityPage>();
        tmpPages.addAll(pageStack);
        int cnt = tmpPages.size();
        // Iterating a snapshot keeps the loop valid while close() removes entries from pageStack.
        for (int i = cnt - 1; i >= 0; i--) {
            CommunityPage page = tmpPages.get(i);
            page.close();
        }
        tmpPages.clear();
        pageStack.clear();
    }

    /**
     * Closes every other page, newest first, and leaves target as the only entry, whether or not
     * it was registered before.
     */
    public static void closeAllExcept(CommunityPage target) {
        ArrayList<CommunityPage> tmpPages = new ArrayList<CommunityPage>();
        tmpPages.addAll(pageStack);
        int cnt = tmpPages.size();
        for (int i = cnt - 1; i >= 0; i--) {
            CommunityPage page = tmpPages.get(i);
            if (target != page) {
                page.close();
            }
        }
        tmpPages.clear();
        pageStack.clear();
        pageStack.add(target);
    }

    public static void logAlivePages() {
        if (pageStack.isEmpty()) {
            Logger.debug("KryptaniumPage", "==== No Alive Pages====");
        } else {
            Logger.debug("KryptaniumPage", "==== Alive Pages====");
            for (CommunityPage page : pageStack) {
                Logger.debug("KryptaniumPage", page.toString());
            }
        }
    }

    public static CommunityPage getTopPage() {
        return (pageStack.isEmpty() ? null : pageStack.get(pageStack.size() - 1));
    }

    /**
     * False when no page is registered; otherwise true when the top page is an instance of
     * pageType.
     */
    public static boolean isTopPageOfType(Class pageType) {
        CommunityPage page = getTopPage();
        return page != null && pageType.isInstance(page);
    }

}
