/*
 * Renders one reply in a topic's detail list and carries out its like, report and delete actions.
 * bindView inflates or reuses the row; bindData fills in the text, head image and up to five
 * thumbnails; setAdapter attaches the listeners. The click listeners are built lazily and cached
 * in fields, so each item creates them once. Like, report and delete first pass
 * LoginFlow.checkLoggedIn, then call CommunityApi with the app id, the reply id parsed as an int,
 * and the user token. Results are shown as toasts. A successful like updates the model and
 * refreshes this row, and a successful delete hands this item to the page.
 */
package com.drateno.community.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.share.android.res.ResourceIds;
import com.share.date.DateFormatter;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.TopicReplyModel;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.util.ResourceLookup;
import com.drateno.sdk.yoping.listener2.YpAuthCheckListener;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.ImagePreviewPage;
import com.drateno.sdk.yoping.page.PageLauncher;
import com.drateno.sdk.yoping.page.TopicDetailsPage;
import com.drateno.sdk.yoping.page.UserProfilePage;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.sdk.yoping.ui.DialogHelper;
import com.drateno.sdk.yoping.ui.LoginFlow;
import com.drateno.sdk.yoping.ui.ResponseToaster;
import com.drateno.sdk.yoping.ui.WaitDialog;
import com.drateno.util.Logger;
import com.drateno.util.list.ItemKey;
import com.drateno.util.list.ListItem;
import com.drateno.widget.NoClickStateImageView;
import com.drateno.widget.TouchFeedbackListener;

import java.util.Date;
import java.util.HashMap;

public class TopicReplyAdapterItem extends ListItem
{
    /**
     * Log tag for the failure messages written in the request callbacks.
     */
    private final static String TAG = "YpTopicReplyAdapterItem";
    
	private TopicDetailsPage page;
    private TopicReplyModel reply;
    private ImageViewLoadItem headImageLoader;
    /**
     * One loader per image URL, parallel to imageClickListeners. Its length is fixed when the item
     * is constructed.
     */
    private ImageViewLoadItem[] imageLoaders;
    private OnClickListener likeListener;
    private OnClickListener deleteListener;
    private OnClickListener reportListener;
    /**
     * Filled in lazily by getImageClickListener, one slot per bound thumbnail. Slots beyond the
     * bound count stay null.
     */
    private OnClickListener[] imageClickListeners;
    private OnClickListener userProfileListener;
    

    /**
     * Sizes the thumbnail loaders and click-listener slots from the reply's image list; a null
     * list gives zero of each. Both arrays are indexed by image position, so their length is the
     * number of images; at most the five thumbnail views the holder builds are bound.
     */
    public TopicReplyAdapterItem(final TopicDetailsPage page, final TopicReplyModel item)
    {
        this.page = page;
        this.reply = item;

        Context mContext = YoSDKManage.getInstance().getContext();
        
        // The head loader uses the small cache and the default-head placeholder. The loaders for
        // images use the default-image placeholder instead.
        headImageLoader = new ImageViewLoadItem(this, BitmapCacheManager.getInstance().getSmallCache());
        headImageLoader.setPlaceholderResId(ResourceIds.getDrawableId(mContext, "drateno_community_default_icon_head"));
        // For example, three URLs give a count of 3, so three loaders and three empty listener
        // slots are created.
        int count = item.getImageUrls() == null ? 0 : item.getImageUrls().size();
        imageLoaders = new ImageViewLoadItem[count];
        imageClickListeners = new OnClickListener[count];
        for(int i=0; i<count; ++i)
        {
            imageLoaders[i] = new ImageViewLoadItem(this, BitmapCacheManager.getInstance().getSmallCache());
            imageLoaders[i].setPlaceholderResId(ResourceIds.getDrawableId(mContext, "drateno_community_default_icon_image"));
        }
    }

