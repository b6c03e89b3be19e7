/*
 * Handles the community sign-in paths: SNS authorization, SNS-based login, email login and
 * registration, and filling in a first-time user's profile from SNS data. Each server or SNS
 * request reports through a request listener, and the result is moved onto the activity's UI
 * thread with runOnUiThread before pages, dialogs or callbacks are touched. Email login,
 * registration and successful SNS login responses all pass through handleLoginResponse, which
 * stores the user in UserManager, the same singleton checkLoggedIn queries. A user with no
 * nickname first goes through updateUserFromSns, which chains loadSnsUserInfo and a profile update
 * request. Wait dialogs cover SNS authorization, the SNS profile lookup and the profile update.
 */
package com.drateno.sdk.yoping.ui;

import android.app.Activity;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.share.android.res.ResourceIds;
import com.drateno.image.cache.BitmapCache;
import com.drateno.image.cache.BitmapUtils;
import com.drateno.image.cache.LoadListener;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.Callback;
import com.drateno.sdk.yoping.community2.CommunitySettings;
import com.drateno.sdk.yoping.community2.ResultCallback;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.sns.ShareListener;
import com.drateno.sdk.yoping.sns.SnsTypes;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.SnsRegisterNicknamePage;
import com.drateno.sdk.yoping.page.UserLoginPage;
import com.drateno.sdk.yoping.tools.IconsLoader;
import com.drateno.sns.KRSNSUser;
import com.drateno.sns.SnsAccount;
import com.drateno.sns.SnsManager;
import com.drateno.sns.SnsResponseParser;
import com.drateno.util.Logger;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录流程
 */
public class LoginFlow {

    /**
     * 检查登录状态。
     *
     * @param parentPage 父页面
     * @return 是否已经登录
     */
    public static boolean checkLoggedIn(CommunityPage parentPage) {
        // Starts as true and only a missing stored user flips it. In that case the login page is
        // pushed as a side effect, so on false the caller only needs to stop its own action.
        boolean loggedIn = true;
        UserModel2 user = UserManager.getInstance().getUser();
        if (user == null) {
            showLoginPage(parentPage);
            loggedIn = false;
        }
        return loggedIn;
    }

    /**
     * 显示登录界面。
     *
     * @param parentPage 父页面
     */
    public static void showLoginPage(CommunityPage parentPage) {
        UserLoginPage page = new UserLoginPage(true);
        parentPage.goToPage(page);
    }

