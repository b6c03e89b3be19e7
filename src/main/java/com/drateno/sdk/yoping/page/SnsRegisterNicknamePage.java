/*
 * Lets a user who arrived through a social sign-in pick a nickname and register with it. The page
 * inflates a shared user-info layout, and initViews hides every field in it. showNicknameMode then
 * shows only the nickname field and puts a confirm button in the title bar. Confirming checks the
 * text with checkNickname and sends registerWithSns. On success it hands the response to
 * LoginFlow, registers the device, and loads the social avatar. It then uploads the avatar with
 * city and gender through updateUserProfile and closes the page once that upload answers. Each
 * network callback returns early if the page is already closed, and does its view work on the UI
 * thread.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.community2.Callback;
import com.drateno.sdk.yoping.community2.RefreshNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.ui.LoginFlow;
import com.drateno.sdk.yoping.ui.Toaster;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.tools.IconsLoader;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.sns.KRSNSUser;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.util.Logger;
import com.drateno.util.SysUtils;
import com.drateno.image.cache.BitmapUtils;

import java.util.HashMap;

/**
 * @name 设置昵称界面
 */
public class SnsRegisterNicknamePage extends CommunityPage {

    /**
     * Receives the login outcome; it is only used when a successful registration is handed to
     * LoginFlow.handleLoginResponse.
     */
    private Callback resultListener;

    /**
     * Social account that supplies the id, type, preset nickname, avatar URL, city and gender read
     * during registration; it is dereferenced without null checks, so it must be non-null until
     * release.
     */
    private KRSNSUser user;

    private TextView describeText;

    private EditText nicknameEdit, secondEdit, thirdEdit;

    private ImageView lineOne, lineTwo;

    public SnsRegisterNicknamePage(KRSNSUser user, Callback listener) {
        super(true);
        resultListener = listener;
        this.user = user;
    }

    @Override
    protected View createView(ViewGroup root) {
        return inflateLayout(ResourceIds.getLayoutId(getActivity(), "drateno_community_user_set_info_layout"), root);
    }

    @Override
    protected void init() {
        setupViews();
    }

    @Override
    public void onDisplayChanged(boolean isDisplay) {
    }

    /**
     * Drops every view, the social user and the listener, so the page keeps no references after
     * release; network callbacks that still arrive are stopped by their isClosed checks, not by
     * null checks on these fields.
     */
    @Override
    protected void releaseViews() {
        super.releaseViews();
        nicknameEdit = null;
        secondEdit = null;
        thirdEdit = null;
        describeText = null;
        user = null;
        lineOne = null;
        lineTwo = null;
        resultListener = null;
    }

