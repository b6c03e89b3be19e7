/*
 * Parses a "contents" array into reward items and keeps the source object for toJson. No separate
 * total is read, so getListCount and getListSize both report how many items survived parsing.
 */
package com.drateno.sdk.yoping.responseparse;

import com.drateno.kryptanium.KryptaniumRewardItem;
import com.drateno.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameRewardsPagination implements Pagination {
    /**
     * This instance's createFromJSON input, which toJson() gives back.
     */
    private JSONObject rawJson;
    public ArrayList<KryptaniumRewardItem> rewards;

    public static final GameRewardsPagination createFromJSON(JSONObject refObj) {
        GameRewardsPagination ins = new GameRewardsPagination();
        ins.rawJson = refObj;
        ins.parse(refObj);
        return ins;
    }

    @Override
    public void parse(JSONObject refObj) {
        JSONObject jso = refObj;
        JSONArray contentArray = jso.optJSONArray("contents");
        int len = (contentArray == null) ? 0 : contentArray.length();
        rewards = new ArrayList<KryptaniumRewardItem>();
        for (int i = 0; i < len; i++) {
            try {
                KryptaniumRewardItem model = KryptaniumRewardItem.createFromJSON(contentArray.getJSONObject(i));
                rewards.add(model);
            } catch (Exception e) {
                Logger.error("YpGameRewardsPagination", "parse failed", e);
            }
        }
    }

    public ArrayList<KryptaniumRewardItem> getRewards() {
        return rewards;
    }

    @Override
    public int getListCount() {
        // This counts parsed items, not a server total, so after parse it matches getListSize.
        return rewards.size();
    }

    @Override
    public int getListSize() {
        return getRewards() == null ? 0 : getRewards().size();
    }

    @Override
    public long getLastRequestTime() {
        return 0;
    }

    @Override
    public JSONObject toJson() {
        return rawJson;
    }
}
