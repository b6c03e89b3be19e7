/*
 * Singleton that passes message state to MessagesStateListener observers and to pending pages
 * through ChangeNotifier.
 */
package com.drateno.sdk.yoping.community2;

import com.drateno.sdk.yoping.responseparse.GameInformPagination;

public class MessageStateNotifier extends ChangeNotifier {
	public interface MessagesStateListener {
		boolean onMessagesStateChanged(GameInformPagination state);
	}
	
    private static MessageStateNotifier instance;

	public static MessageStateNotifier getInstance() {
		if (instance == null) {
			instance = new MessageStateNotifier();
		}
		return instance;
	}
	
	private MessageStateNotifier() { }
	
	/**
	 * Wraps each state in a new ChangeEvent, which becomes the stored last event; a null state is
	 * passed on as a null payload.
	 */
	public void notifyMessagesState(GameInformPagination state) {
		ChangeEvent change = new ChangeEvent();
		change.payload = state;
		super.notifyChanges(change);
	}

	@Override
	protected Class getObserverClass() {
		return MessagesStateListener.class;
	}

	@Override
	protected void notifyObserver(ChangeEvent changes, Object obj) {
		MessagesStateListener listener = (MessagesStateListener) obj;
		listener.onMessagesStateChanged((GameInformPagination) changes.payload);
	}
}
