/*
 * Signs users in through an SDK reached via com.a.a.a_2.a() and reports the result as an
 * SnsAccount or KRSNSUser. Construction reads three manifest meta-data strings and sets them, with
 * a category of 1, on a b object passed in with the context. It then sends an orientation flag.
 * authorize and requestUserInfoForUser make a call on the UI thread whose c.a callback receives an
 * int code. Code 0 plus a non-null user from a(context) counts as success; anything else reports
 * failure. Every reply is a Yodo1SDKResponse delivered through runOnMainThread.
 */
package com.drateno.sns.baidu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Message;

import com.sdk.config.b;
import com.sdk.config.c;
import com.drateno.sdk.MessageCallback;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sns.KRSNSUser;
import com.drateno.sns.SnsAccount;
import com.drateno.sns.SnsPlatform;
import com.drateno.sns.SnsResponseParser;
import com.drateno.util.Logger;
import com.drateno.util.SysUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Baidu platform
 * 
 */
public class BaiduAdapter extends SnsPlatform {

	private static BaiduAdapter instance;

	private BaiduAdapter() {
		initFromMetaData();
	}

	private void initFromMetaData() {
		YoSDKManage yoSDKManage = YoSDKManage.getInstance();
		Context context = yoSDKManage.getContext();
		// Without a context nothing is read or set up, and no error is logged.
		if (context != null) {
			b appInfo = new b();

			// Values are read in the order key, secret, id. The first missing one logs and
			// returns, so later values are never read and the call with appInfo is skipped.
			String appKey = SysUtils.getMetaDataString(context, "DUOKUSDK_APPKEY");
			// Fail-fast while null
			if (appKey == null) {
				Logger.error("KRSNSAdapterBaidu",
						"The meta-data declaration for BAIDU_DUOKU_APPKEY not found in AndroidManifest.xml");
				return;
			}
			appInfo.b(appKey);

			String appSecret = SysUtils.getMetaDataString(context, "DUOKUSDK_APPSECRET");
			if (appSecret == null) {
				Logger.error("KRSNSAdapterBaidu",
						"The meta-data declaration for BAIDU_DUOKU_APPSECRET not found in AndroidManifest.xml");
				return;
			}
			appInfo.a(appSecret);

			String appID = SysUtils.getMetaDataString(context, "DUOKUSDK_APPID");
			if (appID == null) {
				Logger.error("KRSNSAdapterBaidu",
						"The meta-data declaration for BAIDU_DUOKU_APPID not found in AndroidManifest.xml");
				return;
			}
			appInfo.c(appID);
			int category = 1;
			appInfo.a(category);
			// Reached only when all three values exist; by then appInfo carries key, secret, id
			// and category 1.
			com.a.a.a_2.a().a(context, appInfo);

			// Example: a landscape configuration sends 0, while portrait, square or undefined
			// orientation sends 1.
			Configuration configuration = context.getResources().getConfiguration();
			int orientation = Configuration.ORIENTATION_LANDSCAPE;
			if (configuration.orientation == orientation) {
				com.a.a.a_2.a().a(0);
			} else {
				com.a.a.a_2.a().a(1);
			}

		}
	}

	/**
	 * The first call builds the adapter and so runs initFromMetaData; every later call returns
	 * that same object.
	 */
	public static final BaiduAdapter getInstance() {
		if (instance == null) {
			instance = new BaiduAdapter();
		}
		return instance;
	}

	@Override
	public void netAccessToken(Uri uri, final Yodo1RequestListener listener) {
	}

