/*
 * Checks that a UnityMessageStruct with what set to 3 serialises to {"what":3}. It also checks
 * that unitySendMessage passes the object name, the method name and that JSON on to UnityPlayer,
 * whose sentMessages list keeps each call as a string array.
 */
package com.drateno.common.unity;

import static org.junit.Assert.assertArrayEquals;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitySupportCommonTest {

    @Test
    public void aMessageStructReachesTheGame() {
        UnityMessageStruct message = new UnityMessageStruct("SdkListener", "OnSdkMessage");
        message.setWhat(3);
        UnitySupportCommon.unitySendMessage("SdkListener", "OnSdkMessage", message.toJsonString());

        // Only the last recorded message is compared, so messages sent earlier in the same run do
        // not affect the result.
        assertArrayEquals(new String[] {"SdkListener", "OnSdkMessage", "{\"what\":3}"},
                UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1));
    }
}
