/*
 * Builds a token from shared preferences. Missing entries give an empty token with expiry 0, which
 * isValid rejects because the token is empty.
 */
package com.drateno.sns.sina;

import android.content.Context;
import android.content.SharedPreferences;

public class SinaTokenStore
{
  public static SinaAccessToken loadToken(Context context)
  {
    SinaAccessToken token = new SinaAccessToken();

    SharedPreferences pref = context.getSharedPreferences("com_weibo_sdk_android", 32768);

    token.setToken(pref.getString("token", ""));
    token.setExpiresTime(pref.getLong("expiresTime", 0L));

    return token;
  }
}
