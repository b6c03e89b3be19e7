/*
 * Edits one account setting of the signed-in user, in a mode fixed by the constructor argument: 0
 * changes the password, 1 the nickname, 2 binds an email. init hides every input, then the chosen
 * mode shows its inputs, hints and title text, and puts the submit action on the title bar's right
 * button. On tap the input is checked locally, and the reason for any rejection is toasted, before
 * the request goes through CommunityApi. A reply that arrives after the page has closed is
 * dropped. Otherwise it is handled on the UI thread: success may update the user kept by
 * UserManager, then toasts and closes the page, while failure turns the error code into a toast.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.share.date.DateFormatter;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.RefreshNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.sdk.yoping.ui.Toaster;
import com.drateno.util.Logger;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;

import java.util.Date;
import java.util.HashMap;

public class EditUserProfilePage extends CommunityPage {

    private TextView descriptionText;
    private EditText firstInput;
    private ImageView lineOne;
    private ImageView lineTwo;
    private EditText secondInput;
    private EditText thirdInput;


    /**
     * Taken from UserManager once, at construction. The nickname and email handlers change this
     * same object on success and store it back.
     */
    private UserModel2 userInfo;

    /**
     * 0 selects the password form, 1 the nickname form, 2 the email form. Any other value leaves
     * all inputs hidden and sets no title bar action.
     */
    private int mode;

    public EditUserProfilePage(int mode) {
        super(true);
        this.mode = mode;
        userInfo = UserManager.getInstance().getUser();

    }

    @Override
    protected View createView(ViewGroup parentView) {
        return inflateLayout(ResourceIds.getLayoutId(this.getActivity(), "drateno_community_user_set_info_layout"), parentView);
    }

    @Override
    protected void init() {
        showCurrentMode();
    }

    @Override
    public void onDisplayChanged(boolean isDisplay) {

    }

    /**
     * Looks up every view the modes use and hides them all, so each mode starts from a blank form
     * and shows only what it needs.
     */
    public void initViews() {

        Activity mActivity = this.getActivity();

        firstInput = getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_user_change_edit_one"));
        secondInput = getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_user_change_edit_two"));
        thirdInput = getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_user_change_edit_three"));
        descriptionText = getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_kt_build_email_describe_tv"));
        lineOne = getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_user_change_line_one"));
        lineTwo = getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_user_change_line_two"));

        lineOne.setVisibility(View.GONE);
        lineTwo.setVisibility(View.GONE);
        descriptionText.setVisibility(View.GONE);
        firstInput.setVisibility(View.GONE);
        secondInput.setVisibility(View.GONE);
        thirdInput.setVisibility(View.GONE);
    }

    public void showNicknameMode() {
        final Activity mActivity = this.getActivity();

        firstInput.setVisibility(View.VISIBLE);
        descriptionText.setVisibility(View.VISIBLE);

        // TextView.setText with an int treats it as a string resource id.
        descriptionText.setText(ResourceIds.getStringId(mActivity, "drateno_kt_build_nickname_describe"));

        String nickHintTemp = mActivity.getString(
                ResourceIds.getStringId(mActivity, "drateno_community_nickname_hint_register"));

        // Fills the hint's placeholders with 2 and 30, the same length bounds isValidNickname
        // enforces.
        String nickHint = String.format(nickHintTemp, 2, 30);

        firstInput.setHint(nickHint);
        // Prefills the current nickname so the user edits it rather than retyping it.
        firstInput.setText(userInfo.getNickName());

        TitleBarInfo titleBarInfo = getTitleBarInfo();
        titleBarInfo.titleText = mActivity.getString
                (ResourceIds.getStringId(mActivity, "drateno_community_user_info_title_set_nickname"));
        titleBarInfo.rightIcon = ResourceIds.getDrawableId(mActivity, "drateno_community_button_title_n");
        titleBarInfo.rightClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard only when a view has focus, since the window token comes
                // from that focused view.
                if (mActivity.getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                }

                String nickName = firstInput.getText().toString();
                // isValidNickname shows its own toast on rejection, so nothing is sent and nothing
                // more is shown here.
                if (isValidNickname(nickName)) {
                    // A new model is sent, with the current city, email, token and gender copied
                    // from userInfo and only the nickname taken from the input.
                    UserModel2 um = new UserModel2();
                    um.setCity(userInfo.getCity());
                    um.setEmail(userInfo.getEmail());
                    um.setToken(userInfo.getToken());
                    um.setNickName(firstInput.getText().toString());
                    um.setGender(userInfo.getGender());
                    CommunityApi.getInstance().updateUserProfile("" + AppInfo.getInstance().getAppId(), um, null, new Yodo1RequestListener() {


                        @Override
                        public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                            // Checked on the thread that delivered the reply, before any UI work
                            // is posted, so a closed page is never touched.
                            if (isClosed()) {
                                // 页面已经关闭
                                return;
                            }
                            // The listener may be called off the main thread. All view and toast
                            // work is moved onto the UI thread.
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    String showText;
                                    if (responseObject.isSuccess()) {
                                        UserModel2 user = (UserModel2) responseObject.getParseObj();
                                        // Only the nickname returned by the server is copied into
                                        // the shared user, which is stored, followed by a refresh
                                        // broadcast so other screens reload.
                                        userInfo.setNickName(user.getNickName());
                                        UserManager.getInstance().updateUser(userInfo);

                                        // Tells other screens that user data changed, after the
                                        // new nickname has been stored.
                                        RefreshNotifier.getInstance().notifyRefresh();

                                        showText = mActivity.getString(
                                                ResourceIds.getStringId(mActivity, "drateno_community_tip_setting_success"));
                                        Toaster.showToastText(mActivity, showText);
                                        // Closes the page only on success; on failure it stays
                                        // open so the user can correct the input and retry.
                                        close();
                                    } else {

                                        Logger.error("YpEditUserProfilePage", "setValueAndEventNickName failed, errorCode = "
                                                + responseObject.getErrorCode());
                                        int errorCode = responseObject.getErrorCode();
                                        // Each error code picks a string resource, and unknown
                                        // codes fall back to the generic register-failed text.
                                        // This choice is only a fallback, because a matching entry
                                        // in ErrorCodeMap replaces it below.
                                        if (errorCode == 150202
                                                || errorCode == 150204) {
                                            showText = mActivity.getString(
                                                    ResourceIds.getStringId(mActivity, "drateno_community_tip_pwd_format_error"));
                                        } else if (errorCode == 150211) {
                                            showText = mActivity.getString(
                                                    ResourceIds.getStringId(mActivity, "drateno_community_tip_account_already_exist"));
                                        } else if (errorCode == 150203) {
                                            showText = mActivity.getString(
                                                    ResourceIds.getStringId(mActivity, "drateno_community_tip_email_format_error"));
                                        } else if (errorCode == 150215) {
                                            showText = mActivity.getString(
                                                    ResourceIds.getStringId(mActivity, "error_nickname_sensitive_word"));

                                        } else if (errorCode == 150105) {
                                            // For code 150105 the message is either "0", giving
                                            // the blacklist text with no time, or a count of
                                            // seconds that is turned into a date for the timed
                                            // blacklist text.
                                            String message = responseObject.getMessage();
                                            if ("0".equals(message)) {
                                                showText = mActivity.getString(
                                                        ResourceIds.getStringId(mActivity, "drateno_community_failed_with_blacklist"));
                                            } else {
                                                // The message is read as seconds and multiplied by
                                                // 1000 because Date takes milliseconds; for example
                                                // "90" becomes 90000 ms.
                                                Date targetTime = new Date(Long.parseLong(message) * 1000);

                                                showText = String.format(mActivity.getString(
                                                                ResourceIds.getStringId(mActivity, "drateno_community_failed_with_blacklist_with_time")),
                                                        DateFormatter.formatDateTime(targetTime));
                                            }

                                        } else if (errorCode == 150208) {
                                            showText = mActivity.getString(
                                                    ResourceIds.getStringId(mActivity, "drateno_community_tip_nickname_already_exist"));
                                        } else {
                                            showText = mActivity.getString(
                                                    ResourceIds.getStringId(mActivity, "drateno_community_tip_register_failed"));
                                        }

                                        // The code is looked up as its decimal string, for example
                                        // 150208 as "150208". If ErrorCodeMap has that key, its
                                        // text wins over the resource chosen above.
                                        HashMap<String, String> errorMap = ErrorCodeMap.getErrorMessages();
                                        String codeKey = errorCode + "";
                                        if (errorMap.containsKey(codeKey)) {
                                            showText = errorMap.get(codeKey);
                                        }
                                        Toaster.showToastText(mActivity, showText);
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

    public void showPasswordMode() {
        final Activity mActivity = this.getActivity();

        firstInput.setVisibility(View.VISIBLE);
        secondInput.setVisibility(View.VISIBLE);
        // lineOne is shown only in the two-input forms, between the first and second input.
        lineOne.setVisibility(View.VISIBLE);

        firstInput.setHint(mActivity.getString(
                ResourceIds.getStringId(mActivity, "drateno_community_password_old")));

        secondInput.setHint(mActivity.getString(
                ResourceIds.getStringId(mActivity, "drateno_community_password_new")));

        TitleBarInfo titleBarInfo = getTitleBarInfo();
        titleBarInfo.titleText = mActivity.getString
                (ResourceIds.getStringId(mActivity, "drateno_community_change_password"));
        titleBarInfo.rightIcon = ResourceIds.getDrawableId(mActivity, "drateno_community_button_title_n");


        titleBarInfo.rightClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity.getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                }


                String oldPassword = firstInput.getText().toString();
                String newPassword = secondInput.getText().toString();
                // Both passwords must pass the 6–18 length check. Because of &&, the new password
                // is checked only if the old one passed, so at most one toast appears.
                if (isValidPassword(oldPassword) && isValidPassword(newPassword)) {

                    // Sends the old and new password with the current token. On success userInfo
                    // is left unchanged, since no profile field changes here.
                    CommunityApi.getInstance().changePassword("" + AppInfo.getInstance().getAppId(), oldPassword, newPassword,
                            userInfo.getToken(), new Yodo1RequestListener() {

                                @Override
                                public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                    if (isClosed()) {

                                        return;
                                    }

                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            String showText;
                                            // Success only confirms and closes. Unlike the other
                                            // modes, nothing is stored and no refresh is sent.
                                            if (responseObject.isSuccess()) {

                                                showText = mActivity.getString(
                                                        ResourceIds.getStringId(mActivity, "drateno_community_tip_setting_success"));
                                                Toaster.showToastText(mActivity, showText);
                                                close();
                                            } else {

                                                Logger.error("YpEditUserProfilePage", "setValueAndEventPassword failed, errorCode = "
                                                        + responseObject.getErrorCode());
                                                int errorCode = responseObject.getErrorCode();
                                                // Same chain as the nickname form, but the texts fit
                                                // a password change. 150202/150204 point at the old
                                                // password, 150214 has its own text, and the
                                                // fallback is the setting-failed text.
                                                if (errorCode == 150202
                                                        || errorCode == 150204) {
                                                    showText = mActivity.getString(
                                                            ResourceIds.getStringId(mActivity, "drateno_community_tip_pwd_error_old"));
                                                } else if (errorCode == 150211) {
                                                    showText = mActivity.getString(
                                                            ResourceIds.getStringId(mActivity, "drateno_community_tip_account_already_exist"));
                                                } else if (errorCode == 150203) {
                                                    showText = mActivity.getString(
                                                            ResourceIds.getStringId(mActivity, "drateno_community_tip_email_format_error"));
                                                } else if (errorCode == 150215) {
                                                    showText = mActivity.getString(
                                                            ResourceIds.getStringId(mActivity, "error_nickname_sensitive_word"));

                                                } else if (errorCode == 150105) {
                                                    String message = responseObject.getMessage();
                                                    if ("0".equals(message)) {
                                                        showText = mActivity.getString(
                                                                ResourceIds.getStringId(mActivity, "drateno_community_failed_with_blacklist"));
                                                    } else {
                                                        // Seconds from the message are multiplied by 1000 to
                                                        // get the milliseconds Date expects.
                                                        Date targetTime = new Date(Long.parseLong(message) * 1000);

                                                        showText = String.format(mActivity.getString(
                                                                        ResourceIds.getStringId(mActivity, "drateno_community_failed_with_blacklist_with_time")),
                                                                DateFormatter.formatDateTime(targetTime));
                                                    }

                                                } else if (errorCode == 150208) {
                                                    showText = mActivity.getString(
                                                            ResourceIds.getStringId(mActivity, "drateno_community_tip_nickname_already_exist"));
                                                } else if (errorCode == 150214) {
                                                    showText = mActivity.getString(
                                                            ResourceIds.getStringId(mActivity, "drateno_community_tip_pwd_error_same"));
                                                } else {
                                                    showText = mActivity.getString(
                                                            ResourceIds.getStringId(mActivity, "drateno_community_tip_setting_failed"));
                                                }
                                                // An ErrorCodeMap entry for the code, keyed by its
                                                // decimal string, overrides the text chosen above.
                                                HashMap<String, String> errorMap = ErrorCodeMap.getErrorMessages();
                                                String codeKey = errorCode + "";
                                                if (errorMap.containsKey(codeKey)) {
                                                    showText = errorMap.get(codeKey);
                                                }
                                                Toaster.showToastText(mActivity, showText);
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

    public void showEmailMode() {
        final Activity mActivity = this.getActivity();

        firstInput.setVisibility(View.VISIBLE);
        secondInput.setVisibility(View.VISIBLE);
        lineOne.setVisibility(View.VISIBLE);

        descriptionText.setVisibility(View.VISIBLE);
        descriptionText.setText(ResourceIds.getStringId(mActivity, "drateno_kt_build_email_describe"));

        firstInput.setHint(mActivity.getString(
                ResourceIds.getStringId(mActivity, "drateno_community_email_pls")));

        String passHint = mActivity.getString(
                ResourceIds.getStringId(mActivity, "drateno_community_password_hint_register"));

        // The password hint is used as is, with no bounds formatted in, unlike the nickname hint.
        secondInput.setHint(passHint);

        TitleBarInfo titleBarInfo = getTitleBarInfo();
        titleBarInfo.titleText = mActivity.getString
                (ResourceIds.getStringId(mActivity, "drateno_community_user_info_title_set_bind_email"));
        titleBarInfo.rightIcon = ResourceIds.getDrawableId(mActivity, "drateno_community_button_title_n");
        titleBarInfo.rightClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity.getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                }
                String email = firstInput.getText().toString();
                String pwd = secondInput.getText().toString();
                // The email must match the pattern and the password must pass the length check.
                // Each check toasts its own reason, and the password is checked only if the email
                // passed.
                if (isValidEmail(email) && isValidPassword(pwd)) {
                    // Sends the email and password with the user's token to bind the email to the
                    // account.
                    CommunityApi.getInstance().bindEmail("" + AppInfo.getInstance().getAppId(), email, pwd, userInfo.getToken(), new Yodo1RequestListener() {

                        @Override
                        public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                            if (isClosed()) {

                                return;
                            }
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (responseObject.isSuccess()) {
                                        // Only the email from the server reply is copied into the
                                        // shared user. The user is then stored and a refresh is
                                        // sent, as in the nickname flow.
                                        UserModel2 user = (UserModel2) responseObject.getParseObj();
                                        // Only the email from the server response is copied into
                                        // the shared user, which is stored.
                                        userInfo.setEmail(user.getEmail());
                                        UserManager.getInstance().updateUser(userInfo);
                                        RefreshNotifier.getInstance().notifyRefresh();
                                        String showText = mActivity.getString(
                                                ResourceIds.getStringId(mActivity, "drateno_community_tip_setting_success"));
                                        Toaster.showToastText(mActivity, showText);

                                        close();
                                    } else {

                                        Logger.error("YpEditUserProfilePage", "setValueAndEventEmail failed, errorCode = "
                                                + responseObject.getErrorCode());
                                        int errorCode = responseObject.getErrorCode();
                                        String showText;
                                        // Same code chain as the other forms. Here 150202/150204
                                        // give a plain password error, and the fallback is the
                                        // bind-failed text.
                                        if (errorCode == 150202
                                                || errorCode == 150204) {
                                            showText = mActivity.getString(
                                                    ResourceIds.getStringId(mActivity, "drateno_community_tip_pwd_error"));
                                        } else if (errorCode == 150211) {
                                            showText = mActivity.getString(
                                                    ResourceIds.getStringId(mActivity, "drateno_community_tip_account_already_exist"));
                                        } else if (errorCode == 150203) {
                                            showText = mActivity.getString(
                                                    ResourceIds.getStringId(mActivity, "drateno_community_tip_email_format_error"));
                                        } else if (errorCode == 150215) {
                                            showText = mActivity.getString(
                                                    ResourceIds.getStringId(mActivity, "error_nickname_sensitive_word"));

                                        } else if (errorCode == 150105) {
                                            String message = responseObject.getMessage();
                                            if ("0".equals(message)) {
                                                showText = mActivity.getString(
                                                        ResourceIds.getStringId(mActivity, "drateno_community_failed_with_blacklist"));
                                            } else {
                                                // Seconds from the message are scaled by 1000 to
                                                // milliseconds for Date.
                                                Date targetTime = new Date(Long.parseLong(message) * 1000);

                                                showText = String.format(mActivity.getString(
                                                                ResourceIds.getStringId(mActivity, "drateno_community_failed_with_blacklist_with_time")),
                                                        DateFormatter.formatDateTime(targetTime));
                                            }

                                        } else if (errorCode == 150208) {
                                            showText = mActivity.getString(
                                                    ResourceIds.getStringId(mActivity, "drateno_community_tip_nickname_already_exist"));
                                        } else if (errorCode == 150214) {
                                            showText = mActivity.getString(
                                                    ResourceIds.getStringId(mActivity, "drateno_community_tip_pwd_error_same"));
                                        } else {
                                            showText = mActivity.getString(
                                                    ResourceIds.getStringId(mActivity, "drateno_community_tip_bind_failed"));
                                        }
                                        // A matching ErrorCodeMap entry, keyed by the code as a
                                        // string, replaces the text chosen above.
                                        HashMap<String, String> errorMap = ErrorCodeMap.getErrorMessages();
                                        String codeKey = errorCode + "";
                                        if (errorMap.containsKey(codeKey)) {
                                            showText = errorMap.get(codeKey);
                                        }
                                        Toaster.showToastText(mActivity, showText);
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

    private void showCurrentMode() {
        // initViews must run first: the mode methods only make views visible and rely on
        // everything else being hidden.
        initViews();
        if (mode == 0) {
            showPasswordMode();
        } else if (mode == 1) {
            showNicknameMode();
        } else if (mode == 2){
            showEmailMode();
        }
    }

    private boolean isValidEmail(String email) {
        Activity mActivity = this.getActivity();
        String showText;
        // An empty or null email gets its own "empty" toast instead of the format error.
        if (email == null || email.length() < 1) {
            showText = mActivity.getString
                    (ResourceIds.getStringId(mActivity, "drateno_community_input_email_empty"));
            Toaster.showToastText(mActivity, showText);
        } else {
            String email_reg = "^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$";
            if (!email.matches(email_reg)) {
                showText = mActivity.getString
                        (ResourceIds.getStringId(mActivity, "drateno_community_input_email_illegal"));
                Toaster.showToastText(mActivity, showText);
            } else {
                return true;
            }
        }
        return false;
    }

    private boolean isValidNickname(String nickName) {

        Activity mActivity = this.getActivity();
        String showText;
        if (nickName == null || nickName.length() < 1) {
            showText = mActivity.getString
                    (ResourceIds.getStringId(mActivity, "drateno_community_input_nickname_empty"));
            Toaster.showToastText(mActivity, showText);
        } else {
            // Tools.textLength must lie between 2 and 30 inclusive. The same bounds fill the
            // message placeholders below.
            if (Tools.textLength(nickName) > 30 || Tools.textLength(nickName) < 2) {
                showText = mActivity.getString
                        (ResourceIds.getStringId(mActivity, "drateno_community_input_nickname_illegal"));
                showText = String.format(showText, 2, 30);
                Toaster.showToastText(mActivity, showText);
            } else {
                return true;
            }
        }
        return false;
    }

    private boolean isValidPassword(String pwd) {
        Activity mActivity = this.getActivity();
        String showText;
        if (pwd == null || pwd.length() < 1) {
            showText = mActivity.getString
                    (ResourceIds.getStringId(mActivity, "drateno_community_input_password_empty"));
            Toaster.showToastText(mActivity, showText);
        } else {
            // Accepted when Tools.textLength is between 6 and 18 inclusive. The same bounds fill
            // the message placeholders below.
            if (Tools.textLength(pwd) > 18 || Tools.textLength(pwd) < 6) {
                showText = mActivity.getString
                        (ResourceIds.getStringId(mActivity, "drateno_community_input_password_illegal"));
                showText = String.format(showText, 6, 18);
                Toaster.showToastText(mActivity, showText);
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPageClosed() {
        Activity mActivity = this.getActivity();
        // Hides the soft keyboard before the base class closes the page, using the focused view's
        // window token.
        if (mActivity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
        }
        super.onPageClosed();
    }
}
