/*
 * Parses a "games" array into GameModel objects through GameModel.fromJson. Only the list size
 * carries data: no total or source object is kept, so getListCount and getLastRequestTime return 0
 * and toJson returns null.
 */
package com.drateno.sdk.yoping.responseparse;

import com.drateno.sdk.yoping.data.struct.GameModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameListPagination implements Pagination {
    public ArrayList<GameModel> games;

    public static final GameListPagination createFromJSON(JSONObject refObj) {
        GameListPagination ins = new GameListPagination();
        ins.parse(refObj);
        return ins;
    }

    @Override
    public void parse(JSONObject refObj) {
        JSONObject jso = refObj;
        JSONArray gameArray = jso.optJSONArray("games");
        int len = (gameArray == null) ? 0 : gameArray.length();
        // The list is rebuilt on every parse, so after parse getGames is non-null, and it is empty
        // when "games" is absent.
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
        return 0;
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
        return null;
    }
}
