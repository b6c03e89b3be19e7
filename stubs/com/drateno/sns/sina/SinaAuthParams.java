// Stand-in for the old Weibo SDK's single sign-on parameters (not available): the app key and the redirect URL.
package com.drateno.sns.sina;

public class SinaAuthParams
{
  final String appKey;
  final String redirectUrl;

  private SinaAuthParams(String appKey, String redirectUrl)
  {
    this.appKey = appKey;
    this.redirectUrl = redirectUrl;
  }

  public static SinaAuthParams create(String appKey, String redirectUrl)
  {
    return new SinaAuthParams(appKey, redirectUrl);
  }
}
