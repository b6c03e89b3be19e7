/*
 * Lets a signed-in user post a screenshot from a file path to the community with a required
 * caption of at most 200 counted characters, and optionally share it to one linked SNS account
 * afterwards. Setup runs init, which finds the views, wires the text limiter and preview tap, then
 * decodes a small thumbnail and puts a publish button in the title bar. Publishing loads the image
 * bytes (downscaled and re-encoded when large), uploads them with the caption, and on success
 * updates the cached user's image count and notifies refresh listeners. It may then post to the
 * SNS type chosen in community settings and closes the page; on failure it maps the error code to
 * a toast. Logging out while the page exists closes it through the UserManager listener.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.share.android.res.ResourceIds;
import com.share.date.DateFormatter;
import com.drateno.common.analytics.Yodo1Analytics;
import com.drateno.image.cache.BitmapUtils;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.MessageCallback;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1AuthRequestListener;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.ChangeEvent;
import com.drateno.sdk.yoping.community2.CommunitySettings;
import com.drateno.sdk.yoping.community2.RefreshNotifier;
import com.drateno.sdk.yoping.community2.TopicNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.sdk.yoping.ui.LoginFlow;
import com.drateno.sdk.yoping.ui.TextLimiter;
import com.drateno.sdk.yoping.ui.Toaster;
import com.drateno.sdk.yoping.ui.WaitDialog;
import com.drateno.sns.SnsManager;
import com.drateno.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

/**
 * Registered with UserManager in the constructor, so onLoginChanged can be called directly or
 * replayed from onDisplayed.
 */
public class ScreenshotPublishPage extends CommunityPage implements UserManager.UserListener {

    private EditText commentInput;
    private ImageView previewImage;
    /**
     * Shows the remaining character count; TextLimiter keeps it in step with commentInput against
     * a limit of 200.
     */
    private TextView surplusCountView;

    /**
     * Alias of this, captured as curPage in publishImage so the nested SNS auth callback can pass
     * the page to LoginFlow; cleared in releaseViews.
     */
    private CommunityPage page = this;

    /**
     * Path of the screenshot to publish; read by the thumbnail, the preview page and
     * loadImageBytes, and may be null, in which case nothing is shown or uploaded.
     */
    private String imagePath;

    public ScreenshotPublishPage(String imagePath) {
        // Passes true to the CommunityPage constructor, whose meaning is defined there.
        super(true);
        this.imagePath = imagePath;
        UserManager.getInstance().addListener(this);
    }

    @Override
    protected View createView(ViewGroup parent) {
        return inflateLayoutByName("drateno_community_addimage_layout", parent);
    }

    @Override
    protected void init() {
        // findViews must run first because the listener and content steps dereference the view
        // fields it sets.
        findViews();
        initListeners();
        initContent();
    }

    @Override
    public void onDisplayed() {
        super.onDisplayed();
        // Picks up a login change recorded for this listener while the page was not displayed and
        // applies it, so a logout that happened meanwhile still closes the page.
        ChangeEvent change = UserManager.getInstance().consumeChanges(this);
        if (change != null) {
            this.onLoginChanged(change.flag);
        }
    }

    @Override
    protected void releaseViews() {
        super.releaseViews();

        // Drops view and path references when the page's views are released.
        commentInput = null;
        previewImage = null;
        surplusCountView = null;
        imagePath = null;

        page = null;
    }

    @Override
    public void onDisplayChanged(boolean displayed) {
        // Hides the keyboard when the page stops being displayed, so it does not stay open over
        // whatever is shown next.
        if (!displayed) {
            UIUtils.hideSoftInput(getActivity(), commentInput);
        }
    }

    private void findViews() {
        Activity activity = getActivity();
        // View ids are looked up by resource name at runtime through ResourceIds rather than
        // through generated R constants.
        commentInput = (EditText) getPageView().findViewById(ResourceIds.getIdId(activity, "drateno_community_addimage_comment"));
        previewImage = (ImageView) getPageView().findViewById(ResourceIds.getIdId(activity, "drateno_community_addimage_preview"));
        surplusCountView = (TextView) getPageView().findViewById(ResourceIds.getIdId(activity, "drateno_community_input_surplus_characters"));
    }

