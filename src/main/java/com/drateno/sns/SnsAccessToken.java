/*
 * Carries one SNS access token with its user id and SNS type. It is built either from the query
 * parameters of a callback URI or from a database cursor row, and can be written back out as
 * ContentValues. Each static factory creates an empty instance and then fills it, so any query
 * parameter missing from the URI leaves that field null.
 */
package com.drateno.sns;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class SnsAccessToken {
    private String accessToken;
    private String uid;
    private String snsType;

    private void readFromUri(Uri uri) {
        accessToken = uri.getQueryParameter("access_token");
        uid = uri.getQueryParameter("uid");
        snsType = uri.getQueryParameter("sns_id");
    }

    public static SnsAccessToken fromUri(Uri uri) {
        SnsAccessToken yeeToken = new SnsAccessToken();
        yeeToken.readFromUri(uri);
        return yeeToken;
    }

    /**
     * Each column is looked up by name, so the cursor must include sns_id, access_token and uid.
     */
    private void readFromCursor(Cursor cursor) {
        snsType = cursor.getString(cursor.getColumnIndex("sns_id"));
        accessToken = cursor.getString(cursor.getColumnIndex("access_token"));
        uid = cursor.getString(cursor.getColumnIndex("uid"));
    }

    public static SnsAccessToken fromCursor(Cursor cursor) {
        SnsAccessToken yeeToken = new SnsAccessToken();
        yeeToken.readFromCursor(cursor);
        return yeeToken;
    }

    /**
     * Uses the same three keys that readFromCursor reads.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("sns_id", snsType);
        values.put("uid", uid);
        values.put("access_token", accessToken);
        return values;
    }


    public String getAccessToken() {
        return accessToken;
    }

    public String getUid() {
        return uid;
    }

    public String getSnsType() {
        return snsType;
    }

    @Override
    public String toString() {
        return "SnsAccessToken [token=" + accessToken + ", uid=" + uid
                + ", snsType=" + snsType + "]";
    }
}
