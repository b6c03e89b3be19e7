/*
 * Shows the community home screen: a gallery of up to five topics with a dot indicator, a strip of
 * images, a strip of games that open their download links, a digit-by-digit install counter and a
 * store button. init finds the views, binds the listeners and starts loading. A background thread
 * then requests the main page content and the install count. Each response is posted to the UI
 * thread, checked against isClosed, and copied into the model lists, and a handler message then
 * redraws every section through updateViews. The page registers with the topic, message, config
 * and session notifiers when built, drops them in onPageClosed, and replays pending changes in
 * onDisplayed.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.common.analytics.Yodo1Analytics;
import com.drateno.community.adapter.HotImageAdapter;
import com.drateno.community.adapter.HotTopicAdapter;
import com.drateno.community.adapter.PlayerItem;
import com.drateno.kryptanium.Kryptanium;
import com.drateno.kryptanium.KryptaniumFeatureManager;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.CommunityManager;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.Yodo1Community;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.ChangeEvent;
import com.drateno.sdk.yoping.community2.ConfigManager;
import com.drateno.sdk.yoping.community2.DataCacheManager;
import com.drateno.sdk.yoping.community2.MessageStateNotifier;
import com.drateno.sdk.yoping.community2.SessionNotifier;
import com.drateno.sdk.yoping.community2.TopicNotifier;
import com.drateno.sdk.yoping.data.struct.GameModel;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.data.struct.TopicModel;
import com.drateno.sdk.yoping.responseparse.CommunityPagination;
import com.drateno.sdk.yoping.responseparse.GameInformPagination;
import com.drateno.sdk.yoping.responseparse.StoreConfigPagination;
import com.drateno.sdk.yoping.ui.ErrorPrompter;
import com.drateno.sdk.yoping.ui.ResponseToaster;
import com.drateno.sdk.yoping.ui.Toaster;
import com.drateno.sdk.yoping.ui.WaitDialog;
import com.drateno.util.Logger;
import com.drateno.util.list.ListItem;
import com.drateno.util.list.ListItemAdapter;
import com.drateno.widget.HorizontalListView;
import com.drateno.widget.PageIndicator;
import com.drateno.widget.TouchFeedbackListener;
import com.drateno.widget.YoGallery;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Implements the four listener interfaces so the notifiers registered in the constructor can call
 * back into the page.
 */
