/*
 * One page of user ids, with next and previous cursors and a total count. Gson writes the fields
 * directly by name without calling these setters, so the JSON keys must be ids, nextCursor,
 * previousCursor and totalNumber.
 */
package com.drateno.sns;

import java.util.ArrayList;

public class UserIdPage {
    private ArrayList<String> ids;
    private long nextCursor;
    private long previousCursor;
    private int totalNumber;

    public ArrayList<String> getIds() {
        return ids;
    }

    public void setIds(ArrayList<String> ids) {
        this.ids = ids;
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