    /**
     * 使用社交账号登录。
     *
     * @param parentPage   父页面
     * @param activity     调用者输出
     * @param ypSnsType    登录社交网络
     * @param listener 登录结果回调
     */
    public static void loginWithSns(final CommunityPage parentPage, final Activity activity, final String
            ypSnsType, final Callback listener) {
        // Authorization runs first, and this listener is only reached when showSnsAuthPage
        // accepted the result: a user id and, unless the type is "baidu", a token.
        showSnsAuthPage(parentPage, activity, ypSnsType, new ShareListener() {

            @Override
            public void onResult(String snsUid, String token) {
                // Mirrors the token rule in showSnsAuthPage: a null token is tolerated only for
                // "baidu", and any other null token reports failure with error code -1.
                if (token == null && !"baidu".equals(ypSnsType)) {
                    Logger.debug("YpLoginDeal", "sns login auth failed");
                    if (listener != null) {
                        listener.onStateChanged(false, -1);
                    }
                } else {
                    // The app id becomes a string by concatenation, so an id of 123 is sent as
                    // "123". Only the SNS uid goes to the server here, not the token.
                    CommunityApi.getInstance().loginWithSns("" + AppInfo.getInstance().getAppId(), ypSnsType, snsUid, new Yodo1RequestListener() {
                        @Override
                        public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                            // The request callback may not run on the UI thread, so the page
                            // navigation and listener calls below are posted to it.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (responseObject.isSuccess()) {
                                        LoginFlow.handleLoginResponse(activity, responseObject, ypSnsType, snsUid, listener);
                                    } else {
                                        // A failed login with a known uid and type leads to
                                        // fetching the SNS profile, so the user can continue on
                                        // the nickname registration page.
                                        if (snsUid != null && ypSnsType != null) {
                                            SnsManager.requestUserInfo(snsUid, ypSnsType,
                                                    new Yodo1RequestListener() {
                                                        @Override
                                                        public void onYodo1RequestComplete(final Yodo1SDKResponse responseObjectUserInfo) {
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (responseObjectUserInfo.isSuccess()) {
                                                                        //Sns功能 执行到这里表示为没有注册过该SNS帐号，够跳转Sns用户登录注册页面
                                                                        SnsRegisterNicknamePage page = new SnsRegisterNicknamePage((KRSNSUser) responseObjectUserInfo.getParseObj(), listener);
                                                                        // The registration page is given the caller's
                                                                        // listener and replaces the current page via the
                                                                        // parent page's navigation.
                                                                        parentPage.goToPage(page);
                                                                    } else {
                                                                        // The SNS profile lookup failed, so the listener
                                                                        // gets failure with an error code and no page is
                                                                        // opened.
                                                                        Logger.error("YpLoginDeal", "userSnsLogin.requestUserInfoForUser failed, errorCode = " + responseObject.getErrorCode());
                                                                        if (listener != null) {
                                                                            listener.onStateChanged(false, responseObject.getErrorCode());
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }, null);
                                        } else {
                                            // Without a uid or type there is nothing to register
                                            // with, so the login failure is reported directly.
                                            Logger.debug("YpLoginDeal", "sns login request failed");
                                            if (listener != null) {
                                                listener.onStateChanged(false, responseObject.getErrorCode());
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * 授权社交网络账号。
     *
     * @param parentPage 父页面
     * @param ypSnsType  社交网络
     * @param listener   结果处理回调
     */
    public static void authorizeSnsAccount(final CommunityPage parentPage, final Activity activity, final String ypSnsType, final
    Yodo1RequestListener listener) {

        // Uses the same authorization step as loginWithSns, but turns the result into a locally
        // built SnsAccount response instead of calling the login API.
        showSnsAuthPage(parentPage, activity, ypSnsType, new ShareListener() {

            @Override
            public void onResult(String snsUid, String token) {
                Yodo1SDKResponse res;
                // A missing uid or token ends here without calling the listener. Unlike
                // loginWithSns, "baidu" gets no exception here.
                if (snsUid == null || token == null) {
                    // 授权失败
                } else {
                    SnsAccount snsAccount = new SnsAccount();
                    snsAccount.setAccessToken(token);
                    snsAccount.setSnsId(ypSnsType);
                    snsAccount.setUserId(snsUid);

                    // Gson skips null fields by default, so setting empty strings keeps these two
                    // keys in the JSON built below.
                    snsAccount.setAccessTokenSecret("");
                    snsAccount.setRefreshToken("");

                    // The response is built in memory with no network call, marked successful and
                    // given SnsResponseParser, so the listener can read it like a server reply.
                    res = new Yodo1SDKResponse(10001, true);
                    res.setDataParse(new SnsResponseParser());
                    res.setSuccess(true);
                    try {
                        // The account is serialized by Gson and re-parsed into a JSONObject, which
                        // is the form setResponse accepts.
                        res.setResponse(new JSONObject(new Gson().toJson
                                (snsAccount)));
                    } catch (JSONException e) {
                        Logger.debug("YpLoginDeal", "userSnsAuth failed", e);
                    }
                    // Runs even if the JSON conversion threw, in which case setResponse was never
                    // called on this response.
                    listener.onYodo1RequestComplete(res);
                }
            }
        });
    }

    /**
     * 使用邮箱登录。
     *
     * @param activity 调用者
     * @param email    邮箱
     * @param password 密码
     * @param listener 登录结果回调
     */
    public static void loginWithEmail(final Activity activity, String email, String password, final
    Callback listener) {
        // Email logins pass null for the SNS type and id into handleLoginResponse, since no SNS
        // account is involved.
        CommunityApi.getInstance().loginWithEmail(email, password, "" + AppInfo.getInstance().getAppId(),
                new Yodo1RequestListener() {
                    @Override
                    public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoginFlow.handleLoginResponse(activity, responseObject, null, null, listener);
                            }
                        });
                    }
                });
    }

    /**
     * Email注册
     *
     * @param activity 调用者
     * @param email    邮箱
     * @param nickname 昵称
     * @param password 密码
     * @param listener 登录结果回调
     */
    public static void registerWithEmail(final Activity activity,
                                         String email, String nickname, String password, final Callback listener) {
        // A registration reply is handled exactly like a login reply, so a successful registration
        // also logs the user in.
        CommunityApi.getInstance().registerAccount("" + AppInfo.getInstance().getAppId(),
                email, nickname, password, new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoginFlow.handleLoginResponse(activity, responseObject, null, null, listener);
                    }
                });
            }
        });
    }

    /**
     * Every caller in this class invokes this on the UI thread. A failure reports the server error
     * code. A success either stores the user directly or, when the nickname is blank, first fills
     * the profile from SNS data.
     */
    public static void handleLoginResponse(Activity activity, Yodo1SDKResponse responseObject, String ypSnsType, String snsId,
                                    final Callback listener) {
        if (responseObject.isSuccess()) {
            // The response's parser is expected to have produced a UserModel2; the cast assumes
            // it.
            final UserModel2 user = (UserModel2) responseObject.getParseObj();
            String nickName = user.getNickName();
            // A nickname that is only whitespace counts as missing: "  " trims to length 0.
            if (nickName == null || nickName.trim().length() == 0) {
                //  说明用户没有昵称，该用户是用SNS绑定的且首次使用，就把SNS的用户名称、头像名、性别填入本应用中
                updateUserFromSns(activity, user, ypSnsType, snsId, new ResultCallback() {
                    @Override
                    public void onResult(boolean isSuccess, int errorCode, Object object) {
                        if (listener != null) {
                            // The error code is always -1 on this path. Only the update's success
                            // flag is passed on, and the user is stored only if that update
                            // succeeded.
                            listener.onStateChanged(isSuccess, -1);
                        }
                    }
                });

            } else {
                Logger.debug("YpLoginDeal", "login success");

                // Both community settings are switched on at every login whose user already has a
                // nickname.
                CommunitySettings.getInstance().setAlwaysSendToSns(true);
                CommunitySettings.getInstance().setAlwaysSendMessage(true);

                // From here on, checkLoggedIn's getUser lookup in UserManager treats the session
                // as logged in.
                UserManager.getInstance().setLoginUser(user);
                if (listener != null) {
                    // Every success report in this class uses -1 as its error code.
                    listener.onStateChanged(true, -1);
                }
            }
        } else {
            Logger.debug("YpLoginDeal", "login request failed");
            if (listener != null) {
                listener.onStateChanged(false, responseObject.getErrorCode());
            }
        }
    }

    /**
     * Shows a wait dialog, authorizes with the normalized SNS type and calls the listener only for
     * an accepted result. Failed requests and rejected results show a toast instead.
     */
    public static void showSnsAuthPage(final CommunityPage parentPage, final Activity mActivity, final String ypSnsType, final ShareListener listener) {
        // The dialog is created before the asynchronous call so the callback can close it.
        final WaitDialog dialog = new WaitDialog();
        dialog.showInCommunity();
        SnsManager.authorize(SnsTypes.normalizeSnsType(ypSnsType), new Yodo1RequestListener() {

            @Override
            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The dialog is dismissed first, so it closes on success and failure
                        // alike.
                        dialog.dismiss();
                        if (responseObject.isSuccess()) {
                            SnsAccount response = (SnsAccount) responseObject.getParseObj();
                            // The second test lets a null token through only for "baidu", as
                            // loginWithSns does; failures only show
                            // a toast and the listener is never called.
                            if (response.getUserId() == null
                                    || (response.getAccessToken() == null && !
                                    "baidu".equals(ypSnsType))) {
                                Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId
                                        (mActivity, "drateno_kt_sns_auth_failed")));

                            } else {
                                // For "baidu" the token passed on may be null.
                                listener.onResult(response.getUserId(), response.getAccessToken());
                            }
                        } else {
                            // The request itself failed: the failure is logged with its error code
                            // and the listener is not called.
                            Logger.error("YpLoginDeal", "showSnsAuthPage failed, errorCode = " + responseObject
                                    .getErrorCode());
                            Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId
                                    (mActivity, "drateno_kt_sns_auth_failed")));
                        }
                    }
                });

            }
        });

    }

    /**
     * 用 SNS 账号的昵称、头像、性别更新社区用户资料。
     */
    public static void updateUserFromSns(final Activity activity, final UserModel2 user, String snsType, String snsId, final
    ResultCallback listener) {
        // loadSnsUserInfo shows its own wait dialog, and this method opens a second one only for
        // the update request.
        loadSnsUserInfo(activity, snsType, snsId, new SnsUserCallback() {

            @Override
            public void onSnsUserLoaded(KRSNSUser snsUser, Bitmap head) {
                // A null SNS user means the profile lookup failed. The failure is reported with
                // error code 0 and no update is sent.
                if (snsUser == null) {
                    if (listener != null) {
                        listener.onResult(false, 0, null);
                    }
                    return;
                }
                // LinkedHashMap keeps the parameters in the order they are put below.
                LinkedHashMap<String, Object> updateParams = new LinkedHashMap<String, Object>();
                if (head != null) {
                    // The avatar is sent only when a bitmap was loaded, encoded by BitmapUtils
                    // under "head_url".
                    updateParams.put("head_url", BitmapUtils.encodeBitmap(head));
                }
                // Gender is sent as its enum ordinal, so the first constant is sent as 0, the
                // second as 1.
                updateParams.put("gender", snsUser.getGender().ordinal());
                updateParams.put("nickname", snsUser.getScreenName());
                // The SNS id is stored under a key derived from the SNS type by
                // normalizeSnsTypeChecked.
                updateParams.put(SnsTypes.normalizeSnsTypeChecked(snsType), snsId);

                final WaitDialog dialog = new WaitDialog();
                dialog.showInCommunity();
                // The update is authorized with the token of the user returned by the login.
                CommunityApi.getInstance().updateUserInfo(updateParams, user.getToken(), new Yodo1RequestListener() {
                    @Override
                    public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                if (responseObject.isSuccess()) {
                                    UserModel2 newUserModel = (UserModel2) responseObject.getParseObj();
                                    // The login token is copied onto the returned model before it
                                    // becomes the logged-in user.
                                    newUserModel.setToken(user.getToken());

                                    // The user is stored only on success. A failed update leaves
                                    // UserManager untouched, even though the login itself
                                    // succeeded.
                                    UserManager.getInstance().setLoginUser(newUserModel);
                                    Logger.debug("YpLoginDeal", "login success");
                                } else {
                                    Logger.error("YpLoginDeal", "updateYopingUserFromSns failed, errorCode = " +
                                            responseObject.getErrorCode());
                                }

                                if (listener != null) {
                                    // The listener gets the update's success flag with error code
                                    // 0 in both cases.
                                    listener.onResult(responseObject.isSuccess(), 0, null);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Fetches the SNS profile and then its avatar, and hands both to the listener on the UI
     * thread. The wait dialog stays open until the avatar load completes or the profile request
     * fails.
     */
    public static void loadSnsUserInfo(final Activity activity, String yoSnsType, String snsUid, final SnsUserCallback
            listener) {
        final WaitDialog dialog = new WaitDialog();
        dialog.showInCommunity();
        // The SNS type is normalized here, as in showSnsAuthPage, before the request is made.
        SnsManager.requestUserInfo(snsUid, SnsTypes.normalizeSnsType(yoSnsType), new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (responseObject.isSuccess()) {
                            final KRSNSUser snsUser = (KRSNSUser) responseObject.getParseObj();
                            final IconsLoader bitmapLoader = new IconsLoader();
                            // Each call builds its own loader and cache, and shuts the loader down
                            // once the avatar has loaded.
                            bitmapLoader.setCache(new BitmapCache(1, 1));

                            // onLoadStart does nothing; all cleanup and delivery happen in
                            // onLoadComplete.
                            bitmapLoader.load(snsUser.getAvatarUrl(), new LoadListener() {
                                @Override
                                public void onLoadStart() {
                                }

                                @Override
                                public void onLoadComplete(Bitmap bitmap) {
                                    // This is the only place the dialog is closed on the success
                                    // path, and the loader is released here too.
                                    dialog.dismiss();
                                    bitmapLoader.shutdown();
                                    if (listener != null) {
                                        listener.onSnsUserLoaded(snsUser, bitmap);
                                    }
                                }
                            });

                        } else {
                            Logger.error("YpLoginDeal", "readySnsUserInfo failed, errorCode = " + responseObject
                                    .getErrorCode());
                            dialog.dismiss();
                            // A failure is delivered as (null, null), which updateUserFromSns
                            // treats as a failed lookup.
                            listener.onSnsUserLoaded(null, null);
                        }
                    }
                });
            }
        }, null);
    }

    /**
     * A null snsUser signals that the profile request failed. head is whatever bitmap the loader
     * delivered.
     */
    interface SnsUserCallback {
        void onSnsUserLoaded(KRSNSUser snsUser, Bitmap head);
    }

}
