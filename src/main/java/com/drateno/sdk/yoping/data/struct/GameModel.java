/*
 * Holds one game entry read from JSON: fromJson fills the id, name, description, icon URL and
 * download URL through parseJson, the getters read them back, and the id is the ItemKey key.
 */
package com.drateno.sdk.yoping.data.struct;

import com.drateno.util.list.ItemKey;

import org.json.JSONObject;

public class GameModel  implements ItemKey {

    private String appId;
    private String name;
    private String description;
    private String iconUrl;
    private String downloadUrl;


    public static final GameModel fromJson(JSONObject jsonObj)
    {
        GameModel game = new GameModel();
        game.parseJson(jsonObj);
        return game;
    }

    void parseJson(JSONObject jsonObj)
    {
        // optString turns a missing key into an empty string, so a parsed field is never null.
        appId = jsonObj.optString("id");
        name = jsonObj.optString("name");
        description = jsonObj.optString("description");
        iconUrl = jsonObj.optString("icon_url");
        downloadUrl = jsonObj.optString("download_url");
    }

    @Override
    public String getKey() {
        return appId;
    }


    public String getIconUrl() {
        return iconUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }
}
