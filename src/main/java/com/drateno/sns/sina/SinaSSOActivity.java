/*
 * Runs one Weibo single sign-on round trip. onCreate loads the stored token, builds auth
 * parameters from the "appKey" and "url" intent extras, and onActivityResult forwards results to
 * the login helper. The helper reports through SinaSSOCallback, which stores a new token in the
 * static sessionToken and passes the uid and token, or two nulls, to ListenerHolder.listener. The
 * caller must set that listener before starting the activity. Each callback outcome clears the
 * listener and finishes the activity.
 */
package com.drateno.sns.sina;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drateno.sns.ListenerHolder;

public class SinaSSOActivity extends Activity
{
  SinaSsoLogin ssoLogin;
  private SinaAuthParams authParams;
  public static SinaAccessToken sessionToken;
  public String uid;
  public String pendingUrl;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.uid = null;
    this.pendingUrl = null;

    // sessionToken is static and shared by all instances; it starts as the stored token and is
    // replaced by the new one in onSuccess.
    sessionToken = SinaTokenStore.loadToken(this);

    this.authParams = SinaAuthParams.create(getIntent().getStringExtra("appKey"), 
      getIntent().getStringExtra("url"));

    this.ssoLogin = new SinaSsoLogin(this, this.authParams);
    this.ssoLogin.setAuthListener(new SinaSSOActivity.SinaSSOCallback());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (this.ssoLogin != null)
      this.ssoLogin.handleActivityResult(requestCode, resultCode, data);
  }

  class SinaSSOCallback
    implements SinaAuthListener
  {
    SinaSSOCallback()
    {
    }

    @Override
    public void onSuccess(Bundle values)
    {
      String uid = values.getString("uid");
      String token = values.getString("access_token");
      String expiresIn = values.getString("expires_in");
      // A missing or non-numeric expires_in gives a token without expiry.
      SinaSSOActivity.sessionToken = new SinaAccessToken(token, expiresIn);
      if (SinaSSOActivity.sessionToken.isValid()) {
        ListenerHolder.listener.onResult(uid, token);
      }
      else {
        ListenerHolder.listener.onResult(null, null);
      }
      // Cleared so this listener answers only this one login.
      ListenerHolder.listener = null;
      SinaSSOActivity.this.finish();
    }

    @Override
    public void onError(SinaAuthError e)
    {
      ListenerHolder.listener.onResult(null, null);
      ListenerHolder.listener = null;
      SinaSSOActivity.this.finish();
    }

    @Override
    public void onCancel() {
      ListenerHolder.listener.onResult(null, null);
      ListenerHolder.listener = null;
      SinaSSOActivity.this.finish();
    }

    @Override
    public void onException(SinaAuthException e) {
      ListenerHolder.listener.onResult(null, null);
      ListenerHolder.listener = null;
      SinaSSOActivity.this.finish();
    }
  }
}
