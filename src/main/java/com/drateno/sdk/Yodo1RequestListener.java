package com.drateno.sdk;

/**
 * SDK请求完成后唤起的事件接口，所有请求都会调用这个事件接口来反馈请求状态
 * 
 * Yodo1SDK the events interface which is called after all requests finished, it is used to feedback request status
 * 
 ** YoSDKBase基础类型。所有的其他接口类型都要继承这个接口
 * 
 */
public interface Yodo1RequestListener extends YoSDKBase {
	/**
	 * SDK请求完成后唤起的事件接口
	 * 
	 ** Yodo1SDK the events interface which is called after request complete
	 * 
	 */
	public void onYodo1RequestComplete(Yodo1SDKResponse o);

}
