/*
 * Shows an email registration form with email, nickname and password fields, plus a control that
 * leaves the page and two buttons that show privacy and terms text. init looks up the views after
 * inflating one of two language stubs, fills the input hints, and then binds every listener and
 * the title. A register click copies the inputs into fields, validates them locally and calls
 * LoginFlow.registerWithEmail. On success it reports the device, tells the ResultCallback given to
 * the constructor and closes the page. On failure it toasts a message chosen from the error code.
 * The policy buttons fetch text and open it in a ProvisionPage.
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

import com.share.android.res.ResourceIds;
import com.drateno.kryptanium.BuildTypeResolver;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.Callback;
import com.drateno.sdk.yoping.community2.ResultCallback;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.TextModel;
import com.drateno.sdk.yoping.tools.CustomButton;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.sdk.yoping.ui.LoginFlow;
import com.drateno.sdk.yoping.ui.Toaster;
import com.drateno.sdk.yoping.ui.WaitDialog;
import com.drateno.util.Logger;
import com.drateno.util.SysUtils;
import com.drateno.widget.TouchFeedbackListener;

import java.util.HashMap;

/**
 * 注册页
 */
public class RegisterPage extends CommunityPage {

    /**
     * Set in the constructor and cleared in releaseViews, so it can be null and is checked before
     * each use.
     */
    private ResultCallback registerListener;//注册监听

    // view
    private CustomButton treatyButton;// 隐私条款按钮
    private CustomButton clauseButton;// 服务条款按钮
    private EditText emailInput;// 邮箱输入框
    private EditText nicknameInput;// 昵称输入框
    private EditText passwordInput;// 密码输入框
    private LinearLayout snsLayout; // 账号注册切换到sns
    private View registerButton;// 注册按钮

    /**
     * These fields hold the values last copied by readInputs. Validation and the register call use
     * them, not the live EditText contents.
     */
    private String email;// 邮箱
    private String nickname;// 昵称
    private String password;// 密码

    /**
     * @param isSubPage 是否为子页面
     * @param listener  监听注册结果
     */
    public RegisterPage(boolean isSubPage, ResultCallback listener) {
        super(isSubPage);
        this.registerListener = listener;
    }

    @Override
    protected View createView(ViewGroup parentView) {
        // The base helper resolves the layout by its resource name.
        return inflateLayoutByName("drateno_community_user_register_layout", parentView);
    }

    @Override
    protected void init() {
        // This must run first. It inflates the stub and looks up every view that setInputHints and
        // bindListeners then use without null checks.
        findViews();
        setInputHints();// 构建注册界面
        // This attaches all click handlers and sets the title bar text.
        bindListeners();
    }

    @Override
    public void onDisplayChanged(boolean isDisplaying) {
    }

    @Override
    protected void releaseViews() {
        super.releaseViews();
        treatyButton = null;
        clauseButton = null;
        emailInput = null;
        nicknameInput = null;
        passwordInput = null;
        snsLayout = null;
        registerButton = null;
        // The callback is cleared along with the views, so a register result that arrives after
        // release reaches no listener.
        registerListener = null;
    }

    /**
     * 初始化ui
     */
    private void findViews() {
        Activity mActivity = CommunityPage.getActivity();
        // Every lookup below searches this page view and resolves ids by name. The casts assume
        // each id is declared with that widget type, so a mismatch throws ClassCastException
        // during init.
        ViewGroup parrentView = getPageView();

        // Build type 0 inflates the _zh stub and any other value inflates the _en stub, so exactly
        // one stub is inflated. This happens before the lookups so that views inside the inflated
        // layout can be found by id.
        if (BuildTypeResolver.getBuildType() == 0) {
            ViewStub stub = (ViewStub) parrentView.findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_register_pls_layout_zh"));
            // A ViewStub removes itself from its parent when it is inflated, and inflating it
            // again throws. findViews must therefore run only once for each page view.
            stub.inflate();
        } else {
            ViewStub stub = (ViewStub) parrentView.findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_register_pls_layout_en"));
            stub.inflate();
        }

        //邮箱输入框
        emailInput = (EditText) parrentView.findViewById(ResourceIds.getIdId(mActivity, "drateno_community_user_register_email"));
        //账号注册转sns 登录按钮
        snsLayout = (LinearLayout) parrentView.findViewById(ResourceIds.getIdId(mActivity, "drateno_kt_login_use_sns"));
        //昵称输入框
        nicknameInput = (EditText) parrentView.findViewById(ResourceIds.getIdId(mActivity, "drateno_community_user_register_nickname"));
        //密码输入框
        passwordInput = (EditText) parrentView.findViewById(ResourceIds.getIdId(mActivity, "drateno_community_user_register_password"));
        // 注册按钮
        registerButton = parrentView.findViewById(ResourceIds.getIdId(mActivity, "drateno_community_user_register_button"));
        // 隐私条款按钮
        treatyButton = (CustomButton) parrentView.findViewById(ResourceIds.getIdId(mActivity, "drateno_community_user_register_treaty"));
        // 服务条款按钮
        clauseButton = (CustomButton) parrentView.findViewById(ResourceIds.getIdId(mActivity, "drateno_community_user_register_clause"));
    }

