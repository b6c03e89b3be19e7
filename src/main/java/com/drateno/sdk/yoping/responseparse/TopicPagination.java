/*
 * Parses a topic-list response into a total, a time value and a list of TopicModel entries, and
 * toJson writes the same three keys back out. fromJson creates an instance and runs parse once.
 * Each parse call builds a new list, so nothing from an earlier call is kept. The size getters
 * treat a null list as empty. getListCount returns the parsed total, not the number of entries
 * held.
 */
package com.drateno.sdk.yoping.responseparse;

import com.drateno.util.Logger;
import com.drateno.sdk.yoping.data.struct.TopicModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 话题集合对象
 * 
 */
public class TopicPagination implements Pagination
{

    /**
     * 根据json返回topic集合
     */
    public static final TopicPagination fromJson(JSONObject jsonObj)
    {
        TopicPagination Topic = new TopicPagination();
        Topic.parse(jsonObj);
        return Topic;
    }

    private int total;
    private long time;
    private ArrayList<TopicModel> topics;

    @Override
    public void parse(JSONObject jsonObj)
    {
        total = jsonObj.optInt("total");
        time = jsonObj.optLong("time");
        JSONArray topicsArr = jsonObj.optJSONArray("topics");
        // A missing "topics" key, or one that is not an array, gives length 0, so the list ends up
        // empty rather than null.
        int len = topicsArr != null ? topicsArr.length() : 0;
        topics = new ArrayList<TopicModel>();
        for (int i = 0; i < len; i++)
        {
            // optJSONObject gives null for an entry that is not an object, and that null is passed
            // to TopicModel.fromJson as it is.
            JSONObject obj = topicsArr.optJSONObject(i);
            TopicModel topic = TopicModel.fromJson(obj);
            topics.add(topic);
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
            // topics is null only when parse has not run, for example when the instance was made
            // with new and never filled.
            int len = topics == null ? 0 : topics.size();
            for (int i = 0; i < len; i++)
            {
                topicsArray.put(topics.get(i).toJson());
            }
            json.put("topics", topicsArray);
        } catch (JSONException e)
        {
            // On failure the partly filled object is still returned, so callers may get some keys
            // without others.
            Logger.error("YpTopicPagination", "toJson failed", e);
        }
        return json;
    }

    public int getTotal()
    {
        return total;
    }

    public ArrayList<TopicModel> getTopics()
    {
        return topics;
    }

    @Override
    public int getListSize()
    {
        return getTopics() == null ? 0 : getTopics().size();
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
        // Count and size can differ: a total of 120 with a 20-entry array gives a count of 120 and
        // a size of 20.
        return total;
    }

}
