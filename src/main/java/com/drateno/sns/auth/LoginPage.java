/*
 * Trades an authorization code for an access token: login builds the token URL from the code, app
 * key and secret, cancels any exchange still running and starts a new HttpTask, whose callback
 * hands the parsed TokenInfo to the listener and clears the shared task. The static method is
 * synchronized so concurrent calls cannot interleave their replacement of that task.
 */
package com.drateno.sns.auth;

import android.content.Context;

/**
 * Exchanges a 360 authorization code for a token.
 */
public class LoginPage {

    /**
     * Only one exchange is kept; starting a new one cancels the earlier one.
     */
    private static HttpTask currentTask;

    public static synchronized void login(Context context, String code, String appKey, String appSecret, final TokenCallback listener) {
        String uri = "https://openapi.360.cn/oauth2/access_token?grant_type=authorization_code&code=" + code + "&client_id=" + appKey + "&client_secret=" + appSecret + "&redirect_uri=oob";

        if (currentTask != null) {
            currentTask.cancel(true);
        }
        currentTask = new HttpTask(context);
        currentTask.start(new FetchCallback() {
            @Override
            public void onSuccess(String result) {
                listener.onResult(TokenInfo.parse(result));
                currentTask = null;
            }

            @Override
            public void onFailure() {
                // Failure reaches the listener as a null result; there is no separate error
                // callback.
                listener.onResult(null);
                currentTask = null;
            }
        }, uri);
    }

}
