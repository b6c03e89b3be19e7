/*
 * Holds descriptive settings for one SNS platform. parse fills them in place from a JSON object,
 * and only the id is exposed.
 */
package com.drateno.sns;

import com.drateno.util.Logger;

import org.json.JSONObject;

public class SnsInfo {
    private String id;

    private String name;

    private String iconUrl;
    private int charsLimit;
    private boolean atSupport;
    private boolean followOfficialWeiboSupport;

    public SnsInfo() {
        super();

    }

    /**
     * id, name, icon_url and chars_limit are required: if one is missing, parsing throws, the
     * error is logged, and the fields after it keep their earlier values. The two support flags
     * default to true when they are absent.
     */
    public void parse(JSONObject obj) {
        try {
            id = obj.getString("id");
            name = obj.getString("name");
            iconUrl = obj.getString("icon_url");
            charsLimit = obj.getInt("chars_limit");
            atSupport = obj.optBoolean("at_support",true);
            followOfficialWeiboSupport = obj.optBoolean("follow_offical_weibo_support",true);
        } catch (Exception e) {
            Logger.error("SNSInfo", "parse failed", e);

        }
    }

    public String getId() {
        return id;
    }



}
