/*
 * Builds the header view of a screenshot detail screen and wires its actions: author, post time,
 * reply and like counts, text, thumbnail slots, and report, delete, like and avatar buttons. The
 * constructor loads the shared reply-count format, then setup runs inflateHeader, setListeners and
 * refreshHeader in that order, so views exist before listeners and display values touch them.
 * Report, delete and like each pass a login check against the previous page, call CommunityApi
 * with the picture id and the user token, and turn results into toasts. A successful delete
 * updates the cached user, notifies refresh and topic listeners, and calls the optional reload
 * callback.
 */
package com.drateno.sdk.yoping.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.share.android.res.ResourceIds;
import com.share.date.DateFormatter;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.listener.ReloadListener;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.community2.RefreshNotifier;
import com.drateno.sdk.yoping.community2.TopicNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.listener2.YpAuthCheckListener;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.ImagePage;
import com.drateno.sdk.yoping.page.UserProfilePage;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.sdk.yoping.tools.IconsLoader;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.util.Logger;
import com.drateno.widget.TouchFeedbackListener;

import java.util.Date;
import java.util.HashMap;

public class ScreenshotDetailsHeader {
    /**
     * Static, so every instance shares one value; each constructor reloads it from resources
     * before inflating, and the reply count is formatted through it.
     */
    private static String replyNumFormat;
    ImageViewLoadItem avatarLoader;
    private Button deleteButton;
    private View headerView;
    private TextView contentView;
    private Button reportButton;
    private TextView likeButton;
    private ImageModel topic;
    /**
     * Page that hosts navigation; it is the target of goToPage for the profile screen and the page
     * passed to every login check.
     */
    private CommunityPage previousPage;
    /**
     * Hidden before navigating to the author profile, and closed when a login check fails.
     */
    private ImagePage fullImagePage;
    /**
     * Parallel to thumbnailLoaders: both arrays are sized from topic.getEmptyList().size(), and
     * index i of one belongs to index i of the other.
     */
    private ImageView[] thumbnails;
    private ImageViewLoadItem[] thumbnailLoaders;
    /**
     * May be null; it is checked before onReload is called after a successful delete.
     */
    private ReloadListener callback;
    private ImageView creatorHead;
    private ViewGroup imageGroup;

    public ScreenshotDetailsHeader(CommunityPage previousPage, ImageModel topic,
                                   ImagePage fullImagePage, ReloadListener callback) {
        this.previousPage = previousPage;
        this.topic = topic;
        this.fullImagePage = fullImagePage;
        this.callback = callback;

        Context mContext = YoSDKManage.getInstance().getContext();
        // Must run before setup(), because inflateHeader formats the reply count with this string.
        replyNumFormat = mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_topicreply_num_show"));

        // Inflation, then listeners, then refresh: setListeners and updateHeader read the button
        // and avatar fields that inflateHeader assigns, so any other order would hit null fields.
        setup();
    }

    private void setup() {
        inflateHeader();
        setListeners();
        refreshHeader();
    }

