/*
 * Parses one page of a status listing into totals, paging cursors and a list of Yodo1SnsStatus. It
 * keeps the raw JSON text, so toString returns the input as parsed.
 */
package com.drateno.sns;

import com.drateno.sdk.YoSDKBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 社交平台动态列表返回的信息：包括动态总数，动态列表以及分页游标。
 */
public class Yodo1SnsStatusesPagination implements YoSDKBase
{
	public String snsId;
	
	public int totalNumber;
	
	public int previousCursor;
	
	public int nextCursor;
	
	public ArrayList<Yodo1SnsStatus> statuses;
	
	private String rawJson;
	
	/**
	 * A missing statuses array yields an empty list, and each status is used without checking
	 * for null.
	 */
	void parse(JSONObject jo)
	{
		// jo must not be null; createFromJSON passes it straight in.
		rawJson = jo.toString();
		snsId = jo.optString("sns_id");
		totalNumber = jo.optInt("total_number");
		previousCursor = jo.optInt("previous_cursor");
		nextCursor = jo.optInt("next_cursor");
		
		JSONArray array = jo.optJSONArray("statuses");
		statuses = new ArrayList<Yodo1SnsStatus>();
		final int length = (array != null) ? array.length() : 0;
		for (int i=0; i<length; ++i)
		{
			JSONObject object = array.optJSONObject(i);
			Yodo1SnsStatus status = Yodo1SnsStatus.createFromJSON(object);
			// Each status takes the page's sns_id as its snsType.
			status.snsType = snsId;
			statuses.add(status);
		}
	}
	
	public static final Yodo1SnsStatusesPagination createFromJSON(JSONObject jo)
	{
		Yodo1SnsStatusesPagination frag = new Yodo1SnsStatusesPagination();
		frag.parse(jo);
		
		return frag;
	}
	
	public String toString()
	{
		return rawJson;
	}
	
	/**
	 * With totalNumber 50, a nextCursor of 20 gives true, while 0 (also the value when the key is
	 * missing) or 50 gives false.
	 */
	public boolean hasMoreItems()
	{
		return (nextCursor > 0 && nextCursor < totalNumber);
	}
}
