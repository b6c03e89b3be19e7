/*
 * Shows one reply under an image as a list row: author head, name, relative time, text and like
 * count, plus either a delete button or a report button depending on whether the logged-in user
 * wrote the reply. bindView inflates or reuses a row and its holder, then bindData fills the views
 * and setAdapter attaches listeners. The delete, report, like and avatar listeners are built once
 * per item and reused on every bind. The delete, report and like actions check login through
 * LoginFlow and close fullImagePage when it fails. Otherwise they call CommunityApi with ids taken
 * from replyModel and the user's token, and on failure they turn the response's error code into a
 * toast. The constructor must size the per-thumbnail arrays before any bind, because
 * createViewHolder and setAdapter read them.
 */
package com.drateno.community.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.share.android.res.ResourceIds;
import com.share.date.DateFormatter;
import com.drateno.util.Logger;
import com.drateno.util.list.ItemKey;
import com.drateno.util.list.ListItem;
import com.drateno.widget.TouchFeedbackListener;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.beans.ImageReplyModel;
import com.drateno.sdk.yoping.beans.UserModel;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.ImagePage;
import com.drateno.sdk.yoping.page.ScreenshotReplyPage;
import com.drateno.sdk.yoping.page.UserProfilePage;
import com.drateno.sdk.yoping.util.ResourceLookup;
import com.drateno.sdk.yoping.tools.IconsLoader;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.sdk.yoping.ui.DialogHelper;
import com.drateno.sdk.yoping.ui.LoginFlow;
import com.drateno.sdk.yoping.ui.ResponseToaster;
import com.drateno.sdk.yoping.ui.Toaster;
import com.drateno.sdk.yoping.ui.WaitDialog;

import java.util.Date;
import java.util.HashMap;

/**
 * A list item for one ImageReplyModel, holding the pages it acts on and its lazily created
 * listeners.
 */
public class ScreenshotReplyItem extends ListItem {
    
    /**
     * view holder class for ListItem
     */
    class ScreenshotReplyViewHolder
    {
        ImageView headImage;
        TextView nameText;
        TextView timeText;
        TextView contentText;
        @Deprecated
        ViewGroup imageGroup;
        ImageView[] images;
        Button reportButton;
        Button deleteButton;
        TextView likeText;
    }
    
    /**
     * Page passed to LoginFlow.checkLoggedIn and used to navigate to the author's profile.
     */
    private CommunityPage pageBase;
    
    /**
     * Page closed when a login check fails and hidden before the profile page opens; it is also
     * handed to the profile page.
     */
    private ImagePage fullImagePage;
    /**
     * Page that receives removeReply with this item once a delete succeeds.
     */
    private ScreenshotReplyPage fullImageReplyPage;
    /**
     * Source of every displayed value and of the picture and reply ids sent in requests; the like
     * listener updates its like count in place.
     */
    private ImageReplyModel replyModel;
    
    /**
     * Loader over the small cache with the default head as placeholder; it fills the author head
     * in bindData.
     */
    private ImageViewLoadItem headImageLoader;
    /**
     * One loader per thumbnail slot; the array length also bounds the thumbnail listener loop in
     * setAdapter.
     */
    private ImageViewLoadItem[] imageLoaders;
    // this item's count; sizes its loaders, listeners and the holders it creates
    private int imageCount = 5;
    /**
     * Per-slot click listeners, filled on first use by getImageClickListener and then reused.
     */
    private View.OnClickListener[] imageClickListeners;
    
    /**
     * An image_count of 0 leaves both arrays empty, so holders this item creates get no thumbnails
     * and setAdapter attaches none.
     */
    public ScreenshotReplyItem(CommunityPage pageBase, ImagePage fullImagePage, ScreenshotReplyPage fullImageReplyPage, ImageReplyModel replyModel, int image_count)
    {
        this.replyModel = replyModel;
        this.pageBase = pageBase;
        
        this.fullImagePage = fullImagePage;
        this.fullImageReplyPage = fullImageReplyPage;
        
        Context mContext = YoSDKManage.getInstance().getContext();
        
        IconsLoader smallCache = BitmapCacheManager.getInstance().getSmallCache();
        this.headImageLoader = new ImageViewLoadItem(this, smallCache);
        this.headImageLoader.setPlaceholderResId(ResourceIds.getDrawableId(mContext, "drateno_community_default_icon_head"));
        
        // Sets this item's count before sizing its arrays, so the loaders and listeners here and
        // the holders this item creates match image_count.
        imageCount = image_count;
        imageLoaders = new ImageViewLoadItem[image_count];
        imageClickListeners = new View.OnClickListener[image_count];
        
        for(int i=0; i<image_count; i++)
        {
            // Each thumbnail slot gets its own loader tied to this item, using the default image
            // drawable as placeholder.
            smallCache = BitmapCacheManager.getInstance().getSmallCache();
            imageLoaders[i] = new ImageViewLoadItem(this, smallCache);
            imageLoaders[i].setPlaceholderResId(ResourceIds.getDrawableId(mContext, "drateno_community_default_icon_image"));
        }
    }
    
