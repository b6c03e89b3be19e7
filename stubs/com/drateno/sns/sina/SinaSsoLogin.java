// Stand-in for the old Weibo SDK's single sign-on handler (not available): starts the Weibo client's SSO activity and turns its answer into SinaAuthListener calls.
package com.drateno.sns.sina;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

public class SinaSsoLogin
{
  public static final int REQUEST_CODE = 32973;

  private final Activity activity;
  private final SinaAuthParams params;
  private SinaAuthListener listener;

  public SinaSsoLogin(Activity activity, SinaAuthParams params)
  {
    this.activity = activity;
    this.params = params;
  }

  /**
   * Also starts the sign-on: the Weibo client's SSO activity, for a result.
   */
  public void setAuthListener(SinaAuthListener listener)
  {
    this.listener = listener;
    Intent intent = new Intent();
    intent.setClassName("com.sina.weibo", "com.sina.weibo.SSOActivity");
    intent.putExtra("appKey", this.params.appKey);
    intent.putExtra("redirectUri", this.params.redirectUrl);
    try {
      this.activity.startActivityForResult(intent, REQUEST_CODE);
    } catch (ActivityNotFoundException e) {
      listener.onException(new SinaAuthException(e.getMessage()));
    }
  }

  /**
   * An "error" extra gives onError; RESULT_OK gives onSuccess with access_token, expires_in and
   * uid; anything else gives onCancel.
   */
  public void handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode != REQUEST_CODE)
      return;
    if (data != null && data.getStringExtra("error") != null) {
      this.listener.onError(new SinaAuthError(data.getStringExtra("error")));
    } else if (resultCode == Activity.RESULT_OK && data != null) {
      Bundle values = new Bundle();
      values.putString("access_token", data.getStringExtra("access_token"));
      values.putString("expires_in", data.getStringExtra("expires_in"));
      values.putString("uid", data.getStringExtra("uid"));
      this.listener.onSuccess(values);
    } else {
      this.listener.onCancel();
    }
  }
}
