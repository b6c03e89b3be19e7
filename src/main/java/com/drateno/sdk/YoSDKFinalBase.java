package com.drateno.sdk;

/**
 * SDK代码中使用到的常量使用接口的方式来进行声明，所有的常量接口或定义常量的类都要继承这个接口
 * 
 * 
 * 
 */
public interface YoSDKFinalBase {

}