public class HotPage extends CommunityPage implements ConfigManager.ConfigListener, MessageStateNotifier.MessagesStateListener,
		SessionNotifier.SessionListener, TopicNotifier.TopicListener {

	/**
	 * Holds one dot per topic, set in showTopics; the selection listener moves it only for
	 * positions below maxVisibleDots.
	 */
	private com.drateno.widget.PageIndicator pageIndicator;
	private HorizontalListView imageList;
	private HorizontalListView gameList;
	private YoGallery topicGallery;

	private ListItemAdapter imageAdapter;
	private ListItemAdapter gameAdapter;
	private ListItemAdapter topicAdapter;

	private AdapterView.OnItemClickListener imageClickListener;
	private AdapterView.OnItemClickListener gameClickListener;
	private AdapterView.OnItemClickListener topicClickListener;

	/**
	 * Set to true the first time showGames runs.
	 */
	private boolean gameLoaded;

	/**
	 * Set to true the first time showImages runs.
	 */
	private boolean imageLoaded;

	private TextView refreshButton;

	/**
	 * Install count as a decimal digit string. It starts as "0", so updateViews draws a zero
	 * counter before the count arrives, and it is later replaced by the server value or the cached
	 * one.
	 */
	private String installations = "0";

	private LinearLayout installationsLayout;

	/**
	 * Set by the refresh button and by onLogout before they rerun init.
	 */
	protected boolean refreshRequested;

	private WaitDialog LoadingDialog;

	/**
	 * Only positions 0 to 4 move the indicator, which matches the five-topic cap in the main page
	 * listener.
	 */
	private final int maxVisibleDots = 5;

	/**
	 * The main page listener fills these lists on the UI thread and updateViews reads them; the
	 * same instances are cleared and refilled, not replaced.
	 */
	private ArrayList<TopicModel> topicModels = new ArrayList<TopicModel>();
	private ArrayList<ImageModel> imageModels = new ArrayList<ImageModel>();
	private ArrayList<GameModel> gameModels = new ArrayList<GameModel>();
	/**
	 * Any message posted here redraws every section through updateViews.
	 */
	private Handler handler;
	/**
	 * Cell size for the image strip, recomputed from the strip's current size on each showImages
	 * call.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Reset to -1 before each main-page request and set to the server's code when that request
	 * fails.
	 */
	private int errorCode;
	/**
	 * Built once on first use and reused for every later main-page request.
	 */
	private Yodo1RequestListener mainPageListener;

	private TextView gameButton;

	/**
	 * The handler and the notifier registrations are made once per page object, while init may run
	 * many times.
	 */
	public HotPage() {
		super(false);

		this.handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (refreshRequested) {
				}
				updateViews();
			}

		};
		createAnimationListener((View) getPageView());
		// These registrations last until onPageClosed, so callbacks can arrive while the page is
		// hidden; onDisplayed also pulls any changes the notifiers still hold for this page.
		TopicNotifier.getInstance().registerObserver(this);
		MessageStateNotifier.getInstance().registerObserver(this);
		ConfigManager.getInstance().addListener(this);
		SessionNotifier.getInstance().addListener(this);
	}

	@Override
	protected void onPageClosed() {
		super.onPageClosed();
		TopicNotifier.getInstance().unregisterObserver(this);
		MessageStateNotifier.getInstance().unregisterObserver(this);
		ConfigManager.getInstance().unregisterObserver(this);
		SessionNotifier.getInstance().unregisterObserver(this);
	}

	@Override
	protected void releaseViews() {
		// Drops the view, adapter, listener and model references once the page's views are
		// released, and detaches the click listeners from the refresh and store buttons first.
		super.releaseViews();

		imageAdapter = null;
		imageClickListener = null;
		gameAdapter = null;
		gameClickListener = null;
		topicAdapter = null;
		topicClickListener = null;

		LoadingDialog = null;

		handler = null;

		imageList = null;
		gameList = null;
		topicGallery = null;

		gameModels = null;
		topicModels = null;
		imageModels = null;
		pageIndicator = null;

		if (refreshButton != null) {
			refreshButton.setOnClickListener(null);
			refreshButton = null;
		}

		installations = null;
		installationsLayout = null;

		if (gameButton != null) {
			gameButton.setOnClickListener(null);
			gameButton = null;
		}
	}

	@Override
	protected View createView(ViewGroup root) {
		// The layout is looked up by resource name rather than by a generated id.
		return inflateLayoutByName("drateno_yoping_hot_layout", root);
	}

	@Override
	protected void init() {
		findViews();
		bindListeners();
		startLoading();
	}

	@Override
	public void onDisplayed() {
		super.onDisplayed();

		ChangeEvent changes;

		changes = TopicNotifier.getInstance().consumeChanges(this);
		if (changes != null) {
			onTopicChanged(changes.changeType, changes.payload);
		}

		changes = SessionNotifier.getInstance().consumeChanges(this);
		if (changes != null) {
			onLogout();
		}

		onMessagesStateChanged(null);

		changes = ConfigManager.getInstance().consumeChanges(this);
		if (changes != null) {
			onConfigChanged((StoreConfigPagination) changes.payload);
		}

	}

	@Override
	public void onDisplayChanged(boolean isDisplay) {
	}

	private void findViews() {
		Activity context = getActivity();
		// Ids are resolved by name through ResourceIds and UIUtils.
		pageIndicator = (PageIndicator) getPageView().findViewById(ResourceIds.getIdId(context, "drateno_community_hot_topic_dot"));
		pageIndicator.setNormalDrawableRes(ResourceIds.getDrawableId(context, "drateno_community_hot_topic_dot_normal_backgrount"));
		pageIndicator.setSelectedDrawableRes(ResourceIds.getDrawableId(context, "drateno_community_hot_topic_dot_select_backgrount"));
		topicGallery = (YoGallery) getPageView().findViewById(UIUtils.getIdId(context, "drateno_yoping_hot_topic_gallery"));
		imageList = (HorizontalListView) getPageView().findViewById(UIUtils.getIdId(context, "drateno_yoping_hot_lvimage"));
		gameList = (HorizontalListView) getPageView().findViewById(UIUtils.getIdId(context, "drateno_yoping_hot_lvplayer"));
		refreshButton = (TextView) getPageView().findViewById(ResourceIds.getIdId(context, "drateno_community_hot_refresh"));
		installationsLayout = (LinearLayout) getPageView().findViewById(ResourceIds.getIdId(context, "drateno_community_hot_user_count"));
		gameButton = (TextView) getPageView().findViewById(ResourceIds.getIdId(context, "drateno_yoping_hot_gome_button"));
		// The store button starts hidden until the banner response or a config change shows it.
		gameButton.setVisibility(View.GONE);
	}

	private void bindListeners() {
		setupTopicGallery();
		setupImageGallery();
		setupGameGallery();
		setupRefreshButton();

		// Logs the tap with store_trigger=mainpage before opening the store page.
		gameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("store_trigger", "mainpage");
				
				
				Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(), "sdk_community_click_at", params);
				GameStorePage store = new GameStorePage();
				goToPage(store);
			}
		});
		
		gameButton.setOnTouchListener(new TouchFeedbackListener());
	}

	/**
	 * Initiate data refresh loading dialog
	 */
	private void startLoading() {
		this.topicGallery.setVelocity(-1.0F);
		// The dialog goes up before any request is made; the main page listener and the banner
		// listener each dismiss it.
		showLoading();
		requestMainPage();
	}

	private void requestMainPage() {
		// Runs the two network calls off the UI thread; their listeners post their results back
		// with runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {

				// Reset so that a failure code from an earlier request doesn't carry over to this
				// one.
				errorCode = -1;
				CommunityApi.getInstance().getMainPageContent(AppInfo.getInstance().getAppId(), Yodo1Community.channelId, getMainPageListener());
				fetchInstallations();
			}
		}).start();
	}

	/**
	 * Redraws each section from its model list and skips any list that is null. installations must
	 * be non-empty, so the initial "0" still draws a counter.
	 */
	private void updateViews() {
		if (topicModels != null) {
			showTopics(topicModels);
		}

		if (imageModels != null) {
			showImages(imageModels);
		}

		if (gameModels != null) {
			showGames(gameModels);
		}

		if (installations != null && installations.length() > 0) {
			showInstallations(installations);
		}
	}

	/**
	 * Picks an analytics app key. When the adapter type isn't 1, it takes the first adapter's key
	 * and falls back to the second adapter's key. Otherwise it takes only the first. With no key
	 * the count is never requested, and the counter keeps what it last showed.
	 */
	private void fetchInstallations() {
		final Activity context = getActivity();

		String appKey = null;
		if (Yodo1Analytics.getAdapterType() != 1) {
			appKey = Yodo1Analytics.getAppKeyByAdapterType(Yodo1Analytics.ADAPTER_UMENG);
			if (appKey == null) {
				appKey = Yodo1Analytics.getAppKeyByAdapterType(Yodo1Analytics.ADAPTER_DRATENO);
			}
		} else {
			appKey = Yodo1Analytics.getAppKeyByAdapterType(Yodo1Analytics.ADAPTER_UMENG);
		}

		if (appKey != null) {
			CommunityApi.getInstance().getUserStatistics(YoSDKManage.getInstance().getAppKey(), appKey, new Yodo1RequestListener() {
				@Override
				public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
					// isClosed is checked before posting and again on the UI thread, because the
					// page can close between the two checks.
					if (!isClosed()) {
						context.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (isClosed()) {
									return;
								}

								// On success the count is cached. On failure the cached value is
								// loaded, and if that is null nothing is drawn.
								if (responseObject.isSuccess()) {
									JSONObject obj = responseObject.getResponse();
									if (obj != null) {
										// optLong returns 0 when the field is missing, so the
										// counter then shows 0.
										long installations1 = obj.optLong("installations");
										installations = installations1 + "";
										DataCacheManager.saveInstallations(context, installations);
									}

								} else {
									Logger.error("YpHotPage", "updateInstallations failed, errorCode = " + responseObject.getErrorCode());
									installations = DataCacheManager.loadInstallations(context);
								}

								if (installations != null) {
									context.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											showInstallations(installations);
										}
									});
								}
							}
						});

					}
				}
			});
		}
	}

	/**
	 * Rebuilds the counter row. It first adds a label, then one boxed TextView per digit. Each
	 * view is inserted at index 0, so the row reads left to right and the label ends up last. For
	 * "1234567" the loop adds 7, 6 and 5, then a comma and 4, 3 and 2, then a comma and 1. The
	 * result is 1,234,567 followed by the label.
	 */
	private void showInstallations(String installations) {
		Activity context = getActivity();
		if (installations != null) {
			int len = installations.length();
			installationsLayout.removeAllViews();
			// Counts the digits placed so far; a comma is inserted before the 4th, 7th and later
			// digits counted from the right.
			int incision = 0;

			TextView acquiesceTV = new TextView(context);
			acquiesceTV.setGravity(Gravity.BOTTOM);
			acquiesceTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(ResourceIds.getDimenId(context, "drateno_community_fontsize_small")));
			acquiesceTV.setTextColor(Color.BLACK);
			acquiesceTV.setText(ResourceIds.getStringId(context, "drateno_community_hot_latast_topics"));
			acquiesceTV.setGravity(Gravity.BOTTOM);
			// One LayoutParams instance is shared by every child of the row, so all of them get
			// the same left margin.
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			p.setMargins(context.getResources().getDimensionPixelSize(ResourceIds.getDimenId(context, "drateno_default_gap_half_2x")), 0, 0, 0);
			installationsLayout.addView(acquiesceTV, 0, p);

			// digits are added from the last one, with a comma before every group of three
			for (int i = len - 1; i >= 0; i--) {
				TextView tv = new TextView(context);
				if (incision % 3 == 0 && incision != 0) {

					TextView incisionTV = new TextView(context);
					incisionTV.setGravity(Gravity.BOTTOM);
					incisionTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(ResourceIds.getDimenId(context, "drateno_community_fontsize_hot_title")));
					incisionTV.setTextColor(Color.BLACK);
					incisionTV.setText(",");
					installationsLayout.addView(incisionTV, 0, p);
				}
				incision++;
				tv.setGravity(Gravity.CENTER);
				tv.setBackgroundResource(ResourceIds.getDrawableId(context, "drateno_community_number_bg"));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(ResourceIds.getDimenId(context, "drateno_community_fontsize_hot_title")));
				tv.getPaint().setFakeBoldText(true);
				tv.setPadding(
						0,
						0,
						0,
						context.getResources().getDimensionPixelSize(ResourceIds.getDimenId(context, "drateno_community_spacing_tiny")));
				tv.setTextColor(Color.WHITE);
				tv.setText("" + installations.charAt(i));
				installationsLayout.addView(tv, 0, p);
			}

		}

	}

	private void createAnimationListener(View view) {
	}

	/**
	 * Besides wiring topic taps and the dot indicator, this requests the game banner. The banner
	 * response dismisses the loading dialog, and the store button is shown only when the returned
	 * config's isMainPage is true.
	 */
	private void setupTopicGallery() {
		final Activity context = getActivity();
		if (topicClickListener == null) {
			topicClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					HashMap<String, String> params = new HashMap<String, String>();
					// Logs the tapped position as the tag value, e.g. home_topics=2 for the third
					// topic.
					params.put("home_topics", arg2 + "");
					Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(), "sdk_community_click_at", params);

					// The item key is the TopicModel that showTopics passed to HotTopicAdapter.
					TopicDetailsPage topicPage = new TopicDetailsPage(true, (TopicModel) ((ListItem) topicAdapter.getItem(arg2)).getItemKey());
					goToPage(topicPage);
				}
			};
		}

		topicGallery.setOnItemClickListener(topicClickListener);

		// This local holder lets the anonymous listener store the position, because a captured
		// local variable must be final.
		class PositionCounter {
			public int position = 0;
		}

		final PositionCounter counter = new PositionCounter();
		topicGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				counter.position = position;
				// Positions from maxVisibleDots up leave the indicator where it was.
				if (position >= 0 && position < maxVisibleDots) {
					pageIndicator.setCurrentPage(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		CommunityApi.getInstance().getGameBanner(AppInfo.getInstance().getAppId(), new Yodo1RequestListener() {
			@Override
			public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
				if (!isClosed()) {
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isClosed()) {
								return;
							}
							dismissLoading();
							if (responseObject.isSuccess()) {
								StoreConfigPagination configObj = (StoreConfigPagination) responseObject.getParseObj();
								if (configObj != null) {
									if (configObj.isMainPage()) {
										gameButton.setVisibility(View.VISIBLE);
									} else {
										gameButton.setVisibility(View.GONE);
									}
								}
							} else {
								Logger.error("YpHotPage", "setEventTopic failed, errorCode = " + responseObject.getErrorCode());
								// On failure the error code is logged and handed to ErrorPrompter,
								// and the store button keeps its current visibility.
								ErrorPrompter.handleError(context, responseObject.getErrorCode());
							}
						}
					});
				}
			}
		});

	}

	/**
	 * The listener is created once and reused across init calls. A tap is logged as home_photos
	 * and opens ImagePage with the tapped index and the current imageAdapter.
	 */
	private void setupImageGallery() {
		if (imageClickListener == null) {
			imageClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("home_photos", arg2 + "");
					Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(), "sdk_community_click_at", params);

					ImagePage page = new ImagePage(HotPage.this, false, arg2, imageAdapter);
					PageLauncher.show(page);
				}
			};
		}
		imageList.setOnItemClickListener(imageClickListener);
	}

	/**
	 * Setup listener on the game list to open the game's download link
	 */
	private void setupGameGallery() {
		// Each null check ends the tap quietly: with no item, no model or no download URL, no
		// analytics event is logged and no intent is started.
		if (gameClickListener == null) {
			gameClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					PlayerItem adapterItem = (PlayerItem) gameAdapter.getItem(arg2);
					if (adapterItem != null) {
						GameModel gameModel = (GameModel) adapterItem.getItemKey();
						if (gameModel != null) {
							String url = gameModel.getDownloadUrl();
							if (url != null) {
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("home_games", arg2 + "");
								Yodo1Analytics.logMultiTagsEvent(YoSDKManage.getInstance().getContext(), "sdk_community_click_at", params);
								Yodo1Analytics.logEvent(YoSDKManage.getInstance().getContext(), "sdk_community_mainpage_cross_promotion");

								// ACTION_VIEW hands the download URL to whichever activity handles
								// it.
								Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								getActivity().startActivity(it);
							}
						}
					}
				}
			};
		}
		gameList.setOnItemClickListener(gameClickListener);
	}

	/**
	 * Setup the top right button: opens the message box when that feature is
	 * enabled, otherwise refreshes main page data
	 */
	private void setupRefreshButton() {
		Activity context = getActivity();
		if (KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_NOTIFICATION_AND_REWARD)) {
			refreshButton.setBackgroundResource(ResourceIds.getDrawableId(context, "drateno_community_message_box"));
			refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageBoxPage messageBoxPage = new MessageBoxPage();
					goToPage(messageBoxPage);
				}
			});
		} else {
			refreshButton.setBackgroundResource(ResourceIds.getDrawableId(context, "drateno_community_nav_refresh_btn_n"));
			refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rerunning init refetches the page, the banner and the install count, and
					// shows the loading dialog again.
					refreshRequested = true;
					init();
				}

			});
		}
		refreshButton.setOnTouchListener(new TouchFeedbackListener());
	}

	/**
	 * Returns null once the page is closed, and the cached listener otherwise. Like
	 * fetchInstallations, each callback checks isClosed before and after switching to the UI
	 * thread.
	 */
	private Yodo1RequestListener getMainPageListener() {
		final Activity context = getActivity();
		Yodo1RequestListener response = null;
		if (!isClosed()) {
			if (mainPageListener == null) {
				mainPageListener = new Yodo1RequestListener() {
					@Override
					public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
						if (!isClosed()) {
							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (isClosed()) {
										return;
									}
									dismissLoading();
									if (responseObject.isSuccess()) {
										// Fills the three model lists from the parsed page and
										// then posts to the handler so updateViews redraws. The
										// return leaves before the error branch.
										CommunityPagination information = (CommunityPagination) responseObject.getParseObj();
										if (information != null) {
											int i = 0;
											if (topicModels != null) {
												topicModels.clear();
											}

											// keep at most five topics
											for (TopicModel tm : information.getTopics()) {
												topicModels.add(tm);
												i++;
												// i counts the topics added, so it reaches 5 on the
												// fifth topic and the loop stops there.
												if (i > 4) {
													break;
												}
											}

											if (imageModels != null) {
												imageModels.clear();
											}
											// Images and games are copied in full, with no cap.
											imageModels.addAll(information.getImages());

											if (gameModels != null) {
												gameModels.clear();
											}
											gameModels.addAll(information.getGames());

											handler.sendMessage(handler.obtainMessage());
											return;
										}
									} else {
										Logger.error("YpHotPage", "getYodo1RequestListenerMainPage failed, errorCode = " + responseObject.getErrorCode());
										errorCode = responseObject.getErrorCode();
										// Code 10101 shows the localized network-error string. Any
										// other code uses its text from ErrorCodeMap when the map
										// has it, and otherwise ResponseToaster reports the
										// response.
										if (errorCode == 10101) {
											String err = context.getString(ResourceIds.getStringId(context, "drateno_yoping_net_error"));
											Toaster.showToastText(context, err);
										} else {
											HashMap<String, String> map = ErrorCodeMap.getErrorCodes();
											String errorCodeStr = errorCode + "";
											if (map.containsKey(errorCodeStr)) {
												Toaster.showToastText(context, map.get(errorCodeStr));
											} else {
												ResponseToaster.showReportResult(context, responseObject);
											}

										}

									}
								}
							});
						}
					}
				};
			}

			response = mainPageListener;

		}

		return response;

	}

	/**
	 * Builds one HotTopicAdapter item per model and sets the dot count to the number of models.
	 * The adapter is created on the first call and cleared and refilled on later calls. The
	 * gallery is then reset to the first topic.
	 */
	private void showTopics(ArrayList<TopicModel> modelList) {
		Activity context = getActivity();
		ArrayList<ListItem> topicItemList = new ArrayList<ListItem>();
		topicItemList.clear();

		int len = modelList == null ? 0 : modelList.size();
		pageIndicator.setPageCount(len);

		for (int i = 0; i < len; i++) {
			HotTopicAdapter tempItem = new HotTopicAdapter(this, modelList.get(i));
			topicItemList.add(tempItem);
		}

		if (topicAdapter == null) {
			topicAdapter = new ListItemAdapter(context, topicGallery, topicItemList);
			topicGallery.setAdapter(topicAdapter);
		} else {
			topicAdapter.clear();
			topicAdapter.addItems(topicItemList);

		}

		topicGallery.setSelection(0);
		topicAdapter.notifyDataSetChanged();
		topicAdapter.refresh();

		Logger.debug("YpHotPage", "setTopicGallery size=" + topicItemList.size());
	}

	private void showImages(ArrayList<ImageModel> modelList) {
		Activity context = getActivity();
		if (!imageLoaded) {
			imageLoaded = true;
		}
		ArrayList<ListItem> imageItemList = new ArrayList<ListItem>();
		imageItemList.clear();

		// For example, a 496 px wide strip gives cells of (496 - 16) / 3 = 160 px.
		int len = modelList == null ? 0 : modelList.size();
		// Three cells across the strip, each as high as the strip, as HotImageAdapter's default width.
		imageWidth = (imageList.getWidth() - 16) / 3;
		imageHeight = imageList.getHeight();

		for (int i = 0; i < len; i++) {
			HotImageAdapter tempItem = new HotImageAdapter(modelList.get(i), this, imageList, imageWidth, imageHeight);
			imageItemList.add(tempItem);

		}

		// As with topics, the adapter is created once and refilled afterwards; the strip then
		// scrolls back to its first image.
		if (imageAdapter == null) {
			imageAdapter = new ListItemAdapter(context, imageList, imageItemList);
			imageList.setAdapter(imageAdapter);
		} else {
			imageAdapter.clear();
			imageAdapter.addItems(imageItemList);
		}

		imageList.setSelection(0);
		imageAdapter.notifyDataSetChanged();
		imageAdapter.refresh();

		Logger.debug("YpHotPage", "setImageGallery size=" + imageItemList.size());

	}

	/**
	 * Unlike the topic and image strips, a new adapter replaces the old one on every call, so
	 * gameAdapter, which the click listener reads, is the set currently shown.
	 */
	private void showGames(ArrayList<GameModel> gameModelList) {
		Activity context = getActivity();
		if (!gameLoaded) {
			gameLoaded = true;
		}

		ArrayList<ListItem> playerItemList = new ArrayList<ListItem>();

		int len = gameModelList == null ? 0 : gameModelList.size();

		for (int i = 0; i < len; i++) {
			PlayerItem tempItem = new PlayerItem(gameModelList.get(i));
			playerItemList.add(tempItem);

		}

		gameAdapter = new ListItemAdapter(context, gameList, playerItemList);

		gameList.setAdapter(gameAdapter);
		Logger.debug("YpHotPage", "setGamesGallery size=" + len);

	}

	@Override
	public void close() {
		super.close();
	}

	public void dismissLoading() {
		// The dialog is created again by showLoading on the next load.
		if (LoadingDialog != null) {
			LoadingDialog.dismiss();
			LoadingDialog = null;
		}
	}

	/**
	 * Reuses the dialog if it is still open or creates a new one, then shows it over the page
	 * view.
	 */
	public void showLoading() {
		if (LoadingDialog == null) {
			LoadingDialog = new WaitDialog();

		}

		LoadingDialog.showIn(getPageView());
	}

	/**
	 * Does nothing until showImages has created the adapter.
	 */
	public void refreshImageAdapter() {
		if (imageAdapter != null) {
			imageAdapter.refresh();
		}
	}

	@Override
	public boolean onTopicChanged(int action, Object object) {
		if (topicAdapter != null) {
			boolean requested;

			if (action == 2) {
				// For actions 2 and 8 the payload must be a String key.
				String topicId = (String) object;

				requested = false;
				int len = topicAdapter.getCount();
				for (int i = 0; i < len; i++) {
					// Each topic item is the HotTopicAdapter built in showTopics, and its key is
					// the TopicModel.
					TopicModel tm = (TopicModel) ((HotTopicAdapter) topicAdapter.getItem(i)).getItemKey();
					if (topicId.equals(tm.getKey())) {
						requested = true;
						break;
					}
				}

				// if the topic was found then update
				if (requested) {
					requestMainPage();
				}
			} else if (action == 3) {
				topicAdapter.refresh();
			} else if (action == 8) { /* Remove topic image when topic was inform */
				String topicId = (String) object;
				updateImageTopic(topicId);
			}
		}

		return false;
	}

	/* Remove inform topic */
	private void updateImageTopic(String topicId) {
		// Takes the adapter from the list view itself rather than from the imageAdapter field,
		// removes the item whose id equals the topic id, and then refreshes the strip.
		if (imageList != null) {
			ListItemAdapter adapter = ListItemAdapter.fromAdapterView(imageList);
			adapter.removeItemById(topicId);
			adapter.refresh();
		}
	}

	@Override
	protected void onRestored() {
		super.onRestored();

		if (topicAdapter != null) {
			// Reload the topic items so changed topic data is shown
			topicAdapter.refresh();
		}
	}

	@Override
	public boolean onConfigChanged(StoreConfigPagination configModel) {
		Activity context = getActivity();
		gameButton = (TextView) getPageView().findViewById(ResourceIds.getIdId(context, "drateno_yoping_hot_gome_button"));
		if (gameButton != null) {
			if (configModel.isMainPage()) {
				gameButton.setVisibility(View.VISIBLE);
			} else {
				gameButton.setVisibility(View.GONE);
			}
		}
		return false;
	}

	@Override
	public boolean onMessagesStateChanged(GameInformPagination messagesModel) {
		Activity context = getActivity();
		if (CommunityManager.getInstance().hasChanges()) {
			getPageView().findViewById(ResourceIds.getIdId(context, "drateno_yoping_tabindicator_new_msg")).setVisibility(View.VISIBLE);
		} else {
			getPageView().findViewById(ResourceIds.getIdId(context, "drateno_yoping_tabindicator_new_msg")).setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public boolean onLogout() {
		this.refreshRequested = true;
		init();
		return false;
	}

}
