/*
 * Parses a reply-list response the same way: a total, a time value and a list of TopicReplyModel
 * entries read from the "replies" array. toJson writes the same three keys back out. fromJson
 * creates an instance and calls parse, and each parse replaces the list with a new one.
 * getListCount reports the parsed total, while getListSize reports how many replies are actually
 * held.
 */
package com.drateno.sdk.yoping.responseparse;

import com.drateno.util.Logger;
import com.drateno.sdk.yoping.data.struct.TopicReplyModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicReplyPagination implements Pagination
{

    public static final TopicReplyPagination fromJson(JSONObject jsonObj)
    {
        TopicReplyPagination Topic = new TopicReplyPagination();
        Topic.parse(jsonObj);
        return Topic;
    }

    private int total;
    private long time;
    private ArrayList<TopicReplyModel> replies;

    @Override
    public void parse(JSONObject jsonObj)
    {
        total = jsonObj.optInt("total");
        time = jsonObj.optLong("time");
        JSONArray topicsArr = jsonObj.optJSONArray("replies");
        // A missing "replies" key, or one that is not an array, leaves an empty list instead of
        // null.
        int len = topicsArr != null ? topicsArr.length() : 0;
        replies = new ArrayList<TopicReplyModel>();
        for (int i = 0; i < len; i++)
        {
            // Non-object entries come back as null and are still handed to
            // TopicReplyModel.fromJson, so the list keeps one slot per array element.
            JSONObject obj = topicsArr.optJSONObject(i);
            TopicReplyModel topic = TopicReplyModel.fromJson(obj);
            replies.add(topic);
        }
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("total", total);
            json.put("time", time);
            JSONArray topicsArray = new JSONArray();
            // The null guard matters only for an instance whose parse was never called.
            int len = replies == null ? 0 : replies.size();
            for (int i = 0; i < len; i++)
            {
                topicsArray.put(replies.get(i).toJson());
            }
            json.put("replies", topicsArray);
        } catch (JSONException e)
        {
            // The exception is logged and not rethrown, so the caller gets whatever keys were
            // written before the failure.
            Logger.error("YpTopicReplyPagination", "toJson failed", e);
        }
        return json;
    }

    public int getTotal()
    {
        return total;
    }

    public ArrayList<TopicReplyModel> getReplies()
    {
        return replies;
    }

    @Override
    public int getListSize()
    {
        return getReplies() == null ? 0 : getReplies().size();
    }

    @Override
    public long getLastRequestTime()
    {
        return getTime();
    }

    public long getTime()
    {
        return time;
    }

    @Override
    public int getListCount()
    {
        // For example, a total of 45 with 10 parsed replies reports 45 here and 10 from
        // getListSize.
        return total;
    }

}
