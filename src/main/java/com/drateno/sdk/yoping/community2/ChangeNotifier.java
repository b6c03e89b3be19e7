/*
 * Base class for broadcasters that hand a ChangeEvent to two kinds of observers. Plain observers
 * are kept in a list and, if they match the subclass's getObserverClass, are called at once
 * through notifyObserver. CommunityPage observers are tracked only by class name and marked
 * pending, and they pull the event later through consumeChanges. After marking the pages,
 * notifyChanges refreshes the tabs and delivers at once to the top page and to the current tab's
 * page. The last event is kept until every pending page has consumed it.
 */
package com.drateno.sdk.yoping.community2;

import com.drateno.sdk.yoping.Yodo1Community;
import com.drateno.sdk.yoping.tab.BaseTab;
import com.drateno.sdk.yoping.tab.TabManager;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.PageStack;
import com.drateno.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public abstract class ChangeNotifier {
	/**
	 * Maps a page class name to 0 (nothing pending) or 1 (pending). Two instances of one page
	 * class share a single entry.
	 */
	private Hashtable<String, Integer> pageStatuses = new Hashtable<String, Integer>();
	private ArrayList observers;
	private ChangeEvent lastChanges;
	
	public void registerObserver(Object obj) {
		Logger.warn(this.getClass().getName(), "Register Observer: " + obj.getClass().getName());
		if (obj != null) {
			if (obj instanceof CommunityPage) {
				String key = obj.getClass().getName();
				if (!pageStatuses.containsKey(key)) {
					pageStatuses.put(key, 0);
					Logger.warn(this.getClass().getName(), "Registered Observer: " + obj.getClass().getName());
				}
			} else {
				if (observers == null) {
					observers = new ArrayList();
				}
				// The list allows duplicates, so an object registered twice is notified twice.
				observers.add(obj);
			}
		}
	}
	
	public void unregisterObserver(Object obj) {
		Logger.warn(this.getClass().getName(), "Unegister Observer: " + obj.getClass().getName());
		if (obj != null) {
			if (obj instanceof CommunityPage) {
				String key = obj.getClass().getName();
				// Removing by class name drops the entry shared by every instance of that page
				// class.
				pageStatuses.remove(key);
			} else {
				if (observers != null) {
					observers.remove(obj);
				}
			}	
			Logger.warn(this.getClass().getName(), "Unegistered Observer: " + obj.getClass().getName());
		}
	}
	
	public void unregisterAll() {
        lastChanges = null;
		if (pageStatuses != null) {
            pageStatuses.clear();
		}
		if (observers != null) {
			observers.clear();
		}
		Logger.warn(this.getClass().getName(), "Unegistered All Observers");
	}
	
	public void notifyChanges(ChangeEvent changes) {
		if (changes != null) {
			Logger.warn(this.getClass().getName(), "notifyChangesForAll:changes=" + changes);
			// Kept so pages that consume later still receive it. A newer event replaces one that
			// has not been consumed yet.
			lastChanges = changes;
			if (observers != null) {
				Iterator it = observers.iterator();
				while (it.hasNext()) {
					Object obj = it.next();
					// Observers that are not of the subclass's observer class are skipped without
					// notice.
					if (getObserverClass().isInstance(obj)) {
						this.notifyObserver(changes, obj);
					}
				}
			}
			// pages are marked as changed and consume the changes later
			for (Enumeration<String> en = pageStatuses.keys(); en.hasMoreElements();) {
				String key = en.nextElement();
				pageStatuses.put(key, 1);
				Logger.warn(this.getClass().getName(), "notifyChangesFor:" + key);
			}
			Yodo1Community.getInstance().refreshTabs();
			CommunityPage lastPage = PageStack.getTopPage();
			if (lastPage != null) {
				// Consume refresh
				if (getObserverClass().isInstance(lastPage)) {
					// The top page gets its event immediately instead of waiting for a later
					// consumeChanges call.
					ChangeEvent consumed = consumeChanges(lastPage);
					if (consumed != null){
						this.notifyObserver(consumed, lastPage);
					}
				}
			}
			// Also test the container page
			BaseTab tabPage = TabManager.getInstance().getCurrentPage();
            if (tabPage != null) {
                CommunityPage conPage = tabPage.getPage();
                // The check against lastPage stops a double delivery when the tab's page is also
                // the top page.
                if (conPage != null && conPage != lastPage
                        && getObserverClass().isInstance(conPage)) {
                    ChangeEvent consumed = consumeChanges(conPage);
                    if (consumed != null) {
                        this.notifyObserver(consumed, conPage);
                    }
                }
            }
		}
	}

	/**
	 * Returns lastChanges only while this page's class is pending, and resets it to 0. For
	 * example, with pages A and B pending, A gets the event and it is kept; B then gets it and,
	 * with no page pending, it is dropped; a second call for A returns null.
	 */
	public ChangeEvent consumeChanges(Object obj) {
		if (obj != null) {
			String key = obj.getClass().getName();
			Integer value = pageStatuses.get(key);
			if (value != null && value == 1) {
				pageStatuses.put(key, 0);
                ChangeEvent consumed = lastChanges;
				if (allStatusesIdle()) {
                    lastChanges = null;
				}
				return consumed;
			}
		}
		return null;
	}
	
	/**
	 * Also returns true when no page is registered.
	 */
	private boolean allStatusesIdle() {
		boolean flag = true;
		Collection<Integer> values = pageStatuses.values();
		for (Integer value: values) {
			if (value == 1) {
				flag = false;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * Subclasses choose the listener interface here and, in notifyObserver, how to unpack the
	 * payload for it.
	 */
	protected abstract Class getObserverClass();
	protected abstract void notifyObserver(ChangeEvent changes, Object obj);
}
