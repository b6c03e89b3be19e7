/*
 * Builds a page of image replies in two passes. First Gson maps pic_id, time and total straight
 * from the response. Then the "pic_replies" array is mapped to ImageReplyModel objects, and each
 * reply's "creator" object is mapped to a UserModel and attached. createFromJSON delegates to
 * jsonToObj. parse sets total and time from the response and resets the reply list to empty.
 * getListCount gives total, and getListSize gives the number of replies held.
 */
package com.drateno.sdk.yoping.responseparse;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.drateno.sdk.yoping.beans.ImageReplyModel;
import com.drateno.sdk.yoping.beans.UserModel;
import com.drateno.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YpImageReplyPagination implements Pagination {

	private static final String TAG = "YpImageReplyPagination";

	/**
	 * This instance's reply list; transient, so Gson skips it and jsonToObj sets it.
	 */
	private transient ArrayList<ImageReplyModel> pic_replies;

	private int pic_id;
	private long time;
	private int total;

	public static final YpImageReplyPagination createFromJSON(JSONObject refObj) {
		return jsonToObj(refObj);
	}

	public static YpImageReplyPagination jsonToObj(JSONObject jso) {

		// Gson fills pic_id, time and total by field name. The transient reply list is skipped by
		// Gson and set below.
		YpImageReplyPagination imageReplyModel = new Gson().fromJson(jso.toString(),
				YpImageReplyPagination.class);

		JSONArray topicReplyArray = jso.optJSONArray("pic_replies");

		// A missing array gives an empty list rather than null, so getListSize and the loop below
		// both see a length of 0.
		imageReplyModel.pic_replies = (topicReplyArray == null) ? new ArrayList<ImageReplyModel>()
				: new Gson().fromJson(topicReplyArray.toString(),
				new TypeToken<List<ImageReplyModel>>() {
				}.getType());

		// Positions in pic_replies match the array positions, because both come from the same
		// topicReplyArray in the same order.
		int len = (topicReplyArray == null) ? 0 : topicReplyArray.length();
		// parse the creator of each reply
		for (int i = 0; i < len; i++) {
			// A reply with no "creator" object, or one that Gson rejects, is logged and left
			// without setUserModel, and later replies still get theirs.
			try {
				JSONObject jsonObject = topicReplyArray.getJSONObject(i);
				UserModel userModel = new Gson().fromJson(jsonObject.getJSONObject("creator").toString(), UserModel.class);
				imageReplyModel.pic_replies.get(i).setUserModel(userModel);
			} catch (JsonSyntaxException e) {
				Logger.error(TAG, "jsonToObj failed", e);
			} catch (JSONException e) {
				Logger.error(TAG, "jsonToObj failed", e);
			}
		}

		return imageReplyModel;
	}

	@Override
	public void parse(JSONObject refObj) {
		JSONObject jso = refObj;
		total = jso.optInt("total");
		// time is read here as an int and widened to long, whereas in jsonToObj Gson reads the
		// long field directly.
		time = jso.optInt("time");
		JSONArray topicReplyArray = jso.optJSONArray("replies");
		int len = (topicReplyArray == null) ? 0 : topicReplyArray.length();
		pic_replies = new ArrayList<ImageReplyModel>();

		for (int i = 0; i < len; i++) {
		}
	}

	public int getPic_id() {
		return pic_id;
	}

	public void setPic_id(int pic_id) {
		this.pic_id = pic_id;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public ArrayList<ImageReplyModel> getPic_replies() {
		return pic_replies;
	}

	public void setPic_replies(ArrayList<ImageReplyModel> pic_replies) {
		this.pic_replies = pic_replies;
	}

	@Override
	public int getListCount() {
		return total;
	}

	@Override
	public int getListSize() {
		return pic_replies == null ? 0 : pic_replies.size();
	}

	@Override
	public long getLastRequestTime() {
		return 0;
	}

	@Override
	public JSONObject toJson() {
		return null;
	}
}
