/*
 * Holds one reply to an image: text, author, like count, ids and creation time, all behind plain
 * getters and setters.
 */
package com.drateno.sdk.yoping.beans;

/**
 * 图片回复模型
 */
public class ImageReplyModel {

	// 回复内容
	private String content;

	// 发表图片回复时间
	private long create_time;

	// 赞的个数
	private int like_count;

	// 图片回复id
	private int pic_reply_id;

	private String pic_id;

	// 发表回复的用户信息
	private UserModel userModel;

	public int getLike_count() {
		return like_count;
	}

	public void setLike_count(int like_count) {
		this.like_count = like_count;
	}

	public int getPic_reply_id() {
		return pic_reply_id;
	}

	public void setPic_reply_id(int pic_reply_id) {
		this.pic_reply_id = pic_reply_id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Returns the stored value times 1000; for example, a stored 1500 comes back as 1500000. The
	 * setter stores its argument unscaled, so passing a getter result back in multiplies it by
	 * 1000 again.
	 */
	public long getCreate_time() {
		return create_time*1000l;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}

	public UserModel getUserModel() {
		return userModel;
	}

	public void setUserModel(UserModel userModel) {
		this.userModel = userModel;
	}

	public String getPic_id() {
		return pic_id;
	}

	public void setPic_id(String pic_id) {
		this.pic_id = pic_id;
	}

}
