/*
 * Holds a Tencent Weibo user profile as plain string fields plus nested TencentTag, TencentStatus,
 * TencentEDU and TencentComp objects, and maps a user JSON response onto the app-wide KRSNSUser.
 * The accessors only read and write fields. toKRSNSUser works only from the JSONObject passed in,
 * reading the "data" object inside it, so its result never depends on any field of this object.
 * TencentUserDecorate reaches it through the first element of its list.
 */
package com.drateno.sns.tencent.entity;

import com.drateno.sns.KRSNSUser;
import com.drateno.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is only the default constructor, so an instance is filled only through its setters.
 */
public class TencentUser {
    /**
     * Log tag passed to Logger.error when toKRSNSUser cannot read a "data" object.
     */
    private static final String TAG = "TencentUser";
    /**
     * Every profile value is kept as a String with no parsing or range check, including ones that
     * look numeric such as tweetnum, fansnum or the *_code fields. Each stays null until its
     * setter runs.
     */
    private String head;
    private String tweetnum;
    /**
     * tag, tweetinfo, edu and comp are the only non-String fields, and their getters and setters
     * hand over the object reference as it is.
     */
    private TencentTag tag;
    /**
     * The birth date is split over three separate strings, birth_year, birth_month and birth_day,
     * and nothing checks that together they form a valid date.
     */
    private String birth_month;
    private TencentStatus tweetinfo;
    private String verifyinfo;
    private String exp;
    private String sex;
    private String introduction;
    private TencentEDU edu;
    private String nick;
    private String openid;
    private String city_code;
    private String level;
    private String mutual_fans_num;
    private String province_code;
    private String isrealname;
    private String hometown_code;
    private String favnum;
    private String location;
    private String isent;
    private String industry_code;
    private TencentComp comp;
    private String fansnum;
    private String ismyblack;
    private String send_private_flag;
    private String country_code;
    private String ismyfans;
    private String name;
    private String homecountry_code;
    private String regtime;
    private String idolnum;
    private String birth_day;
    private String ismyidol;
    private String isvip;
    private String homecity_code;
    private String birth_year;
    private String homeprovince_code;
    private String homepage;

    public String getBirth_day() {
        return birth_day;
    }

    public void setBirth_day(String birth_day) {
        this.birth_day = birth_day;
    }

    public String getBirth_month() {
        return birth_month;
    }

    public void setBirth_month(String birth_month) {
        this.birth_month = birth_month;
    }

    public String getBirth_year() {
        return birth_year;
    }

    public void setBirth_year(String birth_year) {
        this.birth_year = birth_year;
    }

    public String getCity_code() {
        return city_code;
    }

    public void setCity_code(String city_code) {
        this.city_code = city_code;
    }

    public TencentComp getComp() {
        return comp;
    }

