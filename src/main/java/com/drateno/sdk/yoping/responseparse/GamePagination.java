/*
 * Parses a paged game list. "total" supplies the server-side count for getListCount, and each
 * element of "games" is mapped through GameModel.fromJson. createFromJSON keeps its input, and
 * toJson returns that input unchanged.
 */
package com.drateno.sdk.yoping.responseparse;

import com.drateno.sdk.yoping.data.struct.GameModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamePagination implements Pagination {
    /**
     * This instance's createFromJSON input, which toJson() gives back.
     */
    private JSONObject rawJson;
    private int total;
    public ArrayList<GameModel> games;

    public static final GamePagination createFromJSON(JSONObject refObj) {
        GamePagination ins = new GamePagination();
        ins.rawJson = refObj;
        ins.parse(refObj);
        return ins;
    }

    @Override
    public void parse(JSONObject refObj) {
        JSONObject jso = refObj;
        // optInt gives 0 when "total" is absent, so getListCount then reports 0 even if games were
        // returned.
        total = jso.optInt("total");
        JSONArray gameArray = jso.optJSONArray("games");
        int len = (gameArray == null) ? 0 : gameArray.length();
        // A new list is made on each parse; a missing array leaves it empty, not null.
        games = new ArrayList<GameModel>();
        for (int i = 0; i < len; i++) {
            GameModel model = GameModel.fromJson(gameArray.optJSONObject(i));
            games.add(model);
        }
    }

    public ArrayList<GameModel> getGames() {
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
