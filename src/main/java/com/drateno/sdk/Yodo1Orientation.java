/*
 * Screen orientation values that Yodo1SDK.setOrientation stores in YoSDKManage.
 */
package com.drateno.sdk;

public enum Yodo1Orientation implements YoSDKBase{
	NONE,
	LANDSCAPE,
	PORTRAIT;
}