    public void setComp(TencentComp comp) {
        this.comp = comp;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public TencentEDU getEdu() {
        return edu;
    }

    public void setEdu(TencentEDU edu) {
        this.edu = edu;
    }

    public String getFansnum() {
        return fansnum;
    }

    public void setFansnum(String fansnum) {
        this.fansnum = fansnum;
    }

    public String getFavnum() {
        return favnum;
    }

    public void setFavnum(String favnum) {
        this.favnum = favnum;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getHomecity_code() {
        return homecity_code;
    }

    public void setHomecity_code(String homecity_code) {
        this.homecity_code = homecity_code;
    }

    public String getHomecountry_code() {
        return homecountry_code;
    }

    public void setHomecountry_code(String homecountry_code) {
        this.homecountry_code = homecountry_code;
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public String getHomeprovince_code() {
        return homeprovince_code;
    }

    public void setHomeprovince_code(String homeprovince_code) {
        this.homeprovince_code = homeprovince_code;
    }

    public String getHometown_code() {
        return hometown_code;
    }

    public void setHometown_code(String hometown_code) {
        this.hometown_code = hometown_code;
    }

    public String getIdolnum() {
        return idolnum;
    }

    public void setIdolnum(String idolnum) {
        this.idolnum = idolnum;
    }

    public String getIndustry_code() {
        return industry_code;
    }

    public void setIndustry_code(String industry_code) {
        this.industry_code = industry_code;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getIsent() {
        return isent;
    }

    public void setIsent(String isent) {
        this.isent = isent;
    }

    public String getIsmyblack() {
        return ismyblack;
    }

    public void setIsmyblack(String ismyblack) {
        this.ismyblack = ismyblack;
    }

    public String getIsmyfans() {
        return ismyfans;
    }

    public void setIsmyfans(String ismyfans) {
        this.ismyfans = ismyfans;
    }

    public String getIsmyidol() {
        return ismyidol;
    }

    public void setIsmyidol(String ismyidol) {
        this.ismyidol = ismyidol;
    }

    public String getIsrealname() {
        return isrealname;
    }

    public void setIsrealname(String isrealname) {
        this.isrealname = isrealname;
    }

    public String getIsvip() {
        return isvip;
    }

    public void setIsvip(String isvip) {
        this.isvip = isvip;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getMutual_fans_num() {
        return mutual_fans_num;
    }

    public void setMutual_fans_num(String mutual_fans_num) {
        this.mutual_fans_num = mutual_fans_num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getProvince_code() {
        return province_code;
    }

    public void setProvince_code(String province_code) {
        this.province_code = province_code;
    }

    public String getRegtime() {
        return regtime;
    }

    public void setRegtime(String regtime) {
        this.regtime = regtime;
    }

    public String getSend_private_flag() {
        return send_private_flag;
    }

    public void setSend_private_flag(String send_private_flag) {
        this.send_private_flag = send_private_flag;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public TencentTag getTag() {
        return tag;
    }

    public void setTag(TencentTag tag) {
        this.tag = tag;
    }

    public TencentStatus getTweetinfo() {
        return tweetinfo;
    }

    public void setTweetinfo(TencentStatus tweetinfo) {
        this.tweetinfo = tweetinfo;
    }

    public String getTweetnum() {
        return tweetnum;
    }

    public void setTweetnum(String tweetnum) {
        this.tweetnum = tweetnum;
    }

    public String getVerifyinfo() {
        return verifyinfo;
    }

    public void setVerifyinfo(String verifyinfo) {
        this.verifyinfo = verifyinfo;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * Builds a KRSNSUser from the "data" object inside obj. optString gives "" for each absent
     * key, so a profile without "nick" gets an empty nickname rather than null.
     */
    public KRSNSUser toKRSNSUser(JSONObject obj) {
        KRSNSUser userKR = new KRSNSUser();
        // getJSONObject("data") throws JSONException when "data" is absent or is not an object.
        // The first call then fails before any setter runs, so the caller gets a KRSNSUser with
        // none of these values set.
        try {
            // The same "head" value fills both the normal avatar URL and, two lines below, the
            // large one.
            userKR.setAvatarUrl(obj.getJSONObject("data").optString("head"));
            userKR.setCity(obj.getJSONObject("data").optString("location"));
            userKR.setIntroduction(obj.getJSONObject("data").optString("introduction"));
            userKR.setLargeAvatarUrl(obj.getJSONObject("data").optString("head"));
            userKR.setNickname(obj.getJSONObject("data").optString("nick"));
            userKR.setScreenName(obj.getJSONObject("data").optString("name"));
            // sex arrives as a string code. "1" gives Male, "2" gives Female, and anything else
            // gives Unknown, including a missing key read as "". For example, "0" falls through to
            // the last branch.
            KRSNSUser.Gender gender = KRSNSUser.Gender.Unknown;
            if ("1".equals(obj.getJSONObject("data").optString("sex"))) {
                gender = KRSNSUser.Gender.Male;
            } else if ("2".equals(obj.getJSONObject("data").optString("sex"))) {
                gender = KRSNSUser.Gender.Female;
            } else {
                gender = KRSNSUser.Gender.Unknown;
            }
            userKR.setGender(gender);
            // snsType is fixed to "tencent_weibo" for every user built here, whatever the response
            // holds.
            userKR.setSnsType("tencent_weibo");
            // userId comes from "openid", while "name" went to screenName above.
            userKR.setUserId(obj.getJSONObject("data").optString("openid"));
        } catch (JSONException e) {
            Logger.error(TAG, "toKRSNSUser failed", e);
        }
        // Never returns null. On failure the empty KRSNSUser created at the top is returned.
        return userKR;
    }
}