    /**
     * 构建页面
     */
    private void setInputHints() {
        Activity mActivity = CommunityPage.getActivity();

        // 提示
        String nickHintTemp = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_nickname_hint_register"));
        String passHint = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_password_hint_register"));
        // The nickname hint template gets 2 and 30 as its two format arguments, the same bounds
        // validateInputs enforces. For example, a template with two %d placeholders reads 2 and
        // 30.
        String nickHint = String.format(nickHintTemp, 2, 30);
        passwordInput.setHint(passHint);
        nicknameInput.setHint(nickHint);
    }


    /**
     * 获取注册信息
     */
    private void readInputs() {
        // 邮箱
        email = emailInput.getEditableText().toString();
        // 昵称
        nickname = nicknameInput.getEditableText().toString();
        // 密码
        password = passwordInput.getEditableText().toString();
    }

    /**
     * 注册信息校验
     */
    private boolean validateInputs(String email, String nickname, String password) {
        Activity mActivity = CommunityPage.getActivity();
        String showText;

        // The checks run in a fixed order and stop at the first failure with one toast: empty
        // email, empty nickname, empty password, email pattern, nickname length 2 to 30, then
        // password length 6 to 18. The method returns true only when all of them pass.
        if (email != null && email.length() >= 1) {
            // 昵称不能为空
            if (nickname != null && nickname.length() >= 1) {
                // 密码不能为空
                if (password != null && password.length() >= 1) {
                    // 检查邮箱地址
                    String emailPatternString = "^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$";
                    if (email.matches(emailPatternString)) {
                        // 检查昵称格式,昵称格式为2-30个字符
                        if (Tools.textLength(nickname) > 30 || Tools.textLength(nickname) < 2) {
                            // Length is measured with Tools.textLength, not String.length, and the
                            // bounds are inclusive: values 2 and 30 pass, while 1 or 31 reach this
                            // toast with 2 and 30 filled into the template.
                            String temp = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_input_nickname_illegal"));
                            showText = String.format(temp, 2, 30);
                            Toaster.showToastText(mActivity, showText);
                            return false;
                        }

                        // 检查密码格式，密码格式为6-18个字符
                        if (Tools.textLength(password) > 18 || Tools.textLength(password) < 6) {
                            // The bounds are inclusive here too: a textLength of 6 or 18 passes,
                            // while 5 or 19 shows this toast with 6 and 18 filled in.
                            String temp = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_input_password_illegal"));
                            showText = String.format(temp, 6, 18);
                            Toaster.showToastText(mActivity, showText);
                            return false;
                        }
                        return true;
                    } else {
                        showText = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_input_email_illegal"));
                        Toaster.showToastText(mActivity, showText);
                        return false;
                    }

                } else {
                    showText = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_input_password_empty"));
                    Toaster.showToastText(mActivity, showText);
                    return false;
                }

            } else {
                showText = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_input_nickname_empty"));
                Toaster.showToastText(mActivity, showText);
                return false;
            }

        } else {
            showText = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_input_email_empty"));
            Toaster.showToastText(mActivity, showText);
            return false;
        }

    }

