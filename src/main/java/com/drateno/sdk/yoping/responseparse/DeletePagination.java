/*
 * Reads the pic_reply_id and pic_id fields of a delete response, where missing keys give 0 and an
 * empty string. No getter exposes either value, the count methods return 0, and toJson returns
 * null.
 */
package com.drateno.sdk.yoping.responseparse;

import org.json.JSONObject;

public class DeletePagination implements Pagination {
	private int picReplyId;
	private String picId;

	public static final DeletePagination createFromJSON(JSONObject refObj) {
		DeletePagination deletePagination = new DeletePagination();
		deletePagination.parse(refObj);
		return deletePagination;
	}

	@Override
	public void parse(JSONObject refObj) {
		JSONObject jso = refObj;
		picReplyId = jso.optInt("pic_reply_id");
		picId = jso.optString("pic_id");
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
}
