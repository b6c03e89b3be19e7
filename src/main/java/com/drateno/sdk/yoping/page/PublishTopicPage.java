/*
 * Lets a user write a community topic of up to 1000 characters with at most five images, upload
 * it, and optionally share it to a linked social account. Images picked through ScreenshotMenu or
 * reloaded from a saved draft pass through addImageThumbnail. That method adds a thumbnail view
 * and stores compressed bytes in mImageDataMap, keyed by file path, and the map's insertion order
 * sets the upload order. The title bar's right button runs validateContent and then publishTopic,
 * whose callback updates the user's topic count, notifies listeners, may post to a social network
 * and closes the page. close saves the text and image paths as a draft unless publishing
 * succeeded, in which case it clears the draft; loadDraft restores that draft when the views are
 * set up.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.share.android.res.ResourceIds;
import com.share.date.DateFormatter;
import com.drateno.common.analytics.Yodo1Analytics;
import com.drateno.image.cache.BitmapUtils;
import com.drateno.sdk.MessageCallback;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.ChangeEvent;
import com.drateno.sdk.yoping.community2.CommunitySettings;
import com.drateno.sdk.yoping.community2.DataCacheManager;
import com.drateno.sdk.yoping.community2.RefreshNotifier;
import com.drateno.sdk.yoping.community2.TopicNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.listener2.YpAuthCheckListener;
import com.drateno.sdk.yoping.tools.ScreenshotMenu;
import com.drateno.sdk.yoping.tools.Tools;
import com.drateno.sdk.yoping.ui.TextLimiter;
import com.drateno.sdk.yoping.ui.Toaster;
import com.drateno.sdk.yoping.ui.WaitDialog;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sns.SnsManager;
import com.drateno.util.Logger;
import com.drateno.widget.TouchFeedbackListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishTopicPage extends CommunityPage implements UserManager.UserListener {

	private EditText mContentEdit;
	/**
	 * Shows the remaining character count, which TextLimiter keeps in step with the 1000 limit on
	 * mContentEdit.
	 */
	private TextView surplusCountText;
	/**
	 * Holds one inflated thumbnail item per selected image and is hidden while no image is
	 * selected.
	 */
	private ViewGroup columnLayout;
	/**
	 * This is the add-image button, shown beside the thumbnail strip.
	 */
	private View mImageLayout;
	/**
	 * Maps each image's source file path to its compressed bytes. The path key is what makes
	 * re-adding the same file a no-op and what the draft stores. The bytes are what gets uploaded
	 * and previewed.
	 */
	private LinkedHashMap<String, byte[]> mImageDataMap;
	/**
	 * Set only after the server reports a successful publish; close reads it to choose between
	 * saving and clearing the draft.
	 */
	private boolean published;

	public PublishTopicPage(boolean isSubPage, CommunityPage mPage) {
		super(isSubPage);
		// Registers at construction so onLoginChanged hears logouts even while the page is not yet
		// shown.
		UserManager.getInstance().addListener(this);
	}

	@Override
	protected View createView(ViewGroup root) {
		return inflateLayoutByName(
				"drateno_community_createtopic_layout", root);
	}

	/**
	 * findViews must run first, because setupInputViews and loadDraft dereference the fields it
	 * fills.
	 */
	private void setupViews() {
		findViews();
		setupInputViews();
		setupTitleBarAndDraft();

	}

	/**
	 * Drops the view references and the image map; getImageDataMap recreates an empty map on the
	 * next access.
	 */
	@Override
	protected void releaseViews() {
		super.releaseViews();
		mContentEdit = null;
		surplusCountText = null;
		columnLayout = null;
		mImageLayout = null;
		mImageDataMap = null;
	}

	@Override
	protected void init() {
		setupViews();
	}

	@Override
	public void onDisplayed() {
		super.onDisplayed();
		
		// Picks up a login change that this listener has not yet consumed, so a logout while the
		// page was hidden still closes it when shown.
		ChangeEvent changes = com.drateno.sdk.yoping.community2.UserManager.getInstance()
				.consumeChanges(this);
		if (changes != null) {
			onLoginChanged(changes.flag);
		}
	}

	@Override
	public void onDisplayChanged(boolean isDisplay) {
		// Hides the keyboard when the page leaves the screen so it does not stay over the next
		// page.
		if (!isDisplay) {
			UIUtils.hideSoftKeyboard(CommunityPage.getActivity(), mContentEdit);
		}
	}

	private void findViews() {
		Activity mActivity = CommunityPage.getActivity();
		mContentEdit = (EditText) getPageView().findViewById(
						ResourceIds.getIdId(mActivity,
								"drateno_community_createtopic_content"));
		// This limits displayed lines, not characters; the character limit comes from the
		// TextLimiter bound below.
		mContentEdit.setMaxLines(1000);
		columnLayout = (ViewGroup) getPageView().findViewById(
						ResourceIds.getIdId(mActivity,
								"drateno_community_createtopic_image_group"));
		mImageLayout = getPageView().findViewById(
				ResourceIds.getIdId(mActivity,
						"drateno_community_createtopic_addbutton"));
		surplusCountText = (TextView) getPageView().findViewById(
						ResourceIds
								.getIdId(mActivity,
						"drateno_community_input_surplus_characters"));
	}

	private void setupInputViews() {
		final Activity mActivity = CommunityPage.getActivity();
		// The 1000 here matches the limit validateContent enforces with Tools.statusLength before
		// publishing.
		new TextLimiter(mActivity).bindLimit(mContentEdit,
				surplusCountText, 1000);
		mImageLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActivity.getCurrentFocus() != null) { // 关闭虚拟键盘
					InputMethodManager imm = (InputMethodManager) mActivity
							.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mActivity.getCurrentFocus()
							.getWindowToken(), 0);
				}

				// Caps the selection at five images: with 4 in the map the menu opens, and with 5
				// the max-image toast is shown instead.
				if (getImageDataMap().size() < 5) {
					ScreenshotMenu
							.showScreenshotMenu(
									mActivity,
									mActivity
											.findViewById(ResourceIds
													.getIdId(
															mActivity,
															"drateno_yoping_tabpage_content_parentview")),
									PublishTopicPage.this, true, false,
									new ScreenshotMenu.ScreenshotCallback() {

										@Override
										public void onScreenshotResult(
												byte fromType, Bitmap bitmap,
												String file) {
											// A null bitmap means no image came back, so nothing
											// is added and no dialog is opened.
											if (bitmap != null) {
												// The wait dialog is handed to addImageThumbnail,
												// which dismisses it on a duplicate path or once the
												// thumbnail is decoded.
												WaitDialog dialog = new WaitDialog();
												dialog.showInCommunity();
												addImageThumbnail(bitmap,
														dialog, file);
												// After an image is added, the thumbnail strip is
												// shown; the add button stays as it is.
												columnLayout
														.setVisibility(View.VISIBLE);
											}
										}

									});
				} else {
					String message = mActivity
							.getString(ResourceIds
									.getStringId(
											mActivity,
											"drateno_community_topic_max_image_num"));
					Toaster.showToastText(mActivity, message);
				}
			}
		});
		mImageLayout.setOnTouchListener(new TouchFeedbackListener());
	}

	private void setupTitleBarAndDraft() {
		setupTitleBar();
		loadDraft();
	}

	private void loadDraft() {
		final Activity mActivity = CommunityPage.getActivity();
		// A null result means no draft was stored, and the editor stays empty.
		final JSONObject json = DataCacheManager
				.loadPublishTopic(mActivity);
		if (json != null) {
			WaitDialog dialog = new WaitDialog();
			dialog.showIn(getPageView());
			// A null default means a draft without text leaves the editor untouched instead of
			// filling it with a placeholder.
			String content = json.optString("content", null);
			if (content != null) {
				mContentEdit.setText(content);
			}
			// Image files are decoded off the UI thread; each decoded bitmap is then handed to the
			// main thread on its own to build its thumbnail.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The draft stores only file paths, as written by saveDraft, so each image is
					// decoded again from disk here.
					final JSONArray imageArray = json.optJSONArray("images");
					int len;
					if (imageArray == null) {
						len = 0;
					} else {
						len = imageArray.length();
					}
					for (int i = 0; i < len; i++) {
						final String imagePath = imageArray.optString(i);
						int wh = mActivity
								.getResources()
								.getDimensionPixelSize(
										ResourceIds
												.getDimenId(
														mActivity,
														"drateno_community_bitmap_size_large"));
						// Loads the file scaled to the large bitmap dimension. A file that no
						// longer decodes yields null and is skipped by the callback below.
						final Bitmap bitmap = BitmapUtils.loadScaledBitmap(
								imagePath, wh, wh);
						YoSDKManage.getInstance().runOnMainThread(
								new MessageCallback() {

									@Override
									public void onMessage(Message msg) {
										// Passing imagePath as the key lets addImageThumbnail
										// ignore a path that is already in the map.
										if (bitmap != null) {
											WaitDialog dialog = new WaitDialog();
											dialog.showIn(getPageView());
											addImageThumbnail(bitmap, dialog,
													imagePath);
											columnLayout.setVisibility(View.VISIBLE);
										}
									}
								});
					}
				}
			}).start();
			dialog.dismiss();
		}
	}

	/**
	 * Reads the text and copies the image map on the calling thread, then writes the draft on a
	 * worker thread. That way the JSON is built from a snapshot that later edits or releaseViews
	 * cannot change.
	 */
	private void saveDraft() {
		final String content = mContentEdit.getText().toString();
		final int imageLen;
		if (mImageDataMap == null) {
			imageLen = 0;
		} else {
			imageLen = mImageDataMap.size();
		}
		final HashMap<String, byte[]> lImageDataList = new LinkedHashMap<String, byte[]>();
		if (imageLen > 0) {
			lImageDataList.putAll(mImageDataMap);
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				// With empty text and no images nothing is written. Otherwise the JSON holds
				// "content" when text exists and "images" as an array of path keys in insertion
				// order.
				if (content.length() > 0 || imageLen > 0) {
					JSONObject json = new JSONObject();
					try {
						if (content.length() > 0) {
							json.put("content", content);
						}
						if (imageLen > 0) {
							JSONArray array = new JSONArray();
							Iterator<Map.Entry<String, byte[]>> itr = lImageDataList
									.entrySet().iterator();
							while (itr.hasNext()) {
								Map.Entry<String, byte[]> entry = itr.next();
								if (!"".equals(entry.getValue())) {
									array.put(entry.getKey());
								}
							}
							json.put("images", array);
							lImageDataList.clear();
						}
						// Any JSONException from building the draft is only logged, so close still
						// proceeds.
						DataCacheManager.savePublishTopic(
								CommunityPage.getActivity(), json);
					} catch (JSONException e) {
						Logger.error("YpPublishTopicPage",
								"saveCacheData failed", e);
					}
				}
			}
		}).start();
	}

	private void clearDraft() {
		DataCacheManager.clearPublishTopic(CommunityPage.getActivity());
	}

	/**
	 * The right title-bar button publishes; it hides the keyboard first and only calls
	 * publishTopic when validateContent passes.
	 */
	private void setupTitleBar() {
		final Activity mActivity = CommunityPage.getActivity();
		TitleBarInfo barInfo = getTitleBarInfo();
		barInfo.rightIcon = ResourceIds.getDrawableId(
				CommunityPage.getActivity(),
				"drateno_community_button_title_n");
		barInfo.rightClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActivity.getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) mActivity
							.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mActivity.getCurrentFocus()
							.getWindowToken(), 0);
				}
				if (validateContent(mContentEdit.getEditableText().toString())) {
					publishTopic();
				}
			}
		};
		setTitleBarInfo(barInfo);
	}

	/**
	 * Builds one thumbnail item for a selected image, wiring delete and preview, then hands the
	 * bitmap to saveThumbnail. A path already in the map is rejected before any view is inflated.
	 */
	private void addImageThumbnail(final Bitmap bitmap, final WaitDialog dialog,
			final String filePath) {
		Activity activity = CommunityPage.getActivity();
		if (getImageDataMap().containsKey(filePath)) {
			if (dialog != null)
				dialog.dismiss();
			return;
		}
		LayoutInflater inflater = activity.getLayoutInflater();
		int id = ResourceIds.getLayoutId(activity,
				"drateno_community_add_image_thumbnail_item_layout");
		// Inflated without attaching so the listeners can be set first; the view joins
		// columnLayout once they are wired.
		final View imageLayout = inflater.inflate(id, columnLayout, false);
		final ImageView gameImage = (ImageView) imageLayout
				.findViewById(ResourceIds.getIdId(activity,
						"drateno_community_image_thumbnail"));
		ImageView deleteImage = (ImageView) imageLayout
				.findViewById(ResourceIds.getIdId(activity,
						"drateno_community_image_thumbnail_delete"));

		deleteImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The delete listener captures this item's view and path, so it removes exactly
				// one view and its map entry.
				columnLayout.removeView(imageLayout);
				getImageDataMap().remove(filePath);
				// With one image removed there is room again; the add button stays shown and the
				// thumbnail strip is hidden only when no images remain.
				mImageLayout.setVisibility(View.VISIBLE);
				columnLayout.setVisibility(getImageDataMap().isEmpty() ? View.GONE
						: View.VISIBLE);
			}
		});

		gameImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the preview with the compressed bytes stored for this path.
				byte[] data = getImageDataMap().get(filePath);
				ImagePreviewPage page = new ImagePreviewPage(false, data, null);
				PageLauncher.show(page);
			}
		});
		columnLayout.addView(imageLayout);
		// saveThumbnail puts the compressed image into the map before it returns, so a publish
		// right after this includes it.
		saveThumbnail(filePath, bitmap, gameImage, dialog);

	}

	// 记得同步
	private synchronized void saveThumbnail(final String filePath,
			final Bitmap bitmap, final ImageView imageview,
			final WaitDialog dialog) {
		// Quality 70 is passed to compressBitmap; these bytes are what gets uploaded and what the
		// preview page shows, and a smaller copy decoded from them fills the thumbnail. They are
		// compressed and put on the calling (UI) thread, the only thread that touches the map.
		final byte[] data = BitmapUtils.compressBitmap(bitmap, 70);
		// Replaces any earlier entry for the same path, though addImageThumbnail already returns
		// early for known paths.
		getImageDataMap().put(filePath, data);
		// The worker thread only hands work to runOnMainThread; dismissing the dialog and decoding
		// the small thumbnail from the stored bytes both happen in that callback.
		new Thread(new Runnable() {

			@Override
			public void run() {
				YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {

					@Override
					public void onMessage(Message msg) {
						if (dialog != null) {
							dialog.dismiss();
						}
						Activity mActivity = CommunityPage.getActivity();
						int wh = mActivity
								.getResources()
								.getDimensionPixelSize(
										ResourceIds
												.getDimenId(
														mActivity,
														"drateno_community_bitmap_size_small"));
						imageview.setImageBitmap(BitmapUtils.decodeScaledBytes(
								data,
								wh, wh));
						
					}
				});
			}
		}).start();
	}

	/**
	 * Uploads the current text and images and handles the server reply on the UI thread: on
	 * success it updates shared state, maybe shares, and closes the page; on failure it shows an
	 * error-specific toast.
	 */
	private void publishTopic() {
		final Activity mActivity = CommunityPage.getActivity();
		final String content = mContentEdit.getEditableText().toString();

		final WaitDialog dialog = new WaitDialog();
		dialog.showInCommunity();

		// Snapshot of the image bytes in map insertion order, taken before the request so later
		// map edits do not change what is sent or shared.
		final ArrayList<byte[]> images = new ArrayList<byte[]>();
		final ArrayList<Map.Entry<String, byte[]>> bean = new ArrayList<Map.Entry<String, byte[]>>();
		Iterator<Map.Entry<String, byte[]>> itr = getImageDataMap().entrySet()
				.iterator();
		while (itr.hasNext()) {
			Map.Entry<String, byte[]> entry = itr.next();
			bean.add(entry);
			// Entries without image bytes are left out of the upload.
			if (entry.getValue() != null)
				images.add(entry.getValue());
		}
		YpAuthCheckListener listener = new YpAuthCheckListener(this, new Yodo1RequestListener() {
			
			@Override
			public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
				// A reply that arrives after the page has closed is dropped without touching the
				// UI.
				if (isClosed()) {
					return;
				}
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						dialog.dismiss();
						int messageResId = ResourceIds.getStringId(mActivity,
								"drateno_community_tip_publish_topic_faild_");
						String text = mActivity.getString(messageResId);

						if (responseObject.isSuccess()) {
							text = mActivity
									.getString(messageResId);
							// Must be set before close() below, so that close clears the draft
							// instead of saving it.
							published = true;
							TopicNotifier.getInstance().notifyTopicChanged(null);
							UserModel2 mUserModel = UserManager.getInstance().getUser();
							// Increments the cached user's topic count by one locally and pushes
							// it through updateUser, rather than reloading the user.
							mUserModel.setTopicCount(mUserModel.getTopicCount()+1 );
							UserManager.getInstance().updateUser(mUserModel);
							RefreshNotifier.getInstance().notifyRefresh();
							
							final UserModel2 loginUser = UserManager.getInstance()
									.getUser();
							int snsCount = loginUser.getSnsCount();
							final String snsType = CommunitySettings.getInstance()
									.getSendToSnsSelectedType();
							
							// Sharing happens only when the user has at least one linked social
							// account, the always-send setting is on, a non-empty target type is
							// selected, and that type has a non-empty account id. Otherwise the
							// success toast is shown at once.
							if (snsCount > 0
									&& CommunitySettings.getInstance()
											.isAlwaysSendToSns() && snsType != null
									&& !"".equals(snsType)) {
								final String snsUid = loginUser
										.getSnsAccount(snsType);
								if (snsUid != null && !"".equals(snsUid)) {
									// 分享到社交平台
									YoSDKManage.getInstance().runOnMainThread(
											new MessageCallback() {

												@Override
												public void onMessage(Message msg) {
													// Only the first uploaded image is attached to the
													// social post; with no images the post is text only.
													byte[] image = null;
													if (images.size() > 0) {
														image = images.get(0);
													}
													Yodo1RequestListener requestListener = new Yodo1RequestListener() {

														@Override
														public void onYodo1RequestComplete(
																final Yodo1SDKResponse responseObject) {

															mActivity.runOnUiThread(new Runnable() {

																@Override
																public void run() {
																	String text = "";
																	// On success the toast text and the analytics "sns"
																	// tag depend on the selected type. A type outside
																	// the five listed leaves an empty toast text and an
																	// empty tag map.
																	if (responseObject.isSuccess()) {
																		HashMap<String, String> map = new HashMap<String, String>();
																		if (snsType
																				.equals("sina_weibo")) {
																			text = mActivity
																					.getString(ResourceIds
																							.getStringId(
																									mActivity,
																									"share_snstype_sina_success"));
																			map.put("sns", "sina_weibo");
																		} else if (snsType
																				.equals("tencent_weibo")) {
																			text = mActivity
																					.getString(ResourceIds
																							.getStringId(
																									mActivity,
																									"share_snstype_tencent_success"));
																			map.put("sns", "tencent_weibo");
																		} else if (snsType
																				.equals("tencent_qzone")) {
																			text = mActivity
																					.getString(ResourceIds
																							.getStringId(
																									mActivity,
																									"share_snstype_qzone_success"));
																			map.put("sns", "tencent_qzone");
																		} else if (snsType
																				.equals("twitter")) {
																			text = mActivity
																					.getString(ResourceIds
																							.getStringId(
																									mActivity,
																									"share_snstype_twitter_success"));
																			map.put("sns", "twitter");
																		} else if (snsType
																				.equals("facebook")) {
																			text = mActivity
																					.getString(ResourceIds
																							.getStringId(
																									mActivity,
																									"share_snstype_facebook_success"));
																			map.put("sns", "facebook");
																		}
																		Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(),"sdk_community_sharingdiscussion_success", map);
																	} else {
																		Logger.error(
																				"YpPublishTopicPage",
																				"publishTopic.yodo1HandleMessage failed, errorCode = "
																						+ responseObject
																								.getErrorCode());
																		text = mActivity
																				.getString(ResourceIds
																						.getStringId(
																								mActivity,
																								"drateno_community_tip_publish_topic_success"));
																	}
																	Toast.makeText(
																			mActivity,
																			text,
																			Toast.LENGTH_SHORT)
																			.show();
																	dialog.dismiss();
																}
															});

														}
													};
													// Share text is capped at 140 characters, or 80 for
													// the qzone type.
													int maxlength = 140;
													if (snsType
															.equals("tencent_qzone")) {
														maxlength = 80;
													}
													String shareString = String
															.format(mActivity
																	.getString(ResourceIds
																			.getStringId(
																					mActivity,
																					"sns_share_topic_format_string")),
																	AppInfo.getInstance()
																					.getAppName(),
																	content,
																	AppInfo.getInstance()
																					.getAppDownloadUrl());
													// If the full text is too long, it is rebuilt
													// without the download link. For example, a
													// 200-character result for a 140 limit is retried
													// with an empty link argument, and only if still
													// over 140 is it cut below.
													if (shareString.length() > maxlength) {
														shareString = String
																.format(mActivity
																		.getString(ResourceIds
																				.getStringId(
																						mActivity,
																						"sns_share_topic_format_string")),
																		AppInfo.getInstance()
																						.getAppName(),
																		content,
																		"");
													}
													// Truncates to maxlength - 3 characters plus "...",
													// so the result is exactly maxlength long: 137 + 3 =
													// 140.
													if (shareString.length() > maxlength) {
														shareString = shareString
																.substring(
																		0,
																		maxlength - 3)
																+ "...";
													}
													// The share is sent with the captured account id and
													// the first image. Its callback shows the share
													// toast and dismisses the same wait dialog.
													SnsManager.postStatus(snsUid,
															shareString, snsType,
															image, null,
															requestListener, null);
												}
											});
								} else {
									dialog.dismiss();
									messageResId = ResourceIds
											.getStringId(
													mActivity,
													"drateno_community_tip_publish_topic_success");
									text = mActivity.getString(messageResId);
									Toast.makeText(mActivity, text,
											Toast.LENGTH_SHORT).show();
								}
							} else {
								dialog.dismiss();
								messageResId = ResourceIds
										.getStringId(
												mActivity,
												"drateno_community_tip_publish_topic_success");
								text = mActivity.getString(messageResId);
								Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
							}
							// Closing here happens right after the share request is started, while
							// the share callback can still use the captured activity and dialog.
							close();
						} else {
							Logger.error("YpPublishTopicPage", "publishTopic failed, errorCode = "
									+ responseObject.getErrorCode());
							// Known error codes select a specific message string; all others go
							// through the default branch.
							switch (responseObject.getErrorCode()) {
							case 150105:
								// For this code the server message is either "0", giving a plain
								// message, or a time in seconds. That time is multiplied by 1000
								// into milliseconds, e.g. "1500" becomes 1500000, and formatted
								// into the message.
								if ("0".equals(responseObject.getMessage())) {
									messageResId = ResourceIds.getStringId(mActivity, "drateno_community_failed_with_blacklist");
									text = mActivity.getString(messageResId);
								} else {
									messageResId = ResourceIds.getStringId(mActivity, "drateno_community_failed_with_blacklist_with_time");
									Date date = new Date(Long.parseLong(responseObject.getMessage())*1000);
									text = String.format(mActivity.getString(messageResId), DateFormatter.formatDateTime(date));
								}
								break;
							case 150106:
								messageResId = ResourceIds.getStringId(mActivity, "error_send_repeat");
								text = mActivity.getString(messageResId);
								break;
							case 150107:
								messageResId = ResourceIds.getStringId(mActivity, "error_send_too_fast");
								text = mActivity.getString(messageResId);
								break;
							case 150108:
								messageResId = ResourceIds.getStringId(mActivity, "error_send_sensitive_word");
								text = mActivity.getString(messageResId);
								break;
							case 150109:
								messageResId = ResourceIds.getStringId(mActivity, "error_no_group");
								text = mActivity.getString(messageResId);
								break;
							case 150301:
								messageResId = ResourceIds.getStringId(mActivity,
										"drateno_community_tip_topic_content_not_allow");
								text = mActivity.getString(messageResId);
								break;
							case 150402:
								messageResId = ResourceIds.getStringId(mActivity,
										"drateno_community_tip_image_format_error");
								text = mActivity.getString(messageResId);
								break;
							// Looks up the code's decimal string in ErrorCodeMap (code 150999 is
							// looked up as "150999") and falls back to the generic publish-failed
							// text when the key is absent.
							default:
								HashMap<String, String> codes = ErrorCodeMap.getErrorCodes();
								String codeKey = ""+responseObject.getErrorCode();
								if (codes.containsKey(codeKey)) {
									text = codes.get(codeKey);
								} else {
									messageResId = ResourceIds.getStringId(mActivity, "drateno_community_tip_publish_topic_faild_");
									text = mActivity.getString(messageResId);
								}
								break;
							}
							// These two codes also clear the stored login user, after the message
							// has been chosen; the toast is still shown.
							if (responseObject.getErrorCode() == 150104
									|| responseObject.getErrorCode() == 150101) {
								UserManager.getInstance().setLoginUser(null);
							}
							Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}) {
			// When the auth check fails, only the wait dialog is dismissed and no toast is shown
			// from this page.
			@Override
			public void onAuthFailed() {
				dialog.dismiss();
			}
		};
		// Sends the text, the image byte list in selection order, the game id and the current user
		// token; the reply comes back through the listener above.
		CommunityApi.getInstance().createTopic(content, images,
				AppInfo.getInstance().getGameId(),
				UserManager.getInstance().getToken(),
				listener);
	}

	/**
	 * Returns false, after showing a toast, when the text is null, empty or blank, or when
	 * Tools.statusLength counts more than 1000. For example, a count of 1001 is rejected and 1000
	 * passes.
	 */
	private boolean validateContent(String topicContent) {
		Activity mActivity = CommunityPage.getActivity();
		String showText;
		boolean pass;
		if (topicContent != null && topicContent.length() >= 1
				&& !Tools.isBlank(topicContent)) {
			int count = Tools.statusLength(topicContent);
			if (count > 1000) {
				String temp = mActivity
						.getString(ResourceIds
								.getStringId(
										mActivity,
										"drateno_community_input_topic_content_illegal"));
				// The template receives the allowed range, 1 to 1000, as its two arguments.
				showText = String
						.format(temp, 1, 1000);
				Toaster.showToastText(mActivity, showText);
				return false;
			} else {
				pass = true;
			}
		} else {
			showText = mActivity
					.getString(ResourceIds.getStringId(
							mActivity,
							"drateno_community_input_topic_content_empty"));
			Toaster.showToastText(mActivity, showText);
			return false;
		}
		return pass;
	}

	/**
	 * Creates the map lazily so code that runs after releaseViews gets an empty map instead of
	 * null. It is a LinkedHashMap, so iteration follows the order in which images were added.
	 */
	private HashMap<String, byte[]> getImageDataMap() {
		if (mImageDataMap == null) {
			mImageDataMap = new LinkedHashMap<String, byte[]>();
		}
		return mImageDataMap;
	}

	@Override
	public void close() {
		// An unpublished page keeps its text and image paths as a draft for the next open. After a
		// successful publish the draft is removed.
		if (!published) {
			saveDraft();
		} else {
			clearDraft();
		}
		super.close();
	}

	@Override
	public boolean onLoginChanged(boolean isLogin) {
		// A logout closes the page and returns true. A login leaves it open and returns false.
		if (!isLogin) {
			close();
			return true;
		}
		return false;
	}

}
