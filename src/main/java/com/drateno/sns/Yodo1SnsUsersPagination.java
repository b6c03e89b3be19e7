/*
 * Parses one page of a user listing that may carry full profiles, bare ids or both, along with
 * totals and paging cursors. It keeps the raw JSON for toString.
 */
package com.drateno.sns;

import com.drateno.sdk.YoSDKBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 社交平台用户粉丝列表返回的信息：包括粉丝总数信息，粉丝id列表以及其他信息。
 */
public class Yodo1SnsUsersPagination implements YoSDKBase
{
	public String snsType;

	public int totalNumber;

	public int previousCursor;

	/**
	 * Starts at -1, so hasMoreItems is false before parsing. parse sets it to 0 when the key is
	 * missing.
	 */
	public int nextCursor = -1;

	/**
	 * 粉丝id列表
	 */
	public ArrayList<String> ids;
	
	/**
	 * 粉丝详细资料列表
	 */
	public ArrayList<Yodo1SnsUser> users;

	private String rawJson;

	void parse(JSONObject jo)
	{
		rawJson = jo.toString();
		snsType = jo.optString("sns_id");
		totalNumber = jo.optInt("total_number");
		previousCursor = jo.optInt("previous_cursor");
		nextCursor = jo.optInt("next_cursor");
		
		// users stays null when the key is absent.
		JSONArray userArray = jo.optJSONArray("users");
		if (null != userArray)
		{
			users = new ArrayList<Yodo1SnsUser>();
			for (int i=0; i<userArray.length(); ++i)
			{
				// Every element must be a JSON object, because a null from optJSONObject is passed
				// on to Yodo1SnsUser.parse.
				users.add(Yodo1SnsUser.createFromJSON(userArray.optJSONObject(i)));
			}
		}
		
		JSONArray array = jo.optJSONArray("ids");
		// Like users, ids stays null when its key is absent, so callers can tell a missing list
		// from an empty one.
		if (null != array)
		{
			ids = new ArrayList<String>();
			int length = array.length();
			for (int i=0; i<length; ++i)
			{
				String object = array.optString(i);
				ids.add(object);
			}
		}
	}

	public static final Yodo1SnsUsersPagination createFromJSON(JSONObject jo)
	{
		Yodo1SnsUsersPagination uids = new Yodo1SnsUsersPagination();
		uids.parse(jo);

		return uids;
	}

	public String toString()
	{
		return rawJson;
	}

	public boolean hasMoreItems()
	{
		return (nextCursor > 0 && nextCursor < totalNumber);
	}
}
