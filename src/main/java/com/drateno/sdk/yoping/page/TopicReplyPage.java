/*
 * Runs a page for writing a reply either to a topic or to an image, chosen by which model the
 * constructor receives while the other stays null. init binds the views, attaches the listeners
 * and sets up the title bar. Pictures picked through the screenshot menu are compressed on a
 * worker thread and kept by file path. The title bar's right button validates the text and sends
 * it, with those bytes in topic mode, through CommunityApi. Each result is shown on the UI thread
 * as one toast. The page registers as a UserManager listener and closes on logout, whether it is
 * told directly or learns of it from changes consumed when it is displayed.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.share.android.res.ResourceIds;
import com.share.date.DateFormatter;
import com.drateno.util.Logger;
import com.drateno.image.cache.BitmapUtils;
import com.drateno.sdk.MessageCallback;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.ChangeEvent;
import com.drateno.sdk.yoping.community2.RefreshNotifier;
import com.drateno.sdk.yoping.community2.TopicNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.data.struct.TopicModel;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.listener2.YpAuthCheckListener;
import com.drateno.sdk.yoping.tools.ScreenshotMenu;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.sdk.yoping.ui.TextLimiter;
import com.drateno.sdk.yoping.ui.Toaster;
import com.drateno.sdk.yoping.ui.WaitDialog;
import com.drateno.widget.TouchFeedbackListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class TopicReplyPage extends CommunityPage implements UserManager.UserListener {

    /**
     * Set only by the topic-reply constructor. In that mode publishReply calls createTopicReply
     * and updates this model's reply count on success.
     */
    private TopicModel topicModel;
    /**
     * Non-null selects image-reply mode. That mode hides the add-image button and sends only the
     * text and this model's picture id.
     */
    private ImageModel imageModel;
    /**
     * Shown again after a successful image reply and in onPageClosed. The second constructor's
     * topicPage argument is not stored anywhere.
     */
    private ImagePage imagePage;

    private EditText contentEditText;
    private ViewGroup imageContainer;
    private View addImageButton;
    private View imageOpenGroup;
    private TextView surplusText;
    /**
     * Keyed by the picked file path and holding the compressed bytes. As a LinkedHashMap it keeps
     * the order in which compression stored entries, and publishReply uploads them in that order.
     */
    private LinkedHashMap<String, byte[]> imageDataMap;

    /**
     * Topic-reply mode. Registering with UserManager is what lets onLoginChanged close this page
     * when the user logs out.
     */
    public TopicReplyPage(boolean isSubPage, TopicModel topicModel) {
        super(isSubPage);
        this.topicModel = topicModel;
        this.imageModel = null;
        UserManager.getInstance().addListener(this);
    }

    /**
     * Image-reply mode, where replies go to imageModel's picture rather than to a topic.
     */
    public TopicReplyPage(boolean isSubPage, ImageModel imageModel, CommunityPage topicPage, ImagePage imagePage) {
        super(isSubPage);
        this.imageModel = imageModel;
        this.topicModel = null;
        this.imagePage = imagePage;
        UserManager.getInstance().addListener(this);
    }

    @Override
    protected View createView(ViewGroup container) {
        // The layout is found by name, so every id that bindViews looks up must exist in it.
        return inflateLayoutByName("drateno_community_create_topicreply_layout", container);
    }

    private void setupPage(){
        // bindViews must run first, because setupListeners and the title bar's click handler use
        // the fields it fills.
        bindViews();
        setupListeners();
        setupTitleBar();
    }

    @Override
    protected void releaseViews() {
        // Drops the views, the picked image bytes and both models. A later getImageMap call starts
        // again from a new, empty map.
        super.releaseViews();
        this.contentEditText = null;
        this.imageContainer = null;
        this.addImageButton = null;
        this.imageOpenGroup = null;
        this.surplusText = null;
        this.imageDataMap = null;
        this.topicModel = null;
        this.imageModel = null;
        this.imagePage = null;
    }

    @Override
    protected void init() {
        setupPage();
    }

    @Override
    public void onDisplayed() {
        super.onDisplayed();
        // Applies login changes that happened while the page was off screen. A null result means
        // nothing changed, so the page stays as it is.
        final ChangeEvent changes = UserManager.getInstance().consumeChanges(this);
        if (changes != null) {
            onLoginChanged(changes.flag);
        }
    }

    @Override
    public void onDisplayChanged(boolean visible) {
        // Hides the keyboard whenever the page stops being visible, so it does not stay over the
        // next page.
        if(!visible){
            UIUtils.hideKeyboard(getActivity(), contentEditText);
        }
    }

    private void bindViews() {
        final Activity mActivity = getActivity();
        contentEditText = (EditText) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_create_topicreply_content"));
        contentEditText.setMaxLines(1000);

        imageOpenGroup = getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_create_topicreply_image_open_group"));
        imageContainer = (ViewGroup) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_create_topicreply_image_group"));
        addImageButton = getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_create_topicreply_addbutton"));
        // Both branches keep the thumbnail group hidden until a picture arrives. Only topic mode
        // offers the add button, since createPictureReply takes no image list.
        if (imageModel != null) {
            imageOpenGroup.setVisibility(View.GONE);
            addImageButton.setVisibility(View.GONE);
        }else{
            imageOpenGroup.setVisibility(View.GONE);
            addImageButton.setVisibility(View.VISIBLE);
        }

        surplusText = (TextView) getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_input_surplus_characters"));
    }

    private void setupListeners() {
        final Activity mActivity = getActivity();
        // 添加字数限制
        TextLimiter textLimiter = new TextLimiter(mActivity);
        // Uses the same 1000 limit that validateContent checks before sending.
        textLimiter.bindLimit(this.contentEditText, this.surplusText, 1000);

        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCurrentFocus can be null when no view holds focus, and the check avoids
                // calling getWindowToken on null.
                if (mActivity.getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0); //强制隐藏键盘
                }
                // At most 5 images per reply. The add button stays shown beside the thumbnails.
                if (getImageMap().size() < 5) {
                    // The callback receives the picked bitmap with its file path, and that path
                    // later serves as the key for duplicate checks and removal.
                    ScreenshotMenu.showScreenshotMenu(mActivity, mActivity.findViewById(ResourceIds.getIdId(mActivity, "drateno_yoping_tabpage_content_parentview")), TopicReplyPage.this, true, false, new ScreenshotMenu.ScreenshotCallback() {
                        @Override
                        public void onScreenshotResult(byte fromType, final Bitmap bitmap, final String filePath) {
                            // A null bitmap means nothing was picked, so the dialog, thumbnails
                            // and map stay untouched.
                            if (bitmap != null) {
                                // The dialog is handed on to addImageThumbnail, which dismisses it
                                // at once for a duplicate path or after compression finishes.
                                final WaitDialog dialog = new WaitDialog();
                                dialog.showInCommunity();
                                addImageThumbnail(bitmap, dialog, filePath);

                                // Show the thumbnail group only after a picture has actually been
                                // chosen.
                                imageOpenGroup.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    // Reached when five images are already stored. The toast text comes from a
                    // string resource.
                    String errorString = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_topic_max_image_num"));
                    Toaster.showToastText(mActivity, errorString);
                }
            }
        });

        this.addImageButton.setOnTouchListener(new TouchFeedbackListener());
    }

    private void setupTitleBar() {
        configureTitleBar();
    }

    private void configureTitleBar() {
        final Activity mActivity = getActivity();
        TitleBarInfo info = getTitleBarInfo();
        // The right icon acts as the send button for the reply.
        info.rightIcon = ResourceIds.getDrawableId(mActivity, "drateno_community_button_title_n");
        info.rightClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 强制隐藏键盘
                if (mActivity.getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0); //强制隐藏键盘
                }
                // 确保内容合法后, 发表回复
                String content = contentEditText.getEditableText().toString();
                // publishReply runs only when validateContent returns true, and validateContent
                // has already shown its own toast otherwise.
                boolean legal = validateContent(content);
                if (legal) {
                    publishReply();
                }
            }
        };
        setTitleBarInfo(info);
    }

    /**
     * Skips a path already in the map; otherwise adds a thumbnail with delete and preview actions,
     * then starts compression. Picking the same file twice dismisses the second dialog and leaves
     * the map unchanged.
     */
    private void addImageThumbnail(final Bitmap bitmap, final WaitDialog dialog, final String filePath) {
        final Activity mActivity = getActivity();

        if (getImageMap().containsKey(filePath)) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // 已经处理过这个图片就必须取消本次操作,否则进入线程后会把已经处理好的图片覆盖掉
            return;
        } else {
            // Inflating with attachToRoot false takes layout params from imageContainer without
            // adding the view, and addView below attaches it.
            final View imageLayout = mActivity.getLayoutInflater()
                    .inflate(ResourceIds.getLayoutId(mActivity, "drateno_community_add_image_thumbnail_item_layout"), imageContainer, false);

            final ImageView gameImage = (ImageView) imageLayout.findViewById(ResourceIds.getIdId(mActivity, "drateno_community_image_thumbnail"));
            ImageView deleteImage = (ImageView) imageLayout.findViewById(ResourceIds.getIdId(mActivity, "drateno_community_image_thumbnail_delete"));
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes both the thumbnail and its bytes so the upload list matches what is
                    // shown. Going from one child to zero hides the group again.
                    imageContainer.removeView(imageLayout);
                    getImageMap().remove(filePath);

                    imageOpenGroup.setVisibility(imageContainer.getChildCount() == 0 ? View.GONE : View.VISIBLE);
                    addImageButton.setVisibility(View.VISIBLE);
                }
            });

            gameImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preview page receives the stored compressed bytes for this thumbnail's
                    // path, not the original bitmap.
                    byte[] bytes = getImageMap().get(filePath);
                    ImagePreviewPage previewPage = new ImagePreviewPage(false, bytes, null);
                    PageLauncher.show(previewPage);
                }
            });

            imageContainer.addView(imageLayout);

            // 对图片压缩处理
            compressImageAsync(filePath, bitmap, gameImage, dialog);
        }
    }

    /**
     * Compresses the bitmap at quality 70 on a new thread, so the main thread is not blocked while
     * it works. Back on the main thread it dismisses the dialog and shows a small decode of the
     * compressed bytes, so the thumbnail matches what will be uploaded.
     */
    private synchronized void compressImageAsync(final String filePath, final Bitmap bitmap, final ImageView imageview, final WaitDialog dialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 压缩图片
                final byte[] data = BitmapUtils.compress(bitmap, 70);
                // The map is filled from this worker thread, while deletion and the count check
                // touch it from the main thread.
                getImageMap().put(filePath, data);

                // 在主线程中显示图片, 关闭waiting界面
                YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                    @Override
                    public void onMessage(Message msg) {
                        final Activity mActivity = getActivity();
                        dialog.dismiss();
                        // The same dimension is used for width and height, which gives a square
                        // decode bound for the thumbnail.
                        int px = mActivity.getResources().getDimensionPixelSize(ResourceIds.getDimenId(mActivity, "drateno_community_bitmap_size_small"));
                        final Bitmap bitmap = BitmapUtils.decode(data, px, px);
                        imageview.setImageBitmap(bitmap);
                    }
                });
            }
        }).start();
    }



    private void publishReply() {
        final Activity mActivity = getActivity();

        // The text is read again at send time, so it is what validateContent just accepted.
        String r = contentEditText.getEditableText().toString();
        final String content = r;

        // 显示等待界面
        final WaitDialog dialog = new WaitDialog();
        dialog.showInCommunity();

        // 提交回复
        ArrayList<byte[]> images = new ArrayList<byte[]>();
        // Copies the bytes into a list in the map's iteration order for createTopicReply.
        for (Iterator<byte[]> iter = getImageMap().values().iterator(); iter.hasNext(); ) {
            byte[] bytes = iter.next();
            images.add(bytes);
        }

        // YpAuthCheckListener wraps the request listener. onAuthFailed below only removes the wait
        // dialog, with no toast.
        YpAuthCheckListener listener = new YpAuthCheckListener(this, new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {

                // A response that arrives after the page has closed is dropped, with no toast and
                // no model updates.
                if(TopicReplyPage.this.isClosed()){
                    return;
                }

                // All dismissal, model updates and the toast are moved onto the activity's UI
                // thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        // This generic failure message is the fallback; success or a matched error
                        // code overwrites it.
                        int msgId = ResourceIds.getStringId(mActivity, "drateno_community_tip_publish_topic_reply_faild");
                        String msg = mActivity.getString(msgId);

                        if (responseObject.isSuccess()) {
                            if(imageModel != null){
                                // 成功提示
                                msgId = ResourceIds.getStringId(mActivity, "drateno_community_tip_publish_image_reply_success");
                                // Bumping the local count and notifying lets other views show the
                                // new reply count without reloading.
                                imageModel.setReplyCount(imageModel.getReplyCount() + 1);
                                msg = mActivity.getString(msgId);

                                TopicNotifier.getInstance().notifyImageReplied();
                                imagePage.show();
                            }else{
                                // 成功提示
                                msgId = ResourceIds.getStringId(mActivity, "drateno_community_tip_publish_topic_reply_success");
                                topicModel.setReplyCount(topicModel.getReplyCount() + 1);

                                // 修改登录用户的发帖数
                                final UserModel2 loginUser = UserManager.getInstance().getUser();
                                loginUser.setTopicCount(loginUser.getTopicCount() + 1);
                                UserManager.getInstance().updateUser(loginUser);

                                TopicNotifier.getInstance().notifyTopicChanged(topicModel);
                                msg = mActivity.getString(msgId);
                            }
                            // Closing comes before the refresh notice, and the toast is still
                            // shown afterwards using mActivity.
                            close();

                            // 通知刷新数据
                            RefreshNotifier.getInstance().notifyRefresh();

                        } else {
                            Logger.error("YpPublishReplyPage", "publishTopicReply failed, errorCode = " + responseObject.getErrorCode());
                            switch (responseObject.getErrorCode()) {
                                case 150105:
                                    //黑名单
                                    if("0".equals(responseObject.getMessage())){
                                        msgId = ResourceIds.getStringId(mActivity, "drateno_community_failed_with_blacklist");
                                        msg = mActivity.getString(msgId);
                                    }else{
                                        msgId = ResourceIds.getStringId(mActivity, "drateno_community_failed_with_blacklist_with_time");
                                        Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
                                        String reason = DateFormatter.formatDateTime(date);
                                        msg = String.format(mActivity.getString(msgId), reason);
                                    }
                                    break;
                                case 150107:
                                    //过快
                                    msgId = ResourceIds.getStringId(mActivity, "error_send_too_fast");
                                    msg = mActivity.getString(msgId);
                                    break;
                                case 150108:
                                    //敏感
                                    msgId = ResourceIds.getStringId(mActivity, "error_send_sensitive_word");
                                    msg = mActivity.getString(msgId);
                                    break;
                                case 150106:
                                    //重复
                                    msgId = ResourceIds.getStringId(mActivity, "error_send_repeat");
                                    msg = mActivity.getString(msgId);
                                    break;
                                case 150402:
                                    //图片格式错误
                                    msgId = ResourceIds.getStringId(mActivity, "drateno_community_tip_image_format_error");
                                    msg = mActivity.getString(msgId);
                                    break;
                                // Keeps the generic topic-reply failure text set above, even in
                                // image mode.
                                case 150302:
                                    //保留默认提示
                                    break;
                                case 150109:
                                    msgId = ResourceIds.getStringId(mActivity, "error_no_group");
                                    msg = mActivity.getString(msgId);
                                    break;
                                default:
                                    // Looks the code up as a decimal string, so 150999 becomes the
                                    // key "150999". Without a match the failure text follows the
                                    // reply mode.
                                    HashMap<String, String> errorMap = ErrorCodeMap.getCodeMap();
                                    String key = "" + responseObject.getErrorCode();
                                    if(errorMap.containsKey(key)){
                                        msg = errorMap.get(key);
                                    }else{
                                        if(imageModel != null){
                                            msgId = ResourceIds.getStringId(mActivity, "drateno_community_tip_publish_image_reply_faild");
                                        }else{
                                            msgId = ResourceIds.getStringId(mActivity, "drateno_community_tip_publish_topic_reply_faild");
                                        }
                                        msg = mActivity.getString(msgId);
                                    }
                                    break;
                            }

                            // 需要重新登录
                            if (responseObject.getErrorCode() == 150104 || responseObject.getErrorCode() == 150101) {
                                UserManager.getInstance().setLoginUser(null);
                            }
                        }
                        // Exactly one short toast is shown for every outcome, success or failure.
                        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            }){
            @Override
            public void onAuthFailed() {
                dialog.dismiss();
            }
        };

        // Both calls send the game id and the current token. Only topic mode sends the image list
        // together with the topic id.
        if(imageModel != null) {
            CommunityApi.getInstance().createPictureReply(AppInfo.getInstance().getGameId(), content, imageModel.getPicId(), UserManager.getInstance().getToken(), listener);
        }else{
            CommunityApi.getInstance().createTopicReply(AppInfo.getInstance().getGameId(), content, images, topicModel.getTopicId(), UserManager.getInstance().getToken(), listener);
        }
    }

    private boolean validateContent(String topicReplyContent) {
        final Activity mActivity = getActivity();

        // 合法性检查
        boolean legal = false;
        // Rejects null, empty and blank text with the empty-content toast and returns false.
        if (topicReplyContent == null || topicReplyContent.length() < 1 || Tools.isBlank(topicReplyContent)) {
            // 内容不能为空
            String errorString = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_input_topic_reply_content_empty"));
            Toaster.showToastText(mActivity, errorString);
        } else {
            // Uses Tools.statusLength rather than length(). A value of 1000 passes, and 1001 shows
            // the range message formatted with 1 and 1000.
            if (Tools.statusLength(topicReplyContent) > 1000) {
                // 发帖内容只能在1~1000之间
                String errorString = mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_input_topic_reply_content_illegal"));
                errorString = String.format(errorString, 1, 1000);
                Toaster.showToastText(mActivity, errorString);
            } else {
                legal = true;
            }
        }
        return legal;
    }

    @Override
    protected void onPageClosed() {
        // The gallery hidden for an image reply comes back however the page closes.
        if (imagePage != null) {
            imagePage.show();
        }
    }

    /**
     * Creates the map lazily, which also covers the case after releaseViews set it to null. The
     * declared type is HashMap, but the instance is a LinkedHashMap, so insertion order is kept.
     */
    private HashMap<String, byte[]> getImageMap() {
        if (imageDataMap == null) {
            imageDataMap = new LinkedHashMap<String, byte[]>();
        }
        return imageDataMap;
    }

    @Override
    public boolean onLoginChanged(boolean login) {
        // A logout closes the page and reports the change as consumed. A login leaves the page
        // open and returns false.
        boolean consume = false;
        if(!login){
            close();
            consume = true;
        }
        return consume;
    }
}
