/*
 * Singleton that tells listeners the community status has changed. onStatusChanged starts a
 * dispatch through the ChangeNotifier base with the shared ChangeEvent. notifyObserver then reads
 * the status from CommunityManager2 for each listener.
 */
package com.drateno.sdk.yoping.community2;

import com.drateno.sdk.yoping.CommunityManager2;
import com.drateno.sdk.yoping.CommunityStatus;

public class StatusNotifier extends ChangeNotifier {
	private static StatusNotifier instance;
	
	private StatusNotifier() {}
	
	public static StatusNotifier getInstance() {
		if (instance == null) {
			instance = new StatusNotifier();
		}
		
		return instance;
	}
	
	public void addListener(StatusListener listener) {
		this.registerObserver(listener);
	}
	
	public void removeListener(StatusListener listener) {
		this.unregisterObserver(listener);
	}
		
	@Override
	protected Class getObserverClass() {
		return StatusListener.class;
	}
	
	@Override
	protected void notifyObserver(ChangeEvent changes, Object listener) {
		StatusListener obj = (StatusListener) listener;
		// The value comes from CommunityManager2 at dispatch time, not from the event.
		obj.onStatusChanged(CommunityManager2.getInstance().getStatus());
	}
	
	/**
	 * The status argument is not forwarded. Listeners receive whatever CommunityManager2.getStatus
	 * returns when notifyObserver runs.
	 */
	public void onStatusChanged(CommunityStatus status) {
		ChangeEvent changes = ChangeEvent.getInstance();
		super.notifyChanges(changes);
	}
	
	public static interface StatusListener {
		public abstract boolean onStatusChanged(CommunityStatus status);
	}
}
