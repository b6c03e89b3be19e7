package com.drateno.sdk;

/**
 * Called once the SDK status check completes.
 */
public interface Yodo1SDKStatusListener extends YoSDKBase{
	/**
	 * SDK状态检测完成
	 * 
	 * SDK status testing is complete
	 * 
	 */
	public void onYodo1StatusChecked();
}
