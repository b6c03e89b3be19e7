/*
 * Holds the four fields of a token response that parse reads from a JSON string and fills in
 * through the setters. Only the access token has a getter.
 */
package com.drateno.sns.auth;

import android.text.TextUtils;

import com.drateno.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenInfo {
    private String accessToken;
    private Long expiresIn;
    private String scope;
    private String refreshToken;

    /**
     * Returns null when param is null or empty, is not valid JSON, or lacks any of access_token,
     * expires_in, scope and refresh_token, because getString and getLong throw JSONException on a
     * missing key. The object is built only after all four reads succeed, so a partly filled
     * TokenInfo is never returned.
     */
    public static TokenInfo parse(String param) {
        TokenInfo tokenInfo = null;
        if (!TextUtils.isEmpty(param)) {
            try {
                JSONObject jsonObj = new JSONObject(param);
                String token = jsonObj.getString("access_token");
                Long expiresIn = jsonObj.getLong("expires_in");
                String scope = jsonObj.getString("scope");
                String refreshToken = jsonObj.getString("refresh_token");
                tokenInfo = new TokenInfo();
                tokenInfo.setAccessToken(token);
                tokenInfo.setExpiresIn(expiresIn);
                tokenInfo.setScope(scope);
                tokenInfo.setRefreshToken(refreshToken);
            } catch (JSONException e) {
                Logger.error("TokenInfo", "parseJson failed", e);
            }
        }
        return tokenInfo;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
