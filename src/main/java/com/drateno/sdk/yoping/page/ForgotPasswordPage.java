/*
 * Shows a reset-password screen with one email field and sends the entered address to the
 * community service's reset call. init runs setupViews, which looks up the views and then fills
 * the title bar, whose right button submits the form. A click hides the keyboard, checks the
 * address locally, shows a wait dialog and calls resetPassword with the app id as text. The reply
 * is handled on the UI thread: success toasts and closes the page, and failure toasts a message
 * chosen from the error code. releaseViews clears the view fields, so they hold views between init
 * and release.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.ui.WaitDialog;

import java.util.HashMap;

/**
 * description: 忘记密码界面
 */
public class ForgotPasswordPage extends CommunityPage {

    //view
    private EditText emailInput;//邮箱输入框
    /**
     * Starts out hidden in findViews and is shown by createTitleBar. The order in setupViews
     * keeps it visible.
     */
    private TextView describeText;//描述信息

    public ForgotPasswordPage(boolean isSubPage) {
        super(isSubPage);
    }

    @Override
    protected View createView(ViewGroup parentView) {
        Activity mActivity = CommunityPage.getActivity();
        // The layout is found by resource name at run time through ResourceIds, not through a
        // generated R field.
        int layoutId = ResourceIds.getLayoutId(mActivity, "drateno_community_user_forgot_password_layout");
        return inflateLayout(layoutId, parentView);
    }

    private void setupViews() {
        // findViews must run before createTitleBar, because createTitleBar uses describeText
        // and emailInput, which are looked up here.
        findViews();
        // 创建标题栏 和 标题栏响应事件
        createTitleBar();
    }

    @Override
    protected void init() {

        setupViews();

    }

    @Override
    public void onDisplayChanged(boolean isDisplaying) {

    }

    @Override
    protected void releaseViews() {
        super.releaseViews();
        // Both fields point into the page view tree. Clearing them after the base release keeps
        // this page from holding on to that tree.
        emailInput = null;
        describeText = null;
    }

    /**
     * 初始化UI
     */
    private void findViews() {
        Activity mActivity = CommunityPage.getActivity();
        //邮箱输入框
        emailInput = (EditText) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_users_forget_password_email"));
        //忘记密码描述
        describeText = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_kt_build_email_describe_tv"));

        describeText.setVisibility(View.GONE);
    }

    /**
     * 创建标题栏
     */
    private void createTitleBar() {
        final Activity mActivity = CommunityPage.getActivity();
        describeText.setVisibility(View.VISIBLE);
        // setText gets a string resource id, not text, so the TextView loads the string itself.
        describeText.setText(ResourceIds.getStringId(mActivity, "drateno_kt_build_forget_password_describe"));
        TitleBarInfo titleBarInfo = getTitleBarInfo();
        titleBarInfo.titleText = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_reset_pwd"));
        // The right icon together with the listener below makes the title bar's right button the
        // submit action for the email field.
        titleBarInfo.rightIcon = ResourceIds.getDrawableId(mActivity, "drateno_community_button_title_n");
        titleBarInfo.rightClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏输入法
                hideSoftInput();

                // 邮箱提交内容
                String email = emailInput.getEditableText().toString();//获取邮箱
                // For an invalid address, validateEmail has already shown its own toast, so
                // nothing else happens here and no request is sent.
                if (validateEmail(email)) {
                    final WaitDialog dialog = new WaitDialog();
                    dialog.showInCommunity();
                    // 上传信息
                    CommunityApi.getInstance().resetPassword(AppInfo.getInstance().getAppId() + "", email, new Yodo1RequestListener() {
                        @Override
                        public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                            // If the page closes before the response arrives, only the wait
                            // dialog is dismissed.
                            if (!isClosed()) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        String errorMessage;
                                        // On success the page closes itself. On failure it stays
                                        // open, so the user can correct the address and press the
                                        // button again.
                                        if (responseObject.isSuccess()) {
                                            errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_getback_pwd_success"));
                                            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
                                            // 关闭当前页面
                                            ForgotPasswordPage.this.close();
                                        } else {
                                            // Code 150201 gets the account-not-exist string
                                            // resource. Every other code starts from a fixed
                                            // English text, which is replaced by the ErrorCodeMap
                                            // entry stored under the code's decimal string when
                                            // one exists; for example, code 150299 looks up the
                                            // key "150299".
                                            if (responseObject.getErrorCode() == 150201) {
                                                errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_account_not_exist"));
                                            } else {
                                                errorMessage = "getback password failed";
                                                HashMap<String, String> errorCodeMap = ErrorCodeMap.getErrorMessages();
                                                String key = "" + responseObject.getErrorCode();
                                                if (errorCodeMap.containsKey(key)) {
                                                    errorMessage = errorCodeMap.get(key);
                                                }
                                            }
                                            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        };

        setTitleBarInfo(titleBarInfo);

    }

    /**
     * 校验邮箱
     */
    private boolean validateEmail(String email) {
        Activity mActivity = CommunityPage.getActivity();
        // A null or empty address shows the empty-email toast. Anything else must match the
        // pattern below, or the illegal-email toast is shown. Both failure cases fall through to
        // return false.
        if (email != null && email.length() >= 1) {
            // 检查邮箱地址
            String emailPatternString = "^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$";
            if (email.matches(emailPatternString)) {
                return true;
            } else {
                String showText = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_input_email_illegal"));
                showToast(showText);
            }

        } else {
            String showText = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_input_email_empty"));
            showToast(showText);
        }
        return false;
    }


    @Override
    protected void onPageClosed() {
        // Hiding the keyboard before the base close runs means the keyboard from the email field
        // is dismissed whenever this method runs, including after a successful reset.
        hideSoftInput();
        super.onPageClosed();
    }

    /**
     * 隐藏键盘
     */
    private void hideSoftInput() {

        Activity mActivity = CommunityPage.getActivity();
        // getCurrentFocus is null when no view in the window has focus. In that case there is no
        // window token to hide the keyboard from, so the call is skipped.
        if (mActivity.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * 显示toast消息
     */
    private void showToast(String string) {
        // A null message is ignored rather than passed to Toast.makeText.
        if (string != null) {
            Toast.makeText(CommunityPage.getActivity(), string, Toast.LENGTH_SHORT).show();
        }
    }

}
