/*
 * Single-method callback that is handed an activity, an SNS type, an app key, a URL scheme and the
 * Yodo1SnsAuthListener to report a result to.
 */
package com.drateno.sns;

import android.app.Activity;

import com.drateno.sdk.YoSDKBase;

public interface Yodo1SnsAuthProcessListener extends YoSDKBase
{
	void processYodo1SnsAuth(Activity activity, String snsType, String appkey, String urlScheme, Yodo1SnsAuthListener authListener);
}
