/*
 * Parses the JSON reply of a user lookup into a UserInfo and converts it into the shared KRSNSUser
 * form; getSnsUser maps only what parse filled, adding a nickname fallback and a Gender.
 */
package com.drateno.sns.auth;

import android.text.TextUtils;

import com.drateno.sns.KRSNSUser;
import com.drateno.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply of the 360 user/me.json call (fields id, name, avatar, sex, area, nick).
 */
public class UserInfo {
    private String id;
    private String name;
    private String avatar;
    private String sex;
    private String area;
    private String nick;

    /**
     * Returns null for a null or empty string, bad JSON or a missing id.
     */
    public static UserInfo parse(String param) {
        UserInfo userInfo = null;
        if (!TextUtils.isEmpty(param)) {
            try {
                JSONObject jsonObj = new JSONObject(param);
                userInfo = new UserInfo();
                // getString throws JSONException when id is absent, so such a reply ends in the
                // catch branch and yields null; the other fields use optString, which gives an
                // empty string when missing.
                userInfo.id = jsonObj.getString("id");
                userInfo.name = jsonObj.optString("name");
                userInfo.avatar = jsonObj.optString("avatar");
                userInfo.sex = jsonObj.optString("sex");
                userInfo.area = jsonObj.optString("area");
                userInfo.nick = jsonObj.optString("nick");
            } catch (JSONException e) {
                // The object was created before the failing read, so it is dropped rather than
                // returned half filled.
                userInfo = null;
                Logger.error("UserInfo", "parseJson failed", e);
            }
        }
        return userInfo;
    }

    public String getUserId() {
        return id;
    }

    public KRSNSUser getSnsUser() {
        KRSNSUser user = new KRSNSUser();
        user.setUserId(id);
        user.setScreenName(name);
        // An empty or null nick falls back to name, e.g. nick "" and name "abc" give nickname
        // "abc".
        user.setNickname(TextUtils.isEmpty(nick) ? name : nick);
        user.setAvatarUrl(avatar);
        user.setLargeAvatarUrl(avatar);
        user.setCity(area);
        KRSNSUser.Gender gender = KRSNSUser.Gender.Unknown;
        if ("男".equals(sex)) {
            gender = KRSNSUser.Gender.Male;
        } else if ("女".equals(sex)) {
            gender = KRSNSUser.Gender.Female;
        }
        user.setGender(gender);
        user.setSnsType("qihoo360");
        return user;
    }
}