    private void initListeners() {
        Activity activity = getActivity();
        TextLimiter limiter = new TextLimiter(activity);
        // Caps the caption at 200, the same limit checkContent enforces with Tools.statusLength
        // before publishing.
        limiter.bindLimit(commentInput, this.surplusCountView, 200);
        previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the thumbnail opens a full preview of the same file path.
                ImagePreviewPage imagePreview = new ImagePreviewPage(false, imagePath);
                PageLauncher.show(imagePreview);
            }
        });
    }

    private void initContent() {
        setupTitleBar();
        // The thumbnail is only set when the path is non-null and the file exists; otherwise the
        // preview keeps whatever the layout gives it.
        if (imagePath != null) {
            File imageFile = new File(imagePath);
            Bitmap bm = null;
            if (imageFile.exists()) {
                // Decodes with 60 by 60 as the target size, enough for the thumbnail without
                // loading the full image.
                bm = BitmapUtils.decodeScaledBitmap(imagePath, 60, 60);
                previewImage.setImageBitmap(bm);
            }
        }
    }

    private void setupTitleBar() {
        TitleBarInfo titleBar = getTitleBarInfo();
        titleBar.rightIcon = ResourceIds.getDrawableId(getActivity(), "drateno_community_button_title_n");
        titleBar.rightClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String imageContent = commentInput.getEditableText().toString();
                // The publish button validates the caption first; checkContent shows its own toast
                // and publishImage is skipped when it returns false.
                if (checkContent(imageContent)) {
                    publishImage();
                }
            }
        };
        // The modified title bar info is written back so the new icon and listener take effect.
        setTitleBarInfo(titleBar);
    }

    /**
     * Returns the bytes to upload, or null when the path is null, the file is missing or reading
     * fails. Large images are re-encoded and smaller ones are sent as the file's original bytes.
     */
    private static byte[] loadImageBytes(Context context, String imagePath) {
        byte[] imageData = null;
        if (imagePath != null) {
            File bitmapFile = new File(imagePath);
            if (!bitmapFile.exists()) {
                return null;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight without
            // allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, opts);
            int width = opts.outWidth;
            int height = opts.outHeight;
            // Either side at or over 1024 takes the scaled path: a 2048x1536 screenshot is decoded
            // to fit 1024 by 1024 and re-encoded, while an 800x600 file is read unchanged. A file
            // that cannot be decoded reports non-positive sizes and falls through to the raw read.
            if (width >= 1024 || height >= 1024) {
                Bitmap bitmap = BitmapUtils.decodeScaledBitmap(imagePath, 1024, 1024);
                if (bitmap != null) {
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Re-encoding as JPEG at quality 70 shrinks the upload; whatever format
                        // the file was in, the result is JPEG bytes.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                        baos.close();
                        imageData = baos.toByteArray();
                    } catch (Exception e) {
                        Logger.warn("KryptaniumScreenshot", "[Publish screenshot]Load screenshot from file failed!");
                    }
                } else {
                    Logger.warn("KryptaniumScreenshot", "[Publish screenshot]Load screenshot from file failed!");
                }
            } else {
                try {
                    InputStream is = new FileInputStream(bitmapFile);
                    // Sizes the buffer from available() and reads the whole file in one call.
                    byte[] bytes = new byte[is.available()];
                    is.read(bytes);
                    is.close();
                    imageData = bytes;
                } catch (Exception e) {
                    Logger.warn("KryptaniumScreenshot", "[Publish screenshot]Load screenshot from file failed!");
                }
            }
        }

        return imageData;
    }

    /**
     * Does nothing at all, not even a toast, when loadImageBytes returns null; otherwise shows a
     * wait dialog, uploads, and handles the result in the listener below.
     */
    public void publishImage() {
        final Activity activity = getActivity();
        final byte[] imageData = loadImageBytes(activity, imagePath);

        if (imageData != null) {
            final WaitDialog dialog = new WaitDialog();
            dialog.showInCommunity();

            // Caption and page are captured as finals here so the callbacks still see them after
            // close() and releaseViews have cleared the fields.
            final String statusDesc = commentInput.getEditableText().toString();
            final CommunityPage curPage = page;

            Yodo1RequestListener requestListener = new Yodo1RequestListener() {

                @Override
                public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                    // The dialog is dismissed before any result handling, on success and failure
                    // alike.
                    dialog.dismiss();

                    if (responseObject.isSuccess()) {
                        // On success, topic listeners learn of the new image, and the cached
                        // user's image count is raised by one and stored back before refresh
                        // listeners are told, so a refresh sees the new count.
                        TopicNotifier.getInstance().notifyImagePublished();

                        UserModel2 newUser = UserManager.getInstance().getUser();

                        newUser.setImageCount(newUser.getImageCount() + 1);
                        UserManager.getInstance().updateUser(newUser);
                        RefreshNotifier.getInstance().notifyRefresh();
                        UserModel2 userModel = UserManager.getInstance().getUser();
                        int snsCount = userModel.getSnsCount();
                        final String snsType = CommunitySettings.getInstance().getSendToSnsSelectedType();
                        // Sharing needs at least one linked SNS, the always-send setting on, and a
                        // non-empty selected type; otherwise only the success toast is shown.
                        boolean needShare = (snsCount > 0 && CommunitySettings.getInstance().isAlwaysSendToSns() && snsType != null && !"".equals(snsType));
                        if (!needShare) {
                            dialog.dismiss();
                            Toaster.showToastResIdDefault(activity, ResourceIds.getStringId(activity, "drateno_community_tip_publish_image_success"));
                        } else {
                            // The selected type must also map to a non-empty account id on the
                            // user, or the post is skipped and only the success toast is shown.
                            final String uid = userModel.getSnsAccount(snsType);
                            if (uid == null || "".equals(uid)) {
                                dialog.dismiss();
                                Toaster.showToastResIdDefault(activity, ResourceIds.getStringId(activity, "drateno_community_tip_publish_image_success"));
                            } else {
                                final byte[] image = imageData;
                                // The SNS post is built and sent from a callback run on the main
                                // thread through YoSDKManage.
                                YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {

                                    @Override
                                    public void onMessage(Message msg) {

                                        Yodo1RequestListener requestListener = new Yodo1RequestListener() {

                                            @Override
                                            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                                                // The SNS response is moved back to the activity's
                                                // UI thread before showing toasts or reading
                                                // resources.
                                                activity.runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        if (responseObject.isSuccess()) {

                                                            // Chooses a per-type success string and analytics
                                                            // tag; a type outside the five listed leaves tips
                                                            // empty and the event is logged with no sns entry.
                                                            String tips = "";
                                                            HashMap<String, String> dic = new HashMap<String, String>();
                                                            if (snsType.equals("sina_weibo")) {
                                                                tips = activity.getString(ResourceIds.getStringId(activity, "share_snstype_sina_success"));
                                                                dic.put("sns", "sina_weibo");
                                                            } else if (snsType.equals("tencent_weibo")) {
                                                                tips = activity.getString(ResourceIds.getStringId(activity, "share_snstype_tencent_success"));
                                                                dic.put("sns", "tencent_weibo");
                                                            } else if (snsType.equals("tencent_qzone")) {
                                                                tips = activity.getString(ResourceIds.getStringId(activity, "share_snstype_qzone_success"));
                                                                dic.put("sns", "tencent_qzone");
                                                            } else if (snsType.equals("twitter")) {
                                                                tips = activity.getString(ResourceIds.getStringId(activity, "share_snstype_twitter_success"));
                                                                dic.put("sns", "twitter");
                                                            } else if (snsType.equals("facebook")) {
                                                                tips = activity.getString(ResourceIds.getStringId(activity, "share_snstype_facebook_success"));
                                                                dic.put("sns", "facebook");
                                                            }
                                                            Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance()
                                                                    .getContext(), "sdk_community_sharingphoto_success", dic);
                                                            Toast.makeText(activity, tips, Toast.LENGTH_SHORT).show();

                                                        } else {
                                                            Logger.error("YpPublishScreenshotPage", "publishImage.yodo1HandleMessage failed, errorCode = " + responseObject.getErrorCode());
                                                            // A failed SNS post still shows the publish-success
                                                            // toast, because the upload itself succeeded; only
                                                            // the log records the share error.
                                                            Toaster.showToastResIdDefault(activity, ResourceIds.getStringId(activity, "drateno_community_tip_publish_image_success"));
                                                        }
                                                    }
                                                });
                                            }
                                        };
                                        // Handed to SnsManager so that, when it requests
                                        // authorization, LoginFlow can authorize the account for
                                        // this SNS type and continue with the given listener.
                                        final Yodo1AuthRequestListener authRequestListener = new Yodo1AuthRequestListener() {

                                            @Override
                                            public void onYodo1RequestComplete(Yodo1RequestListener requestListener) {
                                                // Authorization starts even though close() has run
                                                // right after the upload; it needs no open page.
                                                LoginFlow.authorizeSnsAccount(curPage, activity, snsType, requestListener);
                                            }
                                        };
                                        // Share text is limited to 140 characters, or 80 for the
                                        // qzone type.
                                        int maxlength = 140;
                                        if (snsType.equals("tencent_qzone")) {
                                            maxlength = 80;
                                        }
                                        // Drop the app URL, then truncate, if the share text is too long for the SNS
                                        String pushstr = String.format(activity.getString(ResourceIds.getStringId(activity, "sns_share_image_format_string")), AppInfo.getInstance().getAppName(), statusDesc, AppInfo.getInstance().getAppDownloadUrl());
                                        // Example with limit 140: a 150-character text is rebuilt
                                        // without the download URL; if that is still 145, it
                                        // becomes the first 137 characters plus "...", exactly
                                        // 140.
                                        if (pushstr.length() > maxlength) {
                                            pushstr = String.format(activity.getString(ResourceIds.getStringId(activity, "sns_share_image_format_string")), AppInfo.getInstance().getAppName(), statusDesc, "");
                                        }
                                        if (pushstr.length() > maxlength) {
                                            pushstr = pushstr.substring(0, maxlength - 3) + "...";
                                        }
                                        // Posts the text and the same uploaded bytes to the
                                        // account uid for snsType, with null passed for the
                                        // argument between image and listener.
                                        SnsManager.postStatus(uid, pushstr, snsType, image, null, requestListener, authRequestListener);
                                    }
                                });
                            }
                        }
                        // Runs on every successful upload, whether or not an SNS post was started,
                        // so the page closes while the share may still be in progress.
                        close();
                    } else {
                        Logger.error("YpPublishScreenshotPage", "publishImage failed, errorCode = " + responseObject.getErrorCode());
                        activity.getString(ResourceIds.getStringId(activity, "drateno_community_tip_publish_image_faild"));
                        String tips = "";
                        // Each listed error code picks a specific string resource; any other code
                        // is looked up in ErrorCodeMap, then falls back to the generic failure
                        // string.
                        switch (responseObject.getErrorCode()) {
                            case 150105: {
                                // For code 150105 a message of "0" selects the plain blacklist
                                // text; any other message is read as seconds since the epoch,
                                // multiplied by 1000 to milliseconds, and formatted into the timed
                                // text, so "1700000000" becomes a Date at 1700000000000 ms.
                                if ("0".equals(responseObject.getMessage())) {
                                    tips = activity.getString(ResourceIds.getStringId(activity, "drateno_community_failed_with_blacklist"));
                                } else {
                                    tips = activity.getString(ResourceIds.getStringId(activity, "drateno_community_failed_with_blacklist_with_time"));
                                    Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
                                    tips = String.format(tips, DateFormatter.formatDateTime(date));
                                }
                                break;
                            }
                            case 150402:
                                tips = activity.getString(ResourceIds.getStringId(activity, "drateno_community_tip_image_format_error"));
                                break;
                            case 150401:
                                tips = activity.getString(ResourceIds.getStringId(activity, "drateno_community_tip_image_content_not_allow"));
                                break;
                            case 150106:
                                tips = activity.getString(ResourceIds.getStringId(activity, "error_send_repeat"));
                                break;
                            default:
                                HashMap<String, String> errorCodes = ErrorCodeMap.getErrorCodes();
                                // Error codes are keyed as decimal strings in the map, so 150200
                                // is looked up as "150200".
                                String key = responseObject.getErrorCode() + "";
                                if (errorCodes.containsKey(key)) {
                                    tips = errorCodes.get(key);
                                } else {
                                    tips = activity.getString(ResourceIds.getStringId(activity, "drateno_community_tip_publish_image_faild"));
                                }
                                break;
                        }
                        Toast.makeText(activity, tips, Toast.LENGTH_SHORT).show();
                    }
                }

            };
            // Uploads with the app id and the current user token; the listener above receives the
            // result.
            CommunityApi.getInstance().uploadPicture(imageData, statusDesc, AppInfo.getInstance().getAppId(), UserManager.getInstance().getToken(), requestListener);
        }
    }

    @Override
    protected void onPageClosed() {
        // Adds nothing beyond the base class behaviour.
        super.onPageClosed();
    }

    /**
     * Returns true only for non-blank text whose Tools.statusLength is at most 200; otherwise
     * shows a toast explaining why and returns false.
     */
    private boolean checkContent(String imageContent) {
        Activity activity = getActivity();
        // Null, empty and whitespace-only captions are all rejected with the same empty-content
        // message.
        if (imageContent == null || imageContent.length() < 1 || Tools.isBlank(imageContent)) {
            imageContent = activity.getString(ResourceIds.getStringId(activity, "drateno_community_input_image_content_empty"));
            Toaster.showToastText(activity, imageContent);
            return false;
        }

        if (Tools.statusLength(imageContent) > 200) {
            // The 1 and 200 fill the allowed range into the illegal-length message.
            imageContent = activity.getString(ResourceIds.getStringId(activity, "drateno_community_input_image_content_illegal"), 1, 200);
            Toaster.showToastText(activity, imageContent);
            return false;
        }
        return true;
    }

    @Override
    public boolean onLoginChanged(boolean loggedin) {
        boolean changed = false;

        if (!loggedin) {
            close();
            changed = true;
        }

        return changed;
    }
}
