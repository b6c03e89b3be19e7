/*
 * Callback interface that receives a login outcome as one of the three int codes declared here.
 */
package com.drateno.sns;

import com.drateno.sdk.YoSDKBase;

public interface Yodo1SnsAuthListener extends YoSDKBase
{
	/**登录请求成功，已经取得用户授权*/
	int YODO1SNSAUTH_RESULT_SUCCESS = 0;
	/**登录请求取消，用户未授权或取消了授权*/
	int YODO1SNSAUTH_RESULT_CANCELED = 1;
	/**登录请求失败*/
	int YODO1SNSAUTH_RESULT_ERROR = 2;
	
	void onYodo1SnsAuthResult(int result);
}
