package com.drateno.sdk;

/**
 * SDK基础标志接口，所有的接口都要继承这个接口
 * 
 *
 */
public interface YoSDKBase {
}
