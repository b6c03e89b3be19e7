/*
 * Plain holder for the paging part of a user-list response: timestamp and hasnext as raw strings
 * plus the info list of TencentUser. TencentUserArray keeps one as its data field.
 */
package com.drateno.sns.tencent.entity;

import java.util.ArrayList;

public class TencentUserDecorateForArray {
    private String timestamp;
    private String hasnext;
    private ArrayList<TencentUser> info;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getHasnext() {
        return hasnext;
    }

    public void setHasnext(String hasnext) {
        this.hasnext = hasnext;
    }

    public ArrayList<TencentUser> getInfo() {
        return info;
    }

    public void setInfo(ArrayList<TencentUser> info) {
        this.info = info;
    }

}
