/*
 * Polls the server every ten seconds for the logged-in user's new replies and likes. start begins
 * the loop unless a sync is already scheduled. syncStatus ends the loop, without rescheduling,
 * when stopped, when no user is logged in, or when the always-send setting is off. Otherwise it
 * queries with the stored change time and schedules the next run on a main-looper handler. The
 * reply is handled on the activity's UI thread. It stores the new change time, adds the counts to
 * the user model and sets flags on the shared CommunityStatus before notifying StatusNotifier. The
 * class also keeps the store configuration handed in by setStoreConfig.
 */
package com.drateno.sdk.yoping;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.CommunitySettings;
import com.drateno.sdk.yoping.community2.StatusNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.StatisticsModel;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.responseparse.StoreConfigPagination;
import com.drateno.util.Logger;
import com.drateno.util.SharedPrefsHelper;

public class CommunityManager2 {

	private static CommunityManager2 instance;

	/**
	 * 10 × 1000 = 10000 ms between syncs.
	 */
	private long delayMs = 10 * 1000L;
	private boolean running;
	/**
	 * True while a sync loop keeps rescheduling; start checks it so a second loop is not begun.
	 */
	private boolean syncing;

	private Handler handler;
	private CommunityStatus status;
	private StoreConfigPagination storeConfig;

	private CommunityManager2() {
		running = true;
		syncing = false;
		// Each message of type 0 runs one sync, and syncStatus queues the next one.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				syncStatus();
			}
		};
		status = new CommunityStatus();
	}

	public static CommunityManager2 getInstance() {
		if (instance == null) {
			instance = new CommunityManager2();
		}

		return instance;
	}

	public void start() {
		running = true;
		// If a loop is already scheduled, start only sets running again.
		if (!syncing) {
			syncStatus();
		}
	}

	/**
	 * Removes the queued sync, so a start() soon after does not run a second loop.
	 */
	public void stop() {
		running = false;
		syncing = false;
		handler.removeMessages(0);
	}

	// Syncs the user's counters and schedules the next sync after delayMs
	private void syncStatus() {
		// Captured once and used both for preferences and for hopping to the UI thread when the
		// reply arrives.
		final Activity mActivity = CommunityPage.getActivity();
		if (!running) {
			return;
		}
		// Both early exits end the loop; start() must be called again to resume.
		if (UserManager.getInstance().getUser() == null) {
			syncing = false;
			return;
		}
		if (!CommunitySettings.getInstance().isAlwaysSendMessage()) {
			syncing = false;
			return;
		}

		syncing = true;
		// Change time saved from the last successful reply, "0" before any.
		String s = SharedPrefsHelper.getStringWithDefault(mActivity,
				"rms_community_datacache_type",
				"rms_community_datacache_name_change_time", "0");
		CommunityApi.getInstance().queryMessagesState(
				AppInfo.getInstance().getGameId() + "", s,
				UserManager.getInstance().getUser().getToken(),
				new Yodo1RequestListener() {
					@Override
					public void onYodo1RequestComplete(
							Yodo1SDKResponse responseObject) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (responseObject.isSuccess()) {
									StatisticsModel pagination = (StatisticsModel) responseObject
											.getParseObj();
									if (pagination != null) {

										// Saved before the counters are applied, so the next query
										// asks only for changes after this reply.
										SharedPrefsHelper
												.putString(
														mActivity,
														"rms_community_datacache_type",
														"rms_community_datacache_name_change_time",
														pagination.getTime());
										boolean hasChanges = false;
										// For example a reply count of 3 with a stored topic count
										// of 5 makes the user's count 8 and sets newTopic.
										int topicCount = pagination
												.getTopicReplyCount();
										if (topicCount > 0) {
											// These flags are only ever set to true in this class;
											// clearing them is left to whoever reads getStatus.
											status.setNewTopic(true);
											hasChanges = true;

											UserModel2 mUserModel = UserManager
													.getInstance().getUser();
											mUserModel.setTopicCount(mUserModel
													.getTopicCount() + topicCount);
											UserManager.getInstance()
													.updateUser(mUserModel);
										}
										topicCount = pagination
												.getImageReplyCount();
										if (topicCount > 0) {
											status.setNewImage(true);
											hasChanges = true;
											UserModel2 mUserModel = UserManager
													.getInstance().getUser();
											mUserModel.setImageCount(mUserModel
													.getImageCount()
													+ topicCount);
											UserManager.getInstance()
													.updateUser(mUserModel);
										}
										// The three like counts are summed, for example 1 + 0 + 2
										// = 3, and added to the user's liked count.
										int likeCount = pagination
												.getImageLikeCount()
												+ pagination.getReplyLikeCount()
												+ pagination.getTopicLikeCount();
										if (likeCount > 0) {
											status.setNewLike(true);
											hasChanges = true;
											UserModel2 mUserModel = UserManager
													.getInstance().getUser();
											mUserModel
													.setBeLikedCount(mUserModel
															.getBeLikedCount()
															+ likeCount);
											UserManager.getInstance()
													.updateUser(mUserModel);
										}

										// The setting is read again because it can change while
										// the request is pending.
										if (hasChanges
												&& CommunitySettings
														.getInstance()
														.isAlwaysSendMessage()) {
											// The same CommunityStatus object that getStatus
											// returns is passed, so listeners and callers see the
											// same flags.
											StatusNotifier.getInstance()
													.onStatusChanged(status);
										}
									}
								} else {
									Logger.error("KryptaniumUserStatusManager",
											"sync failed, errorCode = "
													+ responseObject
															.getErrorCode());
									// Drop the stored user on these error codes
									if (responseObject.getErrorCode() == 150104
											|| responseObject.getErrorCode() == 150101) {
										// Clearing the user makes the next syncStatus find no user
										// and end the loop.
										UserManager.getInstance()
												.setLoginUser(null);
									}
								}
							}
						});
					}
				});

		// Queued right after sending the request, whatever the result, so a failed sync is retried
		// after delayMs.
		handler.sendEmptyMessageDelayed(0, delayMs);
	}

	public CommunityStatus getStatus() {
		return status;
	}

	public boolean isLoggedIn() { return UserManager.getInstance().getUser() != null; }

	/**
	 * The last store configuration that ConfigManager received, or one with every flag off.
	 */
	public StoreConfigPagination getStoreConfig() {
		// When none is set, a new default object is built on every call and not kept.
		return storeConfig != null ? storeConfig : new StoreConfigPagination();
	}

	public void setStoreConfig(StoreConfigPagination config) {
		storeConfig = config;
	}
}
