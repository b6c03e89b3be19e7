package com.drateno.sns.sina;

import android.os.Bundle;

/**
 * Receives the outcome of one Sina single sign-on; exactly one method is called.
 */
public interface SinaAuthListener
{
  /**
   * Called only when the sign-on succeeds.
   */
  void onSuccess(Bundle values);

  void onError(SinaAuthError e);

  void onCancel();

  void onException(SinaAuthException e);
}
