/*
 * Broadcasts topic and image changes to TopicListener instances through the ChangeNotifier base.
 * Each notify method calls fire with a fixed numeric code and an optional payload. notifyObserver
 * unpacks the code and payload into onTopicChanged. destroy clears the singleton so that a later
 * getInstance creates a new notifier.
 */
package com.drateno.sdk.yoping.community2;

import com.drateno.common.manage.DestroyableManage;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.data.struct.TopicModel;

public class TopicNotifier extends ChangeNotifier implements DestroyableManage {
	
	private static TopicNotifier instance;

	private TopicNotifier() {}

	public static TopicNotifier getInstance() {
		if (instance == null) {
			instance = new TopicNotifier();
		}

		return instance;
	}

	public void addListener(TopicListener listener) {
		this.registerObserver(listener);
	}

	public void removeListener(TopicListener listener) {
		this.unregisterObserver(listener);
	}

	@Override
	protected Class getObserverClass() {
		return TopicListener.class;
	}

	@Override
	protected void notifyObserver(ChangeEvent changes, Object listener) {
		TopicListener obj = (TopicListener) listener;
		// Listeners switch on the code. The extra is a String id for codes 2 and 8, a TopicModel
		// for 3 and 4, an ImageModel for 5, and null for 6 and 7.
		obj.onTopicChanged(changes.changeType, changes.payload);
	}

	// action is a numeric change code handed on to every TopicListener
	private void fire(int action, Object extra) {
		// A new event is built on every call, unlike the shared ChangeEvent.getInstance used by
		// the other notifiers, because each call carries its own code and payload.
		ChangeEvent changes = new ChangeEvent();
		changes.changeType = action;
		changes.payload = extra;
		super.notifyChanges(changes);
	}

	public void notifyTopicDeleted(String topicId) {
		fire(2, topicId);
	}

	public void notifyImageDeleted(String imageId) {
		fire(8, imageId);
	}

	public void notifyTopicChanged(TopicModel topicModel) {
		fire(3, topicModel);
	}

	public void notifyTopicLiked(TopicModel topicModel) {
		fire(4, topicModel);
	}

	public void notifyImageLiked(ImageModel image) {
		fire(5, image);
	}

	public void notifyImagePublished() {
		// Codes 6 and 7 pass a null extra, so listeners must not dereference it for these actions.
		fire(6, null);
	}

	public void notifyImageReplied() {
		fire(7, null);
	}

	public static interface TopicListener {
		public abstract boolean onTopicChanged(int action, Object extra);
	}

	@Override
	public void destroy() {
		instance = null;
	}
}
