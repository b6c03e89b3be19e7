/*
 * Singleton that broadcasts a logout signal. SessionListener instances are registered with the
 * ChangeNotifier base. notifyLogout passes the shared ChangeEvent, and notifyObserver turns it
 * into an onLogout call. The event carries no data, and the returned boolean is not used here.
 */
package com.drateno.sdk.yoping.community2;

public class SessionNotifier extends ChangeNotifier {
	private static SessionNotifier instance;
	
	private SessionNotifier() {}
	
	public static SessionNotifier getInstance() {
		if (instance == null) {
			instance = new SessionNotifier();
		}
		
		return instance;
	}
	
	public void addListener(SessionListener listener) {
		this.registerObserver(listener);
	}
	
	public void removeListener(SessionListener listener) {
		this.unregisterObserver(listener);
	}
		
	@Override
	protected Class getObserverClass() {
		return SessionListener.class;
	}
	
	@Override
	protected void notifyObserver(ChangeEvent changes, Object listener) {
		SessionListener obj = (SessionListener) listener;
		obj.onLogout();
	}
	
	public void notifyLogout() {
		ChangeEvent changes = ChangeEvent.getInstance();
		super.notifyChanges(changes);
	}
	
	public static interface SessionListener {
		boolean onLogout();
	}
}
