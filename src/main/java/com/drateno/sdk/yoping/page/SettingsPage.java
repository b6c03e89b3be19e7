/*
 * Shows and edits the logged-in community user's settings: nickname, email or password entry,
 * gender, head image, linked social accounts, and the message and SNS-sync preferences. The
 * constructor registers the page with RefreshNotifier and UserManager. init then runs reloadAll,
 * which looks up the views, fills them from the current user and attaches handlers. Each edit
 * sends a request through CommunityApi; on success the result is written into UserManager's user,
 * and RefreshNotifier.notifyRefresh asks the page and other listeners to rebuild. Results arrive
 * through request listeners and are posted with runOnUiThread. Server results are dropped once
 * isClosed reports true, but the SnsManager authorization step does not check it.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.share.date.DateFormatter;
import com.drateno.image.cache.BitmapUtils;
import com.drateno.image.cache.LoadListener;
import com.drateno.kryptanium.BuildTypeResolver;
import com.drateno.kryptanium.Kryptanium;
import com.drateno.kryptanium.KryptaniumFeatureManager;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.Activity.GetPhotoActivity;
import com.drateno.sdk.yoping.Activity.PhotoCallback;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.community2.ChangeEvent;
import com.drateno.sdk.yoping.community2.CommunitySettings;
import com.drateno.sdk.yoping.community2.RefreshNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.sns.SnsTypes;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.sdk.yoping.ui.Toaster;
import com.drateno.sdk.yoping.ui.WaitDialog;
import com.drateno.sns.KRSNSUser;
import com.drateno.sns.SnsAccount;
import com.drateno.sns.SnsManager;
import com.drateno.util.Logger;
import com.drateno.widget.TouchFeedbackListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements RefreshListener and UserListener, so it hears about refresh requests and login
 * changes. Events that are pending while the page is not displayed are read in onDisplayed through
 * consumeChanges. View fields are assigned by initViews and set to null by releaseViews. Any
 * method that touches them must run between those two calls, and asynchronous callbacks check
 * isClosed before using them.
 */
public class SettingsPage extends CommunityPage implements RefreshNotifier.RefreshListener, UserManager.UserListener {
    /**
     * The user that the page renders and edits. It is read from UserManager in the constructor and
     * again in onRefresh, and set to null in releaseViews. Success handlers update this object
     * first and then the user that UserManager returns, so the count fields of both end up equal.
     */
    private UserModel2 loginUser;
    /**
     * Bind or unbind controls, one per platform. On every rebuild, updateProfileInfo sets the
     * label, background and click handler of only the current region's buttons: three in region 0,
     * two elsewhere.
     */
    private TextView qqBindButton;
    private TextView sinaBindButton;
    private TextView tencentBindButton;
    private TextView facebookBindButton;
    private TextView twitterBindButton;
    /**
     * Shows the nickname. Tapping nicknameLayout opens the nickname editor.
     */
    private TextView nicknameText;
    /**
     * Filled with the default head icon on each rebuild, then replaced asynchronously by the
     * cached 60x60 picture when the user has a head URL.
     */
    private ImageView headImage;
    /**
     * Label of the row that opens either the add-email editor or the password editor, depending on
     * whether the user's email is the empty string.
     */
    private TextView repassText;
    /**
     * Row that starts the photo picker with cropping and uploads the chosen picture as the new
     * head image.
     */
    private View headImageLayout;
    private View nicknameLayout;
    /**
     * Its click handler is assigned in updateProfileInfo, not in bindClickListeners, because the
     * target editor depends on the user's email.
     */
    private View repassLayout;
    /**
     * Gender toggles. The selected one gets the highlighted background and white text; the other
     * gets dark grey text.
     */
    private TextView manButton;
    private TextView womanButton;
    /**
     * Each change flips the stored always-send-message setting in CommunitySettings.
     */
    private CheckBox alwaysSendMessageCheck;
    /**
     * Controls whether posts are also synced to a linked platform. It is hidden when the user has
     * no bound platform, or when none remains after feature filtering.
     */
    private CheckBox alwaysSendToSnsCheck;
    /**
     * Logs the user out and closes the page. It also carries a touch feedback listener.
     */
    private View logoutButton;
    /**
     * Shows the user's email. Its container is visible only when the email is not the empty
     * string.
     */
    private TextView emailText;
    /**
     * Platform keys known for region 0. updateProfileInfo uses them to decide which bound
     * platforms are checked against the QQ, Sina and Tencent features.
     */
    private ArrayList<String> snsTypes;
    /**
     * Platform keys known for region 1, checked against the Facebook and Twitter features in
     * updateProfileInfo.
     */
    private ArrayList<String> snsTypesEn;
    /**
     * Whole rows per platform. hideDisabledSnsRows sets the ones whose feature is off to GONE.
     */
    private LinearLayout qqLayout;
    private LinearLayout sinaLayout;
    private LinearLayout tencentLayout;
    private LinearLayout facebookLayout;
    private LinearLayout twitterLayout;

    /**
     * Icon views next to the rows, also hidden by hideDisabledSnsRows when certain features are
     * off.
     */
    private ImageView twitterImage;
    private ImageView sinaImage;
    private ImageView tencentImage;

    /**
     * Runs before any view exists, so the user and the two key lists must be ready here for the
     * first updateProfileInfo. The listener registration made here is undone in onPageClosed, not
     * in releaseViews, so the page keeps hearing events until it is closed.
     */
    public SettingsPage(boolean isSubPage) {
        super(isSubPage);
        // The first snapshot of the user. onRefresh replaces it, so a page built before a login
        // change still shows the old user until a refresh arrives.
        loginUser = UserManager.getInstance().getUser();
        RefreshNotifier.getInstance().addListener(this);
        UserManager.getInstance().addListener(this);

        // These literal keys are the same strings this class passes to unbindSnsType, bindSnsUser
        // and CommunitySettings. A key changed here must be changed in those calls too, or the
        // sync filter will no longer match bound platforms.
        snsTypes = new ArrayList<String>();
        snsTypes.add("tencent_qzone");
        snsTypes.add("sina_weibo");
        snsTypes.add("tencent_weibo");

        // Order matters only for lookups; both lists are searched with contains and a linear scan.
        snsTypesEn = new ArrayList<String>();
        snsTypesEn.add("facebook");
        snsTypesEn.add("twitter");
    }

    @Override
    protected View createView(ViewGroup root) {
        // The layout id is resolved by name at runtime through ResourceIds, not through a
        // generated constant. Renaming the layout resource therefore means changing this string.
        return inflateLayout(ResourceIds.getLayoutId(getActivity(), "drateno_community_user_profile_setting_layout"), root);
    }

    @Override
    protected void init() {
        // Called once when the page is created and again by onRefresh. Everything reloadAll does
        // must therefore work on a view that is already built, including ViewStubs that have
        // already been inflated.
        reloadAll();
    }

    @Override
    public void onDisplayed() {
        // The base class runs first, then pending events that arrived while the page was not
        // displayed are applied.
        super.onDisplayed();
        // consumeChanges returns null when nothing is pending for this listener. A login change is
        // applied before a refresh, so a logout hides the page before any rebuild runs.
        ChangeEvent changes = UserManager.getInstance().consumeChanges(this);
        if (changes != null) {
            onLoginChanged(changes.flag);
        }
        if (RefreshNotifier.getInstance().consumeChanges(this) != null) {
            onRefresh();
        }
    }

    @Override
    protected void releaseViews() {
        // Handlers are detached before the fields are cleared. The anonymous listeners capture
        // this page, so views that outlive the page no longer call back into it.
        super.releaseViews();
        // Each detach is guarded because releaseViews may run when initViews never assigned a
        // field, or when a lookup returned null.
        if (alwaysSendMessageCheck != null) {
            alwaysSendMessageCheck.setOnCheckedChangeListener(null);
        }
        if (alwaysSendToSnsCheck != null) {
            alwaysSendToSnsCheck.setOnCheckedChangeListener(null);
        }

        if (headImageLayout != null) {
            headImageLayout.setOnClickListener(null);
        }
        if (nicknameLayout != null) {
            nicknameLayout.setOnClickListener(null);
        }
        if (manButton != null) {
            manButton.setOnClickListener(null);
        }
        if (womanButton != null) {
            womanButton.setOnClickListener(null);
        }
        if (logoutButton != null) {
            logoutButton.setOnClickListener(null);
            logoutButton.setOnTouchListener(null);
        }
        if (qqBindButton != null) {
            qqBindButton.setOnClickListener(null);
        }
        if (sinaBindButton != null) {
            sinaBindButton.setOnClickListener(null);
        }
        if (tencentBindButton != null) {
            tencentBindButton.setOnClickListener(null);
        }
        if (facebookBindButton != null) {
            facebookBindButton.setOnClickListener(null);
        }
        if (twitterBindButton != null) {
            twitterBindButton.setOnClickListener(null);
        }
        
        // Clearing every field, including loginUser and both key lists, leaves only onRefresh to
        // restore loginUser. Callbacks that arrive later rely on isClosed instead of these fields.
        qqBindButton = null;
        sinaBindButton = null;
        tencentBindButton = null;
        facebookBindButton = null;
        twitterBindButton = null;
        nicknameText = null;
        headImage = null;
        repassText = null;
        headImageLayout = null;
        nicknameLayout = null;
        repassLayout = null;
        manButton = null;
        womanButton = null;
        alwaysSendMessageCheck = null;
        alwaysSendToSnsCheck = null;
        logoutButton = null;
        emailText = null;
        loginUser = null;
        snsTypes = null;
        snsTypesEn = null;
        qqLayout = null;
        sinaLayout = null;
        tencentLayout = null;
        facebookLayout = null;
        twitterLayout = null;
        twitterImage = null;
        sinaImage = null;
        tencentImage = null;
    }

    @Override
    public void onDisplayChanged(boolean isDisplay) {
    }

