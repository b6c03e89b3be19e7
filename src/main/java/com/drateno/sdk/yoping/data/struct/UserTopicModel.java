/*
 * Models one entry of a user's topic list: either a topic with its newest reply or a promotion, as
 * set by the JSON type field. fromJson passes the object to parseJson, which fills the fields of
 * the matching kind and collects image URLs. For topics it also builds lastReply through
 * TopicReplyModel. toJson writes all fields back and nests the reply. Unlike TopicModel it offers
 * only getters, and the topic id string is the list key.
 */
package com.drateno.sdk.yoping.data.struct;

import com.drateno.util.Logger;
import com.drateno.util.list.ItemKey;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserTopicModel  implements ItemKey{
    public static UserTopicModel fromJson(JSONObject obj) {
        UserTopicModel model = new UserTopicModel();
        model.parseJson(obj);
        return model;
    }

    void parseJson(JSONObject obj)
    {
        int picCount = 0;
        if (obj != null) {
            // Types other than topic and promotion leave the model empty, with type, imageUrls and
            // lastReply null.
            if("topic".equals(obj.optString("type"))) {
                type = "topic";
                platform = obj.optString("platform");
                topicId = obj.optLong("topic_id");
                JSONObject jsonUser = obj.optJSONObject("creator");
                if (null != jsonUser) {
                    creator = UserModel2.fromJson(jsonUser);
                }
                content = obj.optString("content");
                likeCount = obj.optInt("like_count");
                downCount = obj.optInt("down");
                // Times are kept in milliseconds, e.g. a create_time of 60 becomes 60000.
                createTime = obj.optLong("create_time") * 1000L;
                modifyTime = obj.optLong("modify_time") * 1000L;
                JSONArray imageArray = obj.optJSONArray("images");
                if (null != imageArray) {
                    picCount = imageArray.length();
                }
                // Empty rather than null when the images array is absent, since picCount then
                // stays zero.
                imageUrls = new ArrayList<String>();
                for (int i = 0; i < picCount; ++i) {
                    JSONObject objPic = imageArray.optJSONObject(i);
                    String url = objPic.optString("url");
                    imageUrls.add(url);
                }
                replyCount = obj.optInt("reply_count");
                // fromJson is called even when last_reply is absent; TopicReplyModel accepts null
                // and returns an empty reply, so lastReply is never null for a topic entry.
                lastReply = TopicReplyModel.fromJson(obj.optJSONObject("last_reply"));
            }
            else if("promotion".equals(obj.optString("type"))){
                type = "promotion";
                iconUrl = obj.optString("icon_url");
                title = obj.optString("title");
                description = obj.optString("description");
                subtype = obj.optString("subtype");
                downloadUrl = obj.optString("download_url");

                // Promotions take their picture URLs from screenshots, in array order.
                JSONArray imageArray = obj.optJSONArray("screenshots");
                if (null != imageArray) {
                    picCount = imageArray.length();
                }
                imageUrls = new ArrayList<String>();
                for (int i = 0; i < picCount; ++i) {
                    JSONObject objPic = imageArray.optJSONObject(i);
                    String url = objPic.optString("url");
                    imageUrls.add(url);
                }
            }
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Every field is put whatever the type; org.json leaves out keys whose value is null.
            json.put("type", type);
            json.put("download_url",downloadUrl);
            json.put("icon_url",iconUrl);
            json.put("title",title);
            json.put("description",description);
            json.put("subtype",subtype);

            json.put("platform",platform);
            json.put("topic_id", this.topicId);
            if (null != creator) {
                json.put("creator", creator.toJson());
            }
            json.put("content",content);
            json.put("like_count", this.likeCount);
            json.put("down", this.downCount);
            // Divided back to seconds and written as int values.
            json.put("create_time", (int) (this.createTime / 1000L));
            json.put("modify_time",(int) (this.modifyTime / 1000L));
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
            json.put("images",imageArray);
            // One array serves both keys, so parsing the output restores the URLs for either type.
            json.put("screenshots", imageArray);
            json.put("reply_count", this.replyCount);
            // Because parsing always builds a reply for topics, a parsed topic entry always writes
            // a last_reply object, even when the source had none.
            if (null != this.lastReply) {
                json.put("last_reply",this.lastReply.toJson());
            }
        } catch (JSONException e) {
            Logger.error("UserTopicModel", "toJson failed", e);
        }
        return json;
    }

    private long    topicId;


    private UserModel2 creator;
    private String content;
    private int     replyCount;
    private int     likeCount;
    private int     downCount;
    private long createTime;
    private long modifyTime;
    private ArrayList<String> imageUrls;
    private String type;
    private String iconUrl;
    private String title;
    private String description;
    private String subtype;
    private String platform;
    private String downloadUrl;
    private TopicReplyModel lastReply;

    /**
     * Null for promotions and for models that were not parsed; for parsed topics it is an instance
     * whose fields may all hold default values.
     */
    public TopicReplyModel getLastReply() {
        return lastReply;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getKey() {
        return String.valueOf(topicId);
    }

    public UserModel2 getCreator() {
        return creator;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    public int getReplyCount() {
        return this.replyCount;
    }

    public long getTopicId() {
        return topicId;
    }

    public int getLikeCount() {
        return likeCount;
    }

    /**
     * Milliseconds; zero for promotions, which carry no times.
     */
    public long getModifyTime() {
        return modifyTime;
    }
}
