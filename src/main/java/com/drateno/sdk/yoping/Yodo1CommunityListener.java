/*
 * Callback interface for community events: start and end, show and hide, window opened and closed,
 * and a list of reward items.
 */
package com.drateno.sdk.yoping;

import com.drateno.kryptanium.KryptaniumRewardItem;
import com.drateno.sdk.YoSDKBase;

import java.util.ArrayList;

public interface Yodo1CommunityListener extends YoSDKBase {
    public void onStart();
    public void onEnd();
    public void onShow();
    public void onHide();
    public void onReward(ArrayList<KryptaniumRewardItem> rewards);
    public void onWindowOpened();
    public void onWindowClosed();
}