	/**
	 * authorize
	 */
	@Override
	public void authorize(final Yodo1RequestListener listener) {
		YoSDKManage yoSDKManage = YoSDKManage.getInstance();
		Context context = yoSDKManage.getContext();
		// The SDK context is cast to Activity, so authorize needs an Activity context.
		final Activity activity = (Activity) context;

		Logger.debug("KRSNSAdapterBaidu", "Baidu-Duoku-Authorize...");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The SDK login UI is started on the UI thread; its callback reports the account.
				com.a.a.a_2.a().a(activity, new c.a() {
					@Override
					public void a(int code) {
						// A non-zero code skips the lookup entirely; a zero code whose lookup
						// returns null also ends in failure.
						com.a.a.a.a dkUser = code == 0 ? com.a.a.a_2.a().a(context) : null;
						if (dkUser == null) {
							dispatchFailure(listener);
							return;
						}
						// The account carries no access token, only sns id "baidu" and the user id
						// from dkUser.a(). It is saved before the reply is posted.
						SnsAccount account = new SnsAccount();
						account.setSnsId("baidu");
						account.setUserId(dkUser.a());
						saveAccount(account, "baidu");
						final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
						res.setSuccess(true);
						SnsResponseParser parse = new SnsResponseParser();
						parse.setResult(account);
						res.setDataParse(parse);
						// A JSON error is only logged; the success response is still delivered,
						// just without a raw body.
						try {
							res.setResponse(new JSONObject(account.toJsonString()));
						} catch (JSONException e) {
							Logger.error("KRSNSAdapterBaidu", "authorize failed", e);
						}
						YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
							@Override
							public void onMessage(Message msg) {
								listener.onYodo1RequestComplete(res);
							}
						});
					}
				});
			}

		});
	}

	/**
	 * copy user
	 */
	private void copyUser(com.a.a.a.a dkUser, KRSNSUser user) {
		// Does nothing if either argument is null. Nickname and screen name both take dkUser.b(),
		// and gender is always Unknown.
		if (dkUser != null && user != null) {
			user.setUserId(dkUser.a());
			user.setNickname(dkUser.b());
			user.setScreenName(dkUser.b());
			user.setSnsType("baidu");
			user.setGender(KRSNSUser.Gender.Unknown);
		}
	}

	@Override
	public void postStatus(String userId, String status, byte[] image, Location location, Yodo1RequestListener listener) {
	}

	/**
	 * Send UserInfo
	 */
	private void dispatchUserInfo(com.a.a.a.a userInfo, final Yodo1RequestListener listener) {

		// Unlike authorize, this path saves no account; it only copies the user into a KRSNSUser
		// for the reply.
		final KRSNSUser user = new KRSNSUser();
		copyUser(userInfo, user);

		final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
		res.setSuccess(true);
		SnsResponseParser parse = new SnsResponseParser();
		parse.setResult(user);
		res.setDataParse(parse);

		try {
			JSONObject resJSONObject = new JSONObject(user.JSONRepresentation());
			res.setResponse(resJSONObject);
		} catch (JSONException e) {
			Logger.error("KRSNSAdapterBaidu", "dispatchRequestUserSuccessEvent failed", e);
		}

		YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {

			@Override
			public void onMessage(Message msg) {
				listener.onYodo1RequestComplete(res);
			}

		});

	}

	/**
	 * Reports a failed login, type 0.
	 */
	private void dispatchFailure(final Yodo1RequestListener listener) {
		final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
		res.setSuccess(false);
		YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
			@Override
			public void onMessage(Message msg) {
				listener.onYodo1RequestComplete(res);
			}
		});
	}

	/**
	 * userInfo
	 */
	@Override
	public void requestUserInfoForUser(String userId, final Yodo1RequestListener listener) {
		YoSDKManage yoSDKManage = YoSDKManage.getInstance();
		Context context = yoSDKManage.getContext();
		final Activity activity = (Activity) context;

		// A non-null result means a user is already logged in and is returned at once. Otherwise
		// login is started, and its user is returned when it closes.
		com.a.a.a.a userInfo = com.a.a.a_2.a().a(context);
		if (userInfo != null) {
			dispatchUserInfo(userInfo, listener);
		} else {
			Logger.debug("KRSNSAdapterBaidu", "Baidu-Duoku-Authorize...");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					com.a.a.a_2.a().a(activity, new c.a() {
						@Override
						public void a(int code) {
							// Same success rule as authorize: code 0 and a non-null lookup.
							com.a.a.a.a dkUser = code == 0 ? com.a.a.a_2.a().a(context) : null;
							if (dkUser != null) {
								dispatchUserInfo(dkUser, listener);
							} else {
								dispatchFailure(listener);
							}
						}
					});
				}

			});
		}
	}

	/**
	 * logout
	 */
	@Override
	public void logout() {
		YoSDKManage yoSDKManage = YoSDKManage.getInstance();
		Context context = yoSDKManage.getContext();
		// The context is cast to Activity, so logout also needs an Activity context.
		com.a.a.a_2.a().a((Activity) context);
	}

	@Override
	public void requestFriendsForUser(String userId, int cursor, String cursorStr, int count, Yodo1RequestListener listener) {
	}

	@Override
	public void requestFriendsIdsForUser(String userId, int cursor, String cursorStr, int count, Yodo1RequestListener listener) {
	}

	@Override
	public void requestMutualFriendsForUser(String userId, int cursor, String cursorStr, int count, Yodo1RequestListener listener) {
	}

	@Override
	public void requestAllMutualFriendsForUser(String userId, Yodo1RequestListener listener) {
	}

	@Override
	public void requestAllMutualFriendsIdsForUser(String userId, Yodo1RequestListener listener) {
	}

	@Override
	public void requestFollowersForUser(String userId, int cursor, String cursorStr, int count, Yodo1RequestListener listener) {
	}

	@Override
	public void requestFollowersIdsForUser(String userId, int cursor, String cursorStr, int count, Yodo1RequestListener listener) {
	}

	@Override
	public void requestMutualFriendsIdsForUser(String userId, int cursor, String cursorStr, int count, Yodo1RequestListener listener) {
	}

	@Override
	public void createFriendshipsWithUser(String userId, String friendId, Yodo1RequestListener listener) {
	}

}
