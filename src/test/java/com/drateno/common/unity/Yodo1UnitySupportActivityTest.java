/*
 * Checks that the package's launch intent resolves to Yodo1UnitySupportActivity. It also checks
 * that creating and setting up that activity through Robolectric stores it as
 * UnityPlayer.currentActivity.
 */
package com.drateno.common.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Yodo1UnitySupportActivityTest {

    @Test
    public void launcherStartsTheGameActivityAsUnityCurrentActivity() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The component comes from the manifest's launcher entry. If no launch intent is found,
        // launch is null and this line throws.
        assertEquals(Yodo1UnitySupportActivity.class.getName(), launch.getComponent().getClassName());

        Yodo1UnitySupportActivity activity = Robolectric.buildActivity(Yodo1UnitySupportActivity.class, launch).setup().get();
        // assertSame checks identity, so the stored value must be the very instance Robolectric
        // created.
        assertSame(activity, UnityPlayer.currentActivity);
    }
}
