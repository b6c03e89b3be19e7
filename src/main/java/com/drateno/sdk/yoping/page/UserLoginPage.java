/*
 * Presents a login screen with SNS buttons, an email and password form, and links to registration
 * and password recovery. All setup runs from the constructor through setupPage, and init is empty.
 * findViews inflates ViewStubs chosen by build type and API region, then hides SNS buttons whose
 * features are off; bindListeners then attaches the handlers. Each login path hides the keyboard
 * and runs a LoginFlow call. On success it shows a toast, fires a registerDevice request whose
 * reply is ignored, calls notifySuccess and closes; on failure it maps the error code to a toast.
 * The page also listens to UserManager and closes when a change reports a login.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.kryptanium.BuildTypeResolver;
import com.drateno.kryptanium.Kryptanium;
import com.drateno.kryptanium.KryptaniumFeatureManager;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.Callback;
import com.drateno.sdk.yoping.community2.ChangeEvent;
import com.drateno.sdk.yoping.community2.ResultCallback;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.sdk.yoping.tools.ViewSwitcherWithListener;
import com.drateno.sdk.yoping.ui.LoginFlow;
import com.drateno.sdk.yoping.ui.Toaster;
import com.drateno.sdk.yoping.ui.WaitDialog;
import com.drateno.util.SysUtils;
import com.drateno.widget.StateImageView;
import com.drateno.widget.TouchFeedbackListener;

import java.util.HashMap;

public class UserLoginPage extends CommunityPage implements UserManager.UserListener {

    // views
    private StateImageView sinaButton;
    private StateImageView qqButton;
    private StateImageView tencentButton;

    /**
     * SNS buttons are looked up in every region, but hideDisabledSnsButtons and bindListeners only
     * touch the set that matches the current region.
     */
    private View facebookButton;
    private View twitterButton;
    /**
     * These two are set only for build types 3 and 4 respectively and stay null otherwise;
     * bindListeners checks them before attaching handlers.
     */
    private View qihooLoginView;
    private View baiduLoginView;

    /**
     * Read only when the login button is tapped, then passed through validateInput.
     */
    private EditText emailInput;
    private EditText passwordInput;

    private View registerButton;
    private View loginButton;

    private LinearLayout snsLayout;
    private LinearLayout emailLayout;

    /**
     * Holds the SNS and email panes; taps on snsLayout and emailLayout advance it with opposite
     * slide animations.
     */
    private ViewSwitcherWithListener loginSwitcher;

    private TextView forgetPasswordText;

    /**
     * Registers with UserManager right after setup and hides the title bar; the other constructor
     * leaves the title bar as the base sets it.
     */
    public UserLoginPage() {
        super(true);
        setupPage();
        // 监听用户登录结果
        UserManager.getInstance().addListener(this);

        getTitleBarView().setVisibility(View.INVISIBLE);
    }

    /**
     * Same setup and listener registration as the no-argument constructor, with the navigation
     * flag passed to the base.
     */
    public UserLoginPage(boolean bCanTouchNavigation) {
        super(bCanTouchNavigation);
        setupPage();

        // 监听用户登录结果
        UserManager.getInstance().addListener(this);
    }

    @Override
    protected View createView(ViewGroup containerView) {
        return inflateLayoutByName("drateno_community_user_login_layout",
                containerView);
    }

    /**
     * The order matters. findViews inflates and finds the views, and bindListeners
     * attaches handlers to them, so swapping these calls would dereference null fields.
     */
    protected void setupPage() {
        // hideDisabledSnsButtons runs at the end of findViews, so buttons are already hidden
        // before any listener is bound.
        findViews();
        bindListeners();// 监听事件初始化
        setupExtras();
    }

    /**
     * Empty because all view work already ran in the constructor through setupPage.
     */
    @Override
    protected void init() {

    }

    @Override
    protected void releaseViews() {
        super.releaseViews();

        sinaButton = null;
        qqButton = null;
        tencentButton = null;
        facebookButton = null;
        twitterButton = null;
        qihooLoginView = null;
        baiduLoginView = null;
        emailInput = null;
        passwordInput = null;
        registerButton = null;
        loginButton = null;
        snsLayout = null;
        emailLayout = null;
        loginSwitcher = null;
        forgetPasswordText = null;
    }

    /**
     * Overridden with an empty body and no call to super, so display changes do nothing here;
     * login changes are picked up in onDisplayed.
     */
    @Override
    public void onDisplayChanged(boolean displayed) {

    }

    @Override
    public void onDisplayed() {
        super.onDisplayed();

        // 当页面显示的时候检查登录状态变更
        ChangeEvent changeEvent = UserManager.getInstance().consumeChanges(this);
        if (changeEvent != null) {
            onLoginChanged(changeEvent.flag);
        }
    }

    // 创建页面
    private void findViews() {
        Activity activity = getActivity();
        ViewGroup rootView = getPageView();

        // 初始化一些view
        {
            // 添加平台登录按钮布局
            {
                // 根据版本加载对应布局
                if (BuildTypeResolver.getBuildType() == 3) {
                    // 加载360版本
                    ViewStub vs = (ViewStub) rootView
                            .findViewById(ResourceIds.getIdId(activity,
                                    "drateno_community_logincontainer_360"));
                    // Inflating replaces the stub in the hierarchy, so the login view inside it
                    // can only be found after this call. Build type 4 does the same with its own
                    // stub; any other type inflates the SNS stub and leaves both optional views
                    // null.
                    vs.inflate();
                    qihooLoginView = rootView.findViewById(ResourceIds.getIdId(activity, "drateno_community_360_login"));
                } else if (BuildTypeResolver.getBuildType() == 4) {
                    // 加载百度多酷版本
                    ViewStub vs = (ViewStub) rootView
                            .findViewById(ResourceIds.getIdId(activity,
                                    "drateno_community_logincontainer_baiduduoku"));
                    vs.inflate();
                    baiduLoginView = rootView.findViewById(ResourceIds.getIdId(activity,
                            "drateno_community_baiduduoku_login"));
                } else {
                    // 添加SNS登录按钮布局
                    ViewStub vs = (ViewStub) rootView
                            .findViewById(ResourceIds.getIdId(activity,
                                    "drateno_community_logincontainer_sns"));
                    vs.inflate();
                }

                // 根据地区加载对应图标
                int apiRegion = BuildTypeResolver.getApiRegion();
                // Region 0 inflates the _zh icon stub and any other region the _en one.
                // hideDisabledSnsButtons and bindListeners branch on the same test, so they work
                // on the buttons of the inflated stub.
                if (apiRegion == 0) {
                    // 加载国内sns图标
                    ViewStub viewStub = (ViewStub) rootView
                            .findViewById(ResourceIds.getIdId(activity,
                                    "drateno_community_user_login_snsicon_zh"));
                    viewStub.inflate();
                } else {
                    // 加载海外sns图标
                    ViewStub viewStub = (ViewStub) rootView
                            .findViewById(ResourceIds.getIdId(activity,
                                    "drateno_community_user_login_snsicon_en"));
                    viewStub.inflate();
                }
            }

            // 显示用户名密码
            loginSwitcher = (ViewSwitcherWithListener) rootView.findViewById(ResourceIds
                    .getIdId(activity,
                            "drateno_kt_login_slidingdrawer"));

            snsLayout = (LinearLayout) rootView.findViewById(ResourceIds
                    .getIdId(activity,
                            "drateno_kt_login_use_sns"));
            emailLayout = (LinearLayout) rootView.findViewById(ResourceIds
                    .getIdId(activity,
                            "drateno_kt_login_use_email"));

            // Sns相关按钮
            qqButton = (StateImageView) rootView.findViewById(ResourceIds
                    .getIdId(activity,
                            "drateno_community_user_login_qq"));

            sinaButton = (StateImageView) rootView.findViewById(ResourceIds
                    .getIdId(activity,
                            "drateno_community_user_login_sina"));

            tencentButton = (StateImageView) rootView.findViewById(ResourceIds
                    .getIdId(activity,
                            "drateno_community_user_login_tencent"));

            facebookButton = rootView.findViewById(ResourceIds
                    .getIdId(activity,
                            "drateno_community_user_login_facebook"));

            twitterButton = rootView.findViewById(ResourceIds
                    .getIdId(activity,
                            "drateno_community_user_login_twitter"));

            // 邮箱登录
            emailInput = (EditText) rootView.findViewById(ResourceIds.getIdId(
                    activity,
                    "drateno_community_user_login_email"));

            passwordInput = (EditText) rootView.findViewById(ResourceIds
                    .getIdId(activity,
                            "drateno_community_user_login_password"));

            registerButton = rootView.findViewById(ResourceIds.getIdId(activity,
                    "drateno_community_user_login_register_button"));

            loginButton = rootView.findViewById(ResourceIds.getIdId(activity,
                    "drateno_community_user_login_login_button"));

            // 忘记密码
            forgetPasswordText = (TextView) rootView.findViewById(ResourceIds
                    .getIdId(activity, "drateno_community_user_login_forget_password"));

        }

        // Runs after the lookups because it dereferences the region's buttons.
        hideDisabledSnsButtons();
    }

    // 隐藏未开启功能的SNS按钮
    private void hideDisabledSnsButtons() {
        int apiRegion = BuildTypeResolver.getApiRegion();
        // Region 0 checks three features and any other region checks two. A missing feature sets
        // its button to GONE, which removes it from layout and from taps, though bindListeners
        // still attaches a handler to it.
        if (apiRegion == 0) {
            // 国内SNS按钮
            if (!KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_TENCENTQQ)) {
                qqButton.setVisibility(View.GONE);
            }
            if (!KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_TENCENTWEIBO)) {
                tencentButton.setVisibility(View.GONE);
            }
            if (!KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_SINAWEIBO)) {
                sinaButton.setVisibility(View.GONE);
            }
        } else {
            // 海外SNS按钮
            if (!KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_FACEBOOK)) {
                facebookButton.setVisibility(View.GONE);
            }
            if (!KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_TWITTER)) {
                twitterButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires up every click handler on the page. It runs after findViews, so it relies on the
     * region and build-type choices made there having decided which fields are null.
     */
    private void bindListeners() {
        final Activity activity = getActivity();

        // Both panes call showNext and differ only in the animation pair, so the slide direction
        // depends on which pane was tapped.
        snsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loginSwitcher.setInAnimation(activity,
                        ResourceIds.getAnimId(activity, "slide_left_to_right"));
                loginSwitcher
                        .setOutAnimation(activity,
                                ResourceIds.getAnimId(activity,
                                        "slide_left_to_right_hide"));
                loginSwitcher.showNext();
            }
        });

        emailLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loginSwitcher
                        .setInAnimation(activity,
                                ResourceIds.getAnimId(
                                        activity,
                                        "slide_right_to_left_show"));
                loginSwitcher
                        .setOutAnimation(activity,
                                ResourceIds.getAnimId(
                                        activity,
                                        "slide_right_to_left"));
                loginSwitcher.showNext();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 隐藏键盘
                if (activity.getCurrentFocus() != null) {
                    // Hiding the keyboard needs the focused view's window token, hence the null
                    // check on getCurrentFocus; the same step appears in the login button handler
                    // and in loginWithSns.
                    InputMethodManager inputManager = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(activity
                                    .getCurrentFocus().getWindowToken(),
                            0);
                }

                // The registration callback acts only on success, calling notifySuccess and then
                // closing this page; a failed registration leaves this page open.
                RegisterPage registerPage = new RegisterPage(true,
                        new ResultCallback() {

                            @Override
                            public void onResult(boolean bSuccess, int nErrorCode,
                                                 Object data) {
                                // 注册成功，则关闭本页面
                                if (bSuccess) {
                                    UserLoginPage.this.notifySuccess();
                                    close();
                                }
                            }
                        });
                goToPage(registerPage);
            }
        });

        // 注册按钮
        registerButton.setOnTouchListener(new TouchFeedbackListener());

        // 登录按钮
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 隐藏键盘
                if (activity.getCurrentFocus() != null) {
                    InputMethodManager inputManager = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(activity
                                    .getCurrentFocus().getWindowToken(),
                            0);
                }

                // Both fields are read from their editable buffers, and validation runs before any
                // dialog or network call.
                String newEmail = emailInput.getEditableText().toString();
                String newPassword = passwordInput.getEditableText().toString();

                if (validateInput(newEmail, newPassword)) {
                    // The wait dialog is dismissed first in the callback, on success and on
                    // failure alike.
                    final WaitDialog dialog = new WaitDialog();
                    dialog.showInCommunity();

                    LoginFlow.loginWithEmail(activity, newEmail, newPassword,
                            new Callback() {

                                @Override
                                public void onStateChanged(boolean bSuccess,
                                                           int errCode) {
                                    dialog.dismiss();

                                    if (bSuccess) {
                                        String showText = activity.getString(ResourceIds
                                                .getStringId(
                                                        activity,
                                                        "drateno_community_tip_login_success"));
                                        Toaster.showToastText(activity,
                                                showText);

                                        // Registers the device with the new token from
                                        // UserManager, passing the device signature as both of the
                                        // first two arguments and the app id converted to a
                                        // string. The listener is empty, so the outcome of this
                                        // request has no effect on the login.
                                        CommunityApi.getInstance().registerDevice(
                                                SysUtils.getDeviceSignature(),
                                                SysUtils.getDeviceSignature(),
                                                AppInfo.getInstance().getAppId() + "",
                                                UserManager.getInstance().getToken(),
                                                new Yodo1RequestListener() {

                                                    @Override
                                                    public void onYodo1RequestComplete(
                                                            Yodo1SDKResponse responseObject) {

                                                    }
                                                });

                                        // 关闭本页面
                                        UserLoginPage.this.notifySuccess();
                                        // notifySuccess runs before close, so success is reported
                                        // while the page is still open.
                                        close();

                                    } else {
                                        String showText = "";
                                        // Codes are tried in order: 10101 gives the network error
                                        // string, 150202 the password error and 150201 the
                                        // account-not-exist text. Any other code is looked up in
                                        // ErrorCodeMap as a decimal string, so 150204 becomes the
                                        // key "150204", and the generic login-failed text is the
                                        // fallback when the key is absent.
                                        if (errCode == 10101) {
                                            // 网络异常时
                                            showText = activity
                                                    .getString(ResourceIds.getStringId(
                                                            activity,
                                                            "drateno_yoping_net_error"));
                                        } else if (errCode == 150202) {
                                            showText = activity
                                                    .getString(ResourceIds.getStringId(
                                                            activity,
                                                            "drateno_community_tip_pwd_error"));
                                        } else if (errCode == 150201) {
                                            showText = activity
                                                    .getString(ResourceIds.getStringId(
                                                            activity,
                                                            "drateno_community_tip_account_not_exist"));
                                        } else {
                                            HashMap<String, String> errorMap = ErrorCodeMap
                                                    .getErrorMessages();
                                            if (errorMap.containsKey(errCode + "")) {
                                                showText = errorMap.get(errCode + "");
                                            } else {
                                                showText = activity
                                                        .getString(ResourceIds.getStringId(
                                                                activity,
                                                                "drateno_community_tip_login_failed"));
                                            }
                                        }
                                        Toaster.showToastText(activity,
                                                showText);
                                    }
                                }
                            });
                }
            }
        });

        // 登录按钮
        loginButton.setOnTouchListener(new TouchFeedbackListener());

        // sns登录
        int apiRegion = BuildTypeResolver.getApiRegion();
        // Handlers follow the same region split as the icons: region 0 binds three buttons and any
        // other region two, each passing its own snsType key to loginWithSns.
        if (apiRegion == 0) {
            // 国内SNS按钮
            sinaButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String snsType = "sina_weibo";
                    // 用SNS 登录
                    loginWithSns(snsType);
                }
            });

            tencentButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String snsType = "tencent_weibo";
                    // 用SNS 登录
                    loginWithSns(snsType);
                }
            });
            qqButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String snsType = "tencent_qzone";
                    // 用SNS 登录
                    loginWithSns(snsType);
                }
            });
        } else {
            // 海外SNS按钮
            facebookButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String snsType = "facebook";
                    // 用SNS 登录
                    loginWithSns(snsType);
                }
            });
            twitterButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String snsType = "twitter";
                    // 用SNS 登录
                    loginWithSns(snsType);
                }
            });
        }

        // The optional login views exist only for build types 3 and 4, and each also gets touch
        // feedback like the register and login buttons.
        if (qihooLoginView != null) {
            qihooLoginView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String snsType = "qihoo360";
                    // 用SNS 登录
                    loginWithSns(snsType);
                }
            });

            qihooLoginView.setOnTouchListener(new TouchFeedbackListener());
        }

        if (baiduLoginView != null) {
            baiduLoginView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String snsType = "baidu";
                    // 用SNS 登录
                    loginWithSns(snsType);
                }
            });

            baiduLoginView.setOnTouchListener(new TouchFeedbackListener());
        }

        // 忘记密码
        forgetPasswordText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the recovery page with no result callback, so nothing here reacts to how
                // that page ends.
                ForgotPasswordPage forgotPasswordPage = new ForgotPasswordPage(
                        true);
                goToPage(forgotPasswordPage);
            }
        });
    }

    // SNS 登录
    private void loginWithSns(String snsType) {
        final Activity activity = getActivity();

        // 隐藏键盘
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }

        // Passes this page to LoginFlow along with the snsType key chosen by the tapped button.
        LoginFlow.loginWithSns(this, activity, snsType, new Callback() {

            @Override
            public void onStateChanged(boolean bSuccess, int errCode) {
                // Unlike the email path, this callback returns early once the page has closed, so
                // no toast, device registration or notifySuccess follows.
                if (isClosed()) {
                    return;
                }

                if (bSuccess) {
                    String showText = activity.getString(ResourceIds.getStringId(
                            activity,
                            "drateno_community_tip_login_success"));
                    Toaster.showToastText(activity, showText);

                    CommunityApi.getInstance().registerDevice(
                            SysUtils.getDeviceSignature(),
                            SysUtils.getDeviceSignature(),
                            AppInfo.getInstance().getAppId() + "", UserManager.getInstance()
                                    .getToken(), new Yodo1RequestListener() {

                                @Override
                                public void onYodo1RequestComplete(
                                        Yodo1SDKResponse responseObject) {

                                }
                            });

                    // 登录成功，返回
                    notifySuccess();
                    close();
                } else {
                    String showText = "";
                    // The order differs from the email path, and 150204 is treated like 150202 as
                    // a password error. Any other code, apart from 150201 and 10101, goes through
                    // the same ErrorCodeMap lookup and generic fallback.
                    if (errCode == 150201) {
                        showText = activity.getString(ResourceIds.getStringId(
                                activity,
                                "drateno_community_tip_account_not_exist"));
                    } else if (errCode == 150202 || errCode == 150204) {
                        showText = activity.getString(ResourceIds.getStringId(
                                activity,
                                "drateno_community_tip_pwd_error"));
                    } else if (errCode == 10101) {
                        // 网络异常时
                        showText = activity.getString(ResourceIds.getStringId(
                                activity,
                                "drateno_yoping_net_error"));
                    } else {
                        HashMap<String, String> errorMap = ErrorCodeMap.getErrorMessages();
                        if (errorMap.containsKey(errCode + "")) {
                            showText = errorMap.get(errCode + "");
                        } else {
                            showText = activity.getString(ResourceIds.getStringId(
                                    activity,
                                    "drateno_community_tip_login_failed"));
                        }
                    }
                    Toaster.showToastText(activity, showText);
                }
            }
        });
    }

    /**
     * 验证输入框
     *
     * @return true，所有输入都合规。false，有错误提示框
     */
    private boolean validateInput(String newEmail, String newPassword) {
        Activity activity = getActivity();

        String emailRegex = "^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$";
        // Checks stop at the first failure, each with its own toast: an empty email or password
        // first, then the email pattern, then the password length.
        if (newEmail == null || newEmail.length() < 1 || newPassword == null
                || newPassword.length() < 1) {
            String showText = activity.getString(ResourceIds.getStringId(activity,
                    "drateno_community_input_emailandpassword_empty"));
            Toaster.showToastText(activity, showText);
            return false;
        } else if (!newEmail.matches(emailRegex)) {
            String showText = activity.getString(ResourceIds.getStringId(activity,
                    "drateno_community_input_email_illegal"));
            Toaster.showToastText(activity, showText);
            return false;
        } else if (Tools.textLength(newPassword) > 18
                || Tools.textLength(newPassword) < 6) {
            String showText = activity.getString(ResourceIds.getStringId(activity,
                    "drateno_community_input_password_illegal"));
            showText = String.format(showText, 6, 18);
            Toaster.showToastText(activity, showText);
            return false;
        }

        return true;
    }

    // 添加完UI后，做一些额外的设置
    private void setupExtras() {
        // 不需要额外的设置
    }

    @Override
    protected void onPageClosed() {
        super.onPageClosed();
    }

    /**
     * 监听登录结果
     */
    @Override
    public boolean onLoginChanged(boolean isLogin) {
        // Only a login closes the page, and a logout leaves it open; the result is false in every
        // case.
        if (isLogin) {
            close();
        }

        return false;
    }
}