    private void setupTitleBar() {
        // Reads the base page's title bar info, changes only the title text and hands the info
        // back, so the other title bar settings stay as the base class set them.
        Activity mActivity = getActivity();
        CommunityPage.TitleBarInfo titleBarInfo = getTitleBarInfo();
        titleBarInfo.titleText = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_user_setting_title"));
        setTitleBarInfo(titleBarInfo);
    }

    public void initViews() {
        // Final so the ViewStub and lookup code can share one activity reference. Every id below
        // is resolved by name against this activity.
        final Activity mActivity = getActivity();

        // The title is set first, independent of build type or region.
        setupTitleBar();

        // Build types 3 and 4 hide the email, linked-account and sync containers as whole
        // sections. The child views inside them are still looked up and filled below, so later
        // code runs the same way for every build type.
        if (BuildTypeResolver.getBuildType() == 3 || BuildTypeResolver.getBuildType() == 4) {
            // These three containers are dereferenced without a null check, so the layout must
            // contain all three ids for build types 3 and 4.
            View emailContainer = getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_setting_email_container"));
            View snsContainer = getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_setting_sns_container"));
            View snsSyncContainer = getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_setting_snssync_container"));

            emailContainer.setVisibility(View.GONE);
            snsContainer.setVisibility(View.GONE);
            snsSyncContainer.setVisibility(View.GONE);
        }

        // Region 0 uses the Chinese SNS icon layout. Every other region uses the English one,
        // which matches the else branches in hideDisabledSnsRows and updateProfileInfo.
        if (BuildTypeResolver.getApiRegion() == 0) {
            // inflate replaces a ViewStub with its layout and removes the stub from the tree. A
            // second lookup by the stub id then returns null, and the check skips inflation on a
            // rebuild.
            ViewStub stub = (ViewStub) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_user_profile_setting_snsicon_zh"));
            if (stub != null) {
                stub.inflate();
            }
        } else {
            // Any region other than 0 inflates the English icon layout, so region 1 and any other
            // value share it.
            ViewStub stub = (ViewStub) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_user_profile_setting_snsicon_en"));
            if (stub != null) {
                stub.inflate();
            }
        }

        // Every field is resolved by name. findViewById returns null for an id not present in the
        // current tree, and such a null shows up only when a later method uses the field.
        qqBindButton = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_profile_setting_build_qq"));
        sinaBindButton = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_profile_setting_build_sina"));
        tencentBindButton = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_profile_setting_build_tencent"));
        facebookBindButton = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_profile_setting_build_facebook"));
        twitterBindButton = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_profile_setting_build_twitter"));
        nicknameText = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_profile_setting_nickname"));
        headImage = (ImageView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_profile_setting_head_image"));
        repassText = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_profile_setting_repass"));
        headImageLayout = getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_profile_setting_head_image_linearlayout"));
        nicknameLayout = getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_profile_setting_nickname_linearlayout"));
        repassLayout = getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_profile_setting_repass_linearlayout"));
        manButton = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_profile_setting_man"));
        womanButton = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_profile_setting_woman"));
        alwaysSendMessageCheck = (CheckBox) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_profile_setting_is_always_send_messige"));
        alwaysSendToSnsCheck = (CheckBox) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_profile_setting_is_always_send_to_sns"));
        logoutButton = getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_profile_button_logout"));
        emailText = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_profile_setting_email"));
        // The row layouts come from whichever SNS stub was inflated above, so their lookups depend
        // on the region branch taken earlier.
        qqLayout = (LinearLayout) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_qq_layout"));
        sinaLayout = (LinearLayout) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_sina_layout"));
        tencentLayout = (LinearLayout) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_tencent_layout"));
        facebookLayout = (LinearLayout) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_facebook_layout"));
        twitterLayout = (LinearLayout) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_twitter_layout"));

        // Icon views that hideDisabledSnsRows may hide alongside the rows.
        twitterImage = (ImageView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_twitter_imageview"));
        sinaImage = (ImageView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_sina_imageview"));
        tencentImage = (ImageView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_tencent_imageview"));

        // Must run after every lookup above, because it reads the row and icon fields assigned
        // there.
        hideDisabledSnsRows();
    }
    /**
     * Hides SNS rows whose feature is off. In region 0, feature 8
     * gates the QQ row, 4 the Tencent row and 2 the Sina row. In other regions, 16 gates Facebook
     * and 32 gates Twitter. It also hides some neighbouring icon views, and it dereferences rows
     * that only exist in the stub for the current region.
     */
    private void hideDisabledSnsRows() {
        if (BuildTypeResolver.getApiRegion() == 0) {//国内版
            // Each feature check is independent. With QQ and Sina both off, the QQ and Sina rows
            // and the Sina and Tencent icon views are hidden, while the Tencent row stays unless
            // its own feature is also off.
            if (!KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_TENCENTQQ)) {
                qqLayout.setVisibility(View.GONE);
                sinaImage.setVisibility(View.GONE);
            }
            if (!KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_TENCENTWEIBO)) {
                tencentLayout.setVisibility(View.GONE);
            }
            if (!KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_SINAWEIBO)) {
                sinaLayout.setVisibility(View.GONE);
                tencentImage.setVisibility(View.GONE);
            }
        } else {
            // With Facebook off, the Twitter icon view is hidden as well as the Facebook row. With
            // only Twitter off, just the Twitter row goes.
            if (!KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_FACEBOOK)) {
                facebookLayout.setVisibility(View.GONE);
                twitterImage.setVisibility(View.GONE);
            }
            if (!KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_TWITTER)) {
                twitterLayout.setVisibility(View.GONE);
            }
        }
    }
    /**
     * 显示选取的默认SNS
     */
    private void showSelectedSns() {
        // Rebuilds the sync target row on every call. It makes the row and its first separator
        // visible, settles which bound platform is the target, and shows that platform's label and
        // icon. Callers are updateProfileInfo and the sync checkbox listener.
        Activity mActivity = getActivity();
        ImageView snsLine1 = (ImageView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "sns_line_1"));
        // Only the first separator is restored here. hideSelectedSns hides three, so separators 2
        // and 3 stay hidden after a hide and show cycle.
        if (snsLine1 != null) {
            snsLine1.setVisibility(View.VISIBLE);
        }

        LinearLayout selectedLL = (LinearLayout) getPageView().findViewById(ResourceIds.getIdId(mActivity, "sns_type_selected_show"));
        if (selectedLL != null) {
            selectedLL.setVisibility(View.VISIBLE);
        }
        TextView selectedShowText = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "sns_type_selected_show_text"));
        ImageView selectedShowimage = (ImageView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "sns_type_selected_show_image"));

        // The stored target is replaced by the first bound platform when it is null, empty, the
        // literal text null, or not in the user's list. Example: stored twitter, bound [facebook];
        // the loop finds no match, so facebook becomes the target and is saved back to
        // CommunitySettings.
        String selectedType = CommunitySettings.getInstance().getSendToSnsSelectedType();
        if((selectedType == null
                || "".equals(selectedType) || "null".equals(selectedType))
                && loginUser.getSnsPlatforms().size() > 0){
            selectedType = loginUser.getSnsPlatforms().get(0);
            CommunitySettings.getInstance().setSendToSnsSelectedType(selectedType);
        }else{//判断是否为已经绑定的账号
            // Linear search of the bound list. A null stored value never matches here, because
            // String.equals(null) is false.
            boolean b = false;
            for (String s : loginUser.getSnsPlatforms()) {
                if (s.equals(selectedType)){
                    b = true;
                    break;
                }
            }
            // With an empty bound list the stored value is left unchanged, because there is no
            // first entry to fall back to.
            if(!b && loginUser.getSnsPlatforms().size() > 0){
                selectedType = loginUser.getSnsPlatforms().get(0);
                CommunitySettings.getInstance().setSendToSnsSelectedType(selectedType);
            }
        }
        // A new click handler is attached on every call, replacing the previous one. The target
        // page gets the value stored in CommunitySettings at click time, not the selectedType
        // captured here.
        selectedLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SnsTypeSelectPage page = new SnsTypeSelectPage(CommunitySettings.getInstance().getSendToSnsSelectedType());
                goToPage(page);
            }
        });
        // A key outside these five leaves the text and icon as the layout or an earlier call left
        // them. The icon is set as a background resource, not as the image source.
        if (selectedType.equals("sina_weibo")) {
            selectedShowText.setText(ResourceIds.getStringId(mActivity, "share_to_sina"));
            selectedShowimage.setBackgroundResource(ResourceIds.getDrawableId(mActivity, "drateno_community_sina"));
        } else if (selectedType.equals("tencent_weibo")) {
            selectedShowText.setText(ResourceIds.getStringId(mActivity, "share_to_tencent"));
            selectedShowimage.setBackgroundResource(ResourceIds.getDrawableId(mActivity, "drateno_community_tencent"));
        } else if (selectedType.equals("tencent_qzone")) {
            selectedShowText.setText(ResourceIds.getStringId(mActivity, "share_to_qzone"));
            selectedShowimage.setBackgroundResource(ResourceIds.getDrawableId(mActivity, "drateno_community_qq"));
        } else if (selectedType.equals("facebook")) {
            selectedShowText.setText(ResourceIds.getStringId(mActivity, "share_to_facebook"));
            selectedShowimage.setBackgroundResource(ResourceIds.getDrawableId(mActivity, "drateno_community_facebook"));
        } else if (selectedType.equals("twitter")) {
            selectedShowText.setText(ResourceIds.getStringId(mActivity, "share_to_twitter"));
            selectedShowimage.setBackgroundResource(ResourceIds.getDrawableId(mActivity, "drateno_community_twitter"));
        }
    }

    /**
     * 隐藏选取的默认SNS
     */
    private void hideSelectedSns() {
        // Hides all three separators, the target row and the two frames whose ids mention image
        // and topic, each only when the lookup found it. Unlike showSelectedSns, this method never
        // touches CommunitySettings.
        Activity mActivity = getActivity();
        ImageView snsLine1 = (ImageView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "sns_line_1"));
        ImageView snsLine2 = (ImageView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "sns_line_2"));
        ImageView snsLine3 = (ImageView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "sns_line_3"));
        if (snsLine1 != null) {
            snsLine1.setVisibility(View.GONE);
        }
        if (snsLine2 != null) {
            snsLine2.setVisibility(View.GONE);
        }
        if (snsLine3 != null) {
            snsLine3.setVisibility(View.GONE);
        }

        LinearLayout selectedLL = (LinearLayout) getPageView().findViewById(ResourceIds.getIdId(mActivity, "sns_type_selected_show"));
        FrameLayout sendToImageLL = (FrameLayout) getPageView().findViewById(ResourceIds.getIdId(mActivity, "always_send_to_sns_image_ll"));
        FrameLayout sendToTopicLL = (FrameLayout) getPageView().findViewById(ResourceIds.getIdId(mActivity, "always_send_to_sns_topic_ll"));

        if (selectedLL != null) {
            selectedLL.setVisibility(View.GONE);
        }
        if (sendToImageLL != null) {
            sendToImageLL.setVisibility(View.GONE);
        }
        if (sendToTopicLL != null) {
            sendToTopicLL.setVisibility(View.GONE);
        }
    }

    private void bindClickListeners() {
        // Final so the anonymous listeners and request callbacks below can capture it. Each
        // network result is posted back through mActivity.runOnUiThread before any view is
        // touched.
        final Activity mActivity = getActivity();
        // The male and female handlers are identical apart from the gender value, so a change to
        // one usually needs the same change in the other.
        manButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap on the gender already set does nothing, so a repeated choice sends no
                // request and shows no dialog.
                if (loginUser.getGender() != KRSNSUser.Gender.Male) {
                    // The wait dialog is shown before the request and dismissed in both completion
                    // paths: on the UI thread when the page is open, otherwise directly in the
                    // callback.
                    final WaitDialog dialog = new WaitDialog();
                    dialog.showInCommunity();
                    // A fresh UserModel2 carries the token with city, email and nickname copied
                    // from the page's user. Only the gender is new, and the null third argument
                    // sends no image bytes.
                    UserModel2 um = new UserModel2();
                    um.setCity(loginUser.getCity());
                    um.setEmail(loginUser.getEmail());
                    um.setToken(loginUser.getToken());
                    um.setNickName(loginUser.getNickName());
                    um.setGender(KRSNSUser.Gender.Male);
                    // The numeric app id becomes a String through concatenation with an empty
                    // string. The same form is used for every CommunityApi call in this class.
                    CommunityApi.getInstance().updateUserProfile("" + AppInfo.getInstance().getAppId(), um, null, new Yodo1RequestListener() {
                        @Override
                        public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                            // The page may have closed while the request ran. Views and loginUser
                            // are null after releaseViews, so the result is dropped in that case
                            // and only the dialog is dismissed.
                            if (!isClosed()) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        if (responseObject.isSuccess()) {
                                            // The page's user is changed first. The local variable
                                            // declared next shadows the field for the rest of this
                                            // block, so the following two lines act on
                                            // UserManager's user.
                                            loginUser.setGender(KRSNSUser.Gender.Male);
                                            UserModel2 loginUser = UserManager.getInstance().getUser();
                                            loginUser.setGender(KRSNSUser.Gender.Male);
                                            // updateUser stores the change. notifyRefresh then
                                            // tells the listeners, this page included, to rebuild,
                                            // so the highlighted button moves to Male.
                                            UserManager.getInstance().updateUser(loginUser);
                                            RefreshNotifier.getInstance().notifyRefresh();
                                            Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_setting_success")));
                                        } else {
                                            // Failure handling has two stages. Specific codes
                                            // choose a message first, then an ErrorCodeMap entry
                                            // for the same code, if present, replaces that choice.
                                            Logger.error("YpSettingsPage", "setEvent.netUserAccountModifyprofile failed, errorCode = " + responseObject.getErrorCode());
                                            String errorMessage = null;
                                            int errorCode = responseObject.getErrorCode();
                                            // Codes 150108 and 150215 choose the two
                                            // sensitive-word strings from resources.
                                            if (errorCode == 150108) {
                                                errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "error_send_sensitive_word"));
                                            } else if (errorCode == 150215) {
                                                errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "error_nickname_sensitive_word"));
                                            } else if (errorCode == 150104 || errorCode == 150101) {
                                                UserManager.getInstance().setLoginUser(null);
                                            } else if (errorCode == 150105) {
                                                if ("0".equals(responseObject.getMessage())) {
                                                    errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_failed_with_blacklist"));
                                                } else {
                                                    Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
                                                    errorMessage = String.format(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_failed_with_blacklist_with_time")), DateFormatter.formatDateTime(date));
                                                }
                                            } else {
                                                errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_setting_failed"));
                                            }

                                            // The map is consulted on every failure. A code it
                                            // contains, including 150105 and those above, shows
                                            // the mapped text in place of the chosen string.
                                            HashMap<String, String> codes = ErrorCodeMap.getCodeMap();
                                            String codeKey = "" + responseObject.getErrorCode();
                                            if (codes.containsKey(codeKey)) {
                                                errorMessage = codes.get(codeKey);
                                            }
                                            Toaster.showToastText(mActivity, errorMessage);
                                        }
                                    }
                                });
                            } else {
                                // On a closed page only the dialog is dismissed, on the thread
                                // that delivered the result; the user fields are not touched.
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        });
        womanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Mirrors the male handler with Female in place of Male, including the error
                // mapping. Keep the two handlers in step when changing either one.
                if (loginUser.getGender() != KRSNSUser.Gender.Female) {
                    final WaitDialog dialog = new WaitDialog();
                    dialog.showInCommunity();
                    UserModel2 um = new UserModel2();
                    um.setCity(loginUser.getCity());
                    um.setEmail(loginUser.getEmail());
                    um.setToken(loginUser.getToken());
                    um.setNickName(loginUser.getNickName());
                    um.setGender(KRSNSUser.Gender.Female);
                    CommunityApi.getInstance().updateUserProfile("" + AppInfo.getInstance().getAppId(), um, null, new Yodo1RequestListener() {
                        @Override
                        public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                            // Same close check as the male handler: an open page applies the
                            // result on the UI thread, a closed one only dismisses the dialog.
                            if (!isClosed()) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        if (responseObject.isSuccess()) {
                                            // The field is updated before the shadowing local is
                                            // declared on the next line, so both the page's user
                                            // and UserManager's user end up Female.
                                            loginUser.setGender(KRSNSUser.Gender.Female);
                                            UserModel2 loginUser = UserManager.getInstance().getUser();
                                            loginUser.setGender(KRSNSUser.Gender.Female);
                                            UserManager.getInstance().updateUser(loginUser);
                                            RefreshNotifier.getInstance().notifyRefresh();
                                            Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_setting_success")));
                                        } else {
                                            Logger.error("YpSettingsPage", "setEvent.netUserAccountModifyprofile failed, errorCode = " + responseObject.getErrorCode());
                                            String errorMessage = null;
                                            int errorCode = responseObject.getErrorCode();
                                            // The error codes and their handling match the male
                                            // handler line for line.
                                            if (errorCode == 150108) {
                                                errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "error_send_sensitive_word"));
                                            } else if (errorCode == 150215) {
                                                errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "error_nickname_sensitive_word"));
                                            } else if (errorCode == 150104 || errorCode == 150101) {
                                                UserManager.getInstance().setLoginUser(null);
                                            } else if (errorCode == 150105) {
                                                if ("0".equals(responseObject.getMessage())) {
                                                    errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_failed_with_blacklist"));
                                                } else {
                                                    Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
                                                    errorMessage = String.format(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_failed_with_blacklist_with_time")), DateFormatter.formatDateTime(date));
                                                }
                                            } else {
                                                errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_setting_failed"));
                                            }

                                            HashMap<String, String> codes = ErrorCodeMap.getCodeMap();
                                            String codeKey = "" + responseObject.getErrorCode();
                                            if (codes.containsKey(codeKey)) {
                                                errorMessage = codes.get(codeKey);
                                            }
                                            Toaster.showToastText(mActivity, errorMessage);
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
        });

        // Opens GetPhotoActivity with need_crop set to true. The result comes back through the
        // static PhotoCallbackHolder.callback field, not through the intent, and each tap replaces
        // the callback left by the previous tap.
        headImageLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(mActivity, GetPhotoActivity.class);
                intent.putExtra("need_crop", true);

                com.drateno.sdk.yoping.Activity.PhotoCallbackHolder.callback = new PhotoCallback() {
                    @Override
                    public void onPhotoSelected(Bitmap responseBitmap, String path) {
                        // A null bitmap ends the flow with no request and no message.
                        if (responseBitmap != null) {
                            // All profile fields, the current gender included, are copied
                            // unchanged. The only new data is the picture, sent as the bytes
                            // BitmapUtils.toBytes produces.
                            UserModel2 um = new UserModel2();
                            um.setCity(loginUser.getCity());
                            um.setEmail(loginUser.getEmail());
                            um.setToken(loginUser.getToken());
                            um.setNickName(loginUser.getNickName());
                            um.setGender(loginUser.getGender());

                            // No wait dialog is shown for the upload, unlike the gender and bind
                            // flows, so nothing needs dismissing on any path.
                            CommunityApi.getInstance().updateUserProfile("" + AppInfo.getInstance().getAppId(), um, BitmapUtils.toBytes(responseBitmap), new Yodo1RequestListener() {
                                @Override
                                public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                    // On a closed page the result is discarded; there is no dialog
                                    // or other state to clean up.
                                    if (!isClosed()) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (responseObject.isSuccess()) {
                                                    // Only the head URL from the parsed response is
                                                    // copied into UserManager's user. After the refresh,
                                                    // updateProfileInfo loads the new picture from that
                                                    // URL through the image cache.
                                                    UserModel2 user = (UserModel2) responseObject.getParseObj();
                                                    // This local shadows the field, so the page's own
                                                    // loginUser keeps the old head URL until onRefresh
                                                    // reloads it from UserManager.
                                                    UserModel2 loginUser = UserManager.getInstance().getUser();
                                                    loginUser.setHeadUrl(user.getHeadUrl());
                                                    UserManager.getInstance().updateUser(loginUser);
                                                    RefreshNotifier.getInstance().notifyRefresh();
                                                    Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_setting_success")));
                                                } else {
                                                    // The error mapping is the same as in the gender
                                                    // handlers: specific codes first, then ErrorCodeMap
                                                    // overrides.
                                                    Logger.error("YpSettingsPage", "setEvent.netUserAccountModifyprofile failed, errorCode = " + responseObject.getErrorCode());
                                                    String errorMessage = null;
                                                    int errorCode = responseObject.getErrorCode();
                                                    if (errorCode == 150108) {
                                                        errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "error_send_sensitive_word"));
                                                    } else if (errorCode == 150215) {
                                                        errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "error_nickname_sensitive_word"));
                                                    } else if (errorCode == 150104 || errorCode == 150101) {
                                                        UserManager.getInstance().setLoginUser(null);
                                                    } else if (errorCode == 150105) {
                                                        if ("0".equals(responseObject.getMessage())) {
                                                            errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_failed_with_blacklist"));
                                                        } else {
                                                            Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
                                                            errorMessage = String.format(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_failed_with_blacklist_with_time")), DateFormatter.formatDateTime(date));
                                                        }
                                                    } else {
                                                        errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_setting_failed"));
                                                    }
                                                    HashMap<String, String> codes = ErrorCodeMap.getCodeMap();
                                                    String codeKey = "" + responseObject.getErrorCode();
                                                    if (codes.containsKey(codeKey)) {
                                                        errorMessage = codes.get(codeKey);
                                                    }
                                                    Toaster.showToastText(mActivity, errorMessage);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                };

                mActivity.startActivity(intent);
            }
        });

        // Mode 1 of EditUserProfilePage edits the nickname. updateProfileInfo uses mode 2 for the
        // add-email row and mode 0 for the password row.
        nicknameLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditUserProfilePage page = new EditUserProfilePage(1);
                goToPage(page);
            }
        });

        // The listener ignores isChecked and flips the stored flag. It is attached after
        // updateProfileInfo has set the box, so on the first build that setChecked call does not
        // flip the setting.
        alwaysSendMessageCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CommunitySettings.getInstance().toggleAlwaysSendMessage();
            }
        });
        alwaysSendToSnsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With no bound platform the change is neither stored nor reflected in the target
                // row. The box still changes visually.
                if (loginUser.getSnsPlatforms().size() > 0) {
                    CommunitySettings.getInstance().setAlwaysSendToSns(isChecked);
                    // Reads the setting back rather than using isChecked, then shows or hides the
                    // target row to match the stored value.
                    if (CommunitySettings.getInstance().isAlwaysSendToSns()) {
                        showSelectedSns();
                    } else {
                        hideSelectedSns();
                    }
                }
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Logout goes through UserManager before close, so the login change is issued
                // while this page is still registered as a listener.
                UserManager.getInstance().logout();
                close();
            }
        });
        // The touch listener gives visual feedback independent of the click handler. releaseViews
        // removes both.
        logoutButton.setOnTouchListener(new TouchFeedbackListener());
    }

    private void updateProfileInfo() {
        // Fills every view from loginUser and attaches the handlers that depend on its state: the
        // email or password row, the gender highlight, the head picture, the sync section, and
        // bind, unbind or no action for each platform of the current region. It runs on each
        // rebuild, so each branch sets text, background and listener itself.
        final Activity mActivity = getActivity();
        nicknameText.setText(loginUser.getNickName());
        // Only the empty string counts as no email; a null email takes the else branch. Without an
        // email the row opens the add-email editor, mode 2. With one, the address is shown and the
        // row opens the password editor, mode 0.
        if ("".equals(loginUser.getEmail())) {
            getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_setting_email_container")).setVisibility(View.GONE);
            repassText.setText(ResourceIds.getStringId(mActivity, "drateno_community_profile_setting_edit_email"));
            repassLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditUserProfilePage page = new EditUserProfilePage(2);
                    goToPage(page);
                }
            });
        } else {
            getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_setting_email_container")).setVisibility(View.VISIBLE);
            emailText.setText(loginUser.getEmail());
            repassText.setText(ResourceIds.getStringId(mActivity, "drateno_community_profile_setting_edit_pass"));
            repassLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SettingsPage.this.goToPage(new EditUserProfilePage(0));
                }
            });
        }

        // Both backgrounds are cleared first, so a rebuild after a gender change does not leave
        // the old button highlighted. Text colours are set in every branch for the same reason.
        manButton.setBackgroundDrawable(null);
        womanButton.setBackgroundDrawable(null);
        if (loginUser.getGender() == KRSNSUser.Gender.Male) {
            manButton.setBackgroundDrawable(mActivity.getResources().getDrawable(ResourceIds.getDrawableId(mActivity, "drateno_report_btn")));
            manButton.setTextColor(mActivity.getResources().getColor(ResourceIds.getColorId(mActivity, "drateno_community_text_white")));
            womanButton.setTextColor(mActivity.getResources().getColor(ResourceIds.getColorId(mActivity, "drateno_community_text_dark_gray")));
        } else if (loginUser.getGender() == KRSNSUser.Gender.Female) {
            womanButton.setBackgroundDrawable(mActivity.getResources().getDrawable(ResourceIds.getDrawableId(mActivity, "drateno_report_btn")));
            womanButton.setTextColor(mActivity.getResources().getColor(ResourceIds.getColorId(mActivity, "drateno_community_text_white")));
            manButton.setTextColor(mActivity.getResources().getColor(ResourceIds.getColorId(mActivity, "drateno_community_text_dark_gray")));
        } else {
            womanButton.setTextColor(mActivity.getResources().getColor(ResourceIds.getColorId(mActivity, "drateno_community_text_dark_gray")));
            manButton.setTextColor(mActivity.getResources().getColor(ResourceIds.getColorId(mActivity, "drateno_community_text_dark_gray")));
        }
        // The default icon is set before the asynchronous load starts, so a picture from an
        // earlier build is replaced while the new one loads, and it stays when the user has no
        // head URL.
        headImage.setImageResource(ResourceIds.getDrawableId(mActivity, "drateno_community_default_icon_head"));
        if (loginUser.getHeadUrl() != null && !"".equals(loginUser.getHeadUrl())) {
            // The URL is converted to its 60x60 form and loaded through the shared small bitmap
            // cache. onLoadStart does nothing.
            BitmapCacheManager.getInstance().getSmallCache().load(ImageViewLoadItem.toUrl60x60(loginUser.getHeadUrl()), new LoadListener() {
                @Override
                public void onLoadStart() {

                }

                @Override
                public void onLoadComplete(Bitmap bitmap) {
                    // The load can finish after the page has closed, so the bitmap is applied only
                    // to an open page and only when one actually arrived.
                    if (bitmap != null && !isClosed()) {
                        headImage.setImageBitmap(bitmap);
                    }
                }
            });
        }

        // Both boxes are set from the stored settings. On a rebuild their listeners are already
        // attached, so these calls reach the listeners whenever the checked state changes.
        alwaysSendMessageCheck.setChecked(CommunitySettings.getInstance().isAlwaysSendMessage());
        alwaysSendToSnsCheck.setChecked(CommunitySettings.getInstance().isAlwaysSendToSns());
        // With no bound platform, the sync box is unchecked and both its title and the row holding
        // it are hidden, whatever the stored setting says.
        if (loginUser.getSnsCount() <= 0) {
            alwaysSendToSnsCheck.setChecked(false);
            getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_user_setting_sync_title")).setVisibility(View.GONE);
            ((View) alwaysSendToSnsCheck.getParent()).setVisibility(View.GONE);
        } else {
            // The list returned by getSnsPlatforms. Filtering below removes disabled platforms
            // from it, so showSelectedSns later picks its fallback target only from enabled ones.
            ArrayList<String> selsecteds = loginUser.getSnsPlatforms();
            boolean isShow = false;
            // Drop bound platforms of this region whose feature is disabled; show sync only if one remains
            switch (BuildTypeResolver.getApiRegion()) {
                // Region 1 checks bound platforms against the English list and drops facebook or
                // twitter when its feature (16 or 32) is switched off, as region 0 does.
                case 1:
                    // flagEn records whether any bound platform survives its feature check. isShow
                    // alone cannot tell this, because each pass of the outer loop overwrites it.
                    boolean flagEn = false;
                    // Keys to drop are collected and removed after the loop. Removing from an
                    // ArrayList inside its own for-each loop throws
                    // ConcurrentModificationException.
                    ArrayList<String> deleteListEn = new ArrayList<String>();
                    // Example: bound [facebook, twitter] with the Twitter feature off. facebook
                    // sets flagEn, twitter goes into deleteListEn, and after removal the list is
                    // [facebook] and the section is shown.
                    for (String hasSns : selsecteds) {
                        // Keys that are not in snsTypesEn, such as the region 0 keys, are neither
                        // counted in flagEn nor removed.
                        isShow = snsTypesEn.contains(hasSns);
                        if (isShow) {
                            // The inner loop finds the list entry equal to hasSns, so each bound
                            // key is checked exactly once against its own feature.
                            for (String mSns : snsTypesEn) {
                                if (mSns.equals(hasSns)) {
                                    if (mSns.equals("facebook")) {
                                        if (!KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_FACEBOOK)) {//屏蔽Facebook
                                            isShow = false;
                                        }
                                    } else if (mSns.equals("twitter")) {
                                        if (!KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_TWITTER)) {//屏蔽Twitter
                                            isShow = false;
                                        }
                                    }
                                    if (!isShow) {
                                        deleteListEn.add(hasSns);
                                    } else {
                                        flagEn = true;
                                    }

                                }
                            }
                        }
                    }
                    // Each dropped key is removed from selsecteds and from the list
                    // getSnsPlatforms returns. ArrayList.remove(Object) simply returns false when
                    // the key is already gone.
                    if (deleteListEn.size() > 0) {
                        for (int i = 0; i < deleteListEn.size(); i++) {
                            selsecteds.remove(deleteListEn.get(i));
                            loginUser.getSnsPlatforms().remove(deleteListEn.get(i));
                        }
                    }
                    // The outcome depends only on flagEn, not on the value isShow held after the
                    // last pass.
                    if (flagEn) {
                        isShow = true;
                    } else {
                        isShow = false;
                    }
                    break;
                // Region 0 does the same with the three snsTypes keys and the QQ, Sina and Tencent
                // features. Example: bound [sina_weibo, tencent_qzone] with Sina off and QQ on;
                // sina_weibo is removed, tencent_qzone sets flag, and the section is shown.
                case 0:
                    boolean flag = false;
                    ArrayList<String> deleteList = new ArrayList<String>();
                    for (String hasSns : selsecteds) {
                        isShow = snsTypes.contains(hasSns);
                        if (isShow) {
                            for (String mSns : snsTypes) {
                                if (mSns.equals(hasSns)) {
                                    if (mSns.equals("tencent_qzone")) {
                                        if (!KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_TENCENTQQ)) {//屏蔽QQ
                                            isShow = false;
                                        }
                                    } else if (mSns.equals("sina_weibo")) {
                                        if (!KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_SINAWEIBO)) {//屏蔽SINA
                                            isShow = false;
                                        }
                                    } else if (mSns.equals("tencent_weibo")) {
                                        if (!KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_TENCENTWEIBO)) {//屏蔽Tencent
                                            isShow = false;
                                        }
                                    }
                                    if (!isShow) {
                                        deleteList.add(hasSns);
                                    } else {
                                        flag = true;
                                    }

                                }
                            }
                        }
                    }
                    if (deleteList.size() > 0) {
                        for (int i = 0; i < deleteList.size(); i++) {
                            selsecteds.remove(deleteList.get(i));
                            loginUser.getSnsPlatforms().remove(deleteList.get(i));
                        }
                    }
                    if (flag) {
                        isShow = true;
                    } else {
                        isShow = false;
                    }
                    break;
                default:
                    // Any region other than 0 and 1 shows the section without filtering, although
                    // the button code below still treats it like region 1.
                    isShow = true;
                    break;
            }


            // When shown with syncing on, the box is checked, its title and row are made visible,
            // and the target row is rebuilt. With syncing off only the target row is hidden, and
            // the title and box keep their current visibility.
            if (isShow) {
                if (CommunitySettings.getInstance().isAlwaysSendToSns()) {
                    alwaysSendToSnsCheck.setChecked(true);
                    getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_user_setting_sync_title")).setVisibility(View.VISIBLE);
                    ((View) alwaysSendToSnsCheck.getParent()).setVisibility(View.VISIBLE);
                    showSelectedSns();
                } else {
                    hideSelectedSns();
                }
            } else {
                // No enabled platform remains after filtering, so the section is hidden the same
                // way as in the zero-count case.
                alwaysSendToSnsCheck.setChecked(false);
                getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_user_setting_sync_title")).setVisibility(View.GONE);
                ((View) alwaysSendToSnsCheck.getParent()).setVisibility(View.GONE);
            }
        }
        // Region 0 fills the QQ, Sina and Tencent buttons; every other region fills Facebook and
        // Twitter. Each button has three states: unbound shows bind, bound with snsCount above 1
        // shows unbind, and bound with snsCount of 1 or less shows a static label with no action.
        // The last linked account therefore cannot be unbound here.
        if (BuildTypeResolver.getApiRegion() == 0) {
            // A platform counts as bound when its id string is neither null nor empty. Example:
            // with QQ bound and snsCount 2, the unbind label replaces the build_s label; with
            // snsCount 1, build_s stays.
            if (loginUser.getTencentQzone() != null && !"".equals(loginUser.getTencentQzone())) {
                qqBindButton.setText(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_profile_setting_build_s")));
                qqBindButton.setBackgroundDrawable(null);
                // With a single binding, the earlier background and any click handler from an
                // earlier refresh are cleared.
                qqBindButton.setOnClickListener(null);
                if (loginUser.getSnsCount() > 1) {
                    qqBindButton.setText(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_profile_setting_unbind")));
                    qqBindButton.setBackgroundDrawable(mActivity.getResources().getDrawable(ResourceIds.getDrawableId(mActivity, "drateno_community_button_two_words")));
                    // Padding is zeroed after each switch to the two-word button drawable. Setting
                    // a background drawable can apply that drawable's own padding to the view.
                    qqBindButton.setPadding(0, 0, 0, 0);
                    qqBindButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Unbinding is a single CommunityApi call with the user's token. The
                            // dialog stays up until the result is posted back, and is left showing
                            // if the page closed meanwhile.
                            final WaitDialog dialog = new WaitDialog();
                            dialog.showInCommunity();
                            CommunityApi.getInstance().unbindSnsType("" + AppInfo.getInstance().getAppId(), "tencent_qzone", loginUser.getToken(), new Yodo1RequestListener() {
                                @Override
                                public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                    if (!isClosed()) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                if (responseObject.isSuccess()) {
                                                    // The page's user drops the id and decrements its
                                                    // count first, because UserManager's user takes its
                                                    // count from this field below. Example: count 3
                                                    // becomes 2 here, and the same 2 is written into
                                                    // UserManager's user.
                                                    loginUser.setTencentQzone(null);
                                                    loginUser.setSnsCount(loginUser.getSnsCount() - 1);
                                                    // After an unbind, the sync default is cleared when
                                                    // it pointed at this platform, so later syncs do not
                                                    // target an unbound account. A null stored type is
                                                    // left as it is.
                                                    if (CommunitySettings.getInstance().getSendToSnsSelectedType() != null && CommunitySettings.getInstance().getSendToSnsSelectedType().endsWith("tencent_qzone")) {
                                                        CommunitySettings.getInstance().setAlwaysSendToSns(false);
                                                        CommunitySettings.getInstance().setSendToSnsSelectedType("");
                                                    }
                                                    // From here on the shadowing local names
                                                    // UserManager's user, so SettingsPage.this.loginUser
                                                    // is needed to reach the field.
                                                    UserModel2 loginUser = UserManager.getInstance().getUser();
                                                    // Removing the key keeps the platform list in step
                                                    // with the cleared id. showSelectedSns and the sync
                                                    // filter read that list.
                                                    loginUser.getSnsPlatforms().remove("tencent_qzone");
                                                    loginUser.setTencentQzone(null);
                                                    loginUser.setSnsCount(SettingsPage.this.loginUser.getSnsCount());
                                                    UserManager.getInstance().updateUser(loginUser);
                                                    // After updateUser has stored the change, listeners
                                                    // including this page rebuild, and the QQ button
                                                    // then shows its bind state.
                                                    RefreshNotifier.getInstance().notifyRefresh();
                                                    Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_unbind_success")));
                                                } else {
                                                    Logger.error("YpSettingsPage", "setValue.netUserAccountUnbindSNS failed, errorCode = " + responseObject.getErrorCode());
                                                    // Every unbind failure shows the same generic
                                                    // message, whatever the code; there is no
                                                    // ErrorCodeMap lookup here.
                                                    Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_unbind_failed")));
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                // Unbound: the button starts a two-step flow, platform authorization through
                // SnsManager followed by binding the returned account id on the server.
                qqBindButton.setText(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_profile_setting_build_n")));
                qqBindButton.setBackgroundDrawable(mActivity.getResources().getDrawable(ResourceIds.getDrawableId(mActivity, "drateno_community_button_two_words")));
                qqBindButton.setPadding(0, 0, 0, 0);
                qqBindButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final WaitDialog dialog = new WaitDialog();
                        dialog.showInCommunity();
                        // The key passes through SnsTypes.normalizeSnsType before it reaches
                        // SnsManager. The server calls below use the plain key instead.
                        SnsManager.authorize(SnsTypes.normalizeSnsType("tencent_qzone"), new Yodo1RequestListener() {
                            @Override
                            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {

                                // The authorization result is posted to the UI thread without an
                                // isClosed check. It touches only the dialog and the captured
                                // loginUser before the next request starts.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        if (responseObject.isSuccess()) {
                                            // The same dialog is shown again for the bind request
                                            // after it was dismissed at the end of authorization.
                                            final SnsAccount response = (SnsAccount) responseObject.getParseObj();
                                            dialog.showInCommunity();
                                            // bindSnsUser links the platform user id from the
                                            // authorization result to the community account
                                            // identified by the token.
                                            CommunityApi.getInstance().bindSnsUser(
                                                    "" + AppInfo.getInstance().getAppId(),
                                                    "tencent_qzone",
                                                    loginUser.getToken(),
                                                    response.getUserId(),
                                                    new Yodo1RequestListener() {
                                                        @Override
                                                        public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                                            if (!isClosed()) {
                                                                mActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        dialog.dismiss();
                                                                        if (responseObject.isSuccess()) {
                                                                            UserModel2 user = (UserModel2) responseObject.getParseObj();
                                                                            // Only the platform id comes from the response; it
                                                                            // is written into both the page's user and
                                                                            // UserManager's user.
                                                                            loginUser.setTencentQzone(user.getTencentQzone());
                                                                            // The count is raised by one locally instead of
                                                                            // being read from the response, and the platform key
                                                                            // is appended to UserManager's list when absent.
                                                                            loginUser.setSnsCount(loginUser.getSnsCount() + 1);
                                                                            UserModel2 loginUser = UserManager.getInstance().getUser();
                                                                            if (!loginUser.getSnsPlatforms().contains("tencent_qzone")) {
                                                                                loginUser.getSnsPlatforms().add("tencent_qzone");
                                                                            }
                                                                            loginUser.setTencentQzone(user.getTencentQzone());
                                                                            loginUser.setSnsCount(SettingsPage.this.loginUser.getSnsCount());
                                                                            UserManager.getInstance().updateUser(loginUser);
                                                                            RefreshNotifier.getInstance().notifyRefresh();
                                                                            Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_bind_success")));
                                                                        } else {
                                                                            Logger.error("YpSettingsPage", "setValue.netUserAccountBindSNS failed, errorCode = " + responseObject.getErrorCode());
                                                                            // Bind failures: 150205 gives the already-bound
                                                                            // text. 150104 and 150101 clear the login user
                                                                            // without choosing text. 150203 shows the server's
                                                                            // message unchanged. Anything else gives the generic
                                                                            // bind failure. As with profile updates, an
                                                                            // ErrorCodeMap entry then overrides the choice.
                                                                            String errorMessage = null;
                                                                            int errorCode = responseObject.getErrorCode();
                                                                            if (errorCode == 150205) {
                                                                                errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_account_already_has_binded"));
                                                                            } else if (errorCode == 150104 || errorCode == 150101) {
                                                                                UserManager.getInstance().setLoginUser(null);
                                                                            } else if (errorCode == 150203) {
                                                                                errorMessage = responseObject.getMessage();
                                                                            } else {
                                                                                errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_bind_failed"));
                                                                            }
                                                                            HashMap<String, String> codes = ErrorCodeMap.getCodeMap();
                                                                            String codeKey = "" + responseObject.getErrorCode();
                                                                            if (codes.containsKey(codeKey)) {
                                                                                errorMessage = codes.get(codeKey);
                                                                            }
                                                                            Toaster.showToastText(mActivity, errorMessage);
                                                                        }

                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                        } else {
                                            // An authorization failure is only logged. The dialog
                                            // was already dismissed above and no toast is shown.
                                            Logger.error("YpSettingsPage", "setValue.authorizeWithType failed, errorCode = " + responseObject.getErrorCode());
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
            // Sina Weibo follows the QQ pattern step for step, with key sina_weibo and the Sina id
            // getters and setters.
            if (loginUser.getSinaWeibo() != null && !"".equals(loginUser.getSinaWeibo())) {
                sinaBindButton.setText(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_profile_setting_build_s")));
                sinaBindButton.setBackgroundDrawable(null);
                sinaBindButton.setOnClickListener(null);
                if (loginUser.getSnsCount() > 1) {
                    sinaBindButton.setText(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_profile_setting_unbind")));
                    sinaBindButton.setBackgroundDrawable(mActivity.getResources().getDrawable(ResourceIds.getDrawableId(mActivity, "drateno_community_button_two_words")));
                    sinaBindButton.setPadding(0, 0, 0, 0);
                    sinaBindButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            final WaitDialog dialog = new WaitDialog();
                            dialog.showInCommunity();
                            // The unbind request uses the same token and app id form as the QQ
                            // unbind.
                            CommunityApi.getInstance().unbindSnsType("" + AppInfo.getInstance().getAppId(), "sina_weibo", loginUser.getToken(), new Yodo1RequestListener() {
                                @Override
                                public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                    if (!isClosed()) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                if (responseObject.isSuccess()) {
                                                    loginUser.setSinaWeibo(null);
                                                    loginUser.setSnsCount(loginUser.getSnsCount() - 1);
                                                    // endsWith matches any stored type that ends in
                                                    // sina_weibo, the exact stored key included. A null
                                                    // stored type is skipped by the null check.
                                                    if (CommunitySettings.getInstance().getSendToSnsSelectedType() != null && CommunitySettings.getInstance().getSendToSnsSelectedType().endsWith("sina_weibo")) {
                                                        CommunitySettings.getInstance().setAlwaysSendToSns(false);
                                                        CommunitySettings.getInstance().setSendToSnsSelectedType("");
                                                    }
                                                    UserModel2 loginUser = UserManager.getInstance().getUser();
                                                    loginUser.getSnsPlatforms().remove("sina_weibo");
                                                    loginUser.setSinaWeibo(null);
                                                    // The count is copied from the page's field after
                                                    // its decrement, so both users agree. Example: 2
                                                    // becomes 1, and after the refresh the remaining
                                                    // platform shows the static label.
                                                    loginUser.setSnsCount(SettingsPage.this.loginUser.getSnsCount());
                                                    UserManager.getInstance().updateUser(loginUser);
                                                    RefreshNotifier.getInstance().notifyRefresh();
                                                    Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_unbind_success")));
                                                } else {
                                                    Logger.error("YpSettingsPage", "setValue.netUserAccountUnbindSNS failed, errorCode = " + responseObject.getErrorCode());
                                                    Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_unbind_failed")));
                                                }

                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                sinaBindButton.setText(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_profile_setting_build_n")));
                sinaBindButton.setBackgroundDrawable(mActivity.getResources().getDrawable(ResourceIds.getDrawableId(mActivity, "drateno_community_button_two_words")));
                sinaBindButton.setPadding(0, 0, 0, 0);
                sinaBindButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final WaitDialog dialog = new WaitDialog();
                        dialog.showInCommunity();
                        // The authorization result is again posted without an isClosed check, as
                        // in the QQ flow.
                        SnsManager.authorize(SnsTypes.normalizeSnsType("sina_weibo"), new Yodo1RequestListener() {
                            @Override
                            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        if (responseObject.isSuccess()) {
                                            final SnsAccount response = (SnsAccount) responseObject.getParseObj();
                                            dialog.showInCommunity();
                                            CommunityApi.getInstance().bindSnsUser(
                                                    "" + AppInfo.getInstance().getAppId(),
                                                    "sina_weibo",
                                                    loginUser.getToken(),
                                                    response.getUserId(),
                                                    new Yodo1RequestListener() {
                                                        @Override
                                                        public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                                            if (!isClosed()) {
                                                                mActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        dialog.dismiss();
                                                                        if (responseObject.isSuccess()) {
                                                                            UserModel2 user = (UserModel2) responseObject.getParseObj();
                                                                            loginUser.setSinaWeibo(user.getSinaWeibo());
                                                                            // The count rises by one locally. Example: a user
                                                                            // with one binding goes from 1 to 2, so after the
                                                                            // refresh both bound buttons offer unbind.
                                                                            loginUser.setSnsCount(loginUser.getSnsCount() + 1);
                                                                            UserModel2 loginUser = UserManager.getInstance().getUser();
                                                                            // The contains check keeps the key from being added
                                                                            // twice when the list already holds it.
                                                                            if (!loginUser.getSnsPlatforms().contains("sina_weibo")) {
                                                                                loginUser.getSnsPlatforms().add("sina_weibo");
                                                                            }
                                                                            loginUser.setSinaWeibo(user.getSinaWeibo());
                                                                            loginUser.setSnsCount(SettingsPage.this.loginUser.getSnsCount());
                                                                            UserManager.getInstance().updateUser(loginUser);
                                                                            RefreshNotifier.getInstance().notifyRefresh();
                                                                            Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_bind_success")));
                                                                        } else {
                                                                            Logger.error("YpSettingsPage", "setValue.netUserAccountBindSNS failed, errorCode = " + responseObject.getErrorCode());
                                                                            String errorMessage = null;
                                                                            int errorCode = responseObject.getErrorCode();
                                                                            // The error mapping matches the QQ bind handler
                                                                            // exactly.
                                                                            if (errorCode == 150205) {
                                                                                errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_account_already_has_binded"));
                                                                            } else if (errorCode == 150104 || errorCode == 150101) {
                                                                                UserManager.getInstance().setLoginUser(null);
                                                                            } else if (errorCode == 150203) {
                                                                                errorMessage = responseObject.getMessage();
                                                                            } else {
                                                                                errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_bind_failed"));
                                                                            }
                                                                            HashMap<String, String> codes = ErrorCodeMap.getCodeMap();
                                                                            String codeKey = "" + responseObject.getErrorCode();
                                                                            if (codes.containsKey(codeKey)) {
                                                                                errorMessage = codes.get(codeKey);
                                                                            }
                                                                            Toaster.showToastText(mActivity, errorMessage);
                                                                        }

                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                        } else {
                                            Logger.error("YpSettingsPage", "setValue.authorizeWithType failed, errorCode = " + responseObject.getErrorCode());
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
            // Tencent Weibo repeats the same pattern with key tencent_weibo and the Tencent id
            // getters and setters.
            if (loginUser.getTencentWeibo() != null && !"".equals(loginUser.getTencentWeibo())) {
                tencentBindButton.setText(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_profile_setting_build_s")));
                tencentBindButton.setBackgroundDrawable(null);
                tencentBindButton.setOnClickListener(null);
                if (loginUser.getSnsCount() > 1) {
                    tencentBindButton.setText(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_profile_setting_unbind")));
                    tencentBindButton.setBackgroundDrawable(mActivity.getResources().getDrawable(ResourceIds.getDrawableId(mActivity, "drateno_community_button_two_words")));
                    tencentBindButton.setPadding(0, 0, 0, 0);
                    tencentBindButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            final WaitDialog dialog = new WaitDialog();
                            dialog.showInCommunity();
                            // Unbinding tencent_weibo clears the sync target only when the stored
                            // type ends with that key.
                            CommunityApi.getInstance().unbindSnsType("" + AppInfo.getInstance().getAppId(), "tencent_weibo", loginUser.getToken(), new Yodo1RequestListener() {
                                @Override
                                public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                    if (!isClosed()) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                if (responseObject.isSuccess()) {
                                                    loginUser.setTencentWeibo(null);
                                                    loginUser.setSnsCount(loginUser.getSnsCount() - 1);
                                                    // After this branch the stored type is the empty
                                                    // string, which showSelectedSns treats like null and
                                                    // replaces with the first bound platform.
                                                    if (CommunitySettings.getInstance().getSendToSnsSelectedType() != null && CommunitySettings.getInstance().getSendToSnsSelectedType().endsWith("tencent_weibo")) {
                                                        CommunitySettings.getInstance().setAlwaysSendToSns(false);
                                                        CommunitySettings.getInstance().setSendToSnsSelectedType("");
                                                    }
                                                    UserModel2 loginUser = UserManager.getInstance().getUser();
                                                    // Removing the key from UserManager's list keeps the
                                                    // sync filter and target choice from seeing
                                                    // tencent_weibo again.
                                                    loginUser.getSnsPlatforms().remove("tencent_weibo");
                                                    loginUser.setTencentWeibo(null);
                                                    loginUser.setSnsCount(SettingsPage.this.loginUser.getSnsCount());
                                                    UserManager.getInstance().updateUser(loginUser);
                                                    RefreshNotifier.getInstance().notifyRefresh();
                                                    Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_unbind_success")));
                                                } else {
                                                    Logger.error("YpSettingsPage", "setValue.netUserAccountUnbindSNS failed, errorCode = " + responseObject.getErrorCode());
                                                    Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_unbind_failed")));
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                tencentBindButton.setText(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_profile_setting_build_n")));
                tencentBindButton.setBackgroundDrawable(mActivity.getResources().getDrawable(ResourceIds.getDrawableId(mActivity, "drateno_community_button_two_words")));
                tencentBindButton.setPadding(0, 0, 0, 0);
                tencentBindButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final WaitDialog dialog = new WaitDialog();
                        dialog.showInCommunity();
                        // The authorization request is made for the normalized tencent_weibo type;
                        // any failure is only logged.
                        SnsManager.authorize(SnsTypes.normalizeSnsType("tencent_weibo"), new Yodo1RequestListener() {
                            @Override
                            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        if (responseObject.isSuccess()) {
                                            final SnsAccount response = (SnsAccount) responseObject.getParseObj();
                                            dialog.showInCommunity();
                                            CommunityApi.getInstance().bindSnsUser(
                                                    "" + AppInfo.getInstance().getAppId(),
                                                    "tencent_weibo",
                                                    loginUser.getToken(),
                                                    response.getUserId(),
                                                    new Yodo1RequestListener() {
                                                        @Override
                                                        public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                                            if (!isClosed()) {
                                                                mActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        dialog.dismiss();
                                                                        if (responseObject.isSuccess()) {
                                                                            UserModel2 user = (UserModel2) responseObject.getParseObj();
                                                                            loginUser.setTencentWeibo(user.getTencentWeibo());
                                                                            // As in the other bind handlers, the page's count is
                                                                            // raised first and then copied into UserManager's
                                                                            // user.
                                                                            loginUser.setSnsCount(loginUser.getSnsCount() + 1);
                                                                            UserModel2 loginUser = UserManager.getInstance().getUser();
                                                                            // The key is appended only when it is absent, so
                                                                            // repeated binds do not create duplicate entries.
                                                                            if (!loginUser.getSnsPlatforms().contains("tencent_weibo")) {
                                                                                loginUser.getSnsPlatforms().add("tencent_weibo");
                                                                            }
                                                                            loginUser.setTencentWeibo(user.getTencentWeibo());
                                                                            loginUser.setSnsCount(SettingsPage.this.loginUser.getSnsCount());
                                                                            UserManager.getInstance().updateUser(loginUser);
                                                                            RefreshNotifier.getInstance().notifyRefresh();
                                                                            Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_bind_success")));
                                                                        } else {
                                                                            Logger.error("YpSettingsPage", "setValue.netUserAccountBindSNS failed, errorCode = " + responseObject.getErrorCode());
                                                                            String errorMessage = null;
                                                                            int errorCode = responseObject.getErrorCode();
                                                                            // Same error codes and ErrorCodeMap override as the
                                                                            // other bind handlers.
                                                                            if (errorCode == 150205) {
                                                                                errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_account_already_has_binded"));
                                                                            } else if (errorCode == 150104 || errorCode == 150101) {
                                                                                UserManager.getInstance().setLoginUser(null);
                                                                            } else if (errorCode == 150203) {
                                                                                errorMessage = responseObject.getMessage();
                                                                            } else {
                                                                                errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_bind_failed"));
                                                                            }
                                                                            HashMap<String, String> codes = ErrorCodeMap.getCodeMap();
                                                                            String codeKey = "" + responseObject.getErrorCode();
                                                                            if (codes.containsKey(codeKey)) {
                                                                                errorMessage = codes.get(codeKey);
                                                                            }
                                                                            Toaster.showToastText(mActivity, errorMessage);
                                                                        }

                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                        } else {
                                            Logger.error("YpSettingsPage", "setValue.authorizeWithType failed, errorCode = " + responseObject.getErrorCode());
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        } else {
            // Outside region 0, Facebook and Twitter use the same three-state pattern as the
            // region 0 buttons, with keys facebook and twitter.
            if (loginUser.getFacebook() != null && !"".equals(loginUser.getFacebook())) {
                facebookBindButton.setText(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_profile_setting_build_s")));
                facebookBindButton.setBackgroundDrawable(null);
                facebookBindButton.setOnClickListener(null);
                // Example: with Facebook and Twitter both bound, snsCount 2 gives both buttons
                // unbind. After one unbind the count is 1, and the remaining button shows the
                // static label.
                if (loginUser.getSnsCount() > 1) {
                    facebookBindButton.setText(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_profile_setting_unbind")));
                    facebookBindButton.setBackgroundDrawable(mActivity.getResources().getDrawable(ResourceIds.getDrawableId(mActivity, "drateno_community_button_two_words")));
                    facebookBindButton.setPadding(0, 0, 0, 0);
                    facebookBindButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            final WaitDialog dialog = new WaitDialog();
                            dialog.showInCommunity();
                            // The unbind request carries the facebook key and the user's token.
                            CommunityApi.getInstance().unbindSnsType("" + AppInfo.getInstance().getAppId(), "facebook", loginUser.getToken(), new Yodo1RequestListener() {
                                @Override
                                public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                    if (!isClosed()) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                if (responseObject.isSuccess()) {
                                                    loginUser.setFacebook(null);
                                                    loginUser.setSnsCount(loginUser.getSnsCount() - 1);
                                                    // The sync target is cleared only when it ends with
                                                    // facebook, so a Twitter target survives a Facebook
                                                    // unbind.
                                                    if (CommunitySettings.getInstance().getSendToSnsSelectedType() != null && CommunitySettings.getInstance().getSendToSnsSelectedType().endsWith("facebook")) {
                                                        CommunitySettings.getInstance().setAlwaysSendToSns(false);
                                                        CommunitySettings.getInstance().setSendToSnsSelectedType("");
                                                    }
                                                    UserModel2 loginUser = UserManager.getInstance().getUser();
                                                    // Removing facebook from the list keeps the platform
                                                    // list in step with the cleared Facebook id.
                                                    loginUser.getSnsPlatforms().remove("facebook");
                                                    loginUser.setFacebook(null);
                                                    loginUser.setSnsCount(SettingsPage.this.loginUser.getSnsCount());
                                                    UserManager.getInstance().updateUser(loginUser);
                                                    RefreshNotifier.getInstance().notifyRefresh();
                                                    Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_unbind_success")));
                                                } else {
                                                    Logger.error("YpSettingsPage", "setValue.netUserAccountUnbindSNS failed, errorCode = " + responseObject.getErrorCode());
                                                    Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_unbind_failed")));
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                facebookBindButton.setText(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_profile_setting_build_n")));
                facebookBindButton.setBackgroundDrawable(mActivity.getResources().getDrawable(ResourceIds.getDrawableId(mActivity, "drateno_community_button_two_words")));
                facebookBindButton.setPadding(0, 0, 0, 0);
                facebookBindButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final WaitDialog dialog = new WaitDialog();
                        dialog.showInCommunity();
                        // The facebook key is normalized for SnsManager. The bind call below sends
                        // the plain key.
                        SnsManager.authorize(SnsTypes.normalizeSnsType("facebook"), new Yodo1RequestListener() {
                            @Override
                            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        if (responseObject.isSuccess()) {
                                            // The parsed authorization result supplies the
                                            // platform user id that bindSnsUser sends with the
                                            // token.
                                            final SnsAccount response = (SnsAccount) responseObject.getParseObj();
                                            dialog.showInCommunity();
                                            CommunityApi.getInstance().bindSnsUser(
                                                    "" + AppInfo.getInstance().getAppId(),
                                                    "facebook",
                                                    loginUser.getToken(),
                                                    response.getUserId(),
                                                    new Yodo1RequestListener() {
                                                        @Override
                                                        public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                                            if (!isClosed()) {
                                                                mActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        dialog.dismiss();
                                                                        if (responseObject.isSuccess()) {
                                                                            UserModel2 user = (UserModel2) responseObject.getParseObj();
                                                                            // The Facebook id comes from the server response,
                                                                            // and the count is raised locally by one.
                                                                            loginUser.setFacebook(user.getFacebook());
                                                                            loginUser.setSnsCount(loginUser.getSnsCount() + 1);
                                                                            UserModel2 loginUser = UserManager.getInstance().getUser();
                                                                            // The platform is added to UserManager's list only
                                                                            // when missing.
                                                                            if (!loginUser.getSnsPlatforms().contains("facebook")) {
                                                                                loginUser.getSnsPlatforms().add("facebook");
                                                                            }
                                                                            loginUser.setFacebook(user.getFacebook());
                                                                            loginUser.setSnsCount(SettingsPage.this.loginUser.getSnsCount());
                                                                            UserManager.getInstance().updateUser(loginUser);
                                                                            RefreshNotifier.getInstance().notifyRefresh();
                                                                            Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_bind_success")));
                                                                        } else {
                                                                            Logger.error("YpSettingsPage", "setValue.netUserAccountBindSNS failed, errorCode = " + responseObject.getErrorCode());
                                                                            String errorMessage = null;
                                                                            int errorCode = responseObject.getErrorCode();
                                                                            // Same error mapping as the other bind handlers,
                                                                            // including the ErrorCodeMap override.
                                                                            if (errorCode == 150205) {
                                                                                errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_account_already_has_binded"));
                                                                            } else if (errorCode == 150104 || errorCode == 150101) {
                                                                                UserManager.getInstance().setLoginUser(null);
                                                                            } else if (errorCode == 150203) {
                                                                                errorMessage = responseObject.getMessage();
                                                                            } else {
                                                                                errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_bind_failed"));
                                                                            }
                                                                            HashMap<String, String> codes = ErrorCodeMap.getCodeMap();
                                                                            String codeKey = "" + responseObject.getErrorCode();
                                                                            if (codes.containsKey(codeKey)) {
                                                                                errorMessage = codes.get(codeKey);
                                                                            }
                                                                            Toaster.showToastText(mActivity, errorMessage);
                                                                        }

                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                        } else {
                                            Logger.error("YpSettingsPage", "setValue.authorizeWithType failed, errorCode = " + responseObject.getErrorCode());
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
            // The Twitter button completes the region's set; it follows the Facebook branch with
            // the twitter key and Twitter id fields.
            if (loginUser.getTwitter() != null && !"".equals(loginUser.getTwitter())) {
                twitterBindButton.setText(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_profile_setting_build_s")));
                twitterBindButton.setBackgroundDrawable(null);
                twitterBindButton.setOnClickListener(null);
                if (loginUser.getSnsCount() > 1) {
                    twitterBindButton.setText(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_profile_setting_unbind")));
                    twitterBindButton.setBackgroundDrawable(mActivity.getResources().getDrawable(ResourceIds.getDrawableId(mActivity, "drateno_community_button_two_words")));
                    twitterBindButton.setPadding(0, 0, 0, 0);
                    twitterBindButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            final WaitDialog dialog = new WaitDialog();
                            dialog.showInCommunity();
                            // Unbinding twitter sends the user's token and the twitter key.
                            CommunityApi.getInstance().unbindSnsType("" + AppInfo.getInstance().getAppId(), "twitter", loginUser.getToken(), new Yodo1RequestListener() {
                                @Override
                                public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                    if (!isClosed()) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                if (responseObject.isSuccess()) {
                                                    loginUser.setTwitter(null);
                                                    loginUser.setSnsCount(loginUser.getSnsCount() - 1);
                                                    // The stored target is cleared and syncing turned
                                                    // off only when the target ends with twitter.
                                                    if (CommunitySettings.getInstance().getSendToSnsSelectedType() != null && CommunitySettings.getInstance().getSendToSnsSelectedType().endsWith("twitter")) {
                                                        CommunitySettings.getInstance().setAlwaysSendToSns(false);
                                                        CommunitySettings.getInstance().setSendToSnsSelectedType("");
                                                    }
                                                    UserModel2 loginUser = UserManager.getInstance().getUser();
                                                    // Removing twitter from UserManager's list keeps
                                                    // later sync target choices on platforms that are
                                                    // still bound.
                                                    loginUser.getSnsPlatforms().remove("twitter");
                                                    loginUser.setTwitter(null);
                                                    loginUser.setSnsCount(SettingsPage.this.loginUser.getSnsCount());
                                                    UserManager.getInstance().updateUser(loginUser);
                                                    RefreshNotifier.getInstance().notifyRefresh();
                                                    Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_unbind_success")));
                                                } else {
                                                    Logger.error("YpSettingsPage", "setValue.netUserAccountUnbindSNS failed, errorCode = " + responseObject.getErrorCode());
                                                    Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_unbind_failed")));
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                twitterBindButton.setText(mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_profile_setting_build_n")));
                twitterBindButton.setBackgroundDrawable(mActivity.getResources().getDrawable(ResourceIds.getDrawableId(mActivity, "drateno_community_button_two_words")));
                twitterBindButton.setPadding(0, 0, 0, 0);
                twitterBindButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final WaitDialog dialog = new WaitDialog();
                        dialog.showInCommunity();
                        // The twitter key is normalized before authorization; any failure is only
                        // logged.
                        SnsManager.authorize(SnsTypes.normalizeSnsType("twitter"), new Yodo1RequestListener() {
                            @Override
                            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        if (responseObject.isSuccess()) {
                                            // The account from authorization provides the user id
                                            // passed to bindSnsUser.
                                            final SnsAccount response = (SnsAccount) responseObject.getParseObj();
                                            dialog.showInCommunity();
                                            CommunityApi.getInstance().bindSnsUser(
                                                    "" + AppInfo.getInstance().getAppId(),
                                                    "twitter",
                                                    loginUser.getToken(),
                                                    response.getUserId(),
                                                    new Yodo1RequestListener() {
                                                        @Override
                                                        public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                                            if (!isClosed()) {
                                                                mActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        dialog.dismiss();
                                                                        if (responseObject.isSuccess()) {
                                                                            UserModel2 user = (UserModel2) responseObject.getParseObj();
                                                                            loginUser.setTwitter(user.getTwitter());
                                                                            // The count is raised locally by one and copied into
                                                                            // UserManager's user two lines below.
                                                                            loginUser.setSnsCount(loginUser.getSnsCount() + 1);
                                                                            UserModel2 loginUser = UserManager.getInstance().getUser();
                                                                            // The key is appended only when absent, so the list
                                                                            // holds each platform at most once from this path.
                                                                            if (!loginUser.getSnsPlatforms().contains("twitter")) {
                                                                                loginUser.getSnsPlatforms().add("twitter");
                                                                            }
                                                                            loginUser.setTwitter(user.getTwitter());
                                                                            loginUser.setSnsCount(SettingsPage.this.loginUser.getSnsCount());
                                                                            UserManager.getInstance().updateUser(loginUser);
                                                                            RefreshNotifier.getInstance().notifyRefresh();
                                                                            Toaster.showToastText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_bind_success")));
                                                                        } else {
                                                                            Logger.error("YpSettingsPage", "setValue.netUserAccountBindSNS failed, errorCode = " + responseObject.getErrorCode());
                                                                            String errorMessage = null;
                                                                            int errorCode = responseObject.getErrorCode();
                                                                            // Same error codes as the other bind handlers:
                                                                            // already bound, login cleared, server message, or
                                                                            // generic failure, then the ErrorCodeMap override.
                                                                            if (errorCode == 150205) {
                                                                                errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_account_already_has_binded"));
                                                                            } else if (errorCode == 150104 || errorCode == 150101) {
                                                                                UserManager.getInstance().setLoginUser(null);
                                                                            } else if (errorCode == 150203) {
                                                                                errorMessage = responseObject.getMessage();
                                                                            } else {
                                                                                errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_tip_bind_failed"));
                                                                            }
                                                                            HashMap<String, String> codes = ErrorCodeMap.getCodeMap();
                                                                            String codeKey = "" + responseObject.getErrorCode();
                                                                            if (codes.containsKey(codeKey)) {
                                                                                errorMessage = codes.get(codeKey);
                                                                            }
                                                                            Toaster.showToastText(mActivity, errorMessage);
                                                                        }

                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                        } else {
                                            Logger.error("YpSettingsPage", "setValue.authorizeWithType failed, errorCode = " + responseObject.getErrorCode());
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }


        }
    }

    /**
     * Runs the three setup steps in a fixed order. initViews looks up every view.
     * updateProfileInfo then fills those views and attaches the bind and unbind handlers.
     * bindClickListeners attaches the remaining handlers. Both later steps dereference the fields
     * that initViews assigns, so moving them ahead of it would throw on null views.
     */
    private void reloadAll() {
        initViews();
        updateProfileInfo();
        bindClickListeners();
    }


    /**
     * Setting UserProfilePage.loggedIn is a side effect on another page's static state, made every
     * time this page closes. The refresh and user listeners are removed here, and any failure while
     * removing them is logged and swallowed so that closing still completes.
     */
    @Override
    protected void onPageClosed() {
        super.onPageClosed();
        UserProfilePage.loggedIn = true;
        // RefreshNotifier and the UserManager registration made in the constructor are removed
        // here, and the calls are guarded because removal may throw.
        try {
            RefreshNotifier.getInstance().unregisterObserver(this);
            UserManager.getInstance().removeListener(this);
        } catch (Exception e) {
            Logger.error("YpSettingsPage", "onPageClosed failed", e);
        }
    }

    /**
     * Reloads the user from UserManager and rebuilds the whole page through init. The views are
     * looked up again, so the ViewStub inflate calls in initViews find nothing on the second
     * pass and skip. Returning false leaves the refresh for other listeners to handle as well.
     */
    @Override
    public boolean onRefresh() {
        // The user is read again before init, so updateProfileInfo sees the state that the
        // requesting handler wrote through UserManager.updateUser.
        loginUser = UserManager.getInstance().getUser();
        init();
        return false;
    }

    /**
     * On logout the whole page view is hidden and true is returned. On login nothing changes and
     * false is returned, leaving any rebuild to the refresh path. onDisplayed also calls this
     * method with the flag of a pending ChangeEvent.
     */
    @Override
    public boolean onLoginChanged(boolean isLogin) {
        if (!isLogin) {
            getPageView().setVisibility(View.GONE);
            return true;
        }
        return false;
    }
}
