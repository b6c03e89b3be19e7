/*
 * Connects the shared social-network layer to Facebook's Graph API. authorize builds a token-flow
 * login URL and either shows it in a WebAuthDialog or hands it back to the caller. netAccessToken
 * then takes the token from the redirect URI, asks /me for the user id and saves a SnsAccount
 * under "facebook". The posting and lookup methods read that saved account's token and send it as
 * access_token, and each network reply reaches the caller's listener on the main thread through
 * YoSDKManage.runOnMainThread.
 */
package com.drateno.sns.facebook;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;
import android.os.Message;

import com.google.gson.Gson;
import com.drateno.common.keys.ThirdPartyKey;
import com.drateno.common.keys.ThirdPartyKeysManager;
import com.drateno.util.Logger;
import com.drateno.request.ParseRequest;
import com.drateno.sdk.MessageCallback;
import com.drateno.sdk.ResponseDispatcher;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sns.KRSNSUser;
import com.drateno.sns.SnsAccount;
import com.drateno.sns.SnsManager;
import com.drateno.sns.SnsPlatform;
import com.drateno.sns.SnsRequestParams;
import com.drateno.sns.SnsResponseParser;
import com.drateno.sns.UserIdPage;
import com.drateno.sns.UserPage;
import com.drateno.sns.web.WebAuthDialog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAdapter extends SnsPlatform {

	/**
	 * Single shared adapter, created on the first getInstance call and reused afterwards.
	 */
	private static FacebookAdapter instance;

	public static final FacebookAdapter getInstance() {
		if (null == instance) {
			instance = new FacebookAdapter();
		}
		return instance;
	}

	private FacebookAdapter() {
		super();
	}

	/**
	 * Same as putAccessToken but for maps whose values need not be strings, such as the image
	 * bytes postStatus sends; the token comes from the account stored for snsID under "facebook".
	 */
	public void putAccessTokenObject(HashMap<String, Object> postParams, String snsID) {
		SnsAccount account = account(snsID, "facebook");
		String accessToken = account.getAccessToken();
		postParams.put("access_token", accessToken);
	}

	public void putAccessToken(HashMap<String, String> postParams, String snsID) {
		SnsAccount account = account(snsID, "facebook");
		String accessToken = account.getAccessToken();
		postParams.put("access_token", accessToken);
	}

	@Override
	public void netAccessToken(final Uri uri, final Yodo1RequestListener listener) {

		try {

			LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
			// The token sits in the URI fragment after "#access_token=" and runs up to the next
			// '&' or the end; for a redirect ending in "#access_token=abc&expires_in=60", group 1
			// is "abc".
			String regEx = ".+#access_token=([^&]*)";
			String s = uri.toString();
			final Pattern pat = Pattern.compile(regEx);
			final Matcher mat = pat.matcher(s);
			// When the URI holds no token, find returns false and group(1) then throws
			// IllegalStateException, which the outer catch turns into a failed response for
			// listener.
			mat.find();
			postParams.put("access_token", mat.group(1));

			// The token is confirmed by fetching the user's profile; only a successful reply leads
			// to an account being stored.
			ParseRequest info = new ParseRequest("https://graph.facebook.com/me");
			info.configure(18002, new SnsResponseParser(), new Yodo1RequestListener() {

				@Override
				public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
					YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
						@Override
						public void onMessage(Message msg) {
							// On success the parsed KRSNSUser supplies the user id, and the token
							// is read again from the matcher this closure captured. Secret and
							// refresh token are stored empty, as the token flow returns neither.
							if (responseObject.isSuccess()) {
								KRSNSUser krUser = (KRSNSUser) responseObject.getParseObj();
								SnsAccount account = new SnsAccount();
								account.setAccessToken(mat.group(1));
								account.setSnsId("facebook");
								account.setUserId(krUser.getUserId());
								account.setAccessTokenSecret("");
								account.setRefreshToken("");
								FacebookAdapter.this.saveAccount(account, "facebook");

								// The caller receives the saved account serialized to JSON through
								// Gson; if that conversion fails the error is logged and the
								// response is still delivered, only without that JSON set.
								Yodo1SDKResponse res = new Yodo1SDKResponse(10001, true);
								res.setDataParse(new SnsResponseParser());
								res.setSuccess(true);
								try {
									res.setResponse(new JSONObject(new Gson().toJson(account)));
								} catch (JSONException e) {
									Logger.error("KRSNSAdapterFaceBook", "netAccessToken failed", e);
								}
								listener.onYodo1RequestComplete(res);
							} else {
								Yodo1SDKResponse res = new Yodo1SDKResponse(0, false);
								res.setSuccess(false);
								listener.onYodo1RequestComplete(res);
							}
						}
					});
				}

			});

			info.setQueryParams(postParams);
			send(info, false);
		} catch (Exception e) {
			Logger.error("KRSNSAdapterFaceBook", "netAccessToken failed", e);
			Yodo1SDKResponse res = new Yodo1SDKResponse(0, false);
			res.setSuccess(false);
			listener.onYodo1RequestComplete(res);
		}
	}

	@Override
	public void authorize(final Yodo1RequestListener listener) {

		// Without a configured Facebook key no login URL can be built, so a failure is posted to
		// the main thread instead.
		ThirdPartyKey appKey = ThirdPartyKeysManager.getInstance().getKey("facebook");
		if(null!=appKey){
			// When SnsManager.enabled is set the adapter runs the login itself in a WebAuthDialog,
			// which needs context to be an Activity; otherwise it only returns the URL.
			if (SnsManager.enabled) {
				// The token response type makes Facebook redirect to the callback URL with the
				// token in the fragment, which WebAuthDialog intercepts and passes on through
				// SnsManager.requestAccessToken.
				String url = "https://m.facebook.com/dialog/oauth?client_id=" + appKey.getAppKey()
						+ "&redirect_uri=" + appKey.getCallbackUrl() + "&response_type=token"
						+ "&display=touch&"
						+ "type=user_agent&" + "scope=publish_stream,read_stream,photo_upload,user_birthday,"
						+ "user_hometown,publish_actions,user_about_me,friends_hometown,friends_location";

				WebAuthDialog d = new WebAuthDialog((Activity) context, url, "facebook", listener);
				d.show();
			} else {
				// The response carries an SnsRequestParams of the URL type whose content is the
				// same login URL, for the caller to open itself.
				Yodo1SDKResponse res = new Yodo1SDKResponse(10000, true);
				res.setSuccess(true);
				res.setDataParse(new SnsResponseParser());
				SnsRequestParams snsRes = new SnsRequestParams();
				snsRes.setType(SnsRequestParams.urlKey);
				String url = "https://m.facebook.com/dialog/oauth?client_id=" + appKey.getAppKey()
						+ "&redirect_uri=" + appKey.getCallbackUrl() + "&response_type=token"
						+ "&display=touch&"
						+ "type=user_agent&" + "scope=publish_stream,read_stream,photo_upload,user_birthday,"
						+ "user_hometown,publish_actions,user_about_me,friends_hometown,friends_location";
				snsRes.setContent(url);
				try {
					res.setResponse(new JSONObject(new Gson().toJson(snsRes)));
				} catch (JSONException e) {
					Logger.error("KRSNSAdapterFaceBook", "authorize failed", e);
				}
				listener.onYodo1RequestComplete(res);
			}
		}else{
			final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
			res.setSuccess(false);
			YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
				@Override
				public void onMessage(Message msg) {
					listener.onYodo1RequestComplete(res);
				}
			});
		}
	}

	@Override
	public void postStatus(String snsID, String status, byte[] image, Location location, final Yodo1RequestListener listener) {

		// Text posts go to /me/feed; when image bytes are given they are sent as "source" in a
		// multipart form to /me/photos, with status still sent as message.
		LinkedHashMap<String, Object> postParams = new LinkedHashMap<String, Object>();
		postParams.put("message", status);
		putAccessTokenObject(postParams, snsID);

		ParseRequest info = null;
		if (image == null) {
			info = new ParseRequest("https://graph.facebook.com/me/feed");
		} else {
			postParams.put("source", image);
			info = new ParseRequest("https://graph.facebook.com/me/photos");
			info.setPostFormData(true);
		}

		putAccessTokenObject(postParams, snsID);
		// The reply is passed on unchanged through ResponseDispatcher on the main thread.
		info.configure(18001, new SnsResponseParser(), new Yodo1RequestListener() {

			@Override
			public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
				YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
					@Override
					public void onMessage(Message msg) {
						ResponseDispatcher.dispatch(responseObject, listener);
					}
				});

			}
		});
		info.setPostParams(postParams);

		this.send(info, false);
	}

	@Override
	public void requestUserInfoForUser(String snsID, final Yodo1RequestListener listener) {

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// Fetches the profile for the account stored under snsID, with the token as a query
		// parameter; it uses the same request code as netAccessToken.
		ParseRequest info = new ParseRequest("https://graph.facebook.com/me");
		putAccessToken(params, snsID);
		info.configure(18002, new SnsResponseParser(), new Yodo1RequestListener() {

			@Override
			public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
				YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
					@Override
					public void onMessage(Message msg) {
						ResponseDispatcher.dispatch(responseObject, listener);
					}
				});
			}

		});
		info.setQueryParams(params);
		this.send(info, false);
	}

	@Override
	public void requestFriendsForUser(String snsID, int cursor, String cursorStr, int pageSize, final Yodo1RequestListener listener) {
		// Negative cursors are clamped to page 0. The page index becomes an item offset: cursor 2
		// with pageSize 20 gives offset 40 and limit 20.
		if (cursor < 0) {
			cursor = 0;
		}

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("offset", "" + (cursor * pageSize));
		params.put("limit", "" + pageSize);

		putAccessToken(params, snsID);
		ParseRequest info = new ParseRequest("https://graph.facebook.com/me/friends");

		info.configure(18003, new SnsResponseParser(), new Yodo1RequestListener() {

			@Override
			public void onYodo1RequestComplete(final Yodo1SDKResponse res) {
				YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
					@Override
					public void onMessage(Message msg) {
						// A missing or empty page is marked as a failure before dispatch, so a
						// caller can stop paging when success is false.
						UserPage userPage = (UserPage) res.getParseObj();
						if (null == userPage || userPage.getUsers().size() < 1) {
							res.setSuccess(false);
						}

						ResponseDispatcher.dispatch(res, listener);
					}
				});
			}
		});

		info.setQueryParams(params);
		this.send(info, false);
	}

	@Override
	public void requestFriendsIdsForUser(String snsID, int cursor, String cursorStr, int pageSize, final Yodo1RequestListener listener) {
		// Same paging and endpoint as requestFriendsForUser, but with a different request code,
		// and the parsed reply is read as a UserIdPage of ids.
		if (cursor < 0) {
			cursor = 0;
		}

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("offset", "" + (cursor * pageSize));
		params.put("limit", "" + pageSize);

		putAccessToken(params, snsID);
		ParseRequest info = new ParseRequest("https://graph.facebook.com/me/friends");

		info.configure(18004, new SnsResponseParser(), new Yodo1RequestListener() {

			@Override
			public void onYodo1RequestComplete(final Yodo1SDKResponse res) {
				YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
					@Override
					public void onMessage(Message msg) {
						UserIdPage userIdPage = (UserIdPage) res.getParseObj();
						if (null == userIdPage || userIdPage.getIds().size() < 1) {
							res.setSuccess(false);
						}
						ResponseDispatcher.dispatch(res, listener);
					}
				});

			}

		});

		info.setQueryParams(params);
		this.send(info, false);
	}

	@Override
	public void createFriendshipsWithUser(String userId, String friendId, Yodo1RequestListener listener) {

	}

	@Override
	public void requestMutualFriendsForUser(String snsId, int cursor, String cursorStr, int pageSize, final Yodo1RequestListener listener) {
		// Mutual friends, and below that followers and their ids, are answered with the plain
		// friends list using the same paging.
		requestFriendsForUser(snsId, cursor, cursorStr, pageSize, listener);
	}

	@Override
	public void requestAllMutualFriendsForUser(String snsID, Yodo1RequestListener listener) {

	}

	@Override
	public void requestMutualFriendsIdsForUser(String snsId, int cursor, String cursorStr, int pageSize, final Yodo1RequestListener listener) {
		requestFriendsIdsForUser(snsId, cursor, cursorStr, pageSize, listener);
	}

	@Override
	public void requestAllMutualFriendsIdsForUser(String snsID, Yodo1RequestListener listener) {

	}

	@Override
	public void requestFollowersForUser(String snsId, int cursor, String cursorStr, int pageSize, final Yodo1RequestListener listener) {
		requestFriendsForUser(snsId, cursor, cursorStr, pageSize, listener);
	}

	@Override
	public void requestFollowersIdsForUser(String snsId, int cursor, String cursorStr, int pageSize, final Yodo1RequestListener listener) {
		requestFriendsIdsForUser(snsId, cursor, cursorStr, pageSize, listener);
	}
}
