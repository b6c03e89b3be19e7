package com.drateno.kryptanium;

import org.json.JSONObject;

/**
 * One reward of a claimed message, as the server sends it in the reward reply's "contents".
 */
public class KryptaniumRewardItem {

    private JSONObject json;

    public static KryptaniumRewardItem createFromJSON(JSONObject jsonObj) {
        KryptaniumRewardItem item = new KryptaniumRewardItem();
        // The object is kept as given, not parsed; toJson returns this same object.
        item.json = jsonObj;
        return item;
    }

    public JSONObject toJson() {
        return json;
    }
}
