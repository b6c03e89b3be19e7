/*
 * Holds only the "installations" value from a user-count response, read and written as a string.
 * There is no list, so every Pagination count and time method returns 0.
 */
package com.drateno.sdk.yoping.responseparse;

import com.drateno.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersCountPagination implements Pagination {

	public static final UsersCountPagination fromJson(JSONObject jsonObj) {
		UsersCountPagination users = new UsersCountPagination();
		users.parse(jsonObj);
		return users;
	}

	// user数量
	private String installations;

	@Override
	public void parse(JSONObject jsonObj) {
		// optString turns a numeric value into its string form, so a count sent as a number still
		// lands in this field.
		installations = jsonObj.optString("installations");
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("installations", installations);
		} catch (JSONException e) {
			Logger.error("YpUsersCountPagination", "toJson failed", e);
		}
		return json;
	}

	@Override
	public int getListSize() {
		// The fixed 0 here and in the next two methods means list-based paging sees this result as
		// empty.
		return 0;
	}

	@Override
	public long getLastRequestTime() {
		return 0;
	}

	@Override
	public int getListCount() {
		return 0;
	}

}
