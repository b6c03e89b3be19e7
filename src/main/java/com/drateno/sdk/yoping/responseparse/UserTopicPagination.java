/*
 * Parses a response listing a user's topics into a total, a time value and a list of
 * UserTopicModel entries, and toJson serialises them back under the same keys. fromJson creates an
 * instance and runs parse, and each parse call replaces the list. Unlike the other topic lists it
 * has no getTotal, so the parsed total can only be read through getListCount. getListSize counts
 * the held entries and treats a null list as empty.
 */
package com.drateno.sdk.yoping.responseparse;

import com.drateno.util.Logger;
import com.drateno.sdk.yoping.data.struct.UserTopicModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserTopicPagination implements Pagination
{

    /**
     * 根据json返回topic集合
     */
    public static final UserTopicPagination fromJson(JSONObject jsonObj)
    {
        UserTopicPagination Topic = new UserTopicPagination();
        Topic.parse(jsonObj);
        return Topic;
    }

    private int total;
    private long time;
    private ArrayList<UserTopicModel> topics;

    @Override
    public void parse(JSONObject jsonObj)
    {
        // optInt and optLong return 0 when a key is missing or cannot be converted.
        total = jsonObj.optInt("total");
        time = jsonObj.optLong("time");
        JSONArray topicsArr = jsonObj.optJSONArray("topics");
        int len = topicsArr != null ? topicsArr.length() : 0;
        // The list is always created, even when the array is absent, so getTopics is non-null
        // after parse.
        topics = new ArrayList<UserTopicModel>();
        for (int i = 0; i < len; i++)
        {
            // An entry that is not an object yields null here, and that null is passed on to
            // UserTopicModel.fromJson.
            JSONObject obj = topicsArr.optJSONObject(i);
            UserTopicModel topic = UserTopicModel.fromJson(obj);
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
            int len = topics == null ? 0 : topics.size();
            for (int i = 0; i < len; i++)
            {
                topicsArray.put(topics.get(i).toJson());
            }
            json.put("topics", topicsArray);
        } catch (JSONException e)
        {
            // The error is logged and swallowed, and the JSON built so far is still returned.
            Logger.error("YpUserTopicPagination", "toJson failed", e);
        }
        return json;
    }

    public ArrayList<UserTopicModel> getTopics()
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
        return total;
    }

}
