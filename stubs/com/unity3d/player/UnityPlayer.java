// Stand-in for Unity's player (a host program, not rebuilt): holds the current activity and keeps what is sent to the game.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Each message the SDK sent the game, as {objName, methodName, message}. */
    public static final List<String[]> sentMessages = new ArrayList<String[]>();

    public static void UnitySendMessage(String objName, String methodName, String message) {
        // Only recorded here, unlike Unity's player, which passes the message to the named game
        // object's method.
        sentMessages.add(new String[] {objName, methodName, message});
    }
}
