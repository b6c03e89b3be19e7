/*
 * Keeps social-network login tokens for the SDK and turns network operations into HTTP requests to
 * the SDK's backend. A single lazily built instance loads tokens from a local SQLite table and the
 * list of supported networks from a bundled JSON resource, then holds both in memory. Each network
 * method checks for a stored token and fills a parameter map, usually with the network id and its
 * access token. It then builds a GET query or a POST form, tags it with a numeric request code and
 * hands it to sendRequest with a listener. Tokens arrive through parseAuthResultFromUrl from a
 * callback URL and are written to memory and to the database together.
 */
package com.drateno.sns;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;

import com.drateno.common.manage.AuthManage;
import com.drateno.common.manage.DestroyableManage;
import com.drateno.request.ParseRequest;
import com.drateno.net.request.QueryEncoder;
import com.drateno.sdk.ResponseDispatcher;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.UrlBuilder;
import com.drateno.sdk.YoSDKFinalBase;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sns.base.BaseSnsAdapter;
import com.drateno.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Yodo1SnsHelper extends BaseSnsAdapter implements DestroyableManage,
		YoSDKFinalBase, Yodo1RequestTypeSns {
	/**
	 * Static singleton slot; getInstance fills it and destroy empties it.
	 */
	private static Yodo1SnsHelper instance;

	private String appKey;
	/**
	 * In-memory tokens keyed by network id; restoreTokens fills it at startup and setAccessToken
	 * keeps it in step with the database. Hashtable rejects null values, so clearing a token
	 * removes the key instead of storing null.
	 */
	private Hashtable<String, SnsAccessToken> accessTokens;

	/**
	 * Supported networks parsed from JSON. It stays null until loadSnsInfos succeeds, and each
	 * setSnsInfos call replaces it whole.
	 */
	private ArrayList<SnsInfo> snsInfos;

	private Yodo1SnsHelper() {
		// The map must exist before restoreTokens runs, because restoring calls setAccessToken,
		// which writes into it.
		accessTokens = new Hashtable<String, SnsAccessToken>();
		Context context = YoSDKManage.getInstance().getContext();
		appKey = YoSDKManage.getInstance().getAppKey();
		restoreTokens(context);
		loadSnsInfos(context);
	}

	/**
	 * Builds the helper on first call and registers it with YoSDKManage under this class name as a
	 * destroyable manager. After destroy clears the slot, the next call builds a fresh object, so
	 * tokens and network infos are read again from the database and the raw resource.
	 */
	public static final Yodo1SnsHelper getInstance() {
		if (instance == null) {
			instance = new Yodo1SnsHelper();
			YoSDKManage.getInstance().addManage(Yodo1SnsHelper.class.getName(),
					instance);
		}
		return instance;
	}

	/**
	 * Reads the raw resource in one pass, sized by available(), decodes it as UTF-8 and passes its
	 * "sns" array to setSnsInfos. Any failure, such as a missing resource, bad JSON or no "sns"
	 * key, is only logged. That leaves snsInfos null, so getSNSInfos returns null and both lookups
	 * return null.
	 */
	private void loadSnsInfos(Context context) {
		try {

			InputStream inputStream = context.getResources().openRawResource(
					UIUtils.getRawResId(context, "drateno_sns_info"));
			byte buffer[] = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			String content = new String(buffer, "utf-8");

			JSONObject jo = new JSONObject(content);
			JSONArray infoArray = jo.getJSONArray("sns");
			setSnsInfos(infoArray);
		} catch (Exception e) {
			Logger.error("Yodo1SNSHelper", "loadSnsInfos failed", e);
		}

	}

	/**
	 * Writes one token row keyed by sns_id: it updates when a row with that id exists, inserts
	 * otherwise, and deletes the row when token is null. A new helper is opened and the database
	 * closed on every call, so nothing stays open between saves.
	 */
	private void saveToken(Context context, String snsId, SnsAccessToken token) {
		SnsDbHelper dbhelper = new SnsDbHelper(context, "sns_tokens", null, 1);
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		if (token != null) {
			ContentValues values = token.toContentValues();
			Cursor query = db.query("login_tokens", null,
					"sns_id=?", new String[] { snsId }, null, null, null);
			// A row already present for this id means update, so repeated saves for one network
			// never create duplicate rows.
			boolean exist = query != null && query.moveToFirst();
			if (exist) {
				db.update("login_tokens", values, "sns_id=?",
						new String[] { snsId });
			} else {
				db.insert("login_tokens", null, values);
			}
			query.close();
		} else {
			db.delete("login_tokens", "sns_id=?",
					new String[] { snsId });
		}
		db.close();
	}

	/**
	 * Wipes every stored token, on disk and in memory, but only when the app's package name starts
	 * with the sample-app prefix; in any other app the call does nothing. Errors are logged and
	 * swallowed.
	 */
	public final void clearDataBaseCache(Context context) {
		try {
			if (context.getPackageName().startsWith("com.drateno.sdk.sampleapp")) {
				SnsDbHelper dbhelper = new SnsDbHelper(context, "sns_tokens",
						null, 1);
				SQLiteDatabase db = dbhelper.getWritableDatabase();
				db.delete("login_tokens", null, null);
				db.close();
				accessTokens.clear();
			}
		} catch (Exception e) {
			Logger.error("Yodo1SNSHelper", "clearDataBaseCache failed", e);
		}
	}

	/**
	 * Loads every row of login_tokens into the in-memory map at construction. Each token is keyed
	 * by the network type it reports itself, and save is false so rows just read are not written
	 * back.
	 */
	private void restoreTokens(Context context) {
		SnsDbHelper dbhelper = new SnsDbHelper(context, "sns_tokens", null, 1);
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		Cursor query = db.query("login_tokens", null, null, null,
				null, null, null);
		if (query != null) {
			if (query.moveToFirst()) {
				while (!query.isAfterLast()) {
					SnsAccessToken token = SnsAccessToken.fromCursor(query);
					setAccessToken(context, token.getSnsType(), token,
							false);
					query.moveToNext();
				}
			}
			query.close();
		}
		db.close();
	}

	/**
	 * Whether a Drateno account has been authorized.
	 * 
	 * @return Authorized return true
	 */
	public final boolean isAuthorizedByDrateno() {
		// Looks only at AuthManage's account token, not at the per-network tokens held here.
		return AuthManage.getInstance().getAccessToken() != null;
	}

	public final ArrayList<SnsInfo> getSNSInfos() {
		return snsInfos;
	}

	/**
	 * Replaces the list with a new one before parsing, so a failure partway through keeps the
	 * entries parsed so far. With a null array the log shows "null", length() then throws inside
	 * the try, and snsInfos ends up an empty list instead of keeping its old contents.
	 */
	private void setSnsInfos(JSONArray infoArray) {
		Logger.debug(
				"Yodo1SNSHelper",
				"setSNSInfos()"
						+ (infoArray == null ? "null" : String
								.valueOf(infoArray.length())));
		try {
			snsInfos = new ArrayList<SnsInfo>();
			for (int i = 0, l = infoArray.length(); i < l; i++) {
				SnsInfo info = new SnsInfo();
				info.parse(infoArray.getJSONObject(i));
				snsInfos.add(info);
			}
		} catch (Exception e) {
			Logger.error("Yodo1SNSHelper", "setSNSInfos failed", e);
		}
	}

	/**
	 * Returns null only when no list was ever loaded; an index outside the list throws from
	 * ArrayList.get.
	 */
	public final SnsInfo getSNSInfo(int index) {
		return snsInfos != null ? snsInfos.get(index) : null;
	}

	/**
	 * Linear search that returns the first entry whose id equals snsId, or null when none matches
	 * or nothing is loaded.
	 */
	public final SnsInfo getSNSInfo(String snsId) {
		if (snsInfos != null) {
			for (SnsInfo info : snsInfos) {
				if (info.getId().equals(snsId)) {
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * Null when no token is stored for this network.
	 */
	public final String getUserId(String snsType) {
		SnsAccessToken token = getAccessToken(snsType);
		return token == null ? null : token.getUid();
	}

	/**
	 * Updates memory first, then, when save is true, mirrors the change in the database through
	 * saveToken, where a null token deletes the row. Callers passing save false change memory
	 * only, so that change does not survive a restart.
	 */
	public final void setAccessToken(Context context, String resultId,
			SnsAccessToken token, boolean save) {
		if (token == null) {
			accessTokens.remove(resultId);
		} else {
			accessTokens.put(resultId, token);
		}
		if (save) {
			saveToken(context, resultId, token);
		}
	}

	/**
	 * Check whether the user has authorized the given SNS.
	 * 
	 * @param snsId
	 *            SNS type
	 * @return authorized return true.
	 */
	public final boolean isAuthorized(String snsId) {
		// True exactly when a token is held in memory for snsId; nothing about the token's age is
		// checked here.
		return accessTokens.get(snsId) != null;
	}

	/**
	 * Removes the token from memory and deletes its database row, using the SDK's global context.
	 */
	public final void clearAuthorization(String snsType) {
		setAccessToken(YoSDKManage.getInstance().getContext(), snsType, null,
				true);
	}

	/** Clears the token of every sns, kept and in memory. */
	public final void clearAuthorizations() {
		// Iterates over a copy of the keys because each clearAuthorization removes an entry from
		// the map; walking the live key set while removing from it would throw.
		for (String snsType : new ArrayList<String>(accessTokens.keySet())) {
			clearAuthorization(snsType);
		}
	}

	/**
	 * Returns the stored token or null; the size check only short-cuts the empty map.
	 */
	public final SnsAccessToken getAccessToken(String snsType) {
		return accessTokens.size() > 0 && accessTokens.containsKey(snsType) ? accessTokens
				.get(snsType) : null;
	}

	/**
	 * get social network support list
	 */
	public final void netGetSNSInfos(final Yodo1RequestListener listener) {
		LinkedHashMap<String, Object> params = buildParams();
		String paramString = QueryEncoder.encode(params);
		// Sent as a GET with the encoded parameters in the query string, tagged with request code
		// 15.
		ParseRequest request = new ParseRequest(UrlBuilder.buildUrl("sns/list.json") + "?" + paramString);
		request.configure(15,
				new SnsResponseParser(), new Yodo1RequestListener() {
					@Override
					public void onYodo1RequestComplete(
							Yodo1SDKResponse responseObject) {
						// On success the response's "sns" array replaces snsInfos before the
						// caller's listener is dispatched, so the caller sees the updated list in
						// its callback. Failures only log the error code and are still dispatched.
						if (responseObject.isSuccess()) {
							reloadSnsInfos(responseObject.getResponse());
						} else {
							Logger.error("Yodo1SNSHelper", "netGetSNSInfos failed, errorCode = "
								+ responseObject.getErrorCode());
						}
						ResponseDispatcher.dispatch(responseObject, listener);
					}
				});

		sendRequest(request);
	}

	/**
	 * Get the authorization page address
	 * 
	 * @param snsId
	 *            SNS type
	 */
	public final void netGetSNSAuthorizeUrl(String snsId,
			Yodo1RequestListener listener) {
		LinkedHashMap<String, Object> params = buildParams();
		params.put("sns_id", snsId);
		// POSTs the network id and base parameters with request code 16; the response goes
		// straight to the caller's listener.
		ParseRequest request = new ParseRequest(UrlBuilder.buildUrl("sns/authorize.json"));
		request.setPostParams(params);
		request.configure(16, new SnsResponseParser(), listener);
		sendRequest(request);
	}

	public final void netUpdateStatus(String snsId, String status, float lat,
			float lon, Yodo1RequestListener listener) {
		publishStatus(snsId, status, lat, lon, listener);
	}

	public final void netUpdateStatus(String snsId, String status,
			Yodo1RequestListener listener) {
		// Overload without location: the zeros mean no lat or long parameter is sent.
		netUpdateStatus(snsId, status, 0f, 0f, listener);
	}

	private void publishStatus(String snsId, String content, float lat,
			float lon, Yodo1RequestListener listener) {
		// Proceeds only when checkAccessToken, given this request's code 10101, returns true; the
		// lookup below expects a token to be stored for snsId.
		if (!checkAccessToken(10101, snsId, listener)) {
			return;
		}
		LinkedHashMap<String, Object> params = buildParams();
		params.put("sns_id", snsId);
		params.put("status", content);
		params.put("sns_access_token", getInstance().getAccessToken(snsId)
				.getAccessToken());
		// A coordinate of exactly 0 is treated as absent and left out, so a point on the equator
		// or prime meridian loses that half of the location.
		if (lat != 0)
			params.put("lat", String.valueOf(lat));
		if (lon != 0)
			params.put("long", String.valueOf(lon));

		QueryEncoder.encode(params);
		// POSTs the status form with request code 10101.
		ParseRequest request = new ParseRequest(UrlBuilder.buildUrl("statuses/update.json"));
		request.setPostParams(params);
		request.configure(10101, new SnsResponseParser(), listener);
		sendRequest(request);

	}

	/**
	 * Filled with the limit twice, giving a message that ends in 1600x1600.
	 */
	private static final String imageSizeLimitMessage = "Image size out out limit,max enable image size is %1$dx%2$d";
	/**
	 * Longest allowed edge, in pixels, for uploaded pictures; larger images are refused before any
	 * encoding.
	 */
	private static final int MAX_IMAGE_SIZE = 1600;
	// pairs of (minimum image edge, JPEG quality)
	private static final int[] qualityTable = new int[] { 1400, 70, 1200, 80,
			1000, 90, 800, 100 };

	public final void netUpdateStatusWithPic(String snsId, String status,
			float lat, float lon, Bitmap image, Yodo1RequestListener listener) {
		try {
			// Refuses images whose longer edge exceeds 1600 by answering the listener directly
			// with request code 10102 and error code 10003, without a network call. With no
			// listener the call just returns.
			if (Math.max(image.getWidth(), image.getHeight()) > MAX_IMAGE_SIZE) {
				if (listener != null) {
					Yodo1SDKResponse responseObject = new Yodo1SDKResponse(
							10102, false, 10003);

					responseObject.setMessage(String.format(
							imageSizeLimitMessage, MAX_IMAGE_SIZE,
							MAX_IMAGE_SIZE));
					listener.onYodo1RequestComplete(responseObject);
				}
				return;
			}

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Images with alpha go out as lossless PNG so transparency is kept; opaque ones go out
			// as JPEG at a quality chosen from the longer edge.
			if (image.hasAlpha())
				image.compress(Bitmap.CompressFormat.PNG, 100, os);
			else {
				image.compress(Bitmap.CompressFormat.JPEG, compressionQuality(image),
						os);
			}
			os.close();
			// The bytes then go through publishStatusWithImage, which checks the token under code
			// 10102 and posts them.
			publishStatusWithImage(snsId, status, lat, lon, os.toByteArray(),
					"image/jpeg", listener);
		} catch (IOException e) {
			Logger.error("Yodo1SNSHelper", "netUpdateStatusWithPic failed", e);
			// An IOException while writing the stream is logged and reported as a failure for code
			// 10102.
			ResponseDispatcher.dispatchFailure(10102, listener);
		}
	}

	public final void netUpdateStatusWithPic(String snsId, String status,
			Bitmap image, Yodo1RequestListener listener) {
		// Overload without location; the zeros mean no lat or long parameter.
		netUpdateStatusWithPic(snsId, status, 0f, 0f, image, listener);
	}

	private void publishStatusWithImage(String snsId, String content,
			float lat, float lon, byte[] imageData, String mimeType,
			Yodo1RequestListener listener) {
		if (!checkAccessToken(10102, snsId, listener)) {
			return;
		}
		// Null image bytes fall back to a plain text status, which then reports under code 10101
		// instead of 10102.
		if (imageData == null) {
			netUpdateStatus(snsId, content, lat, lon, listener);
			return;
		}
		publishImageStatus(snsId, content, lat, lon, imageData, mimeType,
				listener);
	}

	private void publishImageStatus(String snsId, String content, float lat,
			float lon, byte[] imageData, String contentType,
			Yodo1RequestListener listener) {
		try {
			LinkedHashMap<String, Object> params = buildParams();
			params.put("sns_id", snsId);

			// A missing text is sent as an empty status so the image can be posted on its own.
			if (null == content) {
				content = "";
			}
			params.put("status", content);
			params.put("sns_access_token", getInstance().getAccessToken(snsId)
					.getAccessToken());
			if (lat != 0)
				params.put("lat", String.valueOf(lat));
			if (lon != 0)
				params.put("long", String.valueOf(lon));

			// The raw bytes travel as the "pic" field of a multipart form, which setPostFormData
			// enables below.
			params.put("pic", imageData);

			ParseRequest request = new ParseRequest(UrlBuilder.buildUrl("statuses/pic_update.json"));
			request.setPostParams(params);
			request.setPostFormData(true);
			request.configure(10102, new SnsResponseParser(),
					listener);
			sendRequest(request);
		} catch (Exception e) {
			Logger.error("Yodo1SNSHelper", "updateImpl failed", e);
			// Any exception while building or sending is logged and reported as a failure for code
			// 10102.
			ResponseDispatcher.dispatchFailure(10102, listener);
		}

	}

	/**
	 * Passes its arguments through unchanged to publishVideoStatus.
	 */
	private void publishVideoStatusForward(String resultId, String content,
			float lat, float lon, byte[] videoData, String mimeType,
			Yodo1RequestListener listener) {
		publishVideoStatus(resultId, content, lat, lon, videoData, mimeType,
				listener);
	}

	public final void netUpdateStatusWithVideo(String snsId, String status,
			float lat, float lon, byte[] video, Yodo1RequestListener listener) {
		// Public video uploads always declare the generic binary type application/octet-stream.
		publishVideoStatusForward(snsId, status, lat, lon, video,
				"application/octet-stream", listener);
	}

	public final void netUpdateStatusWithVideo(String snsId, String status,
			byte[] video, Yodo1RequestListener listener) {
		netUpdateStatusWithVideo(snsId, status, 0f, 0f, video, listener);
	}

	private void publishVideoStatus(String snsId, String content, float lat,
			float lon, byte[] videoData, String mimeType,
			Yodo1RequestListener listener) {
		try {
			// The token check sits inside the try, so an exception it throws also becomes a
			// code-10103 failure.
			if (!checkAccessToken(10103, snsId, listener)) {
				return;
			}

			LinkedHashMap<String, Object> params = buildParams();
			params.put("sns_id", snsId);
			params.put("sns_access_token", getInstance().getAccessToken(snsId)
					.getAccessToken());
			// Video posts carry their text under "content", not under "status" as picture and text
			// posts do.
			params.put("content", content);
			params.put("mime", mimeType);

			if (lat != 0)
				params.put("lat", String.valueOf(lat));
			if (lon != 0)
				params.put("long", String.valueOf(lon));

			params.put("video", videoData);

			ParseRequest request = new ParseRequest(UrlBuilder.buildUrl("statuses/video_upload.json"));
			// Multipart form, so the "video" bytes are sent as a file part.
			request.setPostFormData(true);
			request.setPostParams(params);
			request.configure(10103, new SnsResponseParser(),
					listener);
			sendRequest(request);
		} catch (Exception e) {
			Logger.error("Yodo1SNSHelper", "uploadImpl failed", e);
			ResponseDispatcher.dispatchFailure(10103, listener);
		}
	}

	public final void netGetUserInfo(String snsType,
			Yodo1RequestListener listener) {
		netGetUserInfo(snsType, null, null, listener);
	}

	public final void netGetUserInfo(String snsType, String userId,
			String screenName, Yodo1RequestListener listener) {
		// Proceeds only when checkAccessToken accepts code 10201 for this network.
		if (!checkAccessToken(10201, snsType, listener)) {
			return;
		}
		// With neither a uid nor a screen name, the request targets the signed-in user through the
		// uid in the stored token; when both are given, both are sent.
		if (userId == null && screenName == null) {
			userId = getAccessToken(snsType).getUid();
		}
		HashMap<String, Object> params = buildParamsWithSnsId(snsType);
		if (userId != null) {
			params.put("uid", userId);
		}
		if (screenName != null) {
			params.put("screen_name", screenName);
		}
		// GET request: the encoded map becomes the query string of users/show.json.
		String paramString = QueryEncoder.encode(params);
		ParseRequest request = new ParseRequest(UrlBuilder.buildUrl("users/show.json") + "?"
				+ paramString);
		request.configure(10201, new SnsResponseParser(), listener);
		sendRequest(request);
	}

	public final void netGetFriends(String resultId, int count,
			int cursor, Yodo1RequestListener listener) {
		netGetFriends(resultId, null, null, count, cursor, listener);
	}

	public final void netGetFriends(String resultId, String userId,
			String screenName, int count, int cursor,
			Yodo1RequestListener listener) {
		if (!checkAccessToken(10301, resultId, listener)) {
			return;
		}
		if (userId == null && screenName == null) {
			userId = getAccessToken(resultId).getUid();
		}
		// Unlike the other list queries, this one adds sns_id and the access token by hand on top
		// of buildParams.
		HashMap<String, Object> params = buildParams();
		params.put("sns_id", resultId);
		params.put("sns_access_token", getInstance().getAccessToken(resultId)
				.getAccessToken());
		// count and cursor go in as Integer values, are encoded with the rest, and page through
		// the list.
		params.put("count", count);
		params.put("cursor", cursor);
		if (userId != null) {
			params.put("uid", userId);
		}
		if (screenName != null) {
			params.put("screen_name", screenName);
		}
		String paramString = QueryEncoder.encode(params);
		ParseRequest request = new ParseRequest(UrlBuilder.buildUrl("friendships/friends.json") + "?"
				+ paramString);
		request.configure(10301, new SnsResponseParser(), listener);
		sendRequest(request);
	}

	public final void netGetFriendsIds(String resultId, int count,
			int cursor, Yodo1RequestListener listener) {
		netGetFriendsIds(resultId, null, null, count, cursor, listener);
	}

	public final void netGetFriendsIds(String resultId, String userId,
			String screenName, int count, int cursor,
			Yodo1RequestListener listener) {
		// Same flow as netGetFriends, tagged 10302 and aimed at the friend id list.
		if (!checkAccessToken(10302, resultId, listener)) {
			return;
		}
		if (userId == null && screenName == null) {
			userId = getAccessToken(resultId).getUid();
		}
		HashMap<String, Object> params = buildParamsWithSnsId(resultId);
		params.put("count", count);
		params.put("cursor", cursor);
		if (userId != null) {
			params.put("uid", userId);
		}
		if (screenName != null) {
			params.put("screen_name", screenName);
		}
		String paramString = QueryEncoder.encode(params);
		ParseRequest request = new ParseRequest(UrlBuilder.buildUrl("friendships/friends/ids.json") + "?"
				+ paramString);
		request.configure(10302, new SnsResponseParser(), listener);
		sendRequest(request);
	}

	public final void netGetFollowers(String resultId, int count,
			int cursor, Yodo1RequestListener listener) {
		netGetFollowers(resultId, null, null, count, cursor, listener);
	}

	public final void netGetFollowers(String resultId, String userId,
			String screenName, int count, int cursor,
			Yodo1RequestListener listener) {
		// Same flow, tagged 10303, for the follower list.
		if (!checkAccessToken(10303, resultId, listener)) {
			return;
		}
		if (userId == null && screenName == null) {
			userId = getAccessToken(resultId).getUid();
		}
		HashMap<String, Object> params = buildParamsWithSnsId(resultId);
		params.put("count", count);
		params.put("cursor", cursor);
		if (userId != null) {
			params.put("uid", userId);
		}
		if (screenName != null) {
			params.put("screen_name", screenName);
		}
		String paramString = QueryEncoder.encode(params);
		ParseRequest request = new ParseRequest(UrlBuilder.buildUrl("friendships/followers.json") + "?"
				+ paramString);
		request.configure(10303, new SnsResponseParser(), listener);
		sendRequest(request);
	}

	public final void netGetFollowersIds(String resultId, int count,
			int cursor, Yodo1RequestListener listener) {
		netGetFollowersIds(resultId, null, null, count, cursor, listener);
	}

	public final void netGetFollowersIds(String resultId, String userId,
			String screenName, int count, int cursor,
			Yodo1RequestListener listener) {
		// Same flow, tagged 10304, for follower ids.
		if (!checkAccessToken(10304, resultId, listener)) {
			return;
		}
		if (userId == null && screenName == null) {
			userId = getAccessToken(resultId).getUid();
		}
		HashMap<String, Object> params = buildParamsWithSnsId(resultId);
		params.put("count", count);
		params.put("cursor", cursor);
		if (userId != null) {
			params.put("uid", userId);
		}
		if (screenName != null) {
			params.put("screen_name", screenName);
		}
		String paramString = QueryEncoder.encode(params);
		ParseRequest request = new ParseRequest(UrlBuilder.buildUrl("friendships/followers/ids.json") + "?"
				+ paramString);
		request.configure(10304, new SnsResponseParser(), listener);
		sendRequest(request);
	}

	public final void netGetMutualFriends(String resultId, int count,
			int cursor, Yodo1RequestListener listener) {
		netGetMutualFriends(resultId, null, null, count, cursor, listener);
	}

	public final void netGetMutualFriends(String resultId, String userId,
			String screenName, int count, int cursor,
			Yodo1RequestListener listener) {
		// Same flow, tagged 10305, for mutual friends.
		if (!checkAccessToken(10305, resultId, listener)) {
			return;
		}

		if (userId == null && screenName == null) {
			userId = getAccessToken(resultId).getUid();
		}
		HashMap<String, Object> params = buildParamsWithSnsId(resultId);
		params.put("count", count);
		params.put("cursor", cursor);
		if (userId != null) {
			params.put("uid", userId);
		}
		if (screenName != null) {
			params.put("screen_name", screenName);
		}
		String paramString = QueryEncoder.encode(params);
		ParseRequest request = new ParseRequest(UrlBuilder.buildUrl("friendships/mutual_friends.json") + "?"
				+ paramString);
		request.configure(10305, new SnsResponseParser(), listener);
		sendRequest(request);
	}

	public final void netGetMutualFriendsIds(String resultId, int count,
			int cursor, Yodo1RequestListener listener) {
		netGetMutualFriendsIds(resultId, null, null, count, cursor, listener);
	}

	public final void netGetMutualFriendsIds(String resultId, String userId,
			String screenName, int count, int cursor,
			Yodo1RequestListener listener) {
		// Same flow, tagged 10306, for mutual friend ids.
		if (!checkAccessToken(10306, resultId, listener)) {
			return;
		}
		if (userId == null && screenName == null) {
			userId = getAccessToken(resultId).getUid();
		}
		HashMap<String, Object> params = buildParamsWithSnsId(resultId);
		params.put("count", count);
		params.put("cursor", cursor);
		if (userId != null) {
			params.put("uid", userId);
		}
		if (screenName != null) {
			params.put("screen_name", screenName);
		}
		String paramString = QueryEncoder.encode(params);
		ParseRequest request = new ParseRequest(UrlBuilder.buildUrl("friendships/mutual_friends/ids.json") + "?"
				+ paramString);
		request.configure(10306, new SnsResponseParser(),
				listener);
		sendRequest(request);
	}

	public final void netGetMutualFriendsByApp(String resultId,
			Yodo1RequestListener listener) {
		fetchMutualFriendsByApp(resultId, null, null, listener);
	}

	private void fetchMutualFriendsByApp(String resultId, String userId,
			String screenName, Yodo1RequestListener listener) {
		// Tagged 10307; it defaults to the user's own uid like the list queries and takes no count
		// or cursor.
		if (!checkAccessToken(10307, resultId, listener)) {
			return;
		}
		if (userId == null && screenName == null) {
			userId = getAccessToken(resultId).getUid();
		}
		HashMap<String, Object> params = buildParamsWithSnsId(resultId);
		if (userId != null) {
			params.put("uid", userId);
		}
		if (screenName != null) {
			params.put("screen_name", screenName);
		}
		// The app key is read again from YoSDKManage at call time and sent as app_key.
		params.put("app_key", YoSDKManage.getInstance().getAppKey());
		String paramString = QueryEncoder.encode(params);
		ParseRequest request = new ParseRequest(UrlBuilder.buildUrl("friendships/mutual_friends/by_application.json") + "?"
				+ paramString);
		request.configure(10307, new SnsResponseParser(),
				listener);
		sendRequest(request);
	}

	public final void netCreateFriendships(String resultId, String userId,
			String screenName, Yodo1RequestListener listener) {
		// POST request (code 10308); with no uid or screen name, the target falls back to the
		// signed-in user's own uid.
		if (!checkAccessToken(10308, resultId, listener)) {
			return;
		}
		if (userId == null && screenName == null) {
			userId = getAccessToken(resultId).getUid();
		}
		LinkedHashMap<String, Object> params = buildParamsWithSnsId(resultId);
		if (userId != null) {
			params.put("uid", userId);
		}
		if (screenName != null) {
			params.put("screen_name", screenName);
		}

		ParseRequest request = new ParseRequest(UrlBuilder.buildUrl("friendships/create.json"));
		request.setPostParams(params);
		request.configure(10308, new SnsResponseParser(),
				listener);
		sendRequest(request);
	}

	public final void netFollowYodo1Accounts(String resultId,
			Yodo1RequestListener listener) {
		// Uses request code 29 for both the token check and the request; only the base and
		// network-id parameters are posted.
		if (!checkAccessToken(29, resultId,
				listener)) {
			return;
		}

		LinkedHashMap<String, Object> params = buildParamsWithSnsId(resultId);

		ParseRequest request = new ParseRequest(UrlBuilder.buildUrl("friendships/drateno/create.json"));
		request.setPostParams(params);
		request.configure(29,
				new SnsResponseParser(), listener);
		sendRequest(request);
	}

	public final void netShowFriendships(String resultId,
			String tagetId, String tagetScreenName,
			Yodo1RequestListener listener) {
		if (!checkAccessToken(10309, resultId, listener)) {
			return;
		}

		// source_id is always the signed-in user's uid from the stored token, because the local
		// starts as null. Only the target can be given, by id, screen name or both.
		String sourceId = null;
		if (sourceId == null) {
			sourceId = getAccessToken(resultId).getUid();
		}
		HashMap<String, Object> params = buildParamsWithSnsId(resultId);
		if (sourceId != null) {
			params.put("source_id", sourceId);
		}
		if (tagetId != null) {
			params.put("target_id", tagetId);
		}
		if (tagetScreenName != null) {
			params.put("target_screen_name", tagetScreenName);
		}
		String paramString = QueryEncoder.encode(params);
		ParseRequest request = new ParseRequest(UrlBuilder.buildUrl("friendships/show.json") + "?"
				+ paramString);
		request.configure(10309, new SnsResponseParser(), listener);
		sendRequest(request);

	}

	public final void netGetUserStatuses(String resultId, int count,
			int cursor, Yodo1RequestListener listener) {
		netGetUserStatuses(resultId, null, null, count, cursor, listener);
	}

	public final void netGetUserStatuses(String resultId, String userId,
			String screenName, int count, int cursor,
			Yodo1RequestListener listener) {
		// Same default-to-own-uid rule; count and cursor page through the user's timeline under
		// code 10401.
		if (!checkAccessToken(10401, resultId, listener)) {
			return;
		}

		if (userId == null && screenName == null) {
			userId = getAccessToken(resultId).getUid();
		}
		HashMap<String, Object> params = buildParamsWithSnsId(resultId);
		if (userId != null) {
			params.put("uid", userId);
		}
		if (screenName != null) {
			params.put("screen_name", screenName);
		}
		params.put("count", count);
		params.put("cursor", cursor);
		String paramString = QueryEncoder.encode(params);
		ParseRequest request = new ParseRequest(UrlBuilder.buildUrl("statuses/user_timeline.json") + "?"
				+ paramString);
		request.configure(10401, new SnsResponseParser(), listener);
		sendRequest(request);
	}

	private void reloadSnsInfos(JSONObject response) {
		// optJSONArray yields null when "sns" is missing, and setSnsInfos turns that into an empty
		// list.
		setSnsInfos(response.optJSONArray("sns"));
	}

	@Override
	public void destroy() {
		instance = null;
	}

	/**
	 * Walks the (edge, quality) pairs from the largest edge down and takes the quality of the
	 * first edge the image reaches; below 800 it stays 100. For example, a longest edge of 1500
	 * meets 1400 and gets 70, 1100 misses 1400 and 1200 but meets 1000 and gets 90, and 500
	 * matches none and keeps 100.
	 */
	private int compressionQuality(Bitmap image) {
		int val = 100;
		final int len = Math.max(image.getWidth(), image.getHeight());
		for (int i = 0; i < qualityTable.length; i += 2) {
			if (len >= qualityTable[i]) {
				val = qualityTable[i + 1];
				break;
			}
		}
		return val;
	}

	/**
	 * Returns true for any URL with this callback scheme, whether or not a token was stored, and
	 * false for any other URL. The listener receives 0 when a token was stored and 2 otherwise.
	 */
	public final static boolean parseAuthResultFromUrl(String url,
			Yodo1SnsAuthListener listener) {
		boolean success = false;
		if (url.startsWith("drateno://")) {
			Uri uri = Uri.parse(url);
			success = parseTokenFromUri(uri);
			if (listener != null) {
				listener.onYodo1SnsAuthResult(success ? 0 : 2);
			}
			success = true;
		}
		return success;
	}

	private static boolean parseTokenFromUri(Uri uri) {
		boolean success = false;
		// A callback carrying neither access_token nor success is not treated as an auth result,
		// so nothing is stored.
		String token = uri.getQueryParameter("access_token");
		String tokenSuccess = uri.getQueryParameter("success");
		if (token == null && tokenSuccess == null) {
			return success;
		}
		// Boolean.parseBoolean gives true only for "true" in any letter case; a missing success
		// parameter counts as failure even when a token is present.
		success = Boolean.parseBoolean(tokenSuccess);
		if (success) {
			// The token's own network type becomes its key, and save true writes it to the
			// database as well as to memory.
			SnsAccessToken accessToken = SnsAccessToken.fromUri(uri);
			String snsType = accessToken.getSnsType();
			Logger.debug("Yodo1SNSHelper", "aquired token: uri->" + uri);
			Yodo1SnsHelper.getInstance().setAccessToken(
					YoSDKManage.getInstance().getContext(), snsType,
					accessToken, true);
		}
		return success;
	}

	/**
	 * Opens the sns_tokens database, whose single table login_tokens stores sns_id, uid and
	 * access_token as text.
	 */
	static class SnsDbHelper extends SQLiteOpenHelper {

		public SnsDbHelper(Context context, String name,
				android.database.sqlite.SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sqlString = "CREATE TABLE IF NOT EXISTS login_tokens (sns_id TEXT, uid TEXT, access_token TEXT);";
			db.execSQL(sqlString);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.debug("DBHelper", "onUpgrade:oldVersion->" + oldVersion
					+ "newVersion->" + newVersion);
			// Only a target version of 1 is handled, by creating the table if it is absent; other
			// versions leave the schema unchanged.
			switch (newVersion) {
			case 1:
				String sqlString = "CREATE TABLE IF NOT EXISTS login_tokens (sns_id TEXT, uid TEXT, access_token TEXT);";
				db.execSQL(sqlString);
				break;
			}
		}
	}
}
