/*
 * Pairs each enum constant with the type string that getSnsType returns. SnsManager.getAdapter
 * recognises the three platform strings here but not "all", for which it returns null.
 */
package com.drateno.sns;

import com.drateno.sdk.YoSDKBase;

/**
 * 支持的社交平台类型
 */
public enum Yodo1SNSType implements YoSDKBase
{
	/**
	 * 已全部登录的社交平台
	 */
	SNSTYPE_ALL("all"),
	/**
	 * 新浪微博
	 */
	SNSTYPE_SINA("sina_weibo"),
	/**
	 * 腾讯微博
	 */
	SNSTYPE_TENCENT("tencent_weibo"),
	/**
	 * QQ空间
	 */
	SNSTYPE_QZONE("tencent_qzone");

	private final String snsType;

	private Yodo1SNSType(String snstype)
	{
		this.snsType = snstype;
	}

	public String getSnsType()
	{
		return this.snsType;
	}
}
