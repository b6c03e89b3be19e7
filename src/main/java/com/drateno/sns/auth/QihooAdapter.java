/*
 * Signs a user in through the 360 game SDK and keeps the result as a stored SnsAccount. authorize
 * first requires an app key and secret. It then launches the SDK's ContainerActivity with a login
 * intent and reads an authorization code from the JSON that comes back. The code, key and secret
 * go to LoginPage.login, and the resulting access token goes to UserInfoFetcher; the returned user
 * id is saved. Each failing step ends in an unsuccessful response to the listener. The static mode
 * decides whether key and secret come from the manifest or from ThirdPartyKeysManager.
 * netAccessToken and requestOpenId form a separate QQ OAuth chain that saves an account under
 * "tencent_qzone".
 */
package com.drateno.sns.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.qihoo.gamecenter.sdk.buildin.Matrix;
import com.qihoo.gamecenter.sdk.buildin.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.protocols.IDispatcherCallback;
import com.drateno.common.keys.ThirdPartyKey;
import com.drateno.common.keys.ThirdPartyKeysManager;
import com.drateno.request.ParseRequest;
import com.drateno.sdk.MessageCallback;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sns.KRSNSUser;
import com.drateno.sns.SnsAccount;
import com.drateno.sns.SnsPlatform;
import com.drateno.sns.SnsResponseParser;
import com.drateno.util.Logger;
import com.drateno.widget.CustomToast;

import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * You need to specify this in your AndroidManifest.xml:
 * 
 * <pre>
 *   &lt;meta-data android:name="QIHOO_SDK_APPSECRET" android:value="360_appsecret" /&gt;
 * </pre>
 * 
 */
public class QihooAdapter extends SnsPlatform {

    private static QihooAdapter instance;

    /*
     * AuthSource define the mode of reading 360 AppKey & AppSecret
     */
    private static enum AuthSource {
        /**
         * Manifest reads the key through Matrix and the secret from application meta-data; Online
         * reads both from the ThirdPartyKey stored under "qihoo360".
         */
        Manifest, Online;
    };

    /**
     * getAppKey and getAppSecret read this on every call, so both values come from the same source
     * as long as it is unchanged; it defaults to Manifest.
     */
    private static AuthSource mode = AuthSource.Manifest;

