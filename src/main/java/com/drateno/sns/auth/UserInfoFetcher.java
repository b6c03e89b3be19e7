/*
 * Requests the current user's profile from the 360 open API using the given token and app key. The
 * reply is parsed with UserInfo.parse, and the result, or null on failure, is passed to the
 * callback. Only one fetch is tracked at a time: starting another calls cancel(true) on the task
 * still pending.
 */
package com.drateno.sns.auth;

import android.content.Context;

/**
 * default userInfo getter
 * 
 */
public class UserInfoFetcher {

    private static HttpTask currentTask;

    public static synchronized void fetchUserInfo(Context context, String token, String appKey, final UserInfoCallback listener) {
        String uri = "https://openapi.360.cn/user/me.json?access_token=" + token + "&appkey=" + appKey + "&fields=id,name,avatar,sex,area,nick";

        if (currentTask != null) {
            currentTask.cancel(true);
        }
        currentTask = new HttpTask(context);
        currentTask.start(new FetchCallback() {
            @Override
            public void onSuccess(String result) {
                UserInfo info = UserInfo.parse(result);
                listener.onUserInfo(info);
                currentTask = null;
            }

            @Override
            public void onFailure() {
                listener.onUserInfo(null);
                currentTask = null;
            }
        }, uri);
    }

}
