/*
 * Holds a social-network user's profile and converts it to and from JSON. parse and toJSON use the
 * same ten keys, so non-null values written by toJSON parse back unchanged. A null string field is
 * dropped by put and parses back as an empty string.
 */
package com.drateno.sns;

import com.drateno.sdk.YoSDKBase;
import com.drateno.util.Logger;

import org.json.JSONObject;

/**
 * 社交平台用户
 */
public class Yodo1SnsUser implements YoSDKBase
{
	/**
	 * Codes for the int gender field, matching that field's comment.
	 */
	public static final int GENDER_UNSET = 0;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;

	/**
	 * 社交平台id
	 */
	public String snsType;

	/**
	 * 用户id
	 */
	public String uid;

	/**
	 * 用户名
	 */
	public String name;

	/**
	 * 显示在屏幕的昵称
	 */
	public String screenName;

	/**
	 * 显示在屏幕的昵称拼音
	 */
	public String screenNameSpell;

	/**
	 * 用户个人资料说明
	 */
	public String description;

	/**
	 * 性别：0=未知，1=男 ，2=女
	 */
	public int gender;

	/**
	 * 用户头像URL
	 */
	public String profileImageUrl;

	/**
	 * 好友数量
	 */
	public int friendsCount;

	public int followersCount;

	/**
	 * jo must be non-null. Missing keys give empty strings and 0, never null.
	 */
	public void parse(JSONObject jo)
	{
		snsType = jo.optString("sns_id");
		uid = jo.optString("uid");
		name = jo.optString("name");
		screenName = jo.optString("screen_name");
		screenNameSpell = jo.optString("screen_name_spell");
		description = jo.optString("description");
		gender = jo.optInt("gender");
		profileImageUrl = jo.optString("profile_image_url");
		friendsCount = jo.optInt("friends_count");
		followersCount = jo.optInt("followers_count");
	}

	public static Yodo1SnsUser createFromJSON(JSONObject jo)
	{
		Yodo1SnsUser snsUser = new Yodo1SnsUser();
		snsUser.parse(jo);
		return snsUser;
	}
	
	/**
	 * Returns null, after logging, when the text is not valid JSON or parsing throws.
	 */
	public static Yodo1SnsUser createFromJSON(String json)
	{
		Yodo1SnsUser snsUser = null;
		try
		{
			snsUser = createFromJSON(new JSONObject(json));
		}
		catch (Exception e)
		{
			Logger.error("SNSUser", "createFromJSON failed",e);
		}
		
		return snsUser;
	}

	/**
	 * The int fields are always written. Null strings are left out, because org.json's put removes
	 * a key given null.
	 */
	public JSONObject toJSON()
	{
		JSONObject jo = new JSONObject();

		try
		{
			jo.put("sns_id", snsType);
			jo.put("uid", uid);
			jo.put("name", name);
			jo.put("screen_name", screenName);
			jo.put("screen_name_spell", screenNameSpell);
			jo.put("description", description);
			jo.put("gender", gender);
			jo.put("profile_image_url", profileImageUrl);
			jo.put("friends_count", friendsCount);
			jo.put("followers_count", followersCount);
		}
		catch (Exception e)
		{
			Logger.error("SNSUser", "toJSON failed",e);
		}

		return jo;
	}

	/**
	 * A readable dump, not JSON: keys and values are unquoted and newline-separated, so
	 * createFromJSON(String) cannot parse it back.
	 */
	public String toString()
	{
		return  "{" +
				"\nsns_id:" + snsType +
				"\nuid:" + uid +
				"\nname:" + name +
				"\nscreen_name:" + screenName +
				"\nscreen_name_spell:" + screenNameSpell +
				"\ndescription:" + description +
				"\ngender:" + gender +
				"\nprofile_image_url:" + profileImageUrl +
				"\nfriends_count:" + friendsCount +
				"\nfollowers_count:" + followersCount +
				"\n}";
	}
}
