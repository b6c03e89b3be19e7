package com.galvetia.cavemansmash;

import com.drateno.common.unity.Yodo1UnitySupportActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part, run by the README's start command (profile "example"): the game's activity starts,
 * then the calls that the game's scripts make into the SDK, each printing what came back. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() {
        Yodo1UnitySupportActivity activity = Robolectric.buildActivity(Yodo1UnitySupportActivity.class).setup().get();
        System.out.println("[game] activity up: " + activity.getComponentName().flattenToShortString());
        System.out.println("[game] is UnityPlayer.currentActivity: " + (UnityPlayer.currentActivity == activity));
    }
}
