package com.drateno.sdk;

/**
 * SDK渠道配置键值，用于对各家的不同渠道定制化而准备的嗅探键
 * 
 */
public class ChannelConstants {
	/**
	 * 渠道配置键，不同渠道在编译时修改的补丁文件清单中找到对应的标签，并修改渠道键的名称，SDK在初始化时按照这个键去找对应的渠道对应的回调
	 * 
	 * 中文说明：平台调用SDK内部的回调（例如被踢事件，退出等）都是查找CHANNEL对应的键值来找到开发者指定的回调并调用
	 */
	public static String channelKey = "DRATENO_CHANNEL";
}
