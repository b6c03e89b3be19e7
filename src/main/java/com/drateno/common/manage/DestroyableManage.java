/*
 * Lets registered singleton managers drop their static instance.
 */
package com.drateno.common.manage;

/**
 * 单例管理类的销毁接口
 */
public interface DestroyableManage {

    public void destroy();
}
