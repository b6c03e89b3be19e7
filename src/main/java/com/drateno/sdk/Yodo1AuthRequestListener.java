package com.drateno.sdk;

/**
 * Callback handed the listener to use once authorization finishes.
 */
public interface Yodo1AuthRequestListener extends YoSDKBase{
	/**
	 * SDK认证请求完成后唤起的事件接口
	 * 
	 ** Yodo1SDK the events interface which is called after authorization request complete
	 * 
	 */
	public void onYodo1RequestComplete(Yodo1RequestListener o);

}
