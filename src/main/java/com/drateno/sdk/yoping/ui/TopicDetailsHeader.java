/*
 * Builds the header view of a topic's detail screen and wires its report, delete, like and avatar
 * actions to community API calls. The constructor loads the reply-count format, then buildHeader
 * inflates the layout and makes one thumbnail view and loader per image URL, bindListeners
 * attaches the click handlers, and bindTopic fills counts and images through refresh. Every
 * handler reads the topic field, so reports, deletes, likes and profile navigation act on the
 * constructor's topic, not on one later passed to refresh. Each network action checks login
 * through previousPage first, and failures are mapped from error codes to toasts.
 */
package com.drateno.sdk.yoping.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.community2.RefreshNotifier;
import com.drateno.sdk.yoping.community2.TopicNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.TopicModel;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.listener2.YpAuthCheckListener;
import com.drateno.sdk.yoping.page.ImagePreviewPage;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.PageLauncher;
import com.drateno.sdk.yoping.page.UserProfilePage;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.util.Logger;
import com.drateno.widget.TouchFeedbackListener;

import java.util.Date;
import java.util.HashMap;

// 话题详情的header
public class TopicDetailsHeader {
	/**
	 * Static, so every instance shares it and each constructor overwrites it with the same
	 * resource string before refresh reads it in String.format.
	 */
	private static String replyNumFormat;
	/**
	 * Used for the login checks, as the owner of the delete auth listener and to open the
	 * creator's profile page.
	 */
	private CommunityPage previousPage;

	/**
	 * Set only at the end of buildHeader, so getHeaderView returns the fully built view once
	 * construction finishes.
	 */
	private View headerView;

	private ImageView creatorHead;
	private Button reportButton, deleteButton;
	private TextView likeButton;
	private TextView replayNum;
	private ViewGroup imageGroup;
	/**
	 * Same length as imageLoaders: the loader at index i always loads into images[i].
	 */
	private ImageView[] images;
	ImageViewLoadItem creatorHeadLoader;
	private ImageViewLoadItem[] imageLoaders;

	/**
	 * Fixed at construction; refresh takes its own argument and does not replace it, while
	 * likeTopic raises its like count in place.
	 */
	private TopicModel topic;

	public TopicDetailsHeader(CommunityPage previousPage, TopicModel topicModel) {
		this.previousPage = previousPage;
		this.topic = topicModel;
		// The SDK context is later cast to Activity for inflation, so it must be an Activity.
		Context mContext = YoSDKManage.getInstance().getContext();

		int resId;
		resId = ResourceIds.getStringId(mContext,
				"drateno_community_topicreply_num_show");
		// Must be set before initialize(), because refresh formats the reply count with it.
		replyNumFormat = mContext.getString(resId);

		initialize();
	}

	/**
	 * The order matters: bindListeners and refresh dereference the views that buildHeader finds,
	 * so buildHeader must run first.
	 */
	private void initialize() {
		buildHeader();
		bindListeners();
		bindTopic();
	}

