/*
 * Parses one community-home response that holds three lists: topics, images and games, each
 * element built by its model's fromJson. createFromJSON records its input before parsing. parse
 * can be called again, because it clears each list before refilling it. The three count methods
 * return 0 whatever was parsed, so callers read the content through the getters, which hand out
 * the live lists rather than copies.
 */
package com.drateno.sdk.yoping.responseparse;

import com.drateno.sdk.yoping.data.struct.GameModel;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.data.struct.TopicModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 社区主页的综合系列，包含了帖子、截图、游戏列表
 */
public class CommunityPagination implements Pagination {
    /**
     * This instance's createFromJSON input, which toJson() gives back.
     */
    private JSONObject rawJson;
    private ArrayList<TopicModel> topics;
    private ArrayList<ImageModel> images;
    private ArrayList<GameModel> games;

    public static final CommunityPagination createFromJSON(JSONObject refObj) {
        CommunityPagination ins = new CommunityPagination();
        ins.rawJson = refObj;
        ins.parse(refObj);
        return ins;
    }

    /**
     * The lists start empty, so the getters return non-null lists even before parse runs.
     */
    public CommunityPagination() {
        topics = new ArrayList<TopicModel>();
        images = new ArrayList<ImageModel>();
        games = new ArrayList<GameModel>();
    }

    @Override
    public int getListCount() {
        return 0;
    }

    @Override
    public int getListSize() {
        return 0;
    }

    @Override
    public long getLastRequestTime() {
        return 0;
    }

    @Override
    public void parse(JSONObject refObj) {
        // refObj must be non-null; a null argument fails at the first optJSONArray call.
        JSONObject jso = refObj;

        // topics
        {
            topics.clear();
            JSONArray topicsArray = jso.optJSONArray("topics");
            // A missing or non-array "topics" key yields zero entries rather than an exception;
            // the images and games blocks use the same guard.
            int len = (topicsArray == null) ? 0 : topicsArray.length();
            for (int i = 0; i < len; i++) {
                TopicModel model = TopicModel.fromJson(topicsArray.optJSONObject(i));
                topics.add(model);
            }
        }

        // images
        {
            images.clear();
            JSONArray imagesArray = jso.optJSONArray("images");
            int len = (imagesArray == null) ? 0 : imagesArray.length();
            for (int i = 0; i < len; i++) {
                ImageModel model = ImageModel.fromJson(imagesArray.optJSONObject(i));
                images.add(model);
            }
        }

        // games
        {
            games.clear();
            JSONArray gamesArray = jso.optJSONArray("games");
            int len = (gamesArray == null) ? 0 : gamesArray.length();
            for (int i = 0; i < len; i++) {
                GameModel model = GameModel.fromJson(gamesArray.optJSONObject(i));
                games.add(model);
            }
        }
    }

    @Override
    public JSONObject toJson() {
        return rawJson;
    }

    public ArrayList<TopicModel> getTopics() {
        return topics;
    }

    public ArrayList<ImageModel> getImages() {
        return images;
    }

    public ArrayList<GameModel> getGames() {
        return games;
    }
}
