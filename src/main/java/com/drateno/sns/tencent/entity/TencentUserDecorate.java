/*
 * Holds a list of TencentUser and converts a JSON response through the list's first entry. data
 * must be non-null and non-empty, or toKRSNSUser throws.
 */
package com.drateno.sns.tencent.entity;

import com.drateno.sns.KRSNSUser;

import java.util.ArrayList;

import org.json.JSONObject;

public class TencentUserDecorate {

    private ArrayList<TencentUser> data;

    public ArrayList<TencentUser> getData() {
        return data;
    }

    public void setData(ArrayList<TencentUser> data) {
        this.data = data;
    }

    public KRSNSUser toKRSNSUser(JSONObject obj) {
        return data.get(0).toKRSNSUser(obj);
    }
}