    /**
     * Follows the same inflate-or-reuse pattern as the other list items. A reused holder may have
     * been built by a different reply item with another imageCount, which is why setAdapter bounds
     * its loop by both lengths.
     */
    @Override
    public View bindView(View convertView, boolean isScrolling) {
        
        ScreenshotReplyViewHolder viewHolder = null;
        View view = convertView;
        if(view == null)
        {
            Context mContext = YoSDKManage.getInstance().getContext();
            view = LayoutInflater.from(mContext).inflate(ResourceLookup.getLayoutId(mContext, "drateno_community_adapter_item_imagereply"), null);
            viewHolder = createViewHolder(view);
            view.setTag(viewHolder);
        }
        else
            viewHolder = (ScreenshotReplyViewHolder)view.getTag();
        
        bindData(viewHolder, isScrolling);
        setAdapter(viewHolder);
        
        return view;
    }
    
    /**
     * Create view holder for this ListItem
     * @param convertView layout of this ListItem
     * @return view holder
     */
    private ScreenshotReplyViewHolder createViewHolder(View convertView)
    {
        ScreenshotReplyViewHolder viewHolder = new ScreenshotReplyViewHolder();
        Context mContext = YoSDKManage.getInstance().getContext();
        
        // View ids are resolved by name at runtime against the SDK context.
        viewHolder.headImage = (ImageView) convertView.findViewById(UIUtils.getViewId(mContext, "drateno_community_topicreply_item_creator_head"));
        viewHolder.nameText = (TextView) convertView.findViewById(UIUtils.getViewId(mContext, "drateno_community_topicreply_item_creator_name"));
        viewHolder.timeText = (TextView) convertView.findViewById(UIUtils.getViewId(mContext, "drateno_community_topicreply_item_create_time"));
        viewHolder.contentText = (TextView) convertView.findViewById(UIUtils.getViewId(mContext, "drateno_community_topicreply_item_content"));
        viewHolder.imageGroup = (ViewGroup) convertView.findViewById(UIUtils.getViewId(mContext, "drateno_community_topicreply_item_image_group"));
        // The group is hidden as soon as the holder is built; the thumbnails added below are
        // placed inside it.
        viewHolder.imageGroup.setVisibility(View.GONE);
        viewHolder.deleteButton = (Button) convertView.findViewById(UIUtils.getViewId(mContext, "drateno_community_topicreply_item_delete"));
        viewHolder.likeText = (TextView) convertView.findViewById(UIUtils.getViewId(mContext, "drateno_community_topicreply_item_like"));
        viewHolder.reportButton = (Button) convertView.findViewById(UIUtils.getViewId(mContext, "drateno_community_topic_detail_button_report"));
        
        // Each thumbnail is a square of this side length with the spacing dimension as a margin on
        // all four sides. For example, a 60 px side and a 4 px spacing give each thumbnail 68 px
        // of width in the group.
        int imageWidth = mContext.getResources().getDimensionPixelSize(ResourceIds.getDimenId(mContext, "drateno_community_thumbnailimage_wh"));
        // Sized from the creating item's imageCount; a holder keeps this length for as long as its
        // view is recycled, so setAdapter bounds its loop by it.
        viewHolder.images = new ImageView[imageCount];
        for(int i=0; i<imageCount; i++)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageWidth);
            ImageView img = new ImageView(mContext);
            img.setBackgroundResource(ResourceIds.getDrawableId(mContext, "drateno_community_default_icon_image_small"));
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            // The spacing is looked up again on every pass, but the resource is the same each
            // time, so every thumbnail gets equal margins.
            int spacing = mContext.getResources().getDimensionPixelSize(ResourceIds.getDimenId(mContext, "drateno_community_gallery_default_spacing"));
            params.setMargins(spacing, spacing, spacing, spacing);
            
