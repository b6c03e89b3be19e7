/*
 * Single-method callback interface that hands each outcome over as two plain strings.
 */
package com.drateno.sns;

public interface SnsCallback {

    /*
    type为sns类型
    result为数据结果
     */

    void onResult(String type, String result);

}