    private void inflateHeader() {
        Context mContext = YoSDKManage.getInstance().getContext();
        // The SDK context is cast to Activity to get its layout inflater, so this only works while
        // that context is an Activity; with a null parent the layout is inflated without root
        // layout params.
        View headerView = ((Activity) mContext).getLayoutInflater().inflate(
                ResourceIds.getLayoutId(mContext, "drateno_community_image_detail"), null);
        creatorHead = (ImageView) headerView.findViewById(ResourceIds.getIdId(mContext,
                "drateno_community_topic_detail_creator_head"));
        TextView creatorNameView = (TextView) headerView.findViewById(ResourceIds.getIdId(mContext,
                "drateno_community_topic_detail_creator_name"));
        // Author name and time are set once here; updateHeader does not touch them.
        creatorNameView.setText(topic.getCreator().getNickName());
        TextView createTime = (TextView) headerView.findViewById(ResourceIds.getIdId(mContext,
                "drateno_community_topic_detail_create_time"));
        // Concatenation with the empty string turns the formatted relative time into a String.
        createTime.setText("" + Tools.formatTimeAgo(mContext, topic.getCreateTime()));
        TextView replayNum = (TextView) headerView.findViewById(ResourceIds
                .getIdId(mContext, "drateno_community_topic_detail_reply_num"));
        // Counts above 99 are capped at display: 150 yields the argument "99+", while 42 is passed
        // as the integer 42.
        replayNum.setText(String.format(replyNumFormat,
                topic.getReplyCount() > 99 ? "99+" : topic.getReplyCount()));
        contentView = (TextView) headerView.findViewById(ResourceIds.getIdId(mContext,
                "drateno_community_topic_detail_content"));
        contentView.setText(topic.getContent());
        reportButton = (Button) headerView.findViewById(ResourceIds.getIdId(mContext,
                "drateno_community_topic_detail_button_report"));
        deleteButton = (Button) headerView.findViewById(ResourceIds.getIdId(mContext,
                "drateno_community_topic_detail_button_delete"));
        likeButton = (TextView) headerView.findViewById(ResourceIds
                .getIdId(mContext, "drateno_community_topic_detail_button_like"));
        imageGroup = (ViewGroup) headerView.findViewById(ResourceIds
                .getIdId(mContext, "drateno_community_topic_detail_image_group"));

        //inflate reply images
        int whId = ResourceIds.getDimenId(mContext, "drateno_community_thumbnailimage_wh");
        // The thumbnail side length in pixels, read once and reused for every slot.
        int wh = mContext.getResources().getDimensionPixelSize(whId);
        // The number of thumbnail slots comes from the size of the model's empty list; with zero
        // entries no slots or loaders are created.
        int len = topic.getEmptyList().size();
        thumbnails = new ImageView[len];

        for (int i = 0; i < len; i++) {
            // Each thumbnail is a square of the dimen "drateno_community_thumbnailimage_wh" pixels.
            // The same spacing dimen is applied as the margin on all four sides.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wh, wh);
            ImageView thumbnail = new ImageView(mContext);
            // The default small image is set as the background, so it shows behind the slot until
            // an image is drawn over it.
            thumbnail.setBackgroundResource(ResourceIds.getDrawableId(mContext, "drateno_community_default_icon_image_small"));
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int padding = mContext.getResources().getDimensionPixelSize(ResourceIds.getDimenId(mContext, "drateno_community_gallery_default_spacing"));
            lp.setMargins(padding, padding, padding, padding);
            thumbnail.setLayoutParams(lp);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Thumbnails are added to the image group in list order, so child order matches array
            // index.
            imageGroup.addView(thumbnail);
            thumbnails[i] = thumbnail;
        }

        //inflate avatar
        ImageView creatorHead = this.creatorHead;
        // The avatar and all thumbnail loaders share the small bitmap cache from
        // BitmapCacheManager.
        IconsLoader avatarIconsLoader = BitmapCacheManager.getInstance().getSmallCache();
        avatarLoader = new ImageViewLoadItem(creatorHead, avatarIconsLoader);
        // Placeholder shown by the loader while the avatar image is not available.
        avatarLoader.setPlaceholderResId(ResourceIds.getDrawableId(mContext, "drateno_community_default_icon_head"));

        //inflate thumbnails
        thumbnailLoaders = new ImageViewLoadItem[len];
        for (int i = 0; i < len; i++) {
            // One loader per thumbnail slot, bound to the ImageView at the same index.
            thumbnailLoaders[i] = new ImageViewLoadItem(
                    thumbnails[i], BitmapCacheManager.getInstance()
                    .getSmallCache());
        }

        // The local variable shadows the field until here, so getView returns null only if
        // inflation fails before this line.
        this.headerView = headerView;
    }

    private void refreshHeader() {
        // Refreshes from the model given to the constructor.
        updateHeader(topic);
    }

    public void setContentSingleLine(boolean single) {
        // Switches the content text between one line and normal wrapping.
        contentView.setSingleLine(single);
    }

    /**
     * Refreshes like count, button visibility and avatar from the model passed in. The click
     * listeners keep using the constructor's topic field, so passing a different model changes
     * only what is shown.
     */
    public void updateHeader(final ImageModel topic) {
        // Same 99+ cap as the reply count: 120 shows "99+", 7 shows "7".
        likeButton.setText(String.valueOf(topic.getLikeCount() > 99 ? "99+"
                : topic.getLikeCount()));

        UserModel2 curUser = UserManager.getInstance().getUser();
        // Delete is offered only when a user is logged in and that user's id equals the creator's
        // id; a null user or a different id shows report instead.
        boolean show_delete_button = (curUser != null
                && curUser.getUserId().equals(topic.getCreator().getUserId()));

        // Exactly one of report and delete is visible at any time, so both sets of listeners can
        // stay attached.
        if (show_delete_button) {
            reportButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            reportButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        }

        // A null or empty head URL falls back to the default head drawable; otherwise the 60x60
        // URL variant is loaded into the avatar.
        if (topic.getCreator().getHeadUrl() != null
                && !"".equals(topic.getCreator().getHeadUrl())) {
            avatarLoader.load(ImageViewLoadItem.toUrl60x60(topic.getCreator().getHeadUrl()), creatorHead);
        } else {
            creatorHead.setImageResource(ResourceIds.getDrawableId(YoSDKManage.getInstance().getContext(), "drateno_community_default_icon_head"));
        }

        int len = topic.getEmptyList().size();
        for (int i = 0; i < len; i++) {
        }
    }

