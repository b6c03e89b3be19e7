/*
 * Holds three flags, for new topic replies, image replies and likes, all false at creation.
 * hasAnyChange and its two aliases report whether any of them is set.
 */
package com.drateno.sdk.yoping;

public class CommunityStatus {

	private boolean newTopic;
	private boolean newImage;
	private boolean newLike;

	public CommunityStatus() {
		newTopic = false;
		newImage = false;
		newLike = false;
	}

	public boolean isNewTopic() {
		return newTopic;
	}

	public void setNewTopic(boolean isNewTopic) {
		this.newTopic = isNewTopic;
	}

	public boolean isNewImage() {
		return newImage;
	}

	public void setNewImage(boolean isNewImage) {
		this.newImage = isNewImage;
	}

	public boolean isNewLike() {
		return newLike;
	}

	public void setNewLike(boolean isNewLike) {
		this.newLike = isNewLike;
	}

	/**
	 * True if at least one flag is set; for example only newLike set gives true.
	 */
	public boolean hasAnyChange() {
		return newTopic || newImage || newLike;
	}

	public boolean hasNewMessage() { return hasAnyChange(); }

	public boolean hasNewMessages() { return hasAnyChange(); }
}
