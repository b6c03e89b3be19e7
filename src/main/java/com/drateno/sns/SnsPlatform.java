/*
 * Base class for SNS platform clients. Subclasses implement authorization, posting, and the user,
 * friend and follower queries, each reporting through a listener, while this class keeps a shared
 * local token store. Accounts are saved, looked up and removed in a SQLite table named tokens,
 * keyed by user id and SNS type. Each of these methods opens its own TokenDbHelper connection and
 * closes it before returning. A process-wide appKeys map, filled from a parsed response, supplies
 * the app key for each type.
 */
package com.drateno.sns;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.net.Uri;

import com.drateno.common.request.BaseRequest;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.util.Logger;

import java.util.HashMap;

public abstract class SnsPlatform extends BaseRequest {
    protected Context context;
    /**
     * Passed to TokenDbHelper as the database file name; the queries in this file always name the
     * table tokens literally.
     */
    protected static String tableName;

    /**
     * Shared by every platform instance; SnsResponseParser fills it by SNS type, and a later key
     * for the same type replaces the earlier one.
     */
    public static HashMap<String, AppKey> appKeys;

    static {
        tableName = "tokens";
        appKeys = new HashMap<String, AppKey>();
    }

    /**
     * The context is read once here, and every database method below uses the value it had at
     * construction.
     */
    public SnsPlatform() {
        context = YoSDKManage.getInstance().getContext();
    }

    public abstract void authorize(Yodo1RequestListener listener);

    /**
     * Does nothing by default; a subclass that has a session to end overrides it.
     */
    public void logout() {

    }

    public abstract void postStatus(String content, String type, byte[] data, Location latlog, Yodo1RequestListener listener);

    /**
     * 解析access token
     *
     * @param uri
     * @param listener
     */
    public abstract void netAccessToken(Uri uri, Yodo1RequestListener listener);

