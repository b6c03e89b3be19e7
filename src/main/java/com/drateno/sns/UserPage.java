/*
 * One page of KRSNSUser entries with cursors and a total count. SnsResponseParser fills it through
 * Gson, which sets the fields by their Java names instead of calling the setters.
 */
package com.drateno.sns;

import java.util.ArrayList;

/**
 * 读取用户列表数据的实体类
 */
public class UserPage {
    private ArrayList<KRSNSUser> users;
    /**
     * Gson runs the default constructor first, so this stays false unless the JSON has a hasMore
     * key.
     */
    private boolean hasMore = false;
    private long nextCursor;
    private long previousCursor;
    private int totalNumber;

    public ArrayList<KRSNSUser> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<KRSNSUser> users) {
        this.users = users;
    }

    public void setNextCursor(long next_cursor) {
        nextCursor = next_cursor;
    }

    public void setPreviousCursor(long previous_cursor) {
        previousCursor = previous_cursor;
    }

    public void setTotalNumber(int total_number) {
        totalNumber = total_number;
    }

}
