/*
 * Polls the server for new game messages and flags when any arrive. refresh registers the device
 * when the notification feature is present, then starts the fetch loop on the main thread unless a
 * loop is already running. fetchGameInform reads the last message id from shared preferences and
 * asks for messages since it. It stores the returned id, sets the change flag and notifies
 * MessageStateNotifier when games came back. It then reschedules itself through a static
 * main-looper handler. The enabled, isLoading and handler fields are static and shared by the loop
 * and refresh.
 */
package com.drateno.sdk.yoping;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drateno.kryptanium.Kryptanium;
import com.drateno.kryptanium.KryptaniumFeatureManager;
import com.drateno.sdk.MessageCallback;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.MessageStateNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.responseparse.GameInformPagination;
import com.drateno.util.Logger;
import com.drateno.util.SharedPrefsHelper;
import com.drateno.util.SysUtils;

public class CommunityManager {

    private static CommunityManager instance;

    /**
     * True while the poll loop keeps rescheduling; only the stop branch in fetchGameInform clears
     * it, and refresh reads it to avoid a second loop.
     */
    private static boolean isLoading;
    /**
     * 5 × 60 × 1000 = 300000 ms between fetches.
     */
    private static long refreshIntervalMs = 5 * 60 * 1000l;

    /**
     * Public and static, so any caller can switch it; the next scheduled fetch reads it and ends
     * the loop when false.
     */
    public static boolean enabled = true;

    private boolean hasChanges;
    private static Handler handler = null;

    private CommunityManager() {
        hasChanges = false;
        enabled = true;
        isLoading = false;
    }

    public static CommunityManager getInstance() {
        if (instance == null) {
            instance = new CommunityManager();
        }

        return instance;
    }

    // Fetches new messages and schedules the next fetch after refreshIntervalMs
    private static void fetchGameInform() {
        // Ending here without rescheduling stops the loop; a later refresh can restart it because
        // isLoading is now false.
        if (!enabled || !KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_NOTIFICATION_AND_REWARD)) {
            isLoading = false;
            return;
        }
        isLoading = true;
        String userToken = null;
        UserModel2 user = UserManager.getInstance().getUser();
        if (user != null) {
            userToken = user.getToken();
        }
        // The id saved from the previous successful reply, or "0" when none has been stored.
        String last_msg_id = SharedPrefsHelper.getStringWithDefault(CommunityPage.getActivity(), "rms_community_datacache_type", "rms_community_datacache_name_last_msg_id", "0");
        // The device signature is passed for both of the first two parameters.
        CommunityApi.getInstance().getMessagesSince(SysUtils.getDeviceSignature(), SysUtils.getDeviceSignature(), AppInfo.getInstance().getGameId() + "", last_msg_id, userToken, new Yodo1RequestListener() {

            @Override
            public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                if (responseObject.isSuccess()) {
                    GameInformPagination pagination = (GameInformPagination) responseObject.getParseObj();
                    // The new last id is stored even when the reply holds no games.
                    SharedPrefsHelper.putString(CommunityPage.getActivity(), "rms_community_datacache_type", "rms_community_datacache_name_last_msg_id",
                            pagination.getLastMsgId());
                    if (pagination.getGames().size() > 0) {
                        // instance is set here because the constructor is private and fetches
                        // start only from refresh on an obtained instance.
                        instance.setHasChanges(true);
                        MessageStateNotifier.getInstance().notifyMessagesState(pagination);
                    }
                } else {
                    Logger.error("KryptaniumNotificationManager", "postGetGameInform failed, errorCode = " + responseObject.getErrorCode());
                }
            }
        });
        // Created once and reused; each delayed message calls fetchGameInform again, which forms
        // the loop.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    fetchGameInform();
                }
            };
        }
        // Scheduled right after sending the request, without waiting for the result, so a failed
        // fetch is still retried in five minutes.
        handler.sendEmptyMessageDelayed(0, refreshIntervalMs);
    }

    public void refresh() {
        if (KryptaniumFeatureManager.hasFeature(Kryptanium.FEATURE_NOTIFICATION_AND_REWARD)) {
            enabled = true;
            String userToken = null;
            UserModel2 user = UserManager.getInstance().getUser();
            if (user != null) {
                userToken = user.getToken();
            }
            CommunityApi.getInstance().registerDevice(SysUtils.getDeviceSignature(), SysUtils.getDeviceSignature(), AppInfo.getInstance().getGameId() + "", userToken,
                    new Yodo1RequestListener() {
                        @Override
                        public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                            // The registration result is not checked; the loop starts on success
                            // or failure unless one is already running.
                            if (!isLoading) {
                                YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {

                                    @Override
                                    public void onMessage(Message msg) {
                                        fetchGameInform();
                                    }
                                });
                            }
                        }
                    });
        } else {
            // Without the feature, the next scheduled fetch finds enabled false and stops.
            enabled = false;
        }
    }

    public void disable() {
        enabled = false;
    }

    public boolean hasChanges() {
        return hasChanges;
    }

    public boolean hasNewMessage() { return hasChanges(); }

    public boolean hasNewMessages() { return hasChanges(); }

    public void setHasChanges(boolean isHasChange) {
        // Nothing in this class clears the flag, so callers reset it after reading.
        this.hasChanges = isHasChange;
    }
}
