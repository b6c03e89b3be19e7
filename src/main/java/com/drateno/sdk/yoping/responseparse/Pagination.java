/*
 * Contract for parsed paged responses: parse fills an instance from JSON, and the getters report
 * total, page size and request time.
 */
package com.drateno.sdk.yoping.responseparse;

import org.json.JSONObject;

/**
 * 用于分页读取的内容
 */
public interface Pagination {

    /**
     * 获得列表总数
     */
    int getListCount();

    /**
     * 获得当前pagination列表的长度
     */
    int getListSize();

    /**
     * 获取生成当前Pagination的最后一次请求时间
     */
    long getLastRequestTime();

    void parse(JSONObject refObj);

    /**
     * 转换成json格式
     */
    JSONObject toJson();
}
