package com.drateno.sdk.yoping.sns;

public class SnsTypes {
	/**
	 * 规范化SNS类型, 已知类型 (sina_weibo, tencent_weibo, tencent_qzone, facebook, twitter) 原样返回
	 * 
	 * @param snsType
	 *            待处理的SNS类型
	 * @return 处理后的SNS类型
	 */
	public static String normalizeSnsType(String snsType) {
		if ("sina_weibo".equals(snsType)) {
			return "sina_weibo";
		}
		if ("tencent_weibo".equals(snsType)) {
			return "tencent_weibo";
		}
		if ("tencent_qzone".equals(snsType)) {
			return "tencent_qzone";
		}
		if ("facebook".equals(snsType)) {
			return "facebook";
		}
		if ("twitter".equals(snsType)) {
			return "twitter";
		} else {
			return snsType;
		}
	}

	/**
	 * 规范化SNS类型, 已知类型 (sina_weibo, tencent_weibo, tencent_qzone, facebook, twitter) 原样返回; snsType不能为null
	 * 
	 * @param snsType
	 *            待处理的SNS类型
	 * @return 处理后的SNS类型
	 */
	public static String normalizeSnsTypeChecked(String snsType) {
		if (snsType.equals("sina_weibo")) {
			return "sina_weibo";
		}

		if (snsType.equals("tencent_weibo")) {
			return "tencent_weibo";
		}

		if (snsType.equals("tencent_qzone")) {
			return "tencent_qzone";
		}

		if (snsType.equals("facebook")) {
			return "facebook";
		}

		if (snsType.equals("twitter")) {
			return "twitter";
		}
		return snsType;
	}
}
