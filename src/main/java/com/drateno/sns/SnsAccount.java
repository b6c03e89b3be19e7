/*
 * Holds one social-network account's credentials and moves them between three forms: JSON text,
 * ContentValues for a database write, and a Cursor row for a read. All three forms use the same
 * five column names, so a row written from toContentValues can be read back by fromCursor.
 */
package com.drateno.sns;

import android.content.ContentValues;
import android.database.Cursor;

import com.drateno.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SnsAccount
{
	private String snsId;
	private String accessToken;
	private String accessTokenSecret;
	private String userId;
	private String refreshToken;

	public String toJsonString()
	{
		JSONObject json = new JSONObject();

		try
		{
			// Any null field is absent from the JSON, because org.json's put removes a key when it
			// is given null.
			json.put( "sns_id", snsId );
			if (accessToken!= null)
			{
				json.put( "access_token", accessToken );
			}
			json.put( "access_token_secret", accessTokenSecret );
			json.put( "user_id", userId );
			json.put( "refresh_token", refreshToken );

		}
		catch (JSONException e)
		{
			Logger.error("KRSNSAccount", "JSONRepresentation failed", e);
		}

		return json.toString();
	}

	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();

		// Unlike in toJsonString, null fields stay here as null entries, so writing these values
		// sets those columns to SQL NULL.
		values.put( "sns_id", snsId );
		values.put( "access_token", accessToken );
		values.put( "access_token_secret", accessTokenSecret );
		values.put( "user_id", userId );
		values.put( "refresh_token", refreshToken );

		return values;
	}



	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String gAccessToken) {
		this.accessToken = gAccessToken;
	}

	public String getAccessTokenSecret()
	{
		return accessTokenSecret;
	}

	public void setAccessTokenSecret(String accessTokenSecret)
	{
		this.accessTokenSecret = accessTokenSecret;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setRefreshToken(String refreshToken)
	{
		this.refreshToken = refreshToken;
	}

	public void setSnsId(String snsId){
		this.snsId = snsId;
	}

	/**
	 * The cursor must already be on a row and must contain all five columns. getColumnIndex
	 * returns -1 for a missing column, and getString rejects that index.
	 */
	private void loadFromCursor( Cursor cursor )
	{
		snsId = cursor.getString( cursor.getColumnIndex( "sns_id" ) );
		accessToken = cursor.getString( cursor.getColumnIndex( "access_token" ) );
		accessTokenSecret = cursor.getString( cursor.getColumnIndex( "access_token_secret" ) );
		userId = cursor.getString(cursor.getColumnIndex("user_id"));
		refreshToken = cursor.getString( cursor.getColumnIndex( "refresh_token" ) );
	}

	/**
	 * This neither moves nor closes the cursor; the caller positions it before the call and closes
	 * it afterwards.
	 */
	public static SnsAccount fromCursor( Cursor cursor )
	{
		SnsAccount result = new SnsAccount();
		result.loadFromCursor( cursor );
		return result;
	}
}