    private void setListeners() {
        // Final so the anonymous listeners below can capture it for strings and toasts.
        final Context mContext = YoSDKManage.getInstance().getContext();

        creatorHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full image page is handed to the profile page as the page to return to, then
                // hidden before navigating away.
                UserProfilePage nextPage = new UserProfilePage(true,
                        topic.getCreator(), fullImagePage);
                fullImagePage.hide();
                previousPage.goToPage(nextPage);
            }
        });
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A confirmation dialog runs first; the login check and the request happen only
                // after the user confirms.
                String message = mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_confirm_message_report_image"));
                DialogHelper.showConfirmDialog(mContext, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the user is not logged in, the full image page is closed instead of
                        // sending the report.
                        if (LoginFlow.checkLoggedIn(previousPage)) {
                            // The picture id is narrowed to int for the API; the report type value
                            // here is 2.
                            CommunityApi.getInstance().
                                    submitReport(AppInfo.getInstance().getAppId(),
                                            (int) topic.getPicId(), 2, UserManager.getInstance().getToken(),
                                            new Yodo1RequestListener() {
                                                @Override
                                                public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                                                    if (responseObject.isSuccess()) {
                                                        ResponseToaster.showReportResult(mContext, responseObject);
                                                    } else {
                                                        Logger.error("YpScreenshotDetailsHeader", "setEvent.netReportBadInformation failed, errorCode = " + responseObject.getErrorCode());
                                                        switch (responseObject.getErrorCode()) {
                                                            // Error 150105 is handled in the same way by report,
                                                            // delete and like.
                                                            case 150105: // blacklist for report
                                                                String text = null;
                                                                // A message of "0" selects the blacklist text
                                                                // without a time; any other message must be a
                                                                // numeric count of seconds.
                                                                if ("0".equals(responseObject.getMessage()))
                                                                    text = mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_failed_with_blacklist"));
                                                                else {
                                                                    // Seconds are scaled to milliseconds for Date: a
                                                                    // message of "120" becomes 120000 ms after the
                                                                    // epoch, which is then formatted into the timed
                                                                    // blacklist text.
                                                                    Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
                                                                    text = String.format(mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_failed_with_blacklist_with_time")), DateFormatter.formatDateTime(date));
                                                                }
                                                                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
                                                                break;
                                                            default:
                                                                // Every other error code is shown through
                                                                // ResponseToaster from the response itself.
                                                                ResponseToaster.showReportResult(mContext, responseObject);
                                                                break;
                                                        }
                                                    }
                                                }
                                            });
                        } else
                            fullImagePage.close();
                    }
                });
            }
        });
        // Touch feedback is attached separately from the click listener, so each button has both.
        reportButton.setOnTouchListener(new TouchFeedbackListener());

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_confirm_message_delete_image"));
                DialogHelper.showConfirmDialog(mContext, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (LoginFlow.checkLoggedIn(previousPage)) {
                            // The wait dialog is shown before the request, and both the completion
                            // callback and onAuthFailed dismiss it so it cannot stay open.
                            final WaitDialog waitDialog = new WaitDialog();
                            waitDialog.showInCommunity();

                            YpAuthCheckListener authCheckListener = new YpAuthCheckListener(previousPage,
                                    new Yodo1RequestListener() {
                                        @Override
                                        public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                                            // Dismissed before inspecting the result, so success
                                            // and error paths alike close it.
                                            waitDialog.dismiss();
                                            if (responseObject.isSuccess()) {
                                                ResponseToaster.showResultByName(mContext, responseObject, "drateno_community_img_delete_success");
                                                // On success the cached user's image count is
                                                // decremented by one and stored back, for example 5
                                                // becomes 4.
                                                UserModel2 loginUser = UserManager.getInstance().getUser();
                                                loginUser.setImageCount(loginUser.getImageCount() - 1);
                                                UserManager.getInstance().updateUser(loginUser);
                                                // Listeners are notified with the picture id as a
                                                // string, then the optional reload callback runs
                                                // last.
                                                RefreshNotifier.getInstance().notifyRefresh();
                                                TopicNotifier.getInstance().notifyImageDeleted(String.valueOf(topic.getPicId()));
                                                if (callback != null)
                                                    callback.onReload();
                                            } else {
                                                Logger.error("YpScreenshotDetailsHeader", "setEvent failed, errorCode = " + responseObject.getErrorCode());
                                                switch (responseObject.getErrorCode()) {
                                                    case 150105: // blacklist for delete
                                                        String text = null;
                                                        if ("0".equals(responseObject.getMessage()))
                                                            text = mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_failed_with_blacklist"));
                                                        else {
                                                            Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
                                                            text = String.format(mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_failed_with_blacklist_with_time")), DateFormatter.formatDateTime(date));
                                                        }
                                                        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
                                                        break;
                                                    default:
                                                        // Unknown error codes are looked up by their decimal
                                                        // string, so code 150200 becomes the key "150200"; a
                                                        // match shows the mapped message.
                                                        HashMap<String, String> errorCodeMap = ErrorCodeMap.getErrorMessages();
                                                        String errorCodeKey = "" + responseObject.getErrorCode();
                                                        if (errorCodeMap.containsKey(errorCodeKey))
                                                            Toast.makeText(mContext, errorCodeMap.get(errorCodeKey), Toast.LENGTH_SHORT).show();
                                                        else
                                                            ResponseToaster.showResultByName(mContext, responseObject, "drateno_community_img_delete_success");
                                                        break;
                                                }
                                            }
                                        }
                                    }) {
                                // Covers the auth-failure path of YpAuthCheckListener, where the
                                // completion callback above is not the one that clears the wait
                                // dialog.
                                @Override
                                public void onAuthFailed() {
                                    waitDialog.dismiss();
                                }
                            };
                            // The request is sent after the wait dialog and listener are in place,
                            // so a fast reply still finds both ready.
                            CommunityApi.getInstance()
                                    .deletePicture(AppInfo.getInstance().getAppId(),
                                            (int) topic.getPicId(), UserManager.getInstance().getToken(),
                                            authCheckListener);
                        } else {
                            // Without a login the delete is dropped and the full image page is
                            // closed.
                            fullImagePage.close();
                        }
                    }
                });
            }
        });
        // Touch feedback for the delete button, attached like the one for report.
        deleteButton.setOnTouchListener(new TouchFeedbackListener());

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view passed on is the like button, which likeImage later casts to TextView
                // to show the new count.
                likeImage(v, 1);
            }
        });
        likeButton.setOnTouchListener(new TouchFeedbackListener());
    }

    /**
     * Sends an upvote with the vote value 1 and, on success, raises the local like count by one.
     */
    private void likeImage(final View view, int type) {
        if (LoginFlow.checkLoggedIn(previousPage)) {
            // The login check comes before any request; failing it closes the full image page.
            CommunityApi.getInstance().votePicture(AppInfo.getInstance().getAppId(), (int) topic.getPicId(), 1, UserManager.getInstance().getToken(), new Yodo1RequestListener() {
                @Override
                public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                    // Context is fetched inside the callback, at the time the response arrives.
                    Context mContext = YoSDKManage.getInstance().getContext();
                    if (responseObject.isSuccess()) {
                        Toaster.showToastResIdDefault(mContext,
                                ResourceIds.getStringId(mContext, "drateno_community_like_image"));
                        // The increment is local: a count of 99 becomes 100 and displays as "99+",
                        // then the new count is written back to the model before listeners are
                        // notified.
                        int count = topic.getLikeCount() + 1;
                        ((TextView) view).setText(count > 99 ? "99+" : (count + ""));
                        topic.setLikeCount(count);
                        // Listeners receive the updated model itself, not its id.
                        TopicNotifier.getInstance().notifyImageLiked(topic);
                    } else {
                        Logger.error("YpScreenshotDetailsHeader", "postIsLikeImage failed, errorCode = " + responseObject.getErrorCode());
                        switch (responseObject.getErrorCode()) {
                            // Same blacklist handling as report and delete: "0" shows the plain
                            // text, any other message is read as seconds.
                            case 150105: // blacklist for like
                                String text = null;
                                if ("0".equals(responseObject.getMessage()))
                                    text = mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_failed_with_blacklist"));
                                else {
                                    Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
                                    text = String.format(mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_failed_with_blacklist_with_time")), DateFormatter.formatDateTime(date));
                                }
                                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                // Mapped error messages come first; unmapped codes fall back to
                                // the report result toast.
                                HashMap<String, String> errorCodeMap = ErrorCodeMap.getErrorMessages();
                                String errorCodeKey = "" + responseObject.getErrorCode();
                                if (errorCodeMap.containsKey(errorCodeKey))
                                    Toast.makeText(mContext, errorCodeMap.get(errorCodeKey), Toast.LENGTH_SHORT).show();
                                else
                                    ResponseToaster.showReportResult(mContext, responseObject);
                                break;
                        }
                    }
                }
            });
        } else {
            fullImagePage.close();
        }
    }

    /**
     * Returns the inflated header root, set at the end of inflateHeader.
     */
    public View getView() {
        return headerView;
    }

}
