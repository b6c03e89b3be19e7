/*
 * Wraps a paged Tencent user-list response (errcode, msg, ret, seqid and a data block) and
 * converts such a response into the app's page types. Both converters read the JSONObject passed
 * in, not the data field. toKRSNSUserList yields a UserPage of KRSNSUser objects, and
 * toKRSNSUserIds yields a UserIdPage of openid strings. Both take their entries from the "info"
 * array inside "data".
 */
package com.drateno.sns.tencent.entity;

import com.drateno.sns.KRSNSUser;
import com.drateno.sns.UserIdPage;
import com.drateno.sns.UserPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TencentUserArray {
    /**
     * Status fields are kept as raw strings. Nothing here checks them, and the converters below
     * read neither these nor data.
     */
    private String errcode;
    private String msg;
    private String ret;
    private TencentUserDecorateForArray data;
    private String seqid;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getRet() {
        return ret;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }

    public TencentUserDecorateForArray getData() {
        return data;
    }

    public void setData(TencentUserDecorateForArray data) {
        this.data = data;
    }

    public String getSeqid() {
        return seqid;
    }

    public void setSeqid(String seqid) {
        this.seqid = seqid;
    }

    /**
     * Each entry is mapped the same way as in TencentUser.toKRSNSUser: "head" fills both avatar
     * URLs, "openid" becomes userId, and sex "1" or "2" gives Male or Female, otherwise Unknown.
     * Because it uses only opt calls on obj, a missing key never raises JSONException here.
     */
    public UserPage toKRSNSUserList(JSONObject obj) {
        UserPage list = new UserPage();
        ArrayList<KRSNSUser> users = new ArrayList<KRSNSUser>();
        // A missing "data" object or "info" array is handled and gives an empty page.
        JSONArray array = obj.optJSONObject("data") == null ? null : obj.optJSONObject("data").optJSONArray("info");
        // A len of 0 skips the loop and leaves an empty users list. For example, {"data":{}} gives
        // a UserPage with zero users.
        int len = array == null ? 0 : array.length();
        // Users keep the order of the "info" array. Entries are not deduplicated, so a repeated
        // openid appears twice.
        for (int i = 0; i < len; i++) {
            KRSNSUser userKR = new KRSNSUser();
            userKR.setAvatarUrl(array.optJSONObject(i).optString("head"));
            userKR.setCity(array.optJSONObject(i).optString("location"));
            userKR.setIntroduction(array.optJSONObject(i).optString("introduction"));
            userKR.setLargeAvatarUrl(array.optJSONObject(i).optString("head"));
            userKR.setNickname(array.optJSONObject(i).optString("nick"));
            userKR.setScreenName(array.optJSONObject(i).optString("name"));
            KRSNSUser.Gender gender = KRSNSUser.Gender.Unknown;
            if ("1".equals(array.optJSONObject(i).optString("sex"))) {
                gender = KRSNSUser.Gender.Male;
            } else if ("2".equals(array.optJSONObject(i).optString("sex"))) {
                gender = KRSNSUser.Gender.Female;
            } else {
                gender = KRSNSUser.Gender.Unknown;
            }
            userKR.setGender(gender);
            userKR.setSnsType("tencent_weibo");
            userKR.setUserId(array.optJSONObject(i).optString("openid"));
            users.add(userKR);
        }
        list.setUsers(users);
        return list;
    }

    /**
     * Builds each entry exactly as toKRSNSUserList does, then keeps only its userId. A missing
     * "openid" adds "" to the ids, not null. When the method returns, there is one id per info
     * entry, in array order.
     */
    public UserIdPage toKRSNSUserIds(JSONObject obj) throws JSONException {
        UserIdPage list = new UserIdPage();
        ArrayList<String> ids = new ArrayList<String>();
        JSONArray array = obj.optJSONObject("data") == null ? null : obj.optJSONObject("data").optJSONArray("info");
        int len = array == null ? 0 : array.length();
        for (int i = 0; i < len; i++) {
            KRSNSUser userKR = new KRSNSUser();
            userKR.setAvatarUrl(array.optJSONObject(i).optString("head"));
            userKR.setCity(array.optJSONObject(i).optString("location"));
            userKR.setIntroduction(array.optJSONObject(i).optString("introduction"));
            userKR.setLargeAvatarUrl(array.optJSONObject(i).optString("head"));
            userKR.setNickname(array.optJSONObject(i).optString("nick"));
            userKR.setScreenName(array.optJSONObject(i).optString("name"));
            KRSNSUser.Gender gender = KRSNSUser.Gender.Unknown;
            if ("1".equals(array.optJSONObject(i).optString("sex"))) {
                gender = KRSNSUser.Gender.Male;
            } else if ("2".equals(array.optJSONObject(i).optString("sex"))) {
                gender = KRSNSUser.Gender.Female;
            } else {
                gender = KRSNSUser.Gender.Unknown;
            }
            userKR.setGender(gender);
            userKR.setSnsType("tencent_weibo");
            userKR.setUserId(array.optJSONObject(i).optString("openid"));
            ids.add(userKR.getUserId());
        }
        list.setIds(ids);
        return list;
    }
}
