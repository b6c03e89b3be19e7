/*
 * Static bridge to the Unity player: it exposes Unity's current activity, forwards string messages
 * to a named Unity object and method, and initializes the SDK with that current activity.
 */
package com.drateno.common.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.drateno.sdk.YoSDKBase;
import com.drateno.sdk.Yodo1SDK;

public class UnitySupportCommon implements YoSDKBase {

    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    public static void unitySendMessage(String objName, String methodName, String message) {
        UnityPlayer.UnitySendMessage(objName, methodName, message);
    }

    /**
     * Passes whatever UnityPlayer.currentActivity holds at call time, so init depends on Unity
     * having already set it.
     */
    public static void yodo1sdkInit(String appKey, String appSecret) {
        Yodo1SDK.init(getCurrentActivity(), appKey, appSecret);
    }

}