	private void buildHeader() {
		Context mContext = YoSDKManage.getInstance().getContext();

		int resId = ResourceIds.getLayoutId(mContext,
				"drateno_community_topic_detail");
		// Inflated with no parent; the caller attaches the result obtained from getHeaderView.
		// This local shadows the field until the final assignment.
		View headerView = ((Activity) mContext).getLayoutInflater().inflate(
				resId, null);

		resId = ResourceIds.getIdId(mContext,
				"drateno_community_topic_detail_creator_head");
		this.creatorHead = (ImageView) headerView.findViewById(resId);

		resId = ResourceIds.getIdId(mContext,
				"drateno_community_topic_detail_creator_name");
		TextView creatorNameView = (TextView) headerView.findViewById(resId);
		// Assumes the topic always has a creator; refresh and the avatar click read it too.
		creatorNameView.setText(topic.getCreator().getNickName());
		resId = ResourceIds.getIdId(mContext,
				"drateno_community_topic_detail_create_time");
		TextView createTime = (TextView) headerView.findViewById(resId);
		// Concatenating with an empty string turns whatever formatTimeAgo returns into text.
		createTime.setText("" + Tools.formatTimeAgo(mContext, topic.getCreateTime()));
		resId = ResourceIds.getIdId(mContext,
				"drateno_community_topic_detail_reply_num");
		replayNum = (TextView) headerView.findViewById(resId);
		resId = ResourceIds.getIdId(mContext,
				"drateno_community_topic_detail_content");
		TextView content = (TextView) headerView.findViewById(resId);
		content.setText(topic.getContent());

		resId = ResourceIds.getIdId(mContext,
				"drateno_community_topic_detail_button_report");
		this.reportButton = (Button) headerView.findViewById(resId);
		resId = ResourceIds.getIdId(mContext,
				"drateno_community_topic_detail_button_delete");
		this.deleteButton = (Button) headerView.findViewById(resId);
		resId = ResourceIds.getIdId(mContext,
				"drateno_community_topic_detail_button_like");
		this.likeButton = (TextView) headerView.findViewById(resId);

		resId = ResourceIds.getIdId(mContext,
				"drateno_community_topic_detail_image_group");
		this.imageGroup = (ViewGroup) headerView.findViewById(resId);

		resId = ResourceIds
				.getDimenId(mContext, "drateno_community_thumbnailimage_wh");
		// One pixel size serves as both width and height, so every thumbnail is square.
		int wh = mContext.getResources().getDimensionPixelSize(resId);
		// The image count is fixed here, and refresh() binds at most this many of whatever topic
		// it gets.
		int len = topic.getImageUrls().size();
		this.images = new ImageView[len];
		if (len > 0) {
			imageGroup.setVisibility(View.VISIBLE);
		} else {
			imageGroup.setVisibility(View.GONE);
		}
		// Each thumbnail gets the placeholder background, center-crop scaling and the gallery
		// spacing as margin on all four sides before it is added to the group in URL order.
		for (int i = 0; i < len; i++) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wh, wh);
			ImageView imageView = new ImageView(mContext);
			int drawable = ResourceIds.getDrawableId(mContext,
					"drateno_community_default_icon_image_small");
			imageView.setBackgroundResource(drawable);
			imageView.setScaleType(ScaleType.CENTER_CROP);
			int resIds = ResourceIds.getDimenId(mContext,
					"drateno_community_gallery_default_spacing");
			int x = mContext.getResources().getDimensionPixelSize(resIds);
			lp.setMargins(x, x, x, x);
			imageView.setLayoutParams(lp);

