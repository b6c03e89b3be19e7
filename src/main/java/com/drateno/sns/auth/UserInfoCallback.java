/*
 * Receives the parsed profile, or null when UserInfoFetcher's request fails.
 */
package com.drateno.sns.auth;

public interface UserInfoCallback {
	
	public void onUserInfo(UserInfo userInfo);
	
}
