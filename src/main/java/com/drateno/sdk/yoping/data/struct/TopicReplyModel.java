/*
 * Models one reply to a topic, converted to and from JSON. parseJson reads the reply and topic
 * ids, text, counts, creation time and image URLs. When present, it also builds the creator
 * through UserModel2 and the parent topic through TopicModel. toJson mirrors those keys and nests
 * each child's own toJson output. The reply id string is the list key, and only the like and
 * dislike counts can be changed after parsing.
 */
package com.drateno.sdk.yoping.data.struct;

import com.drateno.util.Logger;
import com.drateno.util.list.ItemKey;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicReplyModel implements ItemKey{

    public static final TopicReplyModel fromJson(JSONObject obj) {
        TopicReplyModel model = new TopicReplyModel();
        model.parseJson(obj);
        return model;
    }

    void parseJson(JSONObject obj)
    {
        int picCount = 0;
        // A null object leaves replyId, content, imageUrls and the nested models null and all
        // numbers zero.
        if (obj!=null) {
            JSONObject jsonUser;
            this.replyId = obj.optString("reply_id");
            this.topicId = obj.optLong("topic_id");
            this.content = obj.optString("content");
            jsonUser = obj.optJSONObject("creator");
            if (null != jsonUser) {
                this.creator = UserModel2.fromJson(jsonUser);
            }

            // Creation time comes in seconds and is kept in milliseconds, e.g. 30 becomes 30000;
            // no modify time is read.
            this.createTime = obj.optLong("create_time") *1000L;
            this.likeCount = obj.optInt("like_count");
            this.dislikeCount=obj.optInt("dislike_count");
            JSONArray imageArray = obj.optJSONArray("images");
            if (null != imageArray) {
                picCount = imageArray.length();
            }
            // Rebuilt on each parse; an absent images array leaves it empty because picCount stays
            // zero.
            this.imageUrls = new ArrayList<String>();
            for (int i = 0; i < picCount; ++i) {

                JSONObject objPic = imageArray.optJSONObject(i);
                String url = objPic.optString("url");
                this.imageUrls.add(url);
            }
            JSONObject topicObj = obj.optJSONObject("topic");
            // The nested topic is parsed only when the key holds an object, so topic stays null
            // otherwise.
            if(topicObj!=null)
            {
                this.topic=TopicModel.fromJson(topicObj);
            }

        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("reply_id", this.replyId);
            json.put("topic_id", this.topicId);
            json.put("content", this.content);
            if (null != this.creator) {
                json.put("creator", this.creator.toJson());
            }

            // Written back in seconds as an int, the reverse of the conversion in parseJson.
            json.put("create_time", (int) (this.createTime / 1000L));
            json.put("like_count", this.likeCount);
            json.put("dislike_count", this.dislikeCount);
            int len = 0;
            if (null != imageUrls) {
                len = imageUrls.size();
            }
            JSONArray imageArray = new JSONArray();
            for (int i = 0; i < len; ++i) {
                JSONObject jsonImage = new JSONObject();
                jsonImage.put("url", imageUrls.get(i));
                imageArray.put(jsonImage);
            }
            json.put("images", imageArray);
            // The parent topic is nested through TopicModel.toJson, which writes both images and
            // screenshots for it.
            if(this.topic!=null)
            {
                json.put("topic", this.topic.toJson());
            }

        }
        catch (JSONException e) {
            Logger.error("TopicReplyModel", "toJson failed", e);
        }


        return json;
    }

    private String replyId;
    private long topicId;
    private String content;
    private UserModel2 creator;
    private long createTime;
    private int likeCount;
    private int dislikeCount;
    private ArrayList<String> imageUrls;
    private TopicModel topic;


    public String getReplyId() {
        return replyId;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public void setLikeCount(int likeCount)
    {
        this.likeCount = likeCount;
    }

    public int getLikeCount() {
        return this.likeCount;
    }



    public int getDislikeCount() {
        return dislikeCount;
    }

    public void setDislikeCount(int dislikeCount) {
        this.dislikeCount = dislikeCount;
    }

    public String getContent() {
        return content;
    }

    public UserModel2 getCreator() {
        return creator;
    }

    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    @Override
    public String getKey() {
        return this.replyId;
    }

    public long getTopicId() {
        return topicId;
    }



}
