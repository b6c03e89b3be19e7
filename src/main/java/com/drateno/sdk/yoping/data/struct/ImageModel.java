/*
 * Maps one image post between JSON and a Java object. fromJson creates an instance and lets
 * parseJson copy the id, URL, text, counts, timestamps and an optional nested creator, which
 * UserModel2 parses. toJson writes most of these back in the same key layout, and the picture id
 * is the list key.
 */
package com.drateno.sdk.yoping.data.struct;

import com.drateno.util.Logger;
import com.drateno.util.list.ItemKey;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageModel  implements ItemKey{


    public static final ImageModel fromJson(JSONObject obj) {
        ImageModel model = new ImageModel();
        model.parseJson(obj);
        return model;
    }


    void parseJson(JSONObject obj)
    {
        if (obj!=null) {
            this.picId = obj.optLong("pic_id");

            this.url = obj.optString("url");
            // The JSON holds times in seconds and the model keeps milliseconds, e.g. 1500 becomes
            // 1500000; toJson divides by 1000 to restore seconds.
            this.createTime = obj.optLong("create_time") * 1000L;
            this.modifyTime = obj.optLong("modify_time") * 1000L;

            this.content = obj.optString("content");

            this.replyCount = obj.optInt("reply_count");
            this.likeCount = obj.optInt("like_count");

            JSONObject jsonUser = obj.optJSONObject("creator");
            // creator stays null when the key is absent, and getCreator then returns null.
            if (null != jsonUser) {
                this.creator = UserModel2.fromJson(jsonUser);
            }
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // reply_count and like_count are not written, so parsing this output gives zero for both
        // counts.
        try {
            json.put("pic_id", this.picId);
            json.put("url", this.url);
            json.put("content", this.content);
            json.put("create_time", this.createTime / 1000);
            json.put("modify_time", this.modifyTime / 1000);
            if (null != this.creator) {
                json.put("creator", this.creator.toJson());
            }
        }
        catch (JSONException e) {
            Logger.error("ImageModel", "toJson failed", e);
        }
        return json;
    }

    private long    picId;
    private String  url;
    private UserModel2 creator;
    private String content;
    private int     replyCount;
    private int     likeCount;
    private long createTime;
    private long modifyTime;

    public long getPicId() {
        return this.picId;
    }
    public String getUrl() {
        return this.url;
    }

    public int getReplyCount() {
        return this.replyCount;
    }


    public String getContent() {
        return this.content;
    }

    public void setReplyCount(int reply_count)
    {
        this.replyCount = reply_count;
    }

    public int getLikeCount() {
        return this.likeCount;
    }

    public void setLikeCount(int like_count)
    {
        this.likeCount = like_count;
    }

    @Override
    public String getKey() {

        return String.valueOf(picId);
    }

    public UserModel2 getCreator()
    {
        return this.creator;
    }


    public long getCreateTime() {
        return this.createTime;
    }

    /**
     * Returns a new empty list on each call and reads nothing from this instance.
     */
    public ArrayList<ImageModel> getEmptyList()
    {
       return new ArrayList<ImageModel>();
    }

    public long getModifyTime()
    {
        return modifyTime;
    }
}
