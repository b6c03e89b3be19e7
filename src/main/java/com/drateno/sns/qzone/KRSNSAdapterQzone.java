/*
 * Connects the SDK's SNS platform interface to the QQ Zone web APIs for OAuth login, status
 * sharing with or without a picture, and user-info look-up. Login runs in three steps: authorize
 * shows a web dialog or hands back a bare URL, netAccessToken swaps the returned code for a token,
 * and fetchOpenId resolves the openid and saves the account. Later requests read that saved token
 * back through the shared public-parameter helpers. Each request is a ParseRequest passed to send,
 * and its callback forwards the result to the caller's listener. Image posts chain an upload, a
 * handler-delayed share and a final dispatch.
 */
package com.drateno.sns.qzone;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import com.drateno.sns.KRSNSUser;
import com.drateno.sns.SnsAccount;
import com.drateno.sns.SnsManager;
import com.drateno.sns.SnsPlatform;
import com.drateno.sns.SnsRequestParams;
import com.drateno.sns.SnsResponseParser;
import com.drateno.sns.web.WebAuthDialog;
import com.drateno.sns.qzone.entity.QzoneImageRes;
import com.drateno.util.Logger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class KRSNSAdapterQzone extends SnsPlatform {
    /**
     * Single shared adapter, created on the first getInstance call. The private constructor leaves
     * getInstance as the only way to obtain one.
     */
    private static KRSNSAdapterQzone instance;

    public static final KRSNSAdapterQzone getInstance() {
        if (instance == null) {
            instance = new KRSNSAdapterQzone();
        }
        return instance;
    }

    private KRSNSAdapterQzone() {
    }

    /**
     * Adds the credentials each Qzone Graph call here needs: the token saved for uid, the
     * tencent_qzone app key as oauth_consumer_key, and uid itself as openid. So uid must be the
     * openid that fetchOpenId stored the account under. Existing entries with these keys are
     * overwritten.
     */
    public void setPostPublicParam(HashMap<String, Object> postParams, String uid) {
        ThirdPartyKey appKey = ThirdPartyKeysManager.getInstance().getKey("tencent_qzone");
        postParams.put("access_token", account(uid, "tencent_qzone").getAccessToken());
        postParams.put("oauth_consumer_key", appKey.getAppKey());
        postParams.put("openid", uid);
    }

    /**
     * Adds the same three credentials as setPostPublicParam, into a String map that callers use as
     * query-string parameters.
     */
    public void setGetPublicParam(HashMap<String, String> params, String uid) {
        ThirdPartyKey appKey = ThirdPartyKeysManager.getInstance().getKey("tencent_qzone");
        params.put("access_token", account(uid, "tencent_qzone").getAccessToken());
        params.put("oauth_consumer_key", appKey.getAppKey());
        params.put("openid", uid);
    }

    /**
     * 登陆检测
     */
    @Override
    public void authorize(final Yodo1RequestListener listener) {
        // With no tencent_qzone key, the listener gets a failed response posted to the main
        // thread. With a key, SnsManager.enabled chooses between showing the login page in a
        // dialog and handing the URL back.
        ThirdPartyKey appKey = ThirdPartyKeysManager.getInstance().getKey("tencent_qzone");
        if (appKey != null) {
            if (SnsManager.enabled) {
                // The scope requests user info, album listing, picture upload and sharing, which
                // cover the calls made later in this class. The redirect goes to the key's
                // callback URL, and netAccessToken reads the code query parameter from the URI it
                // receives.
                String url = "https://graph.z.qq.com/moc2/authorize?client_id=" + appKey.getAppKey() + "&redirect_uri=" +
                        appKey.getCallbackUrl() + "&response_type=code&scope=" +
                        "get_user_info,list_album,upload_pic,add_share";
                // Casts the context to Activity, so authorize needs an Activity context whenever
                // SnsManager.enabled is set.
                WebAuthDialog dialog = new WebAuthDialog((Activity) context, url, "tencent_qzone", listener);
                dialog.show();
            } else {
                // Instead of showing a dialog, returns a successful response carrying a
                // SnsRequestParams of type urlKey, whose content is the same authorize URL
                // serialized by Gson into JSON. A JSON error is only logged, and the listener
                // still runs on the calling thread.
                Yodo1SDKResponse res = new Yodo1SDKResponse(10000, true);
                res.setSuccess(true);
                res.setDataParse(new SnsResponseParser());
                SnsRequestParams snsRes = new SnsRequestParams();
                snsRes.setType(SnsRequestParams.urlKey);
                snsRes.setContent("https://graph.z.qq.com/moc2/authorize?client_id=" + appKey.getAppKey() + "&redirect_uri=" +
                        appKey.getCallbackUrl() + "&response_type=code&scope=" +
                        "get_user_info,list_album,upload_pic,add_share");
                try {
                    res.setResponse(new JSONObject(new Gson().toJson(snsRes)));
                } catch (JSONException e) {
                    Logger.error("KRSNSAdapterQzone", "authorize failed", e);
                }
                listener.onYodo1RequestComplete(res);
            }
        } else {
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

    /**
     * 发布消息
     *
     * @param userId   用户ID
     * @param status   消息
     * @param image    图片
     * @param location 位置
     */
    @Override
    public void postStatus(final String userId, String status, byte[] image, Location location, final Yodo1RequestListener listener) {
        // Statuses with an image go through an upload and then a share, whose message carries the
        // caller's listener; text-only statuses are shared directly.
        if (image != null) {
            shareWithImage(userId, status, image, listener);
        } else {
            // Fixed share-card fields, where only summary comes from the caller. LinkedHashMap
            // keeps insertion order, so the public credentials added next follow these fields.
            LinkedHashMap<String, Object> postParams = new LinkedHashMap<String, Object>();
            postParams.put("format", "json");
            postParams.put("summary", status);
            postParams.put("title", "示例游戏");
            postParams.put("url", "http://game.example/");
            postParams.put("comment", "示例游戏");
            postParams.put("site", "example");
            postParams.put("fromurl", "http://game.example/");
            ParseRequest info = new ParseRequest("https://graph.qq.com/share/add_share");
            setPostPublicParam(postParams, userId);
            // The wrapping listener passes the parsed result to ResponseDispatcher instead of
            // calling the caller's listener itself.
            info.configure(17001, new SnsResponseParser(), new Yodo1RequestListener() {
                @Override
                public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                    ResponseDispatcher.dispatch(responseObject, listener);
                }
            });
            info.setPostParams(postParams);
            send(info, false);
        }
    }

    /**
     * First step of an image post: uploads the raw bytes under the field name picture, together
     * with the credentials, as form data.
     */
    private void shareWithImage(final String userId, final String status, byte[] image, final Yodo1RequestListener listener) {
        LinkedHashMap<String, Object> postParams = new LinkedHashMap<String, Object>();
        postParams.put("picture", image);
        setPostPublicParam(postParams, userId);

        ParseRequest info = new ParseRequest("https://graph.qq.com/photo/upload_pic");
        info.setPostFormData(true);
        info.setPostParams(postParams);
        info.configure(17010, new SnsResponseParser(), new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                if (responseObject.isSuccess()) {
                    // On success the parsed object is cast to QzoneImageRes, and only its small
                    // image URL is carried on to the share.
                    QzoneImageRes imageRes = (QzoneImageRes) responseObject.getParseObj();
                    // use handler
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putString("summary", status);
                    b.putString("userId", userId);
                    b.putString("images", imageRes.getSmall_url());
                    msg.setData(b);
                    // The caller's listener travels in msg.obj, so the handler can report the
                    // share's result to it.
                    msg.obj = listener;
                    // The share is posted five seconds after the upload, using the small image
                    // URL. An upload failure is logged and goes to the caller's listener.
                    shareHandler.sendMessageDelayed(msg, 5000);
                } else {
                    Logger.warn("KRSNSAdapterQzone", "uploadPic failed, errorCode = " + responseObject.getErrorCode());
                    ResponseDispatcher.dispatch(responseObject, listener);
                }
            }
        });
        send(info, false);
    }

    /**
     * A Handler built without a Looper binds to the thread that constructs this instance, which is
     * the first getInstance call, so delayed shares run on that thread. That thread must have a
     * Looper, or the Handler constructor throws.
     */
    private Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final Yodo1RequestListener listener = (Yodo1RequestListener) msg.obj;
            Bundle b = msg.getData();
            // Rebuilds the same share as the text-only branch of postStatus, plus images set to
            // the uploaded picture's small URL. Summary, userId and images are read back from the
            // Bundle filled in by shareWithImage.
            LinkedHashMap<String, Object> postParams = new LinkedHashMap<String, Object>();
            postParams.put("format", "json");
            postParams.put("summary", b.getString("summary"));
            postParams.put("title", "示例游戏");
            postParams.put("url", "http://game.example/");
            postParams.put("comment", "示例游戏");
            postParams.put("site", "example");
            postParams.put("fromurl", "http://game.example/");
            postParams.put("images", b.getString("images"));
            ParseRequest info = new ParseRequest("https://graph.qq.com/share/add_share");
            setPostPublicParam(postParams, b.getString("userId"));
            info.configure(17001, new SnsResponseParser(), new Yodo1RequestListener() {
                @Override
                public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                    ResponseDispatcher.dispatch(responseObject, listener);
                }
            });
            info.setPostParams(postParams);
            send(info, false);
        }
    };

    /**
     * 用户信息
     */
    @Override
    public void requestUserInfoForUser(final String userId, final Yodo1RequestListener listener) {
        // Sends format and the public credentials as query parameters.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("format", "json");
        ParseRequest info = new ParseRequest("https://graph.qq.com/user/get_user_info");
        setGetPublicParam(params, userId);
        info.configure(17002, new SnsResponseParser(), new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                // On success, the parsed KRSNSUser gets the requested userId set and is serialized
                // with Gson into a new successful response, so the listener sees the user as JSON.
                // A JSON error is only logged, and the response is dispatched without setResponse
                // having run.
                if (responseObject.isSuccess()) {
                    KRSNSUser user = (KRSNSUser) responseObject.getParseObj();
                    user.setUserId(userId);
                    Yodo1SDKResponse res = new Yodo1SDKResponse(10002, true);
                    res.setSuccess(true);
                    res.setDataParse(new SnsResponseParser());
                    try {
                        res.setResponse(new JSONObject(new Gson().toJson(user)));
                    } catch (JSONException e) {
                        Logger.error("KRSNSAdapterQzone", "requestUserInfoForUser failed", e);
                    }
                    ResponseDispatcher.dispatch(res, listener);
                } else {
                    Logger.warn("KRSNSAdapterQzone", "requestUserInfoForUser failed, errorCode = " + responseObject.getErrorCode());
                    ResponseDispatcher.dispatch(responseObject, listener);
                }
            }
        });
        info.setQueryParams(params);
        send(info, false);
    }

    /**
     * This and each friend, follower and friendship override after it has an empty body: nothing
     * is sent and the listener is never called.
     */
    @Override
    public void requestFriendsForUser(String userId,
                                      int cursor, String cursorStr, int count, final Yodo1RequestListener listener) {
    }

    @Override
    public void requestFriendsIdsForUser(String userId,
                                         int cursor, String cursorStr, int count, final Yodo1RequestListener listener) {
    }

    @Override
    public void requestMutualFriendsForUser(String userId, int cursor,
                                            String cursorStr, int count, final Yodo1RequestListener listener) {
    }

    @Override
    public void requestAllMutualFriendsForUser(String userId, final Yodo1RequestListener listener) {
    }

    @Override
    public void requestAllMutualFriendsIdsForUser(String userId,
                                                  final Yodo1RequestListener listener) {
    }

    @Override
    public void requestFollowersForUser(String userId,
                                        int cursor, String cursorStr, int count, final Yodo1RequestListener listener) {
    }

    @Override
    public void requestFollowersIdsForUser(String userId,
                                           int cursor, String cursorStr, int count, final Yodo1RequestListener listener) {
    }

    @Override
    public void requestMutualFriendsIdsForUser(String userId,
                                               int cursor, String cursorStr, int count, final Yodo1RequestListener listener) {

    }

    @Override
    public void createFriendshipsWithUser(String userId, String friendId, final Yodo1RequestListener listener) {
    }

    /**
     * Final login step: asks oauth2.0/me which openid owns the token, then saves the token under
     * that openid as the tencent_qzone account. The token is sent as a query parameter.
     */
    private void fetchOpenId(String token, final Yodo1RequestListener listener) {
        final String fToken = token;
        LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
        postParams.put("access_token", token);
        ParseRequest info = new ParseRequest("https://graph.qq.com/oauth2.0/me");
        info.configure(17012, new SnsResponseParser(), new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                // All result handling moves to the main thread, so this listener is always called
                // there.
                YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                    @Override
                    public void onMessage(Message msg) {
                        // Takes everything after "openid":" up to the next quote. An answer that
                        // holds no openid (a failed look-up or token exchange) goes to the listener
                        // as a failure.
                        String regEx = ".+\"openid\":\"([^\"]*)";
                        // 编译正则表达式
                        String s = responseObject.getMessage();
                        Pattern pat = Pattern.compile(regEx);
                        // For a message such as callback( {"client_id":"9","openid":"AB12"} );
                        // group 1 is AB12. Because .+ is greedy, the last openid wins when the key
                        // appears twice. The pattern also needs at least one character before the
                        // key.
                        Matcher mat = pat.matcher(s);
                        if (!mat.find()) {
                            responseObject.setSuccess(false);
                            listener.onYodo1RequestComplete(responseObject);
                            return;
                        }
                        // The refresh token and token secret are stored empty. The account is
                        // saved before the listener is told, so a listener that reads the account
                        // back finds it.
                        SnsAccount account = new SnsAccount();
                        account.setAccessToken(fToken);
                        account.setSnsId("tencent_qzone");
                        account.setUserId(mat.group(1));
                        account.setAccessTokenSecret("");
                        account.setRefreshToken("");
                        saveAccount(account, "tencent_qzone");
                        // The listener receives the saved account as JSON in a new successful
                        // response. A JSON error is only logged.
                        Yodo1SDKResponse res = new Yodo1SDKResponse(10001, true);
                        res.setDataParse(new SnsResponseParser());
                        res.setSuccess(true);
                        try {
                            res.setResponse(new JSONObject(new Gson().toJson(account)));
                        } catch (JSONException e) {
                            Logger.error("KRSNSAdapterQzone", "netOpenId failed", e);
                        }
                        listener.onYodo1RequestComplete(res);
                    }
                });
            }
        });
        info.setQueryParams(postParams);
        send(info, false);
    }

    @Override
    public void netAccessToken(Uri uri, final Yodo1RequestListener listener) {
        // A missing or empty code fails at once, and the listener is called on the calling thread,
        // not posted to the main thread.
        String code = uri.getQueryParameter("code");
        if (code == null || "".equals(code)) {
            Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
            res.setSuccess(false);
            listener.onYodo1RequestComplete(res);
        } else {
            // Exchanges the code for a token by sending the code, app key, app secret, the same
            // redirect URI used in authorize, and grant_type authorization_code, all as query
            // parameters.
            LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
            postParams.put("code", code);
            ThirdPartyKey appKey = ThirdPartyKeysManager.getInstance().getKey("tencent_qzone");
            postParams.put("client_id", appKey.getAppKey());
            postParams.put("client_secret", appKey.getAppSecret());
            postParams.put("redirect_uri", appKey.getCallbackUrl());
            postParams.put("grant_type", "authorization_code");
            ParseRequest info = new ParseRequest("https://graph.z.qq.com/moc2/token");
            info.configure(17011, new SnsResponseParser(), new Yodo1RequestListener() {
                @Override
                public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                    // the token response is a query string; a dummy base lets Uri parse it
                    Uri uriBack = Uri.parse("http://api.example?" + responseObject.getMessage());
                    // For a message access_token=T1&expires_in=60, the parsed URI yields T1, which
                    // fetchOpenId then resolves to an openid.
                    fetchOpenId(uriBack.getQueryParameter("access_token"), listener);
                }
            });
            info.setQueryParams(postParams);
            send(info, false);
        }
    }
}
