/*
 * Converts the id, name and gender Gson fills from a user reply into a KRSNSUser, using name as
 * both nickname and screen name.
 */
package com.drateno.sns.facebook.entity;

import com.drateno.sns.KRSNSUser;

/**
 * Gson target for the reply of graph.facebook.com/me.
 */
public class FaceBookUser {
	private String id;
	private String name;
	private String gender;

	public KRSNSUser toKRSNSUser() {
		KRSNSUser userKR = new KRSNSUser();
		userKR.setNickname(name);
		userKR.setScreenName(name);
		KRSNSUser.Gender g = KRSNSUser.Gender.Unknown;
		// Only exact lower-case "male" and "female" map; anything else, null included, stays
		// Unknown.
		if ("male".equals(gender)) {
			g = KRSNSUser.Gender.Male;
		} else if ("female".equals(gender)) {
			g = KRSNSUser.Gender.Female;
		}
		userKR.setGender(g);
		userKR.setSnsType("facebook");
		userKR.setUserId(id);
		return userKR;
	}
}
