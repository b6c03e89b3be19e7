/*
 * Parses a paged game-notice response: a total, a last message id, and a "contents" array whose
 * items Gson maps to GameInform by field name. createFromJSON stores its input before parsing.
 * getListCount reports the server total, while getListSize counts only the items actually kept.
 */
package com.drateno.sdk.yoping.responseparse;

import com.google.gson.Gson;
import com.drateno.sdk.yoping.data.struct.GameInform;
import com.drateno.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameInformPagination implements Pagination {
    /**
     * This instance's createFromJSON input, which toJson() gives back; null for an instance built
     * through parse() alone.
     */
    private JSONObject rawJson;
    private int total;
    private String lastMsgId;
    public ArrayList<GameInform> games;

    public static final GameInformPagination createFromJSON(JSONObject refObj) {
        GameInformPagination ins = new GameInformPagination();
        ins.rawJson = refObj;
        ins.parse(refObj);
        return ins;
    }

    @Override
    public void parse(JSONObject refObj) {
        JSONObject jso = refObj;
        total = jso.optInt("total");
        lastMsgId = jso.optString("last_msg_id");
        JSONArray contentArray = jso.optJSONArray("contents");
        int len = (contentArray == null) ? 0 : contentArray.length();
        // A fresh list is built on each call, so parsing again replaces the items instead of
        // appending to them.
        games = new ArrayList<GameInform>();
        for (int i = 0; i < len; i++) {
            try {
                GameInform model = new Gson().fromJson(contentArray.getJSONObject(i).toString(),
                        GameInform.class);
                games.add(model);
            } catch (Exception e) {
                Logger.error("YpGameInformPagination", "parse failed", e);
            }
        }
    }


    public String getLastMsgId() {
        return lastMsgId;
    }

    public ArrayList<GameInform> getGames() {
        return games;
    }

    @Override
    public int getListCount() {
        return total;
    }

    @Override
    public int getListSize() {
        return getGames() == null ? 0 : getGames().size();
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