			// Copied into a final local so the click listener keeps its own index; a tap previews
			// the URL at that index in the constructor's topic.
			final int index = i;
			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ImagePreviewPage page = new ImagePreviewPage(false, null,
							topic.getImageUrls().get(index));
					PageLauncher.show(page);
				}
			});

			imageGroup.addView(imageView);
			images[i] = imageView;
		}

		// The avatar and the thumbnails share the small bitmap cache; only the avatar loader gets
		// a placeholder drawable.
		creatorHeadLoader = new ImageViewLoadItem(creatorHead,
				BitmapCacheManager.getInstance().getSmallCache());
		int placeholder = ResourceIds.getDrawableId(mContext,
				"drateno_community_default_icon_head");
		creatorHeadLoader.setPlaceholderResId(placeholder);

		imageLoaders = new ImageViewLoadItem[len];
		for (int i = 0; i < len; i++) {
			imageLoaders[i] = new ImageViewLoadItem(images[i],
					BitmapCacheManager.getInstance().getSmallCache());
		}

		this.headerView = headerView;
	}

	private void bindTopic() {
		refresh(topic);
	}

	/**
	 * Writes only the like and reply counts, report/delete visibility, avatar and thumbnails.
	 * Name, time and content stay as buildHeader set them.
	 */
	public void refresh(TopicModel topic) {
		// The reply count is passed as the only argument to the shared format string.
		replayNum.setText(String.format(replyNumFormat, topic.getReplyCount()));
		// Counts over 99 are capped in display: 150 shows "99+", while 42 shows "42"; the ternary
		// yields an Object, which String.valueOf turns into text.
		likeButton.setText(String.valueOf((topic.getLikeCount() > 99 ? "99+"
				: topic.getLikeCount())));

		// p1 删除或举报按钮
		boolean isSelf = false;
		// With no logged-in user, or a different user id, isSelf stays false and only the report
		// button shows.
		UserModel2 curUser = UserManager.getInstance().getUser();
		if ((curUser != null)
				&& curUser.getUserId().equals(topic.getCreator().getUserId())) {
			isSelf = true;
		}
		if (isSelf) {
			reportButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			reportButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.GONE);
		}

		// A null or empty head URL falls back to the default head drawable; otherwise the loader
		// fetches the 60x60 form of the URL.
		if (topic.getCreator().getHeadUrl() != null
				&& ! "".equals(topic.getCreator().getHeadUrl())) {
			creatorHeadLoader.load(
					ImageViewLoadItem.toUrl60x60(topic.getCreator()
							.getHeadUrl()), creatorHead);
		} else {
			creatorHead.setImageResource(ResourceIds
					.getDrawableId(YoSDKManage.getInstance().getContext(),
							"drateno_community_default_icon_head"));
		}

		// Taking the minimum keeps a refreshed topic with more URLs than built thumbnails from
		// indexing past the arrays; with fewer URLs, the extra thumbnails keep what they showed
		// before.
		int len = Math.min(topic.getImageUrls().size(), images.length);
		for (int i = 0; i < len; i++) {
			imageLoaders[i].load(
					ImageViewLoadItem.toUrl120x120(topic.getImageUrls().get(i)),
					images[i]);
		}
	}

	private void bindListeners() {
		final Context mContext = YoSDKManage.getInstance().getContext();
		// p1 - 举报
		reportButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = mContext
						.getString(ResourceIds
								.getStringId(mContext,
										"drateno_community_confirm_message_report_topic"));
				DialogHelper.showConfirmDialog(mContext, message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The login check runs only after the user confirms, so a
								// logged-out user still sees the confirmation dialog first.
								if (! LoginFlow.checkLoggedIn(previousPage))
									return;
								CommunityApi
										.getInstance()
										.submitReport(
												AppInfo.getInstance().getAppId(),
												(int)topic.getTopicId(),
												1,
												UserManager.getInstance()
														.getToken(),
												new Yodo1RequestListener() {
													@Override
													public void onYodo1RequestComplete(
															Yodo1SDKResponse responseObject) {
														if (responseObject
																.isSuccess()) {
															ResponseToaster
																	.showReportResult(
																			mContext,
																			responseObject);
														} else {
															Logger.error("YpTopicDetailsHeader", "setEvent.netReportBadInformation failed, errorCode = "
																			+ responseObject
																					.getErrorCode());
															switch (responseObject
																	.getErrorCode()) {
															// The message of this code tells which text to show:
															// "0" selects the permanent blacklist text, and any
															// other value is read as seconds until unblocking
															// and multiplied by 1000 for Date, so "120" becomes
															// 120000 ms since the epoch.
															case 150105:
																// 您被社区屏蔽
																// 或者封号，无法进行交互
																String text;
																if ("0"
																		.equals(responseObject
																				.getMessage())) {// 封号
																	text = mContext.getString(ResourceIds
																			.getStringId(
																					mContext,
																					"drateno_community_failed_with_blacklist"));
																} else {// 限时屏蔽, message为解除时间(秒)
																	Date date = new Date(
																			Long.parseLong(responseObject
																					.getMessage()) * 1000);
																	text = String.format(mContext.getString(ResourceIds
																			.getStringId(
																					mContext,
																					"drateno_community_failed_with_blacklist_with_time")),
																			DateFormatter
																					.formatDateTime(date));
																}
																Toast.makeText(
																		mContext,
																		text,
																		Toast.LENGTH_SHORT)
																		.show();
																break;
															default:
																// Other codes are looked up as strings in the shared
																// error map, for example code 42 as key "42"; codes
																// not in the map fall back to the generic report
																// result toast.
																HashMap<String, String> codes = ErrorCodeMap
																		.getCodes();
																String errorCode = responseObject
																		.getErrorCode()
																		+ "";
																if (codes
																		.containsKey(errorCode)) {
																	Toast.makeText(
																			mContext,
																			codes.get(errorCode),
																			Toast.LENGTH_SHORT)
																			.show();
																} else {
																	ResponseToaster
																			.showReportResult(
																					mContext,
																					responseObject);
																}
																break;
															}
														}
													}
												});
							}
						});
			}
		});
		// Touch feedback is separate from the click listener, so pressing gives visual feedback
		// even before the click fires.
		reportButton.setOnTouchListener(new TouchFeedbackListener());

		// p2 - 删除（只有自己创建的才显示这个按钮）
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = mContext
						.getString(ResourceIds
								.getStringId(mContext,
										"drateno_community_confirm_message_delete_topic"));

				DialogHelper.showConfirmDialog(mContext, message,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								if (! LoginFlow.checkLoggedIn(previousPage))
									return;

								// 增加一个wait弹窗
								final WaitDialog waitDialog = new WaitDialog();
								waitDialog.showInCommunity();

								// The result listener is wrapped in an auth-check listener tied to
								// previousPage, whose onAuthFailed is overridden below.
								YpAuthCheckListener listener = new YpAuthCheckListener(
										previousPage, new Yodo1RequestListener() {
											@Override
											public void onYodo1RequestComplete(
													Yodo1SDKResponse responseObject) {
												waitDialog.dismiss();
												if (responseObject
														.isSuccess()) {
													ResponseToaster
															.showDeleteResult(
																	mContext,
																	responseObject);

													// After a successful delete, the logged-in user's
													// topic count is lowered by one and stored back
													// through updateUser, so 5 topics become 4.
													UserModel2 loginUser = UserManager
															.getInstance()
															.getUser();
													loginUser
															.setTopicCount(loginUser
																	.getTopicCount() - 1);
													UserManager
															.getInstance()
															.updateUser(
																	loginUser);

													// Refresh listeners are notified first, then topic
													// listeners receive the deleted topic's id as a
													// string.
													RefreshNotifier
															.getInstance()
															.notifyRefresh();
													TopicNotifier
															.getInstance()
															.notifyTopicDeleted(
																	String.valueOf(topic
																			.getTopicId()));
												} else {
													Logger.error("YpTopicDetailsHeader", "setEvent failed, errorCode = "
																	+ responseObject
																			.getErrorCode());
													String text;
													switch (responseObject
															.getErrorCode()) {
													// Handled the same way as in the report flow: "0"
													// gives the permanent blacklist text, any other
													// message is seconds until unblocking.
													case 150105:
														// 您被社区屏蔽 或者封号，无法进行交互
														if ("0"
																.equals(responseObject
																		.getMessage())) {// 封号
															text = mContext
																	.getString(ResourceIds
																			.getStringId(
																					mContext,
																					"drateno_community_failed_with_blacklist"));
														} else {// 限时屏蔽, message为解除时间(秒)
															Date date = new Date(
																	Long.parseLong(responseObject
																			.getMessage()) * 1000);
															text = String.format(mContext
																			.getString(ResourceIds
																					.getStringId(
																							mContext,
																							"drateno_community_failed_with_blacklist_with_time")),
																	DateFormatter
																			.formatDateTime(date));
														}
														Toast.makeText(
																mContext, text,
																Toast.LENGTH_SHORT)
																.show();
														break;
													// A code only the delete flow handles, with its own
													// cannot-delete tip.
													case 150304:
														// 不可删除
														text = mContext
																.getString(ResourceIds
																		.getStringId(
																				mContext,
																				"drateno_community_tip_topic_cannot_delete"));
														Toast.makeText(
																mContext, text,
																Toast.LENGTH_SHORT)
																.show();
														break;
													default:
														HashMap<String, String> codes = ErrorCodeMap
																.getCodes();
														String errorCode = responseObject
																.getErrorCode()
																+ "";
														if (codes
																.containsKey(errorCode)) {
															Toast.makeText(
																	mContext,
																	codes.get(errorCode),
																	Toast.LENGTH_SHORT)
																	.show();
														} else {

															// Codes missing from the error map fall back to the
															// generic delete result toast.
															ResponseToaster
																	.showDeleteResult(
																			mContext,
																			responseObject);
														}
														break;
													}
												}

											}
										}) {

									@Override
									public void onAuthFailed() {
										waitDialog.dismiss();
									}

								};

								// The topic id is cast to int here, while voteTopic receives it as
								// a string.
								CommunityApi.getInstance().deleteTopic(
										AppInfo.getInstance().getAppId(),
										(int)topic.getTopicId(),
										UserManager.getInstance()
												.getToken(), listener);
							}
						});
			}
		});

		deleteButton.setOnTouchListener(new TouchFeedbackListener());

		// p3 - like
		likeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every tap sends the same like request; nothing here stops repeated likes.
				likeTopic(1);
			}
		});
		likeButton.setOnTouchListener(new TouchFeedbackListener());

		// p4 - 查看主贴创建者的信息
		creatorHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the profile of the constructor topic's creator as the next page.
				UserModel2 userModel = topic.getCreator();
				UserProfilePage nextPage = new UserProfilePage(true, userModel);
				previousPage.goToPage(nextPage);

			}
		});

	}

	/**
	 * Returns at once without a request when the login check fails.
	 */
	private void likeTopic(int state) {
		final Context mContext = YoSDKManage.getInstance().getContext();
		// 先验证用户是否已经登录，只有登录以后才能使用这一功能
		if (! LoginFlow.checkLoggedIn(previousPage)) {
			return;
		}

		// The topic id is sent as its string form with a vote value of 1 and the current token.
		CommunityApi.getInstance().voteTopic(AppInfo.getInstance().getAppId(),
				String.valueOf(topic.getTopicId()), 1,
				UserManager.getInstance().getToken(),
				new Yodo1RequestListener() {
					@Override
					public void onYodo1RequestComplete(
							Yodo1SDKResponse responseObject) {
						if (responseObject.isSuccess()) {
							// The like count is updated locally after success, and the topic is
							// sent to TopicNotifier as liked and as changed so listeners get the
							// changed object. This header's own text changes only when refresh() is
							// called.
							topic.setLikeCount(topic.getLikeCount() + 1);
							TopicNotifier.getInstance().notifyTopicLiked(topic);
							TopicNotifier.getInstance().notifyTopicChanged(
									topic);

							Toaster.showToastResIdDefault(mContext,
									ResourceIds.getStringId(mContext,
											"drateno_community_like_tip")); // 点赞成功
						} else {
							Logger.error("YpTopicDetailsHeader", "postIsLikeTopic failed, errorCode = "
											+ responseObject.getErrorCode());
							String text;
							switch (responseObject.getErrorCode()) {

							// Same handling as in report and delete: "0" means permanent
							// blacklist, otherwise the message is seconds until unblocking.
							case 150105:
								// 您被社区屏蔽
								// 或者封号，无法进行交互
								if ("0".equals(responseObject.getMessage())) {// 封号
									text = mContext
											.getString(ResourceIds
													.getStringId(mContext,
															"drateno_community_failed_with_blacklist"));
								} else {// 限时屏蔽, message为解除时间(秒)
									Date date = new Date(
											Long.parseLong(responseObject
													.getMessage()) * 1000);
									text = String.format(
											mContext.getString(ResourceIds
													.getStringId(mContext,
															"drateno_community_failed_with_blacklist_with_time")),
											DateFormatter.formatDateTime(date));
								}
								Toast.makeText(mContext, text,
										Toast.LENGTH_SHORT).show();
								break;

							// Known codes show their mapped text; unknown ones go through
							// showReportResult.
							default:
								HashMap<String, String> codes = ErrorCodeMap
										.getCodes();
								String errorCode = responseObject
										.getErrorCode() + "";
								if (codes.containsKey(errorCode)) {
									Toast.makeText(mContext,
											codes.get(errorCode),
											Toast.LENGTH_SHORT).show();
								} else {
									ResponseToaster.showReportResult(mContext,
											responseObject);
								}
								break;
							}
						}
					}
				});
	}

	/**
	 * Built once in the constructor; refresh updates this same view in place.
	 */
	public View getHeaderView() {
		return this.headerView;
	}

}
