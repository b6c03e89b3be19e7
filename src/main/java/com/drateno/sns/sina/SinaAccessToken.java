/*
 * Holds a Weibo access token with an absolute expiry time in epoch milliseconds, where 0 means the
 * token never expires. isValid accepts a token only when it is non-empty and that time, if set, is
 * still ahead.
 */
package com.drateno.sns.sina;

import android.text.TextUtils;

public class SinaAccessToken
{
  private String token;
  private String refreshToken;
  private long expiresTime;

  public SinaAccessToken()
  {
    this.token = "";
    this.refreshToken = "";

    this.expiresTime = 0L;
  }

  /**
   * expires_in is in seconds: "3600" gives now plus 3,600,000 ms; a missing or non-numeric value
   * gives no expiry.
   */
  public SinaAccessToken(String token, String expires_in) {
    this.token = token;
    this.refreshToken = "";
    this.expiresTime = expires_in != null && expires_in.matches("\\d+") ? (System.currentTimeMillis() + Long.parseLong(expires_in) * 1000L) : 0L;
  }

  public boolean isValid() {
    return (!TextUtils.isEmpty(this.token)) && ((this.expiresTime == 0L) || (System.currentTimeMillis() < this.expiresTime));
  }

  public String getToken()
  {
    return this.token;
  }

  public void setRefreshToken(String mRefreshToken)
  {
    this.refreshToken = mRefreshToken;
  }

  public void setExpiresIn(String expiresIn)
  {
    // Unlike the constructor, "0" leaves the expiry unchanged, and a non-numeric value makes
    // parseLong throw NumberFormatException.
    if ((expiresIn != null) && (!expiresIn.equals("0")))
      setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
  }

  public void setExpiresTime(long mExpiresTime)
  {
    this.expiresTime = mExpiresTime;
  }

  public void setToken(String mToken) {
    this.token = mToken;
  }
}
