package com.drateno.sdk.yoping.beans;

/**
 * The user who posted a reply, filled by Gson from the reply's "creator" object.
 */
public class UserModel {

	/**
	 * Gson fills fields by name, so a renamed field stays at its default.
	 */
	private int user_id;

	private String nickname;

	private String head_url;

	public int getUser_id() {
		return user_id;
	}

	public String getNickname() {
		return nickname;
	}

	public String getHead_url() {
		return head_url;
	}

}