    /**
     * Returns null when either argument is null or no row matches. When several rows match, the
     * loop keeps overwriting account, so the last row the cursor yields wins.
     */
    public SnsAccount account(String userId, String type) {
        if (userId == null || type == null)
            return null;

        SnsAccount account = null;

        // Opens the database named by tableName at version 1; on the first open of a new file,
        // SQLiteOpenHelper runs onCreate to build the table.
        TokenDbHelper tokenKeeper = new TokenDbHelper(context, tableName, null, 1);
        String whereClause = "user_id=? AND sns_id=? ";
        String[] whereArgs = {userId, type};
        SQLiteDatabase db = tokenKeeper.getWritableDatabase();
        Cursor c = db.query("tokens", null, whereClause, whereArgs, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    account = SnsAccount
                            .fromCursor(c);
                    c.moveToNext();
                }
            }
            c.close();
        }
        db.close();
        return account;
    }

    /**
     * Same lookup as above but by SNS type alone, with no null check; it returns the last matching
     * row, or null if there is none.
     */
    public SnsAccount account(String type) {
        SnsAccount account = null;

        TokenDbHelper tokenKeeper = new TokenDbHelper(context, tableName, null, 1);
        String whereClause = "sns_id=? ";
        String[] whereArgs = {type};
        SQLiteDatabase db = tokenKeeper.getWritableDatabase();
        Cursor c = db.query("tokens", null, whereClause, whereArgs, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    account = SnsAccount
                            .fromCursor(c);
                    c.moveToNext();
                }
            }
            c.close();
        }
        db.close();
        return account;
    }

    /**
     * Removes every row for this user and type; if no row matches, nothing changes.
     */
    public void clearAuthorization(String userId, String type) {
        TokenDbHelper tokenKeeper = new TokenDbHelper(context, tableName, null, 1);
        String whereClause = "user_id=? AND sns_id=? ";
        String[] whereArgs = {userId, type};
        SQLiteDatabase db = tokenKeeper.getWritableDatabase();
        db.delete("tokens", whereClause, whereArgs);
        db.close();
    }

    /**
     * Returns null for any type whose key has not been loaded into appKeys yet.
     */
    public AppKey getAppKeyByType(String type) {
        return appKeys.get(type);
    }

    /**
     * Saves a non-null account as an upsert on the user id and type pair. Example: the first save
     * for user u and type t inserts a row, and a second save for u and t updates that row instead
     * of adding another.
     */
    public void saveAccount(SnsAccount account, String type) {
        TokenDbHelper tokenKeeper = new TokenDbHelper(context, tableName, null, 1);
        SQLiteDatabase db = tokenKeeper.getWritableDatabase();

        if (account != null) {
            ContentValues values = account.toContentValues();
            String whereClause = "user_id=? AND sns_id=? ";
            String[] whereArgs = {account.getUserId(), type};
            Cursor c = db.query("tokens", null, whereClause, whereArgs, null, null, null);
            boolean has = false;
            // Any existing row for the pair counts as a match; the update then writes the same
            // values into every matching row.
            if (c != null && c.moveToFirst()) {
                has = true;
            }

            if (has == false) {
                db.insert("tokens", null, values);
            } else {
                db.update("tokens", values, whereClause, whereArgs);
            }
            c.close();
        } else {
            String whereClause = "user_id=? AND sns_id=? ";
            String[] whereArgs = {account.getUserId(), type};
            db.delete("tokens", whereClause, whereArgs);
        }
        db.close();
    }

    /* SNS平台统一数据接口 */

    /**
     * 根据用户ID获取用户资料
     *
     * @param userId
     * @param listener
     */
    public abstract void requestUserInfoForUser(String userId, Yodo1RequestListener listener);

    /**
     * 根据用户ID获取关注用户列表详细信息
     *
     * @param userId
     * @param page
     * @param pageSize
     * @param listener
     */
    public abstract void requestFriendsForUser(String userId, int page, String filterSource, int pageSize, Yodo1RequestListener listener);

    /**
     * 根据用户ID获取关注用户列表 IDs
     *
     * @param userId
     * @param page
     * @param pageSize
     * @param listener
     */
    public abstract void requestFriendsIdsForUser(String userId, int page, String filterSource, int pageSize, Yodo1RequestListener listener);

    /**
     * 根据用户ID获取用户粉丝列表
     *
     * @param userId
     * @param page
     * @param pageSize
     * @param listener
     */
    public abstract void requestFollowersForUser(String userId, int page, String filterSource, int pageSize, Yodo1RequestListener listener);

    /**
     * 根据用户ID获取用户粉丝列表 IDs
     *
     * @param userId
     * @param page
     * @param pageSize
     * @param listener
     */
    public abstract void requestFollowersIdsForUser(String userId, int page, String filterSource, int pageSize, Yodo1RequestListener listener);

    /**
     * 根据用户ID获取共同好友列表
     *
     * @param userId
     * @param page
     * @param pageSize
     * @param listener
     */
    public abstract void requestMutualFriendsForUser(String userId, int page, String filterSource, int pageSize, Yodo1RequestListener listener);

    /**
     * 根据用户ID获取共同好友列表 IDs
     *
     * @param userId
     * @param page
     * @param pageSize
     * @param listener
     */
    public abstract void requestMutualFriendsIdsForUser(String userId, int page, String filterSource, int pageSize, Yodo1RequestListener listener);

    /**
     * 根据用户ID获取共同好友列表
     *
     * @param userId
     * @param listener
     */
    public abstract void requestAllMutualFriendsForUser(String userId, Yodo1RequestListener listener);

    /**
     * 根据UserId获取共同好友列表 IDs
     *
     * @param userId
     * @param listener
     */
    public abstract void requestAllMutualFriendsIdsForUser(String userId, Yodo1RequestListener listener);

    /**
     * 处理用户关注信息
     *
     * @param userId
     * @param screenName
     * @param listener
     */
    public abstract void createFriendshipsWithUser(String userId, String screenName, Yodo1RequestListener listener);

    /**
     * 数据库建表
     */
    public static class TokenDbHelper extends SQLiteOpenHelper {

        /**
         * Forwards the name, factory and version to SQLiteOpenHelper, which opens or creates the
         * file lazily when getWritableDatabase is called.
         */
        public TokenDbHelper(Context context, String name,
                             SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Runs only when the database file is first created.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            String sqlString = "CREATE TABLE IF NOT EXISTS tokens"
                    + " (sns_id TEXT, access_token TEXT, access_token_secret TEXT, user_id TEXT, refresh_token TEXT"
                    + ");";
            db.execSQL(sqlString);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.debug("DBHelper", "onUpgrade:oldVersion->" + oldVersion + "newVersion->" + newVersion);
            // Only a target version of 1 runs a statement. Every caller here passes 1, and
            // SQLiteOpenHelper calls onUpgrade only for an existing database stored at a lower
            // version.
            switch (newVersion) {
                case 1:
                    String sqlString = "CREATE TABLE IF NOT EXISTS tokens"
                            + " (sns_id TEXT, access_tokenaccess_token_secret TEXT, user_id TEXT, refresh_token TEXT"
                            + ");";
                    db.execSQL(sqlString);
                    break;
                default:
                    break;
            }
        }
    }
}
