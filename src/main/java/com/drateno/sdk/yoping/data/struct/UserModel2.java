/*
 * Models a community user profile and its linked social accounts, converted between JSON and Java.
 * parseJson fills the profile fields and maps the numeric gender to a KRSNSUser.Gender constant.
 * When an sns_list object is present, it records each linked platform in snsList and counts the
 * ones that fit the current language, which isChineseLocale works out from the build type and a
 * stored language setting. toJson writes the profile back with gender as its ordinal and only
 * non-empty account values. Setters let callers edit most fields afterwards, and the user id is
 * the list key.
 */
package com.drateno.sdk.yoping.data.struct;

import android.content.Context;
import android.text.TextUtils;

import com.drateno.sdk.YoSDKManage;
import com.drateno.sns.KRSNSUser;
import com.drateno.kryptanium.BuildTypeResolver;
import com.drateno.util.Logger;
import com.drateno.util.SharedPrefsHelper;
import com.drateno.util.list.ItemKey;
import com.share.android.res.ResourceIds;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserModel2 implements ItemKey {

    public static final UserModel2 fromJson(JSONObject obj){
        UserModel2 model = new UserModel2();
        model.parseJson(obj);
        return model;
    }

    /**
     * snsList must exist before parseJson runs because parsing clears it first; gender starts as
     * Unknown so getGenderLabel has a value before any parse.
     */
    public UserModel2()
    {
        gender = KRSNSUser.Gender.Unknown;
        snsList = new ArrayList<String>();
    }

    void parseJson(JSONObject json)
    {
        if (json != null) {
            this.userId = json.optString("user_id");
            this.nickName = json.optString("nickname");
            // The gender number indexes the Gender constants by declaration order; values of 3 or
            // more fall back to index 0, e.g. 5 is read as 0.
            int sex = json.optInt("gender");
            KRSNSUser.Gender[] allGenders = KRSNSUser.Gender.values();
            if (sex >= 3) {
                sex = 0;
            }
            this.gender = allGenders[sex];
            this.email = json.optString("email");
            this.headUrl = json.optString("head_url");
            this.city = json.optString("city");
            this.replyCount = json.optInt("reply_count");
            this.topicCount = json.optInt("topic_count");
            this.topicFollowCount = json.optInt("topic_follow_count");
            this.imageCount = json.optInt("image_count");
            this.beLikedCount = json.optInt("be_liked_count");
            // Seconds become milliseconds here, and toJson divides by 1000 again.
            this.lastLikeDate = json.optLong("last_like_date") * 1000L;
            this.token = json.optString("user_token");

            // The list is emptied on every parse, but snsCount and the account fields are reset
            // only when a non-empty sns_list follows, so otherwise they keep their earlier values.
            snsList.clear();
            JSONObject sns_list = json.optJSONObject("sns_list");
            if (sns_list!=null && sns_list.length()>0) {
                snsCount=0;
                // Evaluated once per parse; in build type 0 this may read and store the language
                // setting.
                boolean isChinese= isChineseLocale();
                // isNull is true for a missing key or a JSON null, so both cases store an empty
                // string.
                sinaWeibo = sns_list.isNull("sina_weibo") ? "" : sns_list.optString("sina_weibo");
                tencentWeibo = sns_list.isNull("tencent_weibo") ? "" : sns_list.optString("tencent_weibo");
                tencentQzone = sns_list.isNull("tencent_qzone") ? "" : sns_list.optString("tencent_qzone");
                facebook = sns_list.isNull("facebook") ? "" : sns_list.optString("facebook");
                twitter = sns_list.isNull("twitter") ? "" : sns_list.optString("twitter");
                qihoo360=sns_list.isNull("qihoo360") ? "" : sns_list.optString("qihoo360");
                baidu=sns_list.isNull("baidu") ? "" : sns_list.optString("baidu");
                // Each non-empty account adds its platform name to snsList in this fixed order.
                // The three platforms here add to snsCount only under a Chinese locale, and
                // facebook and twitter below only otherwise. Example: sina_weibo and facebook both
                // set under a Chinese locale give snsList [sina_weibo, facebook] and snsCount 1.
                if(sinaWeibo!=null && !"".equals(sinaWeibo)){
                    snsList.add("sina_weibo");
                    if(isChinese)snsCount++;
                }
                if(tencentWeibo!=null && !"".equals(tencentWeibo))
                {
                    snsList.add("tencent_weibo");
                    if(isChinese)snsCount++;
                }
                if(tencentQzone!=null && !"".equals(tencentQzone)){
                    snsList.add("tencent_qzone");
                    if(isChinese)snsCount++;
                }
                if(facebook!=null && !"".equals(facebook)) {
                    snsList.add("facebook");
                    if(!isChinese)snsCount++;
                }
                if(twitter!=null && !"".equals(twitter)){
                    snsList.add("twitter");
                    if(!isChinese) snsCount++;
                }
                // qihoo360 and baidu join snsList but never add to snsCount.
                if(!TextUtils.isEmpty(qihoo360))
                {
                    snsList.add("qihoo360");
                }

                if(!TextUtils.isEmpty(baidu))
                {
                    snsList.add("baidu");
                }

            }
        }
    }

    /**
     * Maps a platform name as used in snsList to its stored account value. An unknown name returns
     * an empty string, while a known platform that was never parsed returns null.
     */
    public String getSnsAccount(String type)
    {
        if("sina_weibo".equals(type))
        {
            return getSinaWeibo();
        }
        if("tencent_weibo".equals(type))
        {
            return getTencentWeibo();
        }
        if("tencent_qzone".equals(type))
        {
            return getTencentQzone();
        }
        if("facebook".equals(type))
        {
            return getFacebook();
        }
        if("twitter".equals(type))
        {
            return getTwitter();
        }
        if("qihoo360".equals(type))
        {
            return qihoo360;
        }
        if("baidu".equals(type))
        {
            return baidu;
        }
        return "";
    }



    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_token", token);
            json.put("user_id", this.userId);
            json.put("nickname", this.nickName);
            // Written as the enum ordinal, the same index parseJson reads, so ordinals below 3
            // survive a round trip.
            json.put("gender", this.gender.ordinal());
            json.put("email", this.email);
            json.put("head_url", this.headUrl);
            json.put("city", this.city);
            json.put("reply_count", this.replyCount);
            json.put("topic_count", this.topicCount);
            json.put("topic_follow_count", this.topicFollowCount);
            json.put("image_count",this.imageCount);
            json.put("be_liked_count",this.beLikedCount);
            // The millisecond value is turned back into seconds and written as an int.
            json.put("last_like_date",(int)(this.lastLikeDate / 1000L));

            // An account is put only when it is non-null, non-empty and not the text null; the
            // sns_list object is always written, and is empty if no account qualifies.
            JSONObject sns_list = new JSONObject();
            if (this.sinaWeibo!=null&&!"".equals(this.sinaWeibo)&&!"null".equals(this.sinaWeibo)) {
                sns_list.put("sina_weibo", this.sinaWeibo);
            }
            if (this.tencentWeibo!=null&&!"".equals(this.tencentWeibo)&&!"null".equals(this.tencentWeibo)) {
                sns_list.put("tencent_weibo", this.tencentWeibo);
            }
            if (this.tencentQzone!=null&&!"".equals(this.tencentQzone)&&!"null".equals(this.tencentQzone)) {
                sns_list.put("tencent_qzone", this.tencentQzone);
            }
            if (this.facebook!=null&&!"".equals(this.facebook)&&!"null".equals(this.facebook)) {
                sns_list.put("facebook", this.facebook);
            }
            if (this.twitter!=null&&!"".equals(this.twitter)&&!"null".equals(this.twitter)) {
                sns_list.put("twitter", this.twitter);
            }
            if (qihoo360!=null&&!"".equals(qihoo360)&&!"null".equals(qihoo360)) {
                sns_list.put("qihoo360", qihoo360);
            }
            if (baidu!=null && !"".equals(baidu)&& !"null".equals(baidu)) {
                sns_list.put("baidu", baidu);
            }
            json.put("sns_list", sns_list);

        }
        catch (JSONException e) {
            Logger.error("UserModel", "toJson failed", e);
        }
        return json;
    }

    /**
     * Returns the internal list itself, so changes made by the caller show up in this model, and
     * the next parseJson clears it.
     */
    public ArrayList<String> getSnsPlatforms(){
        return snsList;
    }

    // Build type 0 decides by the stored (or device) language, build type 2 is never Chinese.
    private boolean isChineseLocale() {
        // Starts true, so every build type other than 0 and 2 counts as Chinese. In build type 0,
        // the first call with no stored language saves the device locale, and later calls keep
        // using that saved value. Only an exact match with the simplified Chinese locale string,
        // e.g. zh_CN, gives true.
        boolean isChinese=true;
        switch (BuildTypeResolver.getBuildType()) {
            case 0:
            {
                String lan = SharedPrefsHelper.getString(YoSDKManage.getInstance().getContext(),"rms_community_type_yodo1init_info","rms_community_type_yodo1init_info_language");
                if (lan==null) {
                    lan= Locale.getDefault().toString();
                    SharedPrefsHelper.putString(YoSDKManage.getInstance().getContext(),"rms_community_type_yodo1init_info","rms_community_type_yodo1init_info_language",lan);
                }
                if (!lan.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
                    isChinese=false;
                }
                break;
            }
            case 2:
                isChinese=false;
                break;
            default:
                break;
        }
        return isChinese;
    }

    private String userId;
    private String nickName;
    /**
     * Set to Unknown here and again in the constructor; setGender may still put null in it, which
     * getGender repairs.
     */
    private KRSNSUser.Gender gender = KRSNSUser.Gender.Unknown;
    private String headUrl;

    private String email;
    private String city;
    private int imageCount;
    private int beLikedCount;
    private String sinaWeibo;
    private String tencentWeibo;
    private String tencentQzone;
    private String facebook;
    private String twitter;
    /**
     * Platform names of the non-empty accounts from the last parse, in the order parseJson checks
     * them.
     */
    private ArrayList<String> snsList;
    private int replyCount;
    private int topicCount;
    private int topicFollowCount;
    private String token;
    private long lastLikeDate;
    /**
     * Number of linked accounts that fit the language decided by isChineseLocale; it can also be
     * set directly.
     */
    private int snsCount;
    private String qihoo360;
    private String baidu;

    public String getUserId()
    {
        return this.userId;
    }
    public void setUserId(String userId)
    {
        this.userId = userId;
    }
    public String getNickName()
    {
        return this.nickName;
    }
    public void setNickName(String nickName)
    {
        this.nickName = nickName;
    }

    public KRSNSUser.Gender getGender()
    {
        // A null from setGender is replaced with Unknown and stored, so this never returns null.
        if (null == this.gender) {
            this.gender = KRSNSUser.Gender.Unknown;
        }
        return this.gender;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public int getBeLikedCount() {
        return beLikedCount;
    }

    public void setBeLikedCount(int beLikedCount) {
        this.beLikedCount = beLikedCount;
    }

    public String getSinaWeibo() {
        return sinaWeibo;
    }

    public void setSinaWeibo(String sinaWeibo) {
        this.sinaWeibo = sinaWeibo;
    }

    public String getTencentWeibo() {
        return tencentWeibo;

    }

    public void setTencentWeibo(String tencentWeibo) {
        this.tencentWeibo = tencentWeibo;
    }

    public String getTencentQzone() {
        return tencentQzone;
    }

    public void setTencentQzone(String tencentQzone) {
        this.tencentQzone = tencentQzone;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    /**
     * Looks up a localized label by resource name; Male and Female get their own strings, and
     * anything else, including null, uses the unknown label.
     */
    public String getGenderLabel(Context context)
    {
        int id;
        if (gender == KRSNSUser.Gender.Male) {
            id = ResourceIds.getStringId(context, "drateno_community_sex_male");
        }
        else if (gender == KRSNSUser.Gender.Female) {
            id = ResourceIds.getStringId(context, "drateno_community_sex_female");
        }
        else {
            id = ResourceIds.getStringId(context, "drateno_community_sex_unknown");
        }
        return context.getString(id);
    }

    public void setGender(KRSNSUser.Gender gender)
    {
        this.gender = gender;
    }
    public String getHeadUrl()
    {
        return this.headUrl;
    }
    /**
     * Another name for getHeadUrl.
     */
    public String getAvatarUrl() { return getHeadUrl(); }
    public void setHeadUrl(String headUrl)
    {
        this.headUrl = headUrl;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public int getTopicFollowCount() {
        return topicFollowCount;
    }

    public void setTopicFollowCount(int topicFollowCount) {
        this.topicFollowCount = topicFollowCount;
    }

    public void setReplyCount(int commentCount) {
        this.replyCount = commentCount;
    }

    public int getTopicCount()
    {
        return topicCount;
    }
    public void setTopicCount(int topicCount)
    {
        this.topicCount=topicCount;
    }

    @Override
    public String getKey() {
        return this.userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getSnsCount() {
        return snsCount;
    }
    /**
     * Overrides the value that parseJson computed; the next parse with a non-empty sns_list
     * recounts it.
     */
    public void setSnsCount(int snsCount)
    {
          this.snsCount =   snsCount;
    }

    /**
     * Milliseconds, converted from the seconds in last_like_date.
     */
    public long getLastLikeDate()
    {
        return lastLikeDate;
    }
}