    @Override
    public View bindView(View view, boolean fingerFlyingOverSpeedLimit)
    {
        TopicReplyViewHolder viewHolder = null;
        Context mContext = YoSDKManage.getInstance().getContext();

        // A null view means there is no recycled row. A new one is inflated, and its holder is
        // kept as the tag for reuse.
        if (view == null)
        {
            int layoutId = ResourceLookup.getLayoutId(mContext, "drateno_community_adapter_item_topicreply");
            view = LayoutInflater.from(mContext).inflate(layoutId, null);
            viewHolder = createViewHolder(view);

            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (TopicReplyViewHolder) view.getTag();
        }

        // A recycled view without a tag yields a null holder; that view is returned without being
        // bound.
        if (viewHolder != null)
        {
            // Listeners are attached before the data is bound, and both are reapplied on every
            // bind because a recycled row may come from another reply.
            setAdapter(viewHolder);
            bindData(viewHolder, fingerFlyingOverSpeedLimit);
        }

        return (view);
    }

    /**
     * Looks up the fixed child views once and builds five square thumbnail views inside the image
     * group. Five is the ceiling bindData and setAdapter bound their loops by.
     */
    private TopicReplyViewHolder createViewHolder(View view)
    {
        TopicReplyViewHolder holder = new TopicReplyViewHolder();
        Context context = YoSDKManage.getInstance().getContext();
        
        holder.reportButton = (Button)view.findViewById(UIUtils.getId(context, "drateno_community_topic_detail_button_report"));
        holder.head = (ImageView) view.findViewById(UIUtils.getId(context, "drateno_community_topicreply_item_creator_head"));
        holder.creatorName = (TextView) view.findViewById(UIUtils.getId(context, "drateno_community_topicreply_item_creator_name"));
        holder.createTime = (TextView) view.findViewById(UIUtils.getId(context, "drateno_community_topicreply_item_create_time"));
        holder.content = (TextView) view.findViewById(UIUtils.getId(context, "drateno_community_topicreply_item_content"));
        holder.imageGroup = (ViewGroup) view.findViewById(UIUtils.getId(context, "drateno_community_topicreply_item_image_group"));
        holder.deleteButton = (Button)view.findViewById(UIUtils.getId(context, "drateno_community_topicreply_item_delete"));
        holder.likeView = (TextView) view.findViewById(UIUtils.getId(context, "drateno_community_topicreply_item_like"));

        // Each thumbnail is a square whose width and height both equal this dimension.
        int border = context.getResources().getDimensionPixelSize(
                ResourceIds.getDimenId(context, "drateno_community_thumbnailimage_wh"));
        holder.images = new ImageView[5];
        for (int i = 0; i < 5; ++i)
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(border, border);
            NoClickStateImageView clickImgView = new NoClickStateImageView(context);

            // The small default image goes in the background, so a slot whose URL is empty still
            // shows it.
            clickImgView.setBackgroundResource(ResourceIds.getDrawableId(context,
                    "drateno_community_default_icon_image_small"));
            clickImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            int spacing = context.getResources().getDimensionPixelSize(
                    ResourceIds.getDimenId(context, "drateno_community_gallery_default_spacing"));
            // Every thumbnail gets the same margin on all four sides.
            layoutParams.setMargins(spacing, spacing, spacing, spacing);

            clickImgView.setLayoutParams(layoutParams);
            // Thumbnails are added only when the holder is created. A recycled row therefore keeps
            // its five views, and bindData only switches their visibility.
            holder.imageGroup.addView(clickImgView);

            holder.images[i] = clickImgView;
        }