    /**
     * 注册按钮，隐私条款按钮，服务条款按钮添加的监听
     */
    private void bindListeners() {
        final Activity mActivity = CommunityPage.getActivity();
        // The title is set here, so it is in place by the time init returns.
        setupTitleBar();

        //点击登录按钮, 退出当前页
        snsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing runs onPageClosed below, which hides the keyboard before the base close
                // logic runs.
                RegisterPage.this.close();
            }
        });

        // 注册按钮
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This call copies the three input texts into the email, nickname and password
                // fields that validateInputs reads next.
                readInputs();
                // 只有信息校验通过才允许注册
                if (validateInputs(email, nickname, password)) {
                    // A new dialog is created for each click, so each request dismisses only its
                    // own dialog.
                    final WaitDialog dialog = new WaitDialog();
                    dialog.showInCommunity();
                    //调用注册
                    LoginFlow.registerWithEmail(mActivity, email, nickname, password, new Callback() {
                        //回调函数
                        @Override
                        public void onStateChanged(boolean success, int errorCode) {
                            // The dialog is dismissed for both outcomes before any toast is shown.
                            dialog.dismiss();
                            if (success) {
                                String message = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_register_success"));
                                Toaster.showToastText(mActivity, message);
                                //成功后上报数据
                                CommunityApi.getInstance().registerDevice(
                                        SysUtils.getDeviceSignature(),
                                        SysUtils.getDeviceSignature(),
                                        AppInfo.getInstance().getAppId() + "",
                                        UserManager.getInstance().getToken(), new Yodo1RequestListener() {
                                            // The registerDevice reply is not acted on, so the
                                            // listener is told of success and the page closes
                                            // without waiting for it. The call passes the device
                                            // signature as both of its first two arguments, along
                                            // with the token UserManager holds after registration.
                                            @Override
                                            public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {

                                            }
                                        });
                                // The listener is told of success before the page closes, because
                                // releaseViews clears it.
                                if (RegisterPage.this.registerListener != null)
                                    RegisterPage.this.registerListener.onResult(true, 0, null);
                                RegisterPage.this.close();

                            } else {
                                String errorMessage;
                                // A few error codes pick their own string resource, and any other
                                // code picks the generic register-failed string. After that, an
                                // ErrorCodeMap entry keyed by the code's decimal string replaces
                                // whichever message was chosen. For example, 150211 first picks
                                // the account-already-exist text but shows the map entry if the
                                // key "150211" is present.
                                if (errorCode == 150202 || errorCode == 150204) {
                                    errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_pwd_format_error"));
                                } else if (errorCode == 150211) {
                                    errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_account_already_exist"));
                                } else if (errorCode == 150203) {
                                    errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_email_format_error"));
                                } else if (errorCode == 150208) {
                                    errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_nickname_already_exist"));
                                } else {
                                    errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_register_failed"));
                                }
                                HashMap<String, String> errorCodeMap = ErrorCodeMap.getErrorMessages();
                                String errorKey = "" + errorCode;
                                if (errorCodeMap.containsKey(errorKey)) {
                                    errorMessage = errorCodeMap.get(errorKey);
                                }
                                Toaster.showToastText(mActivity, errorMessage);
                            }
                        }
                    });
                }
            }
        });

        // 注册控件触摸时的反馈处理
        registerButton.setOnTouchListener(new TouchFeedbackListener());

        //点击隐私条款按钮
        treatyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new wait dialog covers the fetch. It is dismissed in both branches below,
                // whether or not the page is still open.
                final WaitDialog dialog = new WaitDialog();
                dialog.showInCommunity();
                //调用隐私条款方法,获取内容
                CommunityApi.getInstance().getPrivacyPolicy(AppInfo.getInstance().getAppId() + "", new Yodo1RequestListener() {
                    @Override
                    public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                        // If the page has closed by the time the response arrives, only the wait
                        // dialog is dismissed.
                        if (!isClosed()) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    if (responseObject.isSuccess()) {
                                        // On success the parsed object is cast to TextModel and
                                        // its content opens in a new ProvisionPage through
                                        // goToPage. On failure the error is only logged and no
                                        // toast is shown.
                                        TextModel contentModel = (TextModel) responseObject.getParseObj();
                                        final ProvisionPage provisionPage = new ProvisionPage(contentModel.getContent());
                                        goToPage(provisionPage);
                                    } else {
                                        Logger.error("YpRegisterPage", "setEvent.netUserAccountPrivacypolicy failed, errorCode = " + responseObject.getErrorCode());
                                    }
                                }
                            });

                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        //服务条款按钮
        clauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final WaitDialog dialog = new WaitDialog();
                dialog.showInCommunity();
                //调用服务条款方法
                CommunityApi.getInstance().getTerms(AppInfo.getInstance().getAppId() + "", new Yodo1RequestListener() {
                    @Override
                    public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                        // As with the privacy button, a page that has already closed only
                        // dismisses the dialog and opens no page.
                        if (!isClosed()) {
                            //运行在UI线程
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    if (responseObject.isSuccess()) {
                                        // The terms text opens in the same ProvisionPage type as
                                        // the privacy text; only the request differs.
                                        TextModel contentModel = (TextModel) responseObject.getParseObj();
                                        //跳转到条款界面
                                        final ProvisionPage provisionPage = new ProvisionPage(contentModel.getContent());
                                        goToPage(provisionPage);
                                    } else {
                                        Logger.error("YpRegisterPage", "setEvent.netUserAccountTerms failed, errorCode = " + responseObject.getErrorCode());
                                    }
                                }
                            });

                        } else {
                            dialog.dismiss();
                        }

                    }
                });
            }
        });
    }

    /**
     * 设置title
     */
    private void setupTitleBar() {
        Activity mActivity = CommunityPage.getActivity();
        TitleBarInfo titleBarInfo = getTitleBarInfo();
        titleBarInfo.titleText = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_yoping_register_info"));
        setTitleBarInfo(titleBarInfo);
    }

    @Override
    protected void onPageClosed() {
        // Because this override runs when the page closes, the keyboard is hidden after the sns
        // link or a successful registration closes the page, and on any other close that reaches
        // this method.
        hideSoftInput();
        super.onPageClosed();
    }

    /**
     * 隐藏虚拟键盘
     */
    private void hideSoftInput() {
        Activity mActivity = CommunityPage.getActivity();
        // Without a focused view there is no window token, so nothing is hidden.
        if (mActivity.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
        }
    }
}
