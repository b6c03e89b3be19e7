package com.drateno.sns.qzone.entity;

import org.json.JSONObject;

/**
 * The reply of oauth2.0/me; no field is read, the adapter takes the openid from the raw body.
 */
public class QzoneOpenId {
    private String client_id;
    private String openid;

    public void analysisJSON(JSONObject obj) {
        // optString gives an empty string for an absent key.
        client_id = obj.optString("client_id");
        openid = obj.optString("openid");
    }
}