    /**
     * The shared layout holds three edit fields, two divider lines and a description. Everything
     * starts hidden so that showNicknameMode can reveal only the nickname field and its
     * description.
     */
    public void initViews() {
        final Activity mActivity = getActivity();
        nicknameEdit = (EditText) getPageView().findViewById(
                ResourceIds.getIdId(mActivity, "drateno_community_user_change_edit_one"));
        secondEdit = (EditText) getPageView().findViewById(
                ResourceIds.getIdId(mActivity, "drateno_community_user_change_edit_two"));
        thirdEdit = (EditText) getPageView().findViewById(
                ResourceIds.getIdId(mActivity, "drateno_community_user_change_edit_three"));
        describeText = (TextView) getPageView().findViewById(
                ResourceIds.getIdId(mActivity, "drateno_kt_build_email_describe_tv"));
        lineOne = (ImageView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_user_change_line_one"));
        lineTwo = (ImageView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_user_change_line_two"));
        lineOne.setVisibility(View.GONE);
        lineTwo.setVisibility(View.GONE);
        describeText.setVisibility(View.GONE);
        nicknameEdit.setVisibility(View.GONE);
        secondEdit.setVisibility(View.GONE);
        thirdEdit.setVisibility(View.GONE);
    }

    /**
     * Needs initViews to have run first, since it writes to the looked-up fields. A preset social
     * nickname is copied into the field; otherwise only a hint is shown. The hint carries the same
     * 2 and 30 length bounds that checkNickname enforces.
     */
    public void showNicknameMode() {
        final Activity mActivity = getActivity();
        nicknameEdit.setVisibility(View.VISIBLE); 
        describeText.setVisibility(View.VISIBLE);
        describeText.setText(ResourceIds.getStringId(mActivity, "drateno_kt_build_nickname_describe"));
        // A null nickname and an empty one are both treated as having no nickname, so the field
        // stays empty and shows the hint.
        if (user.getNickname() == null || "".equals(user.getNickname())) {
            String nickHintTemp = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_nickname_hint_register"));
            // The two integers fill the template's placeholders with the minimum and maximum
            // nickname lengths; they must stay in step with the bounds in checkNickname.
            String nickHint = String.format(nickHintTemp, 2, 30);
            nicknameEdit.setHint(nickHint);
        } else {
            nicknameEdit.setText(user.getNickname());
        }
        TitleBarInfo titleBarInfo = getTitleBarInfo();
        titleBarInfo.titleText = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_register_title_set_a_nickname"));
        titleBarInfo.rightIcon = ResourceIds.getDrawableId(mActivity, "drateno_community_button_title_n");
        titleBarInfo.rightClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏键盘
                if (mActivity.getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                }
                String nickName = nicknameEdit.getText().toString();
                // On invalid input checkNickname has already shown its own toast, so nothing more
                // happens here and no request is sent.
                if (checkNickname(nickName)) {
                    Logger.debug("Register", "id=" + AppInfo.getInstance().getAppId() + " nickName=" + nickName + " userId=" + user.getUserId() + " snstype=" + user.getSnsType());
                    // The numeric app id is turned into a string by concatenating it with the
                    // empty string; the typed nickname is sent exactly as entered, with no
                    // trimming.
                    CommunityApi.getInstance().registerWithSns("" + AppInfo.getInstance().getAppId(),
                            nickName, user.getUserId(),
                            user.getSnsType(),
                            new Yodo1RequestListener() {

                        @Override
                        public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                            // The reply can come back after the page was closed and released;
                            // returning here avoids reading the cleared user and resultListener
                            // fields.
                            if (isClosed()) {
                                return;
                            }

                            // Toasts, LoginFlow and the later requests are all started from the UI
                            // thread, so views are only touched there.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //提示
                                    if (responseObject.isSuccess()) {

                                        // City and gender are copied from the social account onto
                                        // the parsed registration model, so the profile update
                                        // below sends them along with the avatar.
                                        final UserModel2 userModel = (UserModel2) responseObject.getParseObj();
                                        userModel.setCity(user.getCity());
                                        userModel.setGender(user.getGender());
                                        IconsLoader bitLoader = new IconsLoader();
                                        // The avatar URL is used as given, except that for the
                                        // tencent_weibo type "/50" is appended before loading.
                                        String url = user.getAvatarUrl();
                                        if ("tencent_weibo".equals(user.getSnsType())) {
                                            url += "/50";
                                        }
                                        // The shared login handling runs first, with the social
                                        // type and id. The device registration just after it reads
                                        // its token from UserManager once this call has returned.
                                        LoginFlow.handleLoginResponse(getActivity(), responseObject,
                                                user.getSnsType(), user.getUserId(), resultListener);
                                        //注册设备到服务器
                                        CommunityApi.getInstance()
                                                .registerDevice(SysUtils.getDeviceSignature(),
                                                        SysUtils.getDeviceSignature(),
                                                        "" + com.drateno.sdk.yoping.AppInfo.getInstance().getAppId(),
                                                        UserManager.getInstance().getToken(),
                                                        new Yodo1RequestListener() {

                                            // The device registration result is ignored; success
                                            // or failure has no effect on the page.
                                            @Override
                                            public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                                            }
                                        });
                                        bitLoader.load(url, new com.drateno.image.cache.LoadListener() {

                                            @Override
                                            public void onLoadStart() {
                                            }

                                            @Override
                                            public void onLoadComplete(Bitmap bitmap) {
                                                // If the avatar fails to load, bitmap is null, byt
                                                // stays null, and the profile update is still sent,
                                                // just without image bytes.
                                                byte[] byt = null;
                                                if (bitmap != null) {
                                                    // The avatar is compressed with the setting 70
                                                    // before upload.
                                                    byt = BitmapUtils.compress(bitmap, 70);
                                                }
                                                CommunityApi.getInstance().updateUserProfile(
                                                        "" + AppInfo.getInstance().getAppId(),
                                                        userModel, byt, new Yodo1RequestListener() {

                                                    @Override
                                                    public void onYodo1RequestComplete(final Yodo1SDKResponse responseObjectLogin) {
                                                        // Same closed-page guard as for the registration
                                                        // reply, since the avatar load and upload add more
                                                        // delay.
                                                        if (isClosed()) {
                                                            return;
                                                        }

                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The page closes whether the profile update
                                                                // succeeds or fails. Only on success is the stored
                                                                // login user changed.
                                                                if (responseObjectLogin.isSuccess()) {
                                                                    UserModel2 userModelChange = (UserModel2) responseObjectLogin.getParseObj();
                                                                    UserModel2 loginUser = UserManager.getInstance().getUser();
                                                                    // The merge needs both the returned model and a
                                                                    // logged-in user; if either is missing, nothing is
                                                                    // written and no refresh is sent.
                                                                    if (userModelChange != null && loginUser != null) {
                                                                        loginUser.setHeadUrl(userModelChange.getHeadUrl());
                                                                        loginUser.setCity(userModelChange.getCity());
                                                                        loginUser.setGender(userModelChange.getGender());
                                                                        // The merged user is written back through
                                                                        // UserManager, and then refresh listeners are
                                                                        // notified so other pages can pick up the new head
                                                                        // URL, city and gender.
                                                                        UserManager.getInstance().updateUser(loginUser);
                                                                        RefreshNotifier.getInstance().notifyRefresh();
                                                                    }
                                                                    close();
                                                                } else {
                                                                    Logger.error("YpSNSRegisterPage", "setValueAndEventNickName.netUserAccountModifyprofile failed, errorCode = " + responseObjectLogin.getErrorCode());
                                                                    close();
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        //注册失败
                                        Logger.error("YpSNSRegisterPage", "setValueAndEventNickName.netUserRegisterBySNS failed, errorCode = " + responseObject.getErrorCode());
                                        //提示
                                        String errorMessage = "";
                                        // Specific error codes choose a specific tip string; for
                                        // example, 150208 selects the nickname-already-exists tip.
                                        // Any code not listed here falls back to the generic
                                        // register-failed tip.
                                        if (responseObject.getErrorCode() == 150202 || responseObject.getErrorCode() == 150204) {
                                            errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_pwd_format_error"));
                                        } else if (responseObject.getErrorCode() == 150211) {
                                            errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_account_already_exist"));
                                        } else if (responseObject.getErrorCode() == 150203) {
                                            errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_email_format_error"));
                                        } else if (responseObject.getErrorCode() == 150208) {
                                            errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_nickname_already_exist"));
                                        } else {
                                            errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_register_failed"));
                                        }
                                        // An ErrorCodeMap entry wins over the tip chosen above.
                                        // For example, if code 150211 is returned and "150211" is
                                        // a key in the map, the map's text is shown instead of the
                                        // account-exists tip.
                                        HashMap<String, String> codes = ErrorCodeMap.getCodeMessages();
                                        String codeKey = "" + responseObject.getErrorCode();
                                        if (codes.containsKey(codeKey)) {
                                            errorMessage = codes.get(codeKey);
                                        }
                                        Toaster.showToastText(mActivity, errorMessage);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        };
        setTitleBarInfo(titleBarInfo);
    }

    private void setupViews() {
        // The views must be looked up in initViews before showNicknameMode reads them, or the
        // fields are still null.
        initViews();
        //初始化
        showNicknameMode();
    }

    /**
     * 检测昵称是否合法
     */
    private boolean checkNickname(String nickname) {
        // Returns true unless a check fails, and each failure shows its own toast. Null or empty
        // input gives the empty-nickname toast, since String.length is below 1. Otherwise
        // Tools.textLength must fall between 2 and 30 inclusive. For instance, a result of 31 or 1
        // shows the illegal-nickname toast with 2 and 30 filled in.
        boolean result = true;
        final Activity mActivity = getActivity();
        String showText;
        if (nickname == null || nickname.length() < 1) {
            result = false;
            showText = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_input_nickname_empty"));
            Toaster.showToastText(mActivity, showText);
        } else if (Tools.textLength(nickname) > 30 || Tools.textLength(nickname) < 2) {
            String temp = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_input_nickname_illegal"));
            showText = String.format(temp, 2, 30);
            Toaster.showToastText(mActivity, showText);
            result = false;
        }
        return result;
    }

    @Override
    protected void onPageClosed() {
        Activity mActivity = getActivity();
        // The keyboard is hidden before the base class finishes closing, so it does not stay on
        // screen over whatever is shown next.
        if (mActivity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
        }
        super.onPageClosed();
    }

}
