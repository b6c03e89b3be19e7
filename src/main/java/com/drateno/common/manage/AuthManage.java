/*
 * Obtains and holds an access token for SDK requests through one lazily created singleton that
 * registers itself with the SDK manager when built. The constructor first tries to restore a saved
 * token from shared preferences, decrypting it with the device signature. authenticate() goes to
 * the network only when no token is held, and parses a successful response into the same field.
 * destroy() drops only the static instance, so the next getInstance() builds a new one and reloads
 * the saved token.
 */
package com.drateno.common.manage;

import android.content.Context;
import android.os.Build;

import com.share.date.KeyCodec;
import com.share.date.TokenCipher;
import com.drateno.common.request.AuthorizeRequest;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.util.Logger;
import com.drateno.util.SharedPrefsHelper;
import com.drateno.util.SysUtils;

import org.json.JSONObject;

/**
 * 进行授权登录，以获得accessToken
 */
public class AuthManage implements DestroyableManage {
    private static AuthManage instance;
    private static String deviceCode;
    private String accessToken;
    private final static String[] authPaths = {"api.auth"};
    /**
     * Field initializers run before the constructor body, so the SDK manager must already hold its
     * context when getInstance() is first called; loadToken() reads preferences through it.
     */
    private Context context = YoSDKManage.getInstance().getContext();

    private AuthManage() {

        YoSDKManage.getInstance().addManage(AuthManage.class.getName(), this);
        loadToken();
    }


    public static AuthManage getInstance() {
        if (instance == null) {
            instance = new AuthManage();
        }

        return instance;
    }

    /**
     * 解析token信息
     */
    private void parseToken(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // getString throws when "access_token" is missing; the exception is caught and logged,
            // and accessToken keeps its previous value (null on a first load).
            accessToken = json.getString("access_token");
        } catch (Exception e1) {
            Logger.error("YoAuthManager", "parseToken failed", e1);
        }
    }

    /**
     * 获取设备code
     */
    public static final String getDeviceCode() {
        if (deviceCode == null) {
            // One digit per Build field, each the field's string length mod 10, appended to the
            // literal prefix, giving 15 characters; e.g. a MODEL of length 12 adds the digit 2.
            // Held in a static, so it is built once per process and kept across destroy().
            deviceCode = "35"
                    + (Build.BOARD.length() % 10)
                    + (Build.BRAND.length() % 10)
                    + (Build.CPU_ABI.length() % 10)
                    + (Build.DEVICE.length() % 10)
                    + (Build.DISPLAY.length() % 10)
                    + (Build.HOST.length() % 10)
                    + (Build.ID.length() % 10)
                    + (Build.MANUFACTURER.length() % 10)
                    + (Build.MODEL.length() % 10)
                    + (Build.PRODUCT.length() % 10)
                    + (Build.TAGS.length() % 10)
                    + (Build.TYPE.length() % 10)
                    + (Build.USER.length() % 10);

        }
        return deviceCode;
    }

    /**
     * 获取 access token
     */
    public String getAccessToken() {
        return accessToken;
    }


    public void authenticate(final Yodo1RequestListener listener) {
        // Any held token, restored or fetched earlier, skips the network; nothing here checks
        // expiry.
        boolean needNetAuth = accessToken == null;
        if (needNetAuth) {
            AuthorizeRequest requestAuth = new AuthorizeRequest();
            requestAuth.requestAuthorize(new Yodo1RequestListener() {
                @Override
                public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                    if (responseObject.isSuccess()) {
                        // On failure the token stays null, so the next authenticate() call asks
                        // the network again.
                        parseTokenJson(responseObject.getResponse());
                    } else {
                        Logger.error("YoAuthManager", "netAuthCheck failed, errorCode = " + responseObject.getErrorCode());
                    }
                    // The caller always gets the raw response, after the token field has been
                    // updated on success.
                    if (listener != null) {
                        listener.onYodo1RequestComplete(responseObject);
                    }
                }
            });
        } else if (listener != null) {
            // With a token already present the caller gets a locally built response with code 9101
            // and the success flag set, so it follows the same success path as after a fetch.
            Yodo1SDKResponse responseObject = new Yodo1SDKResponse(9101, true);
            listener.onYodo1RequestComplete(responseObject);
        }
    }

    @Override
    public void destroy() {
        instance = null;
    }

    private void parseTokenJson(JSONObject json) {
        String accessJson = json.toString();
        parseToken(accessJson);
    }


    private void loadToken() {
        // The preference key is the app key passed through KeyCodec; a missing entry gives null
        // and nothing is loaded.
        String appKeyB64 = KeyCodec.encode(YoSDKManage.getInstance().getAppKey().getBytes());
        String encryptText = SharedPrefsHelper.getStringWithDefault(context, "yodo1auth", appKeyB64, null);

        /**
         * decrypt token
         */
        if (encryptText != null) {
            try {
                // Any exception from decryption or parsing is logged below and leaves accessToken
                // null, which makes authenticate() fetch a new token.
                String token = TokenCipher.decrypt(SysUtils.getDeviceSignature(), encryptText);
                Logger.debug("YoAuthManager", "saved token loaded");

                parseToken(token);

            } catch (Exception e) {
                Logger.error("YoAuthManager", "loadYodo1AccessToken failed", e);
            }
        }
    }

}
