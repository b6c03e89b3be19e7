/*
 * Unity player activity whose onCreate adds nothing beyond the Unity base class's startup.
 */
package com.drateno.common.unity;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class Yodo1UnitySupportActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
