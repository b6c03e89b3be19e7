/*
 * Wraps one text content string parsed from JSON; fromJson fills it through parseJson, and getKey
 * yields null.
 */
package com.drateno.sdk.yoping.data.struct;

import com.drateno.util.list.ItemKey;

import org.json.JSONObject;

public class TextModel  implements ItemKey {

    private String content;

    public static final TextModel fromJson(JSONObject obj) {
        TextModel model = new TextModel();
        model.parseJson(obj);
        return model;
    }


    void parseJson(JSONObject json)
    {
        // With null input, content stays null rather than becoming an empty string.
        if (json!=null) {
            this.content = json.optString("content");
        }
    }

    @Override
    public String getKey() {
        return null;
    }

    public String getContent()
    {
        return content;
    }


}
