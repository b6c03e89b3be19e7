/*
 * Holds one page of images together with a total, a time and a deprecated game id, all read by
 * parse. toJson rebuilds JSON from these fields instead of keeping the source object. It writes
 * only total, game_id, time and images, and serializes each image through the image's own toJson.
 */
package com.drateno.sdk.yoping.responseparse;

import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePagination implements Pagination {
    private ArrayList<ImageModel> images;
    private int total;
    @Deprecated
    private int gameId;
    private long time;

    public static final ImagePagination createFromJSON(JSONObject refObj) {
        ImagePagination ins = new ImagePagination();
        ins.parse(refObj);
        return ins;
    }

    @Override
    public void parse(JSONObject refObj) {
        JSONObject jso = refObj;
        total = jso.optInt("total");
        // time is read with optInt and widened to long; getLastRequestTime returns it, so request
        // time here comes from the response.
        time = jso.optInt("time");
        gameId = jso.optInt("game_id");
        JSONArray imageArray = jso.optJSONArray("images");
        int len = (imageArray == null) ? 0 : imageArray.length();
        images = new ArrayList<ImageModel>();
        for (int i = 0; i < len; i++) {
            ImageModel model = ImageModel.fromJson(imageArray.optJSONObject(i));
            images.add(model);
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject jso = new JSONObject();
        try {
            jso.put("total", total);
            jso.put("game_id", gameId);
            jso.put("time", time);
            JSONArray userArray = new JSONArray();
            // images is null before parse, so toJson then writes an empty images array.
            int len = (images == null) ? 0 : images.size();
            for (int i = 0; i < len; i++) {
                userArray.put(images.get(i).toJson());
            }
            jso.put("images", userArray);
        } catch (JSONException e) {
            Logger.error("YpImagePagination", "toJson failed", e);
        }

        return jso;
    }

    public int getTotal() {
        return total;
    }

    public ArrayList<ImageModel> getImages() {
        return images;
    }

    @Override
    public int getListCount() {
        return total;
    }

    @Override
    public int getListSize() {
        return getImages() == null ? 0 : getImages().size();
    }

    @Override
    public long getLastRequestTime() {
        return getTime();
    }

    public long getTime() {
        return time;
    }
}
