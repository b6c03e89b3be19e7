/*
 * Declares int request-type constants. As interface fields they are implicitly public, static and
 * final, so implementers and importers read them as compile-time constants.
 */
package com.drateno.sns;

import com.drateno.sdk.YoSDKFinalBase;

public interface Yodo1RequestTypeSns extends YoSDKFinalBase
{
	/**
	 * Within each group set apart by blank lines the values are consecutive, and no two constants
	 * here share a value.
	 */
	public int DRATENO_REQUEST_UPDATE_STATUS                     = 0x2775;
	public int DRATENO_REQUEST_UPDATE_STATUS_WITHPIC             = 0x2776;
	public int DRATENO_REQUEST_UPDATE_STATUS_WITHVIDEO           = 0x2777;
	
	public int DRATENO_REQUEST_GET_USERINFO                      = 0x27D9;
	
	public int DRATENO_REQUEST_GET_FRIENDS                       = 0x283D;
	public int DRATENO_REQUEST_GET_FRIENDS_IDS                   = 0x283E;
	public int DRATENO_REQUEST_GET_FOLLOWERS                     = 0x283F;
	public int DRATENO_REQUEST_GET_FOLLOWERS_IDS                 = 0x2840;
	public int DRATENO_REQUEST_GET_MUTUALFRIENDS                 = 0x2841;
	public int DRATENO_REQUEST_GET_MUTUALFRIENDS_IDS             = 0x2842;
	public int DRATENO_REQUEST_GET_MUTUALFRIENDS_BYAPP           = 0x2843;
	
	public int DRATENO_REQUEST_CREATE_FRIENDSHIPS                = 0x2844;
	public int DRATENO_REQUEST_SHOW_FRIENDSHIPS                  = 0x2845;
	
	public int DRATENO_REQUEST_GET_USER_STATUSES                 = 0x28A1;
}