    private IDispatcherCallback loginCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            if (data != null) {
                parseAuthCode(data);
            }
        }
    };

    private IDispatcherCallback authCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            if (data != null) {
                parseAuthCode(data);
            }
        }
    };

    /**
     * Starts as whatever SnsPlatform.account returns for "qihoo360", and is replaced by a freshly
     * built account after each successful authorize.
     */
    private SnsAccount currentAccount;

    /**
     * Sent as the OAuth 2.0 response_type, the value that asks for an authorization code;
     * parseAuthCode later reads that code from data.code.
     */
    private static final String RESPONSE_TYPE_CODE = "code";

    /**
     * Returns null when nothing is found, for example in Online mode with no stored "qihoo360"
     * key; authorize treats null as missing configuration and stops with a toast.
     */
    public static String getAppKey() {
        String appKey = null;
        if (mode == AuthSource.Manifest) {
            Context context = YoSDKManage.getInstance().getContext();
            appKey = Matrix.getAppKey(context);
        } else if (mode == AuthSource.Online) {
            ThirdPartyKey model = ThirdPartyKeysManager.getInstance().getKey("qihoo360");
            if (model != null) {
                appKey = model.getAppKey();
            }
        }
        return appKey;
    }

    /**
     * Returns null on any of three paths: the package lookup fails (logged below), the meta-data
     * has no QIHOO_SDK_APPSECRET entry, or Online mode has no stored key.
     */
    public static String getAppSecret() {
        String appSecret = null;
        if (mode == AuthSource.Manifest) {
            Context context = YoSDKManage.getInstance().getContext();
            try {
                // Without GET_META_DATA, metaData would be null. If the application has no
                // meta-data at all, metaData is still null and the secret stays null.
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                appSecret = appInfo.metaData != null ? (String) appInfo.metaData.get("QIHOO_SDK_APPSECRET") : null;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("KRSNSAdapterQihoo360", "getAppSecret failed", e);
            }
        } else if (mode == AuthSource.Online) {
            ThirdPartyKey model = ThirdPartyKeysManager.getInstance().getKey("qihoo360");
            if (model != null) {
                appSecret = model.getAppSecret();
            }
        }
        return appSecret;
    }

    /**
     * Builds the extras passed to ContainerActivity. The SDK context is cast to Activity, so this
     * needs an Activity context or the cast throws ClassCastException.
     */
    private Intent buildLoginIntent(boolean screenOrientationLandscape, boolean transparentBg, String payload, boolean showCloseIcon) {
        Activity activity = (Activity) YoSDKManage.getInstance().getContext();

        Intent intent = new Intent(activity, ContainerActivity.class);

        intent.putExtra("screen_orientation", screenOrientationLandscape);
        intent.putExtra("login_bg_transparent", transparentBg);
        intent.putExtra("login_show_close_icon", showCloseIcon);

        /* OAuth2.0标准协议参数，请保持原样传递。BEGIN */
        if (!TextUtils.isEmpty(payload)) {
            // Only a non-empty payload becomes client_id; authorize passes "", so its login intent
            // carries no client_id.
            intent.putExtra("client_id", payload);
        }
        intent.putExtra("response_type", RESPONSE_TYPE_CODE);
        /* OAuth2.0标准协议参数，请保持原样传递。END */

        /* 必传参数，IMEI。BEGIN */
        String imei = getImei();
        intent.putExtra("app_imei", imei);
        /* 必传参数，IMEI。END */

        intent.putExtra("insdk_version", Matrix.getVersion(activity));
        intent.putExtra("app_version", Matrix.getAppVersionName(activity));
        intent.putExtra("app_key", getAppKey());
        intent.putExtra("app_channel", Matrix.getChannel());
        intent.putExtra("function_code", 14);
        intent.putExtra("login_from", "kryptanium");

        return intent;
    }

    /**
     * Private, so instances come only from getInstance; currentAccount is loaded through
     * SnsPlatform.account with "qihoo360".
     */
    private QihooAdapter() {
        this.currentAccount = account("qihoo360");
    }

    /**
     * Example: {"errno":0,"data":{"code":"ab12"}} returns "ab12", while {"errno":5} returns null.
     * Text that is not JSON is logged and also returns null. optInt makes a missing errno count as
     * 0, and optString turns a missing code into "" rather than null.
     */
    private String parseAuthCode(String data) {
        String authorizationCode = null;
        if (data != null && !TextUtils.isEmpty(data)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(data);
                int errorCode = jsonObject.optInt("errno");
                if (errorCode == 0) {
                    JSONObject codeData = jsonObject.optJSONObject("data");
                    authorizationCode = codeData.optString("code");
                }
            } catch (JSONException e) {
                Logger.error("KRSNSAdapterQihoo360", "parseAuthorizationCode failed", e);
            }
        }
        return authorizationCode;
    }

    /**
     * 获取手机的IMEI字符，用来标示设备
     */
    private String getImei() {
        Context context = YoSDKManage.getInstance().getContext();
        // "phone" is the value of Context.TELEPHONY_SERVICE, which is why the result can be cast
        // to TelephonyManager.
        return ((TelephonyManager) context.getSystemService("phone")).getDeviceId();
    }

    public static final QihooAdapter getInstance() {
        if (instance == null) {
            instance = new QihooAdapter();
        }
        return instance;
    }

    /**
     * Builds a type-0 response marked unsuccessful and hands it to YoSDKManage.runOnMainThread
     * instead of calling the listener on the current thread. Every failure branch of authorize
     * ends here, as do requestOpenId's no-match case and a missing account in
     * requestUserInfoForUser.
     */
    private void notifyFailure(final Yodo1RequestListener listener) {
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
     * Key and secret are checked before any UI opens. A misconfigured app therefore shows a toast
     * and fails without ever launching the login activity.
     */
    @Override
    public void authorize(final Yodo1RequestListener listener) {

        final Context context = YoSDKManage.getInstance().getContext();
        final String appKey = getAppKey();
        if (appKey == null) {
            CustomToast.makeText(context, "360 AppKey Not Found", Toast.LENGTH_SHORT).show();
            notifyFailure(listener);
            return;
        }

        final String appSecret = getAppSecret();
        if (appSecret == null) {
            CustomToast.makeText(context, "360 AppSecret Not Found", Toast.LENGTH_SHORT).show();
            notifyFailure(listener);
            return;
        }

        // Any orientation other than landscape, including undefined, is sent as false in the
        // screen_orientation extra.
        boolean landscape = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        final Intent intent = buildLoginIntent(landscape, false, "", true);

        final Activity activity = (Activity) context;

        Logger.debug("KRSNSAdapterQihoo360", "360-Authorize...");
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Matrix.invokeActivity returns its result string through this callback.
                // Everything after the login, including the token and user lookups, runs from
                // here.
                Matrix.invokeActivity(activity, intent, new IDispatcherCallback() {

                    @Override
                    public void onFinished(String s) {
                        // A null or empty result, a non-zero errno or unparsable JSON all give
                        // null here and end the flow with a failure.
                        String authorizationCode = parseAuthCode(s);
                        if (authorizationCode == null) {
                            notifyFailure(listener);
                            return;
                        }

                        // appKey and appSecret were captured as finals before the UI opened, so
                        // this step uses the same values that were checked above.
                        LoginPage.login(context, authorizationCode, appKey, appSecret, new TokenCallback() {
                            @Override
                            public void onResult(TokenInfo tokenInfo) {
                                Boolean failure = new Boolean(false);
                                // A null TokenInfo and a TokenInfo without an access token both
                                // end in failure before any user lookup is made.
                                if (tokenInfo == null) {
                                    notifyFailure(listener);
                                    return;
                                }

                                final String accessToken = tokenInfo.getAccessToken();
                                if (accessToken == null) {
                                    notifyFailure(listener);
                                    return;
                                }

                                UserInfoFetcher.fetchUserInfo(context, accessToken, appKey, new UserInfoCallback() {

                                    @Override
                                    public void onUserInfo(UserInfo userInfo) {
                                        if (userInfo != null) {
                                            // The new account replaces currentAccount and carries
                                            // only token, sns id and user id. saveAccount is
                                            // called before the success response is posted.
                                            currentAccount = new SnsAccount();
                                            currentAccount.setAccessToken(accessToken);
                                            currentAccount.setSnsId("qihoo360");
                                            currentAccount.setUserId(userInfo.getUserId());
                                            saveAccount(currentAccount, "qihoo360");

                                            final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
                                            res.setSuccess(true);
                                            SnsResponseParser snsDataParse = new SnsResponseParser();
                                            snsDataParse.setResult(currentAccount);
                                            res.setDataParse(snsDataParse);
                                            // If the account JSON cannot be parsed, the error is
                                            // only logged; the response still goes out as a
                                            // success, just without a raw JSON body.
                                            try {
                                                JSONObject resJSONObject = new JSONObject(currentAccount.toJsonString());
                                                res.setResponse(resJSONObject);
                                            } catch (JSONException e) {
                                                Logger.error("KRSNSAdapterQihoo360", "authorize failed", e);
                                            }
                                            YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {

                                                @Override
                                                public void onMessage(Message msg) {
                                                    listener.onYodo1RequestComplete(res);
                                                }

                                            });

                                        } else {
                                            notifyFailure(listener);
                                        }

                                    }
                                });

                            }
                        });

                        return;
                    }

                });
            }
        });
    }

    @Override
    public void postStatus(String userId, String status, byte[] image, Location location, Yodo1RequestListener listener) {

    }

    /**
     * Fetches the user with the token stored for userId; without one the listener gets a failure.
     */
    @Override
    public void requestUserInfoForUser(String userId, final Yodo1RequestListener listener) {

        // Looks up the stored account for this user id; without one, the listener gets the
        // notifyFailure response and no request is made.
        final SnsAccount account = account(userId, "qihoo360");
        if (account != null) {
            final Context context = YoSDKManage.getInstance().getContext();
            final String appKey = getAppKey();
            UserInfoCallback userCallback = new UserInfoCallback() {

                @Override
                public void onUserInfo(UserInfo userInfo) {
                    if (userInfo != null) {
                        KRSNSUser user = userInfo.getSnsUser();

                        final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
                        res.setSuccess(true);
                        SnsResponseParser snsDataParse = new SnsResponseParser();
                        snsDataParse.setResult(user);
                        res.setDataParse(snsDataParse);
                        try {
                            JSONObject resJSONObject = new JSONObject(user.JSONRepresentation());
                            res.setResponse(resJSONObject);
                        } catch (JSONException e) {
                            Logger.error("KRSNSAdapterQihoo360", "requestUserInfoForUser failed", e);
                        }

                        YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {

                            @Override
                            public void onMessage(Message msg) {
                                listener.onYodo1RequestComplete(res);
                            }

                        });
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
            };

            // Uses the stored access token as saved. Starting this fetch cancels any other fetch
            // still pending in UserInfoFetcher.
            UserInfoFetcher.fetchUserInfo(context, account.getAccessToken(), appKey, userCallback);
        } else {
            notifyFailure(listener);
        }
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

    /**
     * Reads the openid from the raw response text using a regex rather than JSON. If there is no
     * match, the listener gets a failure.
     */
    private void requestOpenId(final String token, final Yodo1RequestListener listener) {

        LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
        postParams.put("access_token", token);

        ParseRequest info = new ParseRequest("https://graph.qq.com/oauth2.0/me");
        // Request type 17012 with a plain SnsResponseParser; the listener below reads the raw
        // message text instead of parsed data.
        info.configure(17012, new SnsResponseParser(), new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                // The greedy .+ makes the match take the last "openid" in the text. Example:
                // {"client_id":"k1","openid":"u7"} gives group(1) = "u7". Text with no openid does
                // not match. Text that starts with "openid" does not match either, since .+ needs
                // at least one character before it.
                String regEx = ".+\"openid\":\"([^\"]*)";

                String s = responseObject.getMessage();

                // 编译正则表达式
                Pattern pattern = Pattern.compile(regEx);
                Matcher matcher = pattern.matcher(s);

                if (!matcher.find()) {
                    notifyFailure(listener);
                    return;
                }

                // Only the token and openid are set; secret and refresh token are stored as empty
                // strings, and the account is saved under "tencent_qzone" rather than "qihoo360".
                SnsAccount account = new SnsAccount();
                account.setAccessToken(token);
                account.setSnsId("tencent_qzone");
                account.setUserId(matcher.group(1));
                account.setAccessTokenSecret("");
                account.setRefreshToken("");
                saveAccount(account, "tencent_qzone");

                // Unlike the other success paths in this class, this response has type 10001 and
                // is serialized with Gson. It also reaches the listener directly on the request
                // callback's thread instead of through runOnMainThread.
                final Yodo1SDKResponse response = new Yodo1SDKResponse(10001, true);
                response.setDataParse(new SnsResponseParser());
                response.setSuccess(true);
                try {
                    response.setResponse(new JSONObject(new Gson().toJson(account)));
                } catch (JSONException e) {
                    Logger.error("KRSNSAdapterQihoo360", "netOpenId failed", e);
                }

                listener.onYodo1RequestComplete(response);

            }

        });
        info.setQueryParams(postParams);

        send(info, false);
    }

    /**
     * 处理腾讯回调
     */
    @Override
    public void netAccessToken(Uri uri, final Yodo1RequestListener listener) {
        // A missing or empty code fails at once with a type-0 response. The listener is called
        // directly on the caller's thread and no request is sent.
        String code = uri.getQueryParameter("code");
        if (code == null || "".equals(code)) {
            final Yodo1SDKResponse latestResponse = new Yodo1SDKResponse(0, true);
            latestResponse.setSuccess(false);
            listener.onYodo1RequestComplete(latestResponse);
            return;
        }

        LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
        postParams.put("code", code);
        // Client id, secret and redirect URI all come from the stored "tencent_qzone" key, not
        // from the 360 configuration.
        ThirdPartyKey thirdPartyKey = ThirdPartyKeysManager.getInstance().getKey("tencent_qzone");
        postParams.put("client_id", thirdPartyKey.getAppKey());
        postParams.put("client_secret", thirdPartyKey.getAppSecret());
        postParams.put("redirect_uri", thirdPartyKey.getCallbackUrl());
        postParams.put("grant_type", "authorization_code");

        // Request type 17011. Its response is handed on to requestOpenId, so the caller receives a
        // single final result from the two-step chain.
        ParseRequest info = new ParseRequest("https://graph.z.qq.com/moc2/token");
        info.configure(17011, new SnsResponseParser(), new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                String s = responseObject.getMessage();

                // The reply is treated as form-encoded text, so prefixing a placeholder URL and
                // "?" lets Uri.getQueryParameter parse it. Example: s =
                // "access_token=T9&expires_in=7776000" gives token "T9"; without access_token, the
                // token is null.
                Uri tempUri = Uri.parse("http://api.sample.example?" + s);
                String token = tempUri.getQueryParameter("access_token");

                requestOpenId(token, listener);

            }

        });
        info.setQueryParams(postParams);

        send(info, false);
    }

}