        return (holder);
    }

    /**
     * Fills the holder from the reply. A null reply leaves the recycled view showing whatever it
     * held before. A reply without a creator shows no name, the default head and the report
     * button.
     */
    private void bindData(TopicReplyViewHolder viewHolder, boolean fingerFlyingOverSpeedLimit)
    {
        if (reply != null)
        {
            Context mContext = YoSDKManage.getInstance().getContext();
            
            viewHolder.creatorName.setText(reply.getCreator() == null ? "" : reply.getCreator().getNickName());
            viewHolder.createTime.setText("" + Tools.formatTimeAgo(mContext, reply.getCreateTime()));
            // Concatenating with "" turns the content and the int like count into text; a null
            // content shows as "null".
            viewHolder.content.setText("" + reply.getContent());
            viewHolder.likeView.setText("" + reply.getLikeCount());

            // Delete is offered only when a user is logged in and that user's id equals the
            // creator's id. No login user also leads to the report branch.
            boolean isSelf = false;
            UserModel2 loginUser = UserManager.getInstance().getUser();
            if(loginUser != null && reply.getCreator() != null)
            {
                if(loginUser.getUserId().equals(reply.getCreator().getUserId()))
                {
                    isSelf = true;
                }
            }
            if(isSelf)
            {
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
                viewHolder.reportButton.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.reportButton.setVisibility(View.VISIBLE);
                viewHolder.deleteButton.setVisibility(View.GONE);
            }

            // Any missing link from creator to head URL shows the default head. Otherwise the
            // 60x60 variant is loaded, with the last argument false while the list is flung past
            // the speed limit.
            if(reply.getCreator() == null || reply.getCreator().getHeadUrl() == null || "".equals(reply.getCreator().getHeadUrl()))
            {
                viewHolder.head.setImageResource(ResourceIds.getDrawableId(mContext, "drateno_community_default_icon_head"));
            }
            else
            {
                headImageLoader.load(ImageViewLoadItem.toUrl60x60(reply.getCreator().getHeadUrl()), viewHolder.head, !fingerFlyingOverSpeedLimit);
            }

            // The number of thumbnails bound is the smaller of the loader count and 5. For
            // example, seven URLs bind 5, and two URLs bind 2 and hide slots 2 to 4 in the loop
            // below. A count of zero hides the whole group.
            int count = imageLoaders == null ? 0 : Math.min(imageLoaders.length, viewHolder.images.length);
            if (count > 0)
            {
                viewHolder.imageGroup.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.imageGroup.setVisibility(View.GONE);
            }
            for (int i = 0; i < count; ++i)
            {
                viewHolder.images[i].setVisibility(View.VISIBLE);
                // A null or empty URL leaves that slot visible, but no load is started for it.
                if (reply.getImageUrls().get(i) != null && !"".equals(reply.getImageUrls().get(i)))
                {
                    imageLoaders[i].load(ImageViewLoadItem.toUrl60x60(reply.getImageUrls().get(i)),
                            viewHolder.images[i], !fingerFlyingOverSpeedLimit);
                }
            }
            // The upper bound matches the five views built in createViewHolder; the slots past
            // count are hidden.
            for (int i = count; i < 5; ++i)
            {
                viewHolder.images[i].setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Asks the owning adapter, if one is attached, to rebind this item's row by its order id. It
     * is called after a successful like has changed the model.
     */
    private void refresh(){
        
        if(getAdapter() != null)
        {
            getAdapter().refreshItemView(this.getOrderId());
        }
    }

    private void setAdapter(TopicReplyViewHolder viewHolder)
    {
        viewHolder.deleteButton.setOnClickListener(getDeleteListener());
        // A new TouchFeedbackListener is attached on every bind, unlike the cached click
        // listeners.
        viewHolder.deleteButton.setOnTouchListener(new TouchFeedbackListener());
        // 点赞
        viewHolder.likeView.setOnClickListener(getLikeClickListener());
        viewHolder.likeView.setOnTouchListener(new TouchFeedbackListener());
        // 举报
        viewHolder.reportButton.setOnClickListener(getLikeListener());
        viewHolder.reportButton.setOnTouchListener(new TouchFeedbackListener());
        // An avatar tap opens the creator's profile, through the field shared with
        // getUserProfileListener.
        viewHolder.head.setOnClickListener(getAvatarClickListener());
        // Uses the same bound as bindData, so only the bound thumbnails get listeners and
        // imageClickListeners is never indexed past its length.
        int count = imageLoaders == null ? 0 : Math.min(imageLoaders.length, viewHolder.images.length);
        for(int i=0; i<count; ++i)
        {
            viewHolder.images[i].setOnClickListener(getImageClickListener(viewHolder, i));
        }
    }
    
    /**
     * Builds once the listener for the report button. A tap shows a confirm dialog; confirming
     * checks the login and then submits a report for this reply.
     */
    private OnClickListener getLikeListener()
    {
        if(reportListener == null)
        {
            reportListener = new OnClickListener()
                    
            {
                
                @Override
                public void onClick(View v)
                {
                    final Context mContext = YoSDKManage.getInstance().getContext();
                    final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // When this check returns false, nothing is submitted.
                            if(LoginFlow.checkLoggedIn(page))
                            {
                                
                                // The reply id is parsed as an int, and the token comes from
                                // UserManager at the moment of confirmation.
                                CommunityApi.getInstance().submitReport(AppInfo.getInstance().getAppId(), Integer.parseInt(reply.getReplyId()), 3, 
                                         UserManager.getInstance().getToken(), new Yodo1RequestListener()
                                {
                                    @Override
                                    public void onYodo1RequestComplete(Yodo1SDKResponse responseObject)
                                    {
                                        // Success and any failure code missing from the map both
                                        // go to ResponseToaster.showReportResult.
                                        if(responseObject.isSuccess())
                                        {
                                            ResponseToaster.showReportResult(mContext, responseObject);
                                        }
                                        else
                                        {
                                            Logger.error(TAG, "setEvent failed, errorCode = " + responseObject.getErrorCode());
                            
                                            String text = null;
                                            int stringId;
                                            switch (responseObject.getErrorCode())
                                            {
                                                case 150105:
                                                    // For code 150105, the message "0" selects the plain
                                                    // string. Any other message is a timestamp in
                                                    // seconds. For example, "1000" becomes a Date of
                                                    // 1000000 ms and is formatted into the with-time
                                                    // string.
                                                    if("0".equals(responseObject.getMessage())){
                                                        stringId = ResourceIds.getStringId(mContext,
                                                                "drateno_community_failed_with_blacklist");
                                                        text = mContext.getString(stringId);

                                                    }else{
                                                        stringId = ResourceIds.getStringId(mContext,
                                                                "drateno_community_failed_with_blacklist_with_time");
                                                        // 消息为以秒计的时间戳
                                                        Date time = new Date(Long.parseLong(responseObject.getMessage()) * 1000L);
                                                        text = String.format(mContext.getString(stringId), DateFormatter.formatDateTime(time));
                                                    }
                                                    
                                                    Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();                                                    break;
                                                default:
                                                    // Other codes use ErrorCodeMap's text when the code,
                                                    // as a string, is a key there; otherwise they use
                                                    // the generic report-result toast.
                                                    HashMap<String, String> errorCodeMap = ErrorCodeMap.getCodeMessages();
                                                    String codeKey = responseObject.getErrorCode() + "";
                                                    if (errorCodeMap.containsKey(codeKey))
                                                    {
                                                        Toast.makeText(mContext, errorCodeMap.get(codeKey), 0).show();
                                                    }
                                                    else
                                                    {
                                                        ResponseToaster.showReportResult(mContext, responseObject);
                                                    }
                                                    break;
                                            }
                                        }
                                
                                    }
                                });
                            }
                        }
                        
                    };
                    String message = mContext.getString(ResourceIds.getStringId(mContext,
                            "drateno_community_confirm_message_report"));
                    
                    DialogHelper.showConfirmDialog(mContext, message, okListener);
                }
            };
        }
        return reportListener;
    }
    
    /**
     * Builds once the delete listener: a tap asks for confirmation, then checks the login, shows a
     * wait dialog and sends the delete request.
     */
    private OnClickListener getDeleteListener()
    {
        if(deleteListener == null)
        {
            deleteListener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Context mContext = YoSDKManage.getInstance().getContext();
                    final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if(LoginFlow.checkLoggedIn(page))
                            {
                                // The wait dialog is dismissed on completion, on auth failure and
                                // when the id fails to parse, so each of these paths hides it.
                                final WaitDialog waitDialog = new WaitDialog();
                                waitDialog.showInCommunity();
                                // YpAuthCheckListener wraps the result listener together with the
                                // page. Its onAuthFailed override only dismisses the wait dialog.
                                YpAuthCheckListener listener = new YpAuthCheckListener(page, new Yodo1RequestListener()
                                {

                                    @Override
                                    public void onYodo1RequestComplete(Yodo1SDKResponse responseObject)
                                    {

                                        waitDialog.dismiss();
                                        if (responseObject.isSuccess())
                                        {
                                            ResponseToaster.showResultByName(mContext,
                                                    responseObject,
                                                    "drateno_community_reply_delete_success");
                                            // On success the page is handed this item via
                                            // removeReply; the row's removal or update is left to
                                            // the page.
                                            page.removeReply(TopicReplyAdapterItem.this);
                                        }
                                        else
                                        {
                                            Logger.error(TAG, "createDeleteListener failed, errorCode = "
                                                    + responseObject.getErrorCode());

                                            int stringId;
                                            String text = null;
                                            // Each listed code maps to a fixed string resource.
                                            // Unlisted codes fall back to ErrorCodeMap and then to
                                            // a generic failure string, so text is set in every
                                            // branch before the toast.
                                            switch (responseObject.getErrorCode())
                                            {
                                                case 150301:
                                                    stringId = ResourceIds.getStringId(mContext,
                                                            "drateno_community_tip_topic_content_not_allow");
                                                    text = mContext.getString(stringId);
                                                    break;
                                                case 150402:
                                                	stringId = ResourceIds.getStringId(mContext,
                                                            "drateno_community_tip_image_format_error");
                                                    text = mContext.getString(stringId);
                                                    break;
                                                case 150107:
                                                    stringId = ResourceIds.getStringId(mContext,
                                                            "error_send_too_fast");
                                                    text = mContext.getString(stringId);
                                                    break;
                                                case 150106:
                                                    stringId = ResourceIds.getStringId(mContext,
                                                            "error_send_repeat");
                                                    text = mContext.getString(stringId);
                                                    break;
                                                case 150108:
                                                    stringId = ResourceIds.getStringId(mContext,
                                                            "error_send_sensitive_word");
                                                    text = mContext.getString(stringId);
                                                    break;
                                                // The message is read the same way as in the report
                                                // listener: "0" gives the plain text, and anything
                                                // else is a timestamp in seconds.
                                                case 150105:
                                                    if("0".equals(responseObject.getMessage())){
                                                        stringId = ResourceIds.getStringId(mContext,
                                                                "drateno_community_failed_with_blacklist");
                                                        text = mContext.getString(stringId);

                                                    }else{
                                                        stringId = ResourceIds.getStringId(mContext,
                                                                "drateno_community_failed_with_blacklist_with_time");
                                                        // 消息为以秒计的时间戳
                                                        Date time = new Date(Long.parseLong(responseObject.getMessage()) * 1000L);
                                                        text = String.format(mContext.getString(stringId), DateFormatter.formatDateTime(time));
                                                    }
                                                    break;
                                                case 150109:
                                                	
                                                	stringId = ResourceIds.getStringId(mContext,
                                                			"error_no_group");
                                                	text = mContext.getString(stringId);
                                                	break;
                                                default:
                                                    HashMap<String, String> errorCodeMap = ErrorCodeMap.getCodeMessages();
                                                    String codeKey = responseObject.getErrorCode() + "";
                                                    if (errorCodeMap.containsKey(codeKey))
                                                    {
                                                        text = errorCodeMap.get(codeKey);
                                                    }
                                                    else
                                                    {
                                                        stringId = ResourceIds.getStringId(mContext,
                                                                "drateno_community_tip_publish_topic_faild_");
                                                        text = mContext.getString(stringId);
                                                    }
                                                    break;
                                            }
                                            // 这两个错误码时清除登录用户
                                            if(responseObject.getErrorCode() == 150104 || responseObject.getErrorCode() == 150101){
                                                // Neither of these two codes has a case above, so
                                                // their toast text comes from the default branch.
                                                // The login user is cleared after that text is
                                                // chosen.
                                                UserManager.getInstance().setLoginUser(null);
                                            }
                                            // A duration of 0 equals Toast.LENGTH_SHORT.
                                            Toast.makeText(mContext, text, 0).show();
                                        }
                                    }
                                })
                                {
                                    @Override
                                    public void onAuthFailed()
                                    {
                                        waitDialog.dismiss();
                                    }
                                };
                                
                                // The request uses the reply's topic id and its reply id parsed as
                                // an int; a non-numeric id sends no request and dismisses the wait
                                // dialog.
                                try {
                                    // The topic id is passed unchanged, and only the reply id is
                                    // parsed.
                                    CommunityApi.getInstance().deleteTopicReply(AppInfo.getInstance().getAppId(), reply.getTopicId(),
                                            Integer.parseInt(reply.getReplyId()), UserManager.getInstance().getToken(), listener);
                                } catch (NumberFormatException e) {
                                    waitDialog.dismiss();
                                }
                            }
                            
                        }
                        
                    };
                    String message = mContext.getString(ResourceIds.getStringId(mContext, "drateno_community_confirm_message_delete_topic_reply"));
                    DialogHelper.showConfirmDialog(mContext, message, okListener);
                }
            };
        }
        
        return deleteListener;
    }
    
    /**
     * Built once. The creator is passed to UserProfilePage just as getCreator returns it, null
     * included.
     */
    private OnClickListener getUserProfileListener()
    {
        if(userProfileListener == null)
        {
            userProfileListener = new OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    UserModel2 user = reply.getCreator();
                    CommunityPage userPage = new UserProfilePage(true, user);
                    
                    page.goToPage(userPage);

                }
            };
        }
        return userProfileListener;
    }
    
    /**
     * This method and getUserProfileListener fill the same field, so the avatar listener is the
     * profile listener built once.
     */
    private OnClickListener getAvatarClickListener()
    {
        if(userProfileListener == null)
        {
            userProfileListener = getUserProfileListener();
        }
        return userProfileListener;
    }

    private OnClickListener getLikeClickListener()
    {
        if(likeListener == null)
        {
            // Type 1 is the only type requested here. In createLikeListener it raises the like
            // count, and type 2 would raise the dislike count.
            likeListener = createLikeListener(1);
        }

        return likeListener;
    }

    /**
     * Unlike the other getters, this one builds a new listener on every call; the caching happens
     * in getLikeClickListener.
     */
    private OnClickListener createLikeListener(final int type)
    {
        OnClickListener listener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(LoginFlow.checkLoggedIn(page))
                {                
                    // The reply id is parsed as an int and sent with the topic id, the vote type
                    // and the current token.
                    CommunityApi.getInstance().voteTopicReply(AppInfo.getInstance().getAppId(), Integer.parseInt(reply.getReplyId()), reply.getTopicId(), type,
                            UserManager.getInstance().getToken(), new Yodo1RequestListener()
                    {
                        @Override
                        public void onYodo1RequestComplete(Yodo1SDKResponse responseObject)
                        {
                            Context context = YoSDKManage.getInstance().getContext();
    
                            // The local count rises only after the server reports success, and
                            // refresh then rebinds the row. For example, 4 likes show as 5.
                            if (responseObject.isSuccess())
                            {
                                ResponseToaster.showResultByStringId(context, responseObject,
                                        "drateno_community_like_tip_reply");
                                if(type == 1)
                                {
                                    reply.setLikeCount(reply.getLikeCount() + 1);
                                }
                                else if(type == 2){
                                    reply.setDislikeCount(reply.getDislikeCount() + 1);
                                }
                                refresh();
                            }
                            else
                            {
                                Logger.error(TAG, "createIsLikeListener failed, errorCode = " + responseObject.getErrorCode());
    				    	
                                // Failures use ErrorCodeMap's text when the code is a key there;
                                // otherwise they reuse the report-result toaster.
                                HashMap<String, String> errorCodeMap = ErrorCodeMap.getCodeMessages();
                                String codeKey = responseObject.getErrorCode() + "";
                                if (errorCodeMap.containsKey(codeKey))
                                {
                                    Toast.makeText(context, errorCodeMap.get(codeKey), 0).show();
                                }
                                else
                                {
                                    ResponseToaster.showReportResult(context, responseObject);
                                }
    
                            }
    
                        }
                    });
                }
            }
        };

        return listener;
    }

    private OnClickListener getImageClickListener(TopicReplyViewHolder viewHolder, final int index)
    {
        // The listener for each slot is created once and captures its index.
        if(imageClickListeners[index] == null)
        {
            imageClickListeners[index] = new OnClickListener()
            {
    
                @Override
                public void onClick(View v)
                {
                    // The preview opens the URL at the same index, so the index must stay below
                    // the model's image count; setAdapter's bound ensures that.
                    CommunityPage pageToDisplay = new ImagePreviewPage(false, null, reply.getImageUrls().get(index));
                    PageLauncher.show(pageToDisplay);

                }
            };
        }
        return imageClickListeners[index];
    }

    @Override
    public ItemKey getItemKey()
    {
        // The reply model is the item key, so the list tells rows apart by reply object.
        return reply;
    }
    
    /**
     * Child views of one row, including the five thumbnails created in createViewHolder.
     */
    class TopicReplyViewHolder
    {
        Button reportButton;
        ImageView head;
        TextView creatorName;
        TextView createTime;
        TextView content;
        ViewGroup imageGroup;
        ImageView[] images;
        Button deleteButton;
        TextView likeView;
    }
}