            img.setLayoutParams(params);
            viewHolder.imageGroup.addView(img);
            viewHolder.images[i] = img;
        }
        return viewHolder;
    }
    
    private void bindData(ScreenshotReplyViewHolder viewHolder, boolean isScrolling)
    {
        // A recycled row without a holder is left untouched.
        if(viewHolder == null) return;
        // With no model the row is cleared, so a recycled view does not keep the previous item's
        // content.
        if(replyModel == null)
        {
            viewHolder.nameText.setText("");
            viewHolder.timeText.setText("");
            viewHolder.contentText.setText("");
            viewHolder.likeText.setText("");
            viewHolder.headImage.setImageResource(ResourceIds.getDrawableId(YoSDKManage.getInstance().getContext(), "drateno_community_default_icon_head"));
            viewHolder.deleteButton.setVisibility(View.GONE);
            viewHolder.reportButton.setVisibility(View.GONE);
            return;
        }
        
        Context mContext = YoSDKManage.getInstance().getContext();
        viewHolder.nameText.setText(replyModel.getUserModel().getNickname());
        viewHolder.timeText.setText("" + Tools.formatTimeAgo(mContext, replyModel.getCreate_time()));
        viewHolder.contentText.setText("" + replyModel.getContent());
        // Like counts above 99 display as "99+"; 7 displays as "7".
        viewHolder.likeText.setText(replyModel.getLike_count()>99 ? "99+" : "" + (replyModel.getLike_count()));
        
        // configure delete button
        UserModel2 user = UserManager.getInstance().getUser();
        // Delete shows only when the logged-in user's id matches the reply author; anyone else, no
        // user, or a user without an id, sees report instead.
        if(user != null && user.getUserId() != null)
        {
            String uid = user.getUserId();
            if(uid != null)
            {
                // The stored id is trimmed and parsed before comparison with the author's integer
                // id. For example, " 42 " becomes 42, which matches an author id of 42 and shows
                // delete instead of report.
                if(Integer.parseInt(uid.trim()) == (replyModel.getUserModel().getUser_id()))
                {
                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                    viewHolder.reportButton.setVisibility(View.GONE);
                }
                else
                {
                    viewHolder.deleteButton.setVisibility(View.GONE);
                    viewHolder.reportButton.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            viewHolder.deleteButton.setVisibility(View.GONE);
            viewHolder.reportButton.setVisibility(View.VISIBLE);
        }
        
        // load head image
        if(replyModel.getUserModel().getHead_url() != null && !"".equals(replyModel.getUserModel().getHead_url()))
            headImageLoader.load(ImageViewLoadItem.toUrl60x60(replyModel.getUserModel().getHead_url()), viewHolder.headImage, !isScrolling);
        else
            viewHolder.headImage.setImageResource(ResourceIds.getDrawableId(mContext, "drateno_community_default_icon_head"));
    }
    
    /**
     * Asks the owning adapter to redraw this item's row by its order id; an item not yet attached
     * to an adapter skips the redraw.
     */
    private void notifyLikeChanged()
    {
        if(getAdapter() != null)
            getAdapter().refreshItemView(getOrderId());
    }
    
    /**
     * set click listener
     * @param viewHolder view holder
     */
    private void setAdapter(ScreenshotReplyViewHolder viewHolder)
    {
        // Without a holder there are no views to attach listeners to.
        if(viewHolder == null) return;
        
        // The report, delete, like and avatar listeners come from per-item caches, so rebinding
        // reuses the same instances. A fresh TouchFeedbackListener is attached to each button on
        // every bind.
        viewHolder.reportButton.setOnClickListener(getReportListener());
        viewHolder.reportButton.setOnTouchListener(new TouchFeedbackListener());
        viewHolder.deleteButton.setOnClickListener(getDeleteListener());
        viewHolder.deleteButton.setOnTouchListener(new TouchFeedbackListener());
        viewHolder.likeText.setOnClickListener(getLikeListener());
        viewHolder.likeText.setOnTouchListener(new TouchFeedbackListener());
        viewHolder.headImage.setOnClickListener(getAvatarListener());
        
        // Iterates by this item's loader count, bounded by the holder's images length, which the
        // item that created the holder fixed.
        int imageCount = imageLoaders == null ? 0 : Math.min(imageLoaders.length, viewHolder.images.length);
        for(int i=0; i<imageCount; i++)
        {
            // Each slot index keeps its own cached listener, and the bound above keeps the index
            // within both imageClickListeners and the holder's images.
            viewHolder.images[i].setOnClickListener(getImageClickListener(viewHolder, i));
        }
    }
    
    /**
     * Builds the delete listener on first request and returns the same instance afterwards.
     */
    private View.OnClickListener getDeleteListener()
    {
        if(deleteListener == null)
            deleteListener = createDeleteListener(); 
        return deleteListener;
    }
    
    private View.OnClickListener deleteListener;
    
    /**
     * A click shows a confirmation dialog; confirming checks login, shows a wait dialog, and sends
     * deletePictureReply with the app id, picture id, reply id and token.
     */
    private View.OnClickListener createDeleteListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Context mContext = YoSDKManage.getInstance().getContext();
                String msg = mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_confirm_message_delete_topic_reply"));
                DialogHelper.showConfirmDialog(mContext, msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                        // When the login check fails, no request is sent and the full image page
                        // is closed.
                        if(LoginFlow.checkLoggedIn(pageBase))
                        {
                            // The wait dialog stays up for the length of the request and is
                            // dismissed first in the callback, whatever the outcome.
                            final WaitDialog waitDialog = new WaitDialog();
                            waitDialog.showInCommunity();
                            
                            CommunityApi.getInstance().deletePictureReply(
                                    AppInfo.getInstance().getAppId(), 
                                    replyModel.getPic_id(), 
                                    replyModel.getPic_reply_id(), 
                                    UserManager.getInstance().getToken(), 
                                    new Yodo1RequestListener()
                                    {
                                        @Override
                                        public void onYodo1RequestComplete(Yodo1SDKResponse responseObject)
                                        {
                                            waitDialog.dismiss();
                                            
                                            if(responseObject.isSuccess())
                                            {
                                                ResponseToaster.showResultByName(
                                                        mContext, 
                                                        responseObject, 
                                                        "drateno_community_imgreply_delete_success");
                                                
                                                // On success this item is removed from the reply
                                                // page, after the success toast has been shown.
                                                fullImageReplyPage.removeReply(ScreenshotReplyItem.this);
                                            }
                                            else
                                            {
                                                Logger.error("YpScreenshotReplyAdapterItem", "createDeleteListener failed, errorCode = " + responseObject.getErrorCode());
                                                
                                                // error discription
                                                String error_msg = "";
                                                // Each code listed here picks its own string
                                                // resource; any other code falls through to the
                                                // default lookup.
                                                switch (responseObject.getErrorCode()){
                                                    case 150105:
                                                        // A message of "0" selects the plain blacklist
                                                        // string. Any other message is read as seconds,
                                                        // multiplied by 1000 into milliseconds for Date, and
                                                        // formatted into the timed string; for example, "90"
                                                        // becomes Date(90000).
                                                        if ("0".equals(responseObject.getMessage())) {
                                                            error_msg = mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_failed_with_blacklist"));
                                                        } else {
                                                            Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
                                                            error_msg = String.format(mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_failed_with_blacklist_with_time")), DateFormatter.formatDateTime(date));
                                                        }
                                                        break;
                                                        
                                                    case 150107:
                                                    	error_msg = mContext.getString(ResourceIds.getStringId(mContext, "error_send_too_fast"));
        												break;
        												
        											case 150106:
        												error_msg = mContext.getString(ResourceIds.getStringId(mContext, "error_send_repeat"));
        												break;
        											
        											case 150108:
        												error_msg = mContext.getString(ResourceIds.getStringId(mContext, "error_send_sensitive_word"));
        												break;
        											
        											case 150109:
        												error_msg = mContext.getString(ResourceIds.getStringId(mContext, "error_no_group"));
        												break;
        												
        											case 150301:
        												error_msg = mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_tip_topic_content_not_allow"));
        												break;
        												
        											case 150402:
        												error_msg = mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_tip_image_format_error"));
        												break;
                                                        
                                                    // Unlisted codes are looked up as strings in
                                                    // ErrorCodeMap, and a generic failure string is used
                                                    // when the map has no entry.
                                                    default:
                                                        // error description
                                                        HashMap<String,String> errorMap = ErrorCodeMap.getErrorMessages();
                                                        String errorCode = "" + responseObject.getErrorCode();
                                                        if(errorMap.containsKey(errorCode))
                                                            error_msg =  errorMap.get(errorCode);
                                                        else
                                                        {
                                                            error_msg = mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_tip_publish_topic_faild_"));
                                                        }
                                                        break;
                                                }
                                                
                                                // invalid token
                                                if(responseObject.getErrorCode() == 150104 || responseObject.getErrorCode() == 150101)
                                                {
                                                    // The two codes tested here clear the stored login
                                                    // user; the chosen error message is still shown in
                                                    // the toast below.
                                                    UserManager.getInstance().setLoginUser(null);
                                                }
                                                
                                                // toast this error
                                                Toast.makeText(mContext, error_msg, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        }
                        else
                            fullImagePage.close();
                    }
                });
            }
        };
    }
    
    /**
     * Cached avatar listener, built on first use and reused by every later bind.
     */
    private View.OnClickListener avatarListener;
    
    /**
     * Assigns the cached field itself rather than only returning a value, which is why
     * getAvatarListener can ignore the return value.
     */
    private View.OnClickListener createAvatarListener()
    {
        if(avatarListener == null)
        {
            avatarListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // open the reply author's profile page
                    UserModel user = replyModel.getUserModel();
                    // The reply's UserModel is copied into the UserModel2 form that
                    // UserProfilePage takes, with the integer id turned into a string.
                    UserModel2 userModel = new UserModel2();
                    userModel.setUserId(user.getUser_id() + "");
                    userModel.setHeadUrl(user.getHead_url());
                    userModel.setNickName(user.getNickname());
                    
                    CommunityPage nextPage = new UserProfilePage(true, userModel, fullImagePage);
                    // The full image page is hidden before navigation, and the profile page
                    // receives it as well.
                    fullImagePage.hide();
                    pageBase.goToPage(nextPage);
                }
            };
        }
        return avatarListener;
    }
    
    /**
     * Creates the avatar listener on first call and returns the cached one afterwards.
     */
    private View.OnClickListener getAvatarListener()
    {
        if(avatarListener == null)
            createAvatarListener();
        return avatarListener;
    }
    
    /**
     * The like listener is built once, with vote type 1 passed on each request.
     */
    private View.OnClickListener getLikeListener()
    {
        if(likeListener == null)
            likeListener = createLikeListener(1);
        return likeListener;
    }
    
    /**
     * Cached report listener, built on first use.
     */
    private View.OnClickListener reportListener;
    
    private View.OnClickListener getReportListener()
    {
        if(reportListener == null)
            reportListener = createReportListener();
        return reportListener;
    }
    
    /**
     * Confirming the dialog checks login and sends submitReport for this reply id with report type
     * 4; unlike delete, no wait dialog is shown.
     */
    private View.OnClickListener createReportListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Context mContext = YoSDKManage.getInstance().getContext();
                String msg = mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_confirm_message_report"));
                DialogHelper.showConfirmDialog(mContext, msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // send request
                        if(LoginFlow.checkLoggedIn(pageBase))
                        {
                            CommunityApi.getInstance().submitReport(
                                    AppInfo.getInstance().getAppId(), 
                                    replyModel.getPic_reply_id(), 
                                    4, 
                                    UserManager.getInstance().getToken(), 
                                    new Yodo1RequestListener()
                                    {
                                        @Override
                                        public void onYodo1RequestComplete(Yodo1SDKResponse responseObject)
                                        {
                                            if(responseObject.isSuccess())
                                            {
                                                // A success is shown through ResponseToaster;
                                                // unlisted failure codes missing from ErrorCodeMap
                                                // go through the same call below.
                                                ResponseToaster.showReportResult(mContext, responseObject);
                                            }
                                            else
                                            {
                                                Logger.error("YpScreenshotReplyAdapterItem", "createReportListener failed, errorCode = " + responseObject.getErrorCode());
                                                
                                                // error discription
                                                String error_msg = "";
                                                switch (responseObject.getErrorCode()){
                                                    // The blacklist case parses the message the same way
                                                    // as in the delete listener, and toasts here
                                                    // directly.
                                                    case 150105:
                                                        if ("0".equals(responseObject.getMessage())) {
                                                            error_msg = mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_failed_with_blacklist"));
                                                        } else {
                                                            Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
                                                            error_msg = String.format(mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_failed_with_blacklist_with_time")), DateFormatter.formatDateTime(date));
                                                        }
                                                        Toast.makeText(mContext, error_msg, Toast.LENGTH_SHORT).show();
                                                        break;
                                                        
                                                    default:
                                                        // error description
                                                        HashMap<String,String> errorMap = ErrorCodeMap.getErrorMessages();
                                                        String errorCode = "" + responseObject.getErrorCode();
                                                        if(errorMap.containsKey(errorCode))
                                                        {
                                                            error_msg =  errorMap.get(errorCode);
                                                            Toast.makeText(mContext, error_msg, Toast.LENGTH_SHORT).show();
                                                        }
                                                        else
                                                            ResponseToaster.showReportResult(mContext, responseObject);
                                                        break;
                                                }
                                            }
                                        }
                                    });
                        }
                        else
                            fullImagePage.close();
                    }
                });
            }
        };
    }
    
    /**
     * Cached like listener, created by getLikeListener.
     */
    private View.OnClickListener likeListener;
    
    /**
     * There is no confirmation here: a click checks login and then sends votePictureReply with the
     * reply id, the picture id parsed to an int, the vote type and the token.
     */
    private View.OnClickListener createLikeListener(final int type)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(LoginFlow.checkLoggedIn(pageBase))
                {
                    CommunityApi.getInstance().votePictureReply(
                            AppInfo.getInstance().getAppId(), 
                            replyModel.getPic_reply_id(), 
                            Integer.parseInt(replyModel.getPic_id()), 
                            type, 
                            UserManager.getInstance().getToken(), 
                            new Yodo1RequestListener()
                            {
                                @Override
                                public void onYodo1RequestComplete(Yodo1SDKResponse responseObject)
                                {
                                    // The context is fetched when the response arrives rather than
                                    // captured when the click happened.
                                    Context mContext = YoSDKManage.getInstance().getContext();
                                    
                                    if(responseObject.isSuccess())
                                    {
                                        Toaster.showToastResIdDefault(mContext, ResourceIds.getStringId(mContext, "drateno_community_replay_success"));
                                        
                                        //update list
                                        replyModel.setLike_count(replyModel.getLike_count() + 1);
                                        notifyLikeChanged();
                                    }
                                    else
                                    {
                                        Logger.error("YpScreenshotReplyAdapterItem", "createIsLikeListener failed, errorCode = " + responseObject.getErrorCode());
                                        
                                        // error discription
                                        String error_msg = "";
                                        switch (responseObject.getErrorCode()){
                                            
                                            // The blacklist handling parses the message the same
                                            // way as in the delete and report listeners.
                                            case 150105:
                                                if ("0".equals(responseObject.getMessage())) {
                                                    error_msg = mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_failed_with_blacklist"));
                                                } else {
                                                    Date date = new Date(Long.parseLong(responseObject.getMessage()) * 1000);
                                                    error_msg = String.format(mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_failed_with_blacklist_with_time")), DateFormatter.formatDateTime(date));
                                                }
                                                Toast.makeText(mContext, error_msg, Toast.LENGTH_SHORT).show();
                                                break;
                                                
                                            default:
                                            	// other error
                                                HashMap<String,String> errorMap = ErrorCodeMap.getErrorMessages();
                                                String errorCode = "" + responseObject.getErrorCode();
                                                // Known codes toast their mapped message; unknown
                                                // codes are passed to
                                                // ResponseToaster.showReportResult.
                                                if(errorMap.containsKey(errorCode))
                                                	Toast.makeText(mContext, errorMap.get(errorCode), Toast.LENGTH_SHORT).show();
                                                else
                                                    ResponseToaster.showReportResult(mContext, responseObject);
                                                break;
                                        }
                                    }
                                }
                            });
                }
                else
                    fullImagePage.close();
            }
        };
    }
    
    /**
     * The index must be below the array length set in the constructor; setAdapter guarantees this
     * because imageLoaders and imageClickListeners share that length.
     */
    private View.OnClickListener getImageClickListener(ScreenshotReplyViewHolder viewHolder, final int index)
    {
        if(imageClickListeners[index] == null)
            imageClickListeners[index] = createImageClickListener();
        return imageClickListeners[index];
    }
    
    private View.OnClickListener createImageClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                
            }
        };
    }

    @Override
    public ItemKey getItemKey() {
        return null;
    }
}
