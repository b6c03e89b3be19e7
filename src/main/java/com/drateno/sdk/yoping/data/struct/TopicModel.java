/*
 * Models one feed entry that is either a user topic or a promotion, as set by the JSON type field.
 * fromJson hands the object to parseJson, which fills only the fields of the matching kind and
 * collects image URLs from images for topics or from screenshots for promotions. toJson writes
 * every field back whatever the kind. The setters let callers change the id, text, counts and
 * times after parsing, and the topic id, as a string, is the list key.
 */
package com.drateno.sdk.yoping.data.struct;

import com.drateno.util.Logger;
import com.drateno.util.list.ItemKey;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicModel  implements ItemKey {
    public static TopicModel fromJson(JSONObject obj) {
        TopicModel model = new TopicModel();
        model.parseJson(obj);
        return model;
    }

    void parseJson(JSONObject obj)
    {
        // Stays zero when the array is absent, so the loops below add nothing and imageUrls
        // becomes an empty list.
        int picCount = 0;
        if (obj != null) {
            // Any type other than topic or promotion, including a missing one, leaves every field
            // unset: type and imageUrls stay null and numbers stay zero.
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
                // Seconds from JSON are stored as milliseconds, e.g. 120 becomes 120000.
                createTime = obj.optLong("create_time") *1000L;
                modifyTime = obj.optLong("modify_time") * 1000L;
                JSONArray imageArray = obj.optJSONArray("images");
                if (null != imageArray) {
                    picCount = imageArray.length();
                }
                // A fresh list is made on every parse, replacing any list set earlier through
                // setImageUrls.
                imageUrls = new ArrayList<String>();
                for (int i = 0; i < picCount; ++i) {
                    JSONObject objPic = imageArray.optJSONObject(i);
                    String url = objPic.optString("url");
                    imageUrls.add(url);
                }
                // Only topic entries carry a reply count; promotions keep zero.
                replyCount = obj.optInt("reply_count");
            }
            else if("promotion".equals(obj.optString("type"))){
                type = "promotion";
                iconUrl = obj.optString("icon_url");
                title = obj.optString("title");
                description = obj.optString("description");
                subtype = obj.optString("subtype");
                downloadUrl = obj.optString("download_url");

                // Promotions read their pictures from screenshots; each element adds its url value
                // in array order.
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
        // Fields of the other kind are still put; any that were never set are null, and org.json
        // leaves such keys out.
        try {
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
            json.put("content", this.content);
            json.put("like_count", this.likeCount);
            json.put("down", this.downCount);
            // Milliseconds are divided back to seconds and written as an int, e.g. 120000 becomes
            // 120.
            json.put("create_time", (int) (this.createTime / 1000L));
            json.put("modify_time", (int) (this.modifyTime / 1000L));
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
            // The same array goes under both images and screenshots, so the output parses back to
            // the same URLs whichever type it carries.
            json.put("images", imageArray);
            json.put("screenshots", imageArray);
            json.put("reply_count", this.replyCount);
        } catch (JSONException e) {
            Logger.error("TopicModel", "toJson failed", e);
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
    /**
     * Null until parseJson sees a topic or promotion type, or until setImageUrls is called.
     */
    private ArrayList<String> imageUrls;
    private String type;
    private String iconUrl;
    private String title;
    private String description;
    private String subtype;
    private String platform;
    private String downloadUrl;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String description)
    {
        this.description=description;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    @Override
    public String getKey() {
        return String.valueOf(topicId);
    }

    /**
     * Same assignment as updateTopicId; changing the id also changes the key that getKey returns.
     */
    public void setTopicId(long topicId)
    {
        this.topicId = topicId;
    }

    public UserModel2 getCreator() {
        return creator;
    }

    public void setCreator(UserModel2 creator) {
        this.creator = creator;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Expects milliseconds, the unit that parseJson stores and that toJson divides by 1000.
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(ArrayList<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    public int getReplyCount() {
        return this.replyCount;
    }

    public void setReplyCount(int replyNum) {
        this.replyCount = replyNum;
    }

    public long getTopicId() {
        return topicId;
    }
    public void updateTopicId(long topicId)
    {
        this.topicId = topicId;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeNum)
    {
        this.likeCount = likeNum;
    }

    public void setModifyTime(long modifyTime)
    {
        this.modifyTime = modifyTime;
    }
}
