/*
 * Builds one status from a JSON object, including its image list and, when present, its author as
 * a Yodo1SnsUser.
 */
package com.drateno.sns;

import com.drateno.sdk.YoSDKBase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 社交平台发布的一条动态：包括动态作者，动态id和动态内容。
 */
public class Yodo1SnsStatus implements YoSDKBase
{
	public String snsType;
	
	public String id;

	public String text;

	public String source;

	public Yodo1SnsUser author;

	public long createTime;

	public String[] images;

	public int repostsCount;

	public int commentsCount;

	public double latitude;

	public double longitude;

	/**
	 * Returns null for null input. Missing keys give defaults: empty strings, 0 for the counts and
	 * the time, and NaN from optDouble. A status without coordinates therefore has NaN latitude,
	 * not 0.
	 */
	public static Yodo1SnsStatus createFromJSON(JSONObject jo)
	{
		Yodo1SnsStatus snsStatus = null;
		if (jo != null)
		{
			snsStatus = new Yodo1SnsStatus();
			snsStatus.id = jo.optString("id");
			snsStatus.text = jo.optString("text");
			snsStatus.source = jo.optString("source");
			snsStatus.createTime = jo.optLong("created_at");
			snsStatus.repostsCount = jo.optInt("reposts_count");
			snsStatus.commentsCount = jo.optInt("comments_count");
			snsStatus.latitude = jo.optDouble("lat");
			snsStatus.longitude = jo.optDouble("long");
			
			// images stays null when the key is absent, while an empty array gives a zero-length
			// array. snsType is not set here; Yodo1SnsStatusesPagination fills it in.
			JSONArray array = jo.optJSONArray("images");
			
			if (null != array)
			{
				final int size = array.length();
				snsStatus.images = new String[size];
				for (int i=0; i<size; ++i)
				{
					snsStatus.images[i] = array.optString(i);
				}
			}
			
			// author stays null when "user" is absent.
			JSONObject userJson = jo.optJSONObject("user");
			Yodo1SnsUser user = userJson != null ? Yodo1SnsUser.createFromJSON(userJson) : null;
			
			snsStatus.author = user;
		}

		return snsStatus;
	}
}
