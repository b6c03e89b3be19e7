/*
 * Converts a Facebook-style JSON reply into the SDK's generic page types. The reply's "data" array
 * holds user objects, which become either full user records or only their ids. Both conversions
 * read the JSONObject passed in, not the data field held by this class.
 */
package com.drateno.sns.facebook.entity;

import com.drateno.sns.KRSNSUser;
import com.drateno.sns.UserIdPage;
import com.drateno.sns.UserPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceBookUserArray {
	private ArrayList<FaceBookUser> data;

	public ArrayList<FaceBookUser> getData() {
		return data;
	}

	public void setData(ArrayList<FaceBookUser> data) {
		this.data = data;
	}
	
	/**
	 * Builds one facebook KRSNSUser per array element. The element's "name" is used as both
	 * nickname and screen name, and its "id" as user id. For example, [{"id":"7","name":"Ann"}]
	 * yields one user, 7, named Ann.
	 */
	public UserPage toKRSNSUserList(JSONObject obj)  throws JSONException{
		UserPage list = new UserPage();
		ArrayList<KRSNSUser> users = new ArrayList<KRSNSUser>();
		// A missing or non-array "data" gives len 0, so the page holds an empty list instead of
		// failing. An element that is not an object makes getJSONObject throw JSONException.
		JSONArray array = obj.optJSONArray("data");
		int len = array == null ? 0 : array.length();
		
		for(int i = 0; i < len; i++){
			KRSNSUser userKR = new KRSNSUser();
			userKR.setNickname(array.getJSONObject(i).optString("name"));
			userKR.setScreenName(array.getJSONObject(i).optString("name"));
			userKR.setSnsType("facebook");
			userKR.setUserId(array.getJSONObject(i).optString("id"));
			users.add(userKR);
		}
		list.setUsers(users);
		return list;
	}

	/**
	 * Walks the array as toKRSNSUserList does but keeps only each element's "id", in array order.
	 * An element without "id" adds an empty string, the optString default.
	 */
	public UserIdPage toKRSNSUserIds(JSONObject obj)  throws JSONException{
		UserIdPage list = new UserIdPage();
		ArrayList<String> ids = new ArrayList<String>();
		JSONArray array = obj.optJSONArray("data");
		int len = array == null ? 0 : array.length();
		
		for(int i = 0; i < len; i++){
			KRSNSUser userKR = new KRSNSUser();
			userKR.setNickname(array.getJSONObject(i).optString("name"));
			userKR.setScreenName(array.getJSONObject(i).optString("name"));
			userKR.setSnsType("facebook");
			userKR.setUserId(array.getJSONObject(i).optString("id"));
			ids.add(userKR.getUserId());
		}
		list.setIds(ids);

		return list;
	}

}
