/*
 * Singleton that broadcasts a refresh signal. Listeners are registered with the ChangeNotifier
 * base. notifyRefresh passes it the shared ChangeEvent, and the base dispatches through
 * notifyObserver, which calls onRefresh. The event carries no data, and the boolean returned by
 * onRefresh is ignored here.
 */
package com.drateno.sdk.yoping.community2;

public class RefreshNotifier extends ChangeNotifier {
	private static RefreshNotifier instance;
	
	private RefreshNotifier() {}
	
	public static RefreshNotifier getInstance() {
		if (instance == null) {
			instance = new RefreshNotifier();
		}
		
		return instance;
	}
	
	public void addListener(RefreshListener listener) {
		this.registerObserver(listener);
	}
	
	public void removeListener(RefreshListener listener) {
		this.unregisterObserver(listener);
	}
	
	@Override
	protected Class getObserverClass() {
		return RefreshListener.class;
	}
	
	@Override
	protected void notifyObserver(ChangeEvent changes, Object listener) {
		RefreshListener obj = (RefreshListener) listener;
		obj.onRefresh();
	}
	
	public void notifyRefresh() {
		ChangeEvent changes = ChangeEvent.getInstance();
		super.notifyChanges(changes);
	}
	
	public static interface RefreshListener {
		public abstract boolean onRefresh();
	}
}
