/*
 * Parses a user-list response into a total, a game id, a time value and a list of UserModel2
 * entries, and toJson writes the same four keys back. fromJson creates an instance and calls
 * parse, which rebuilds the list on each call. getListSize counts the held users and treats a null
 * list as empty. getListCount and getTotal both return the parsed total, and getLastRequestTime
 * returns the parsed time.
 */
package com.drateno.sdk.yoping.responseparse;

import com.drateno.util.Logger;
import com.drateno.sdk.yoping.data.struct.UserModel2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersPagination implements Pagination
{

    public static final UsersPagination fromJson(JSONObject jsonObj)
    {
        UsersPagination users = new UsersPagination();
        users.parse(jsonObj);
        return users;
    }

    // user数量
    private int total;
    // app
    private int gameId;
    private long time;
    private ArrayList<UserModel2> users;

    @Override
    public void parse(JSONObject jsonObj)
    {
        total = jsonObj.optInt("total");
        // The JSON key is "game_id", but the field is gameId. optInt leaves it at 0 when the key
        // is absent.
        gameId = jsonObj.optInt("game_id");
        time = jsonObj.optLong("time");
        JSONArray usersArr = jsonObj.optJSONArray("users");
        // A missing or non-array "users" value gives length 0, so users becomes an empty list
        // rather than null.
        int len = usersArr != null ? usersArr.length() : 0;
        users = new ArrayList<UserModel2>();
        for (int i = 0; i < len; i++)
        {
            // Entries that are not objects become null and are passed to UserModel2.fromJson
            // without filtering.
            JSONObject obj = usersArr.optJSONObject(i);
            UserModel2 user = UserModel2.fromJson(obj);
            users.add(user);
        }
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("total", total);
            json.put("game_id", gameId);
            json.put("time", time);
            JSONArray usersArray = new JSONArray();
            // users is null only before parse has run, so the serialised array is then empty.
            int len = users == null ? 0 : users.size();
            for (int i = 0; i < len; i++)
            {
                usersArray.put(users.get(i).toJson());
            }
            json.put("users", usersArray);
        } catch (JSONException e)
        {
            // Keys put before the exception stay in the returned object.
            Logger.error("YpUsersPagination", "toJson failed", e);
        }
        return json;
    }

    public int getTotal()
    {
        return total;
    }

    public ArrayList<UserModel2> getUsers()
    {
        return users;
    }

    public long getTime()
    {
        return time;
    }

    @Override
    public int getListSize()
    {
        return getUsers() == null ? 0 : getUsers().size();
    }

    @Override
    public long getLastRequestTime()
    {
        return getTime();
    }

    @Override
    public int getListCount()
    {
        // This is the server's total, so it can be larger than getListSize, for example 300
        // against 25 parsed users.
        return total;
    }

}
