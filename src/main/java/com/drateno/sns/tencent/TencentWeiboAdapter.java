/*
 * Adapts the shared SnsPlatform operations to the Tencent Weibo open API: OAuth 2 authorization,
 * swapping the returned code for a token, posting statuses, following users, and reading profile,
 * idol, fan and mutual-friend lists. Each API call builds an ordered parameter map, adds the auth
 * fields, configures a ParseRequest with a SnsResponseParser and a request code, and passes it to
 * the inherited send. Results come back through a wrapper listener that moves to the main thread
 * before dispatching to the caller. netAccessToken saves the account under the "tencent_weibo"
 * key, and the auth helpers read the access token from the account stored under that key.
 */
package com.drateno.sns.tencent;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;
import android.os.Message;

import com.google.gson.Gson;
import com.drateno.common.keys.ThirdPartyKey;
import com.drateno.common.keys.ThirdPartyKeysManager;
import com.drateno.request.ParseRequest;
import com.drateno.sdk.MessageCallback;
import com.drateno.sdk.ResponseDispatcher;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sns.SnsAccount;
import com.drateno.sns.SnsManager;
import com.drateno.sns.SnsPlatform;
import com.drateno.sns.SnsRequestParams;
import com.drateno.sns.UserIdPage;
import com.drateno.sns.UserPage;
import com.drateno.sns.SnsResponseParser;
import com.drateno.sns.web.WebAuthDialog;
import com.drateno.util.Logger;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentWeiboAdapter extends SnsPlatform
{
	/**
	 * The one shared adapter, created on the first getInstance call and returned on every later
	 * call.
	 */
	private static TencentWeiboAdapter instance;

	public static final TencentWeiboAdapter getInstance()
	{
		if (instance == null)
			instance = new TencentWeiboAdapter();

		return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain an adapter.
	 */
	private TencentWeiboAdapter()
	{
	}

	/**
	 * Fills the OAuth 2 fields into a POST body map, used by postStatus and
	 * createFriendshipsWithUser. put replaces any value the caller already stored under one of
	 * these keys, so the auth values always win.
	 */
	public void addAuthParams(LinkedHashMap<String, Object> postParams,
			String uid)
	{
		ThirdPartyKey appKey = ThirdPartyKeysManager.getInstance().getKey(
				"tencent_weibo");
		// clientip is the loopback client address (nothing gives the device's own); both auth helpers must stay
		// identical because GET calls use the String version and POST calls the Object version.
		postParams.put("clientip", "127.0.0.1");
		// The token comes from the account stored for uid under "tencent_weibo", the same key
		// netAccessToken saves under.
		postParams.put("access_token", account(uid, "tencent_weibo").getAccessToken());
		postParams.put("oauth_consumer_key", appKey.getAppKey());
		// openid is the authorizing user, so every call is signed as uid even when it targets
		// someone else.
		postParams.put("openid", uid);
		postParams.put("oauth_version", "2.a");
		postParams.put("scope", "all");
	}

	/**
	 * Query-string variant of addAuthParams for the GET calls, whose maps hold only Strings.
	 */
	public void addAuthStringParams(LinkedHashMap<String, String> params,
			String uid)
	{
		ThirdPartyKey appKey = ThirdPartyKeysManager.getInstance().getKey(
				"tencent_weibo");
		params.put("clientip", "127.0.0.1");
		params.put("access_token", account(uid, "tencent_weibo").getAccessToken());
		params.put("oauth_consumer_key", appKey.getAppKey());
		params.put("openid", uid);
		params.put("oauth_version", "2.a");
		params.put("scope", "all");
	}

	@Override
	public void authorize(final Yodo1RequestListener listener)
	{
		ThirdPartyKey appKey = ThirdPartyKeysManager.getInstance().getKey(
				"tencent_weibo");
		// With no key configured for "tencent_weibo" no URL can be built, so the listener gets a
		// failed response instead.
		if (appKey != null)
		{
			// The web dialog needs an Activity, so the inherited context must be one when this
			// branch runs.
			if (SnsManager.enabled)
			{
				String url = "https://open.t.qq.com/cgi-bin/oauth2/authorize?client_id="
						+ appKey.getAppKey()
						+ "&redirect_uri="
						+ appKey.getCallbackUrl() + "&response_type=code";
				WebAuthDialog dialog = new WebAuthDialog((Activity) context,
						url, "tencent_weibo", listener);
				dialog.show();
			} else
			{
				// When the dialog is disabled, the same authorize URL is returned to the listener
				// inside the response body, tagged with urlKey, for the caller to open.
				Yodo1SDKResponse res = new Yodo1SDKResponse(
						10000, true);
				res.setSuccess(true);
				res.setDataParse(new SnsResponseParser());

				SnsRequestParams snsRes = new SnsRequestParams();
				snsRes.setType(SnsRequestParams.urlKey);
				snsRes.setContent("https://open.t.qq.com/cgi-bin/oauth2/authorize?client_id="
						+ appKey.getAppKey()
						+ "&redirect_uri="
						+ appKey.getCallbackUrl()
						+ "&response_type=code");

				try
				{
					// Gson turns the params into a JSON string, which is parsed back into a
					// JSONObject. On JSONException the error is only logged and the listener still
					// gets res without a body.
					res.setResponse(new JSONObject(new Gson().toJson(snsRes)));
				} catch (JSONException e)
				{
					Logger.error("KRSNSAdapterTencent", "authorize failed", e);
				}
				// Runs on the caller's thread, while the failure branch below posts to the main
				// thread first.
				listener.onYodo1RequestComplete(res);
			}
		} else
		{
			// final so the anonymous callback can capture it and deliver it on the main thread.
			final Yodo1SDKResponse res = new Yodo1SDKResponse(
					0, true);
			res.setSuccess(false);
			YoSDKManage.getInstance().runOnMainThread(new MessageCallback()
			{
				
				@Override
				public void onMessage(Message msg)
				{
					listener.onYodo1RequestComplete(res);
				}
			});
		}
	}

	@Override
	public void postStatus(String userId, String status, byte[] image,
			Location location, final Yodo1RequestListener listener)
	{
		LinkedHashMap<String, Object> postParams = new LinkedHashMap<String, Object>();
		postParams.put("format", "json");
		postParams.put("content", status);

		final ParseRequest info;
		// Text-only posts and posts with a picture use different endpoints. The re-auth flag is
		// set only for the picture upload.
		if (image == null)
			info = new ParseRequest("https://open.t.qq.com/api/t/add");
		else
		{
			// The image is stored as raw bytes in the Object map, which is why POST calls use the
			// Object-valued map.
			postParams.put("pic", image);
			info = new ParseRequest("https://open.t.qq.com/api/t/add_pic");
			info.setReAuth(true);
		}

		// Coordinates are added only when a location is given. For example, 31.2 and 121.5 are
		// stored as doubles under latitude and longitude.
		if (location != null)
		{
			postParams.put("latitude", location.getLatitude());
			postParams.put("longitude", location.getLongitude());
		}

		// Auth fields are added last, so in the LinkedHashMap they follow format, content, pic and
		// the coordinates in insertion order.
		addAuthParams(postParams, userId);
		// The wrapper listener posts the result to the main thread and then calls
		// ResponseDispatcher, so the caller's listener always runs there.
		info.configure(16001,
				new SnsResponseParser(),
				new Yodo1RequestListener()
				{
					@Override
					public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
					{
						YoSDKManage.getInstance().runOnMainThread(new MessageCallback()
						{
							
							@Override
							public void onMessage(Message msg)
							{
								ResponseDispatcher.dispatch(responseObject,
										listener);
							}
						});
					}
				});
		info.setPostParams(postParams);

		send(info, false);
	}

	@Override
	public void requestUserInfoForUser(String userId,
			final Yodo1RequestListener listener)
	{
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("format", "json");
		// userId is used both as the target (fopenid) and as the signer (openid via
		// addAuthStringParams), so this returns the signed-in user's own profile.
		params.put("fopenid", userId);

		ParseRequest info = new ParseRequest(
				"https://open.t.qq.com/api/user/other_info");
		addAuthStringParams(params, userId);
		info.configure(16002,
				new SnsResponseParser(),
				new Yodo1RequestListener()
				{
					@Override
					public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
					{
						YoSDKManage.getInstance().runOnMainThread(new MessageCallback()
						{
							
							@Override
							public void onMessage(Message msg)
							{
								ResponseDispatcher.dispatch(responseObject,
										listener);
							}
						});
					}
				});
		// The params go as query parameters, not a POST body.
		info.setQueryParams(params);

		send(info, false);
	}

	@Override
	public void requestFriendsForUser(String userId, int cursor,String cursorStr,
			int count, final Yodo1RequestListener listener)
	{
		// A negative cursor is clamped. For example, -5 becomes startindex "0". count is passed
		// through unchecked.
		if (cursor < 0)
			cursor = 0;
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("format", "json");
		params.put("fopenid", userId);
		params.put("reqnum", "" + count);
		params.put("startindex", "" + cursor);
		params.put("mode", "1");

		ParseRequest info = new ParseRequest(
				"https://open.t.qq.com/api/friends/user_idollist");
		addAuthStringParams(params, userId);
		info.configure(16003,
				new SnsResponseParser(),
				new Yodo1RequestListener()
				{
					@Override
					public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
					{
						YoSDKManage.getInstance().runOnMainThread(new MessageCallback()
						{
							
							@Override
							public void onMessage(Message msg)
							{
								UserPage users = (UserPage) responseObject.getParseObj();
								// A null or empty page is marked as failed, so a caller paging
								// forward sees failure once the list runs out.
								if (users == null
										|| users.getUsers().size() < 1)
									responseObject.setSuccess(false);

								ResponseDispatcher.dispatch(responseObject,
										listener);
							}
						});
					}
				});
		info.setQueryParams(params);

		send(info, false);
	}

	/**
	 * Same endpoint and parameters as requestFriendsForUser. It differs only in its request code
	 * and in reading the parsed result as a UserIdPage of ids.
	 */
	@Override
	public void requestFriendsIdsForUser(String userId, int cursor, String cursorStr,
			int count, final Yodo1RequestListener listener)
	{
		if (cursor < 0)
			cursor = 0;
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("format", "json");
		params.put("fopenid", userId);
		params.put("reqnum", "" + count);
		params.put("startindex", "" + cursor);
		params.put("mode", "1");

		ParseRequest info = new ParseRequest(
				"https://open.t.qq.com/api/friends/user_idollist");
		addAuthStringParams(params, userId);
		info.configure(16004,
				new SnsResponseParser(),
				new Yodo1RequestListener()
				{
					@Override
					public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
					{
						YoSDKManage.getInstance().runOnMainThread(new MessageCallback()
						{
							
							@Override
							public void onMessage(Message msg)
							{
								UserIdPage users = (UserIdPage) responseObject.getParseObj();
								if (users == null || users.getIds().size() < 1)
									responseObject.setSuccess(false);

								ResponseDispatcher.dispatch(responseObject,
										listener);
							}
						});
					}
				});
		info.setQueryParams(params);

		send(info, false);
	}

	/**
	 * Unlike the idol-list calls, no mode parameter is sent.
	 */
	@Override
	public void requestMutualFriendsForUser(String userId, int cursor, String cursorStr,
			int count, final Yodo1RequestListener listener)
	{
		if (cursor < 0)
			cursor = 0;
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("format", "json");
		params.put("fopenid", userId);
		params.put("reqnum", "" + count);
		params.put("startindex", "" + cursor);

		ParseRequest info = new ParseRequest(
				"https://open.t.qq.com/api/friends/mutual_list");
		addAuthStringParams(params, userId);
		info.configure(16005,
				new SnsResponseParser(),
				new Yodo1RequestListener()
				{
					@Override
					public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
					{
						YoSDKManage.getInstance().runOnMainThread(new MessageCallback()
						{
							
							@Override
							public void onMessage(Message msg)
							{
								UserPage users = (UserPage) responseObject.getParseObj();
								if (users == null
										|| users.getUsers().size() < 1)
									responseObject.setSuccess(false);

								ResponseDispatcher.dispatch(responseObject,
										listener);
							}
						});
					}
				});
		info.setQueryParams(params);

		send(info, false);
	}

	@Override
	public void requestAllMutualFriendsForUser(String userId,
			Yodo1RequestListener listener)
	{
		// Asks for a single page of up to 2000 entries from index 0. No further pages are
		// requested.
		requestMutualFriendsForUser(userId, 0, null, 2000, listener);
	}
	
	@Override
	public void requestAllMutualFriendsIdsForUser(String userId,
			Yodo1RequestListener listener)
	{
		// Same single 2000-entry page, returned as ids.
		requestMutualFriendsIdsForUser(userId, 0, null, 2000, listener);
	}

	/**
	 * Fan list, paged by startindex and reqnum. The empty-page rule below applies as in the other
	 * list calls.
	 */
	@Override
	public void requestFollowersForUser(String userId, int cursor, String cursorStr,
			int count, final Yodo1RequestListener listener)
	{
		if (cursor < 0)
			cursor = 0;
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("format", "json");
		params.put("fopenid", userId);
		params.put("reqnum", "" + count);
		params.put("startindex", "" + cursor);

		ParseRequest info = new ParseRequest(
				"https://open.t.qq.com/api/friends/user_fanslist");
		addAuthStringParams(params, userId);
		info.configure(16006,
				new SnsResponseParser(),
				new Yodo1RequestListener()
				{
					@Override
					public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
					{
						YoSDKManage.getInstance().runOnMainThread(new MessageCallback()
						{
							
							@Override
							public void onMessage(Message msg)
							{
								UserPage users = (UserPage) responseObject.getParseObj();
								if (users == null
										|| users.getUsers().size() < 1)
									responseObject.setSuccess(false);

								ResponseDispatcher.dispatch(responseObject,
										listener);
							}
						});
					}
				});
		info.setQueryParams(params);

		send(info, false);
	}

	/**
	 * Same fan-list request as requestFollowersForUser, read as a UserIdPage of ids.
	 */
	@Override
	public void requestFollowersIdsForUser(String userId, int cursor, String cursorStr,
			int count, final Yodo1RequestListener listener)
	{
		if (cursor < 0)
			cursor = 0;
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("format", "json");
		params.put("fopenid", userId);
		params.put("reqnum", "" + count);
		params.put("startindex", "" + cursor);

		ParseRequest info = new ParseRequest(
				"https://open.t.qq.com/api/friends/user_fanslist");
		addAuthStringParams(params, userId);
		info.configure(16007,
				new SnsResponseParser(),
				new Yodo1RequestListener()
				{
					@Override
					public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
					{
						YoSDKManage.getInstance().runOnMainThread(new MessageCallback()
						{
							
							@Override
							public void onMessage(Message msg)
							{
								UserIdPage users = (UserIdPage) responseObject.getParseObj();
								if (users == null || users.getIds().size() < 1)
									responseObject.setSuccess(false);

								ResponseDispatcher.dispatch(responseObject,
										listener);
							}
						});
					}
				});
		info.setQueryParams(params);

		send(info, false);
	}

	/**
	 * Id form of requestMutualFriendsForUser, with the same endpoint, paging and empty-page
	 * failure rule.
	 */
	@Override
	public void requestMutualFriendsIdsForUser(String userId, int cursor,
			String cursorStr, int count, final Yodo1RequestListener listener)
	{
		if (cursor < 0)
			cursor = 0;
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("format", "json");
		params.put("fopenid", userId);
		params.put("reqnum", "" + count);
		params.put("startindex", "" + cursor);

		ParseRequest info = new ParseRequest(
				"https://open.t.qq.com/api/friends/mutual_list");
		addAuthStringParams(params, userId);
		info.configure(16008,
				new SnsResponseParser(), new Yodo1RequestListener()
				{
					@Override
					public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
					{
						YoSDKManage.getInstance().runOnMainThread(new MessageCallback()
						{
							
							@Override
							public void onMessage(Message msg)
							{
								UserIdPage users = (UserIdPage) responseObject.getParseObj();
								if (users == null || users.getIds().size() < 1)
									responseObject.setSuccess(false);

								ResponseDispatcher.dispatch(responseObject,
										listener);
							}
						});
					}
				});
		info.setQueryParams(params);

		send(info, false);
	}

	@Override
	public void createFriendshipsWithUser(String userId, String friendId,
			final Yodo1RequestListener listener)
	{
		LinkedHashMap<String, Object> postParams = new LinkedHashMap<String, Object>();
		postParams.put("format", "json");
		// fopenid is the user to follow, while openid from addAuthParams stays the signed-in
		// userId.
		postParams.put("fopenid", friendId);

		ParseRequest info = new ParseRequest(
				"https://open.t.qq.com/api/friends/add");
		// Auth fields are appended after the target, so they cannot be overwritten by it.
		addAuthParams(postParams, userId);
		info.configure(16009, 
				new SnsResponseParser(),
				new Yodo1RequestListener()
				{
					@Override
					public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
					{
						YoSDKManage.getInstance().runOnMainThread(new MessageCallback()
						{
							
							@Override
							public void onMessage(Message msg)
							{
								ResponseDispatcher.dispatch(responseObject,
										listener);
							}
						});
					}
				});
		info.setPostParams(postParams);

		send(info, false);
	}

	@Override
	public void netAccessToken(final Uri uri, final Yodo1RequestListener listener)
	{
		LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
		// The code comes from the redirect URI the web dialog caught. If the URI has no code
		// parameter, null is stored.
		postParams.put("code", uri.getQueryParameter("code"));
		ThirdPartyKey appKey = ThirdPartyKeysManager.getInstance().getKey(
				"tencent_weibo");
		// The app secret goes in the request along with the code to exchange it for a token.
		postParams.put("client_id", appKey.getAppKey());
		postParams.put("client_secret", appKey.getAppSecret());
		postParams.put("redirect_uri", appKey.getCallbackUrl());
		postParams.put("grant_type", "authorization_code");
		ParseRequest info = new ParseRequest(
				"https://open.t.qq.com/cgi-bin/oauth2/access_token");
		// The raw token reply is not returned directly. The callback below rebuilds a response
		// from the saved account.
		info.configure(16011,
				new SnsResponseParser(), new Yodo1RequestListener()
				{
					@Override
					public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
					{
						YoSDKManage.getInstance().runOnMainThread(new MessageCallback()
						{
							
							@Override
							public void onMessage(Message msg)
							{
								// A failed exchange goes to the listener as it is.
								if (!responseObject.isSuccess())
								{
									listener.onYodo1RequestComplete(responseObject);
									return;
								}
								// The token response is a query string; parse it through a placeholder URI
								Uri uriBack = Uri.parse("http://api.sns.example?"
										+ responseObject.getMessage());
								SnsAccount account = new SnsAccount();
								account.setAccessToken(uriBack
										.getQueryParameter("access_token"));
								account.setSnsId("tencent_weibo");
								// openid is read from the original redirect URI, not from the
								// token reply.
								account.setUserId(uri.getQueryParameter("openid"));
								// OAuth 2 uses no token secret, so an empty one is stored.
								account.setAccessTokenSecret("");
								account.setRefreshToken(uriBack.getQueryParameter("refresh_token"));
								// Saved before the listener is called, so a request the listener
								// starts right away can already read the token through account().
								TencentWeiboAdapter.this.saveAccount(account, "tencent_weibo");

								// The new response carries the saved account as its JSON body. If
								// serialization fails, the error is only logged and the body is
								// missing.
								Yodo1SDKResponse res = new Yodo1SDKResponse(
										10001, true);
								res.setDataParse(new SnsResponseParser());
								res.setSuccess(true);
								try
								{
									res.setResponse(new JSONObject(new Gson()
											.toJson(account)));
								} catch (JSONException e)
								{
									Logger.error("KRSNSAdapterTencent",
											"netAccessToken failed", e);
								}
								// Called directly, not through ResponseDispatcher, because this
								// callback is already on the main thread.
								listener.onYodo1RequestComplete(res);
							}
						});
					}
				});
		// The exchange parameters are sent as query parameters, as in the GET calls.
		info.setQueryParams(postParams);

		send(info, false);
	}

}
