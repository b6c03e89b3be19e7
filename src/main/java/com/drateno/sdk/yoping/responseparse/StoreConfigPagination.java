/*
 * Reads five on/off switches from storeconfig.display_storetrigger_in, each true only when its
 * value is exactly "on". The list methods return 0 and toJson returns null, so only the is-getters
 * carry data.
 */
package com.drateno.sdk.yoping.responseparse;

import com.drateno.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreConfigPagination implements Pagination {

	private boolean mainPage;
	private boolean profile;
	private boolean userPage;
	private boolean discussion;
	private boolean screenshot;
	
	public static final StoreConfigPagination createFromJSON(JSONObject refObj) {
		StoreConfigPagination instance = new StoreConfigPagination();
		instance.parse(refObj);
		return instance;
	}
	
	@Override
	public void parse(JSONObject jobj){
		try {
			// getJSONObject throws when either nested object is missing; the catch then logs and
			// leaves every flag unchanged, which is false on a new instance.
			JSONObject storeconfig = jobj.getJSONObject("storeconfig");
			JSONObject displayStore = storeconfig.getJSONObject("display_storetrigger_in");
			// optString yields "" for an absent key, so a missing switch reads as off; the
			// comparison is case-sensitive, so "ON" is off too.
			mainPage = displayStore.optString("mainpage").equals("on");
			profile  = displayStore.optString("profile").equals("on");
			userPage = displayStore.optString("userpage").equals("on");
			discussion = displayStore.optString("discussion").equals("on");
			this.screenshot = displayStore.optString("screenshot").equals("on");
		} catch (JSONException jse) {
			Logger.error("YpStoreConfigPagination", "parse failed", jse);
		}
	}
	@Override
	public int getListCount() {
		return 0;
	}

	@Override
	public int getListSize() {
		return 0;
	}

	@Override
	public long getLastRequestTime() {
		return 0;
	}

	@Override
	public JSONObject toJson() {
		return null;
	}

	public boolean isMainPage() {
		return mainPage;
	}

	public boolean isProfile() {
		return profile;
	}

	public boolean isUserPage() {
		return userPage;
	}

	public boolean isDiscussion() {
		return discussion;
	}

	public boolean isScreenshot() {
		return screenshot;
	}
}
