/*
 * Converts the fields Gson fills from a user reply into a KRSNSUser, one field per setter, with
 * profile_image_url as the normal and avatar_large as the large avatar.
 */
package com.drateno.sns.sina.entity;

import com.drateno.sns.KRSNSUser;

/**
 * Gson target for a Sina Weibo v2 user; Gson also fills the String id from a JSON number.
 */
public class SinaWeiboUser
{
  private String id;
  private String name;
  private String screen_name;
  private String profile_image_url;
  private String avatar_large;
  private String description;
  private String location;
  private String gender;

  public KRSNSUser toKRSNSUser()
  {
    KRSNSUser user = new KRSNSUser();
    user.setUserId(id);
    user.setNickname(name);
    user.setScreenName(screen_name);
    user.setAvatarUrl(profile_image_url);
    user.setLargeAvatarUrl(avatar_large);
    user.setIntroduction(description);
    user.setCity(location);
    KRSNSUser.Gender g = KRSNSUser.Gender.Unknown;
    // Gender arrives as a one-letter code; only "m" and "f" map, anything else including null
    // stays Unknown.
    if ("m".equals(gender)) {
      g = KRSNSUser.Gender.Male;
    } else if ("f".equals(gender)) {
      g = KRSNSUser.Gender.Female;
    }
    user.setGender(g);
    user.setSnsType("sina_weibo");
    return user;
  }
}
