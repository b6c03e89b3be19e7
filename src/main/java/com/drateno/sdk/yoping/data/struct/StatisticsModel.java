/*
 * Carries reply and like counters for topics, images and replies plus a time string; fromJson
 * fills them once through parseJson, and afterwards the getters only read them.
 */
package com.drateno.sdk.yoping.data.struct;

import com.drateno.util.list.ItemKey;

import org.json.JSONObject;

public class StatisticsModel implements ItemKey {

    public static final StatisticsModel fromJson(JSONObject obj) {
        StatisticsModel model = new StatisticsModel();
        model.parseJson(obj);
        return model;
    }


    void parseJson(JSONObject json)
    {
        // A null object leaves every counter at zero and time at null; missing keys give zero
        // counts and an empty time string.
        if (json!=null) {
            this.topicReplyCount = json.optInt("topic_reply_count");
            this.topicLikeCount = json.optInt("topic_like_count");
            this.imageReplyCount = json.optInt("image_reply_count");
            this.imageLikeCount = json.optInt("image_like_count");
            this.replyLikeCount = json.optInt("reply_like_count");
            this.time = json.optString("time");
        }
    }

    @Override
    public String getKey() {
        return null;
    }

    private int replyLikeCount;
    private int topicReplyCount;
    private int topicLikeCount;
    private int imageReplyCount;
    private int imageLikeCount;
    private String time;


    public String getTime() {
        return time;
    }

    public int getTopicReplyCount() {
        return topicReplyCount;
    }

    public int getTopicLikeCount() {
        return topicLikeCount;
    }

    public int getImageReplyCount() {
        return imageReplyCount;
    }

    public int getImageLikeCount() {
        return imageLikeCount;
    }

    public int getReplyLikeCount() {
        return replyLikeCount;
    }


}
