// Stand-in for the 360 game-center SDK's login container activity (not available): only its class is named.
package com.qihoo.gamecenter.sdk.buildin.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
