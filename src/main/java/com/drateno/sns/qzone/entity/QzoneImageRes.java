package com.drateno.sns.qzone.entity;

import org.json.JSONObject;

/**
 * The reply of photo/upload_pic; only small_url is read.
 */
public class QzoneImageRes {
    private String small_url;

    public void analysisJSON(JSONObject obj) {
        // An absent small_url is stored as an empty string, not null.
        small_url = obj.optString("small_url");
    }

    public String getSmall_url() {
        return small_url;
    }
}
