/*
 * Parses a source-target relation from JSON into public fields that hold the target's identity and
 * the two follow flags.
 */
package com.drateno.sns;

import com.drateno.sdk.YoSDKBase;

import org.json.JSONObject;

public class Yodo1SnsFriendship implements YoSDKBase
{
	public String snsType;
	
	public String targetUid;
	
	public String targetScreenName;
	
	public boolean isFollowingTarget;
	
	public boolean isFollowedByTarget;
	
	public void parse(JSONObject jo)
	{
		snsType = jo.optString("sns_id");
		
		JSONObject target = jo.optJSONObject("target");
		JSONObject source = jo.optJSONObject("source");
		
		// The four target and source fields are set only when both objects are present; otherwise
		// they keep null and false.
		if (null != target && null != source)
		{
			targetUid = target.optString("id");
			targetScreenName = target.optString("screen_name");
			
			isFollowingTarget = source.optBoolean("following");
			isFollowedByTarget = source.optBoolean("followed_by");
		}
	}
}
