/*
 * Base activity that applies the SDK manager's configured orientation on creation and tracks
 * whether the current configuration is landscape. onCreate requests the orientation before
 * computing the landscape flag. onConfigurationChanged recomputes the flag, and isLandScape
 * returns it.
 */
package com.drateno.common.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.drateno.sdk.YoSDKBase;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1Orientation;
import com.drateno.util.Logger;

public class Yodo1BaseActivity extends Activity implements YoSDKBase {

    protected Context context;

    private boolean landScape;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Requested before the landscape flag is first computed, so the flag is read after the
        // request has been made.
        applyOrientation();
        landScape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only when the activity declares that it handles the change itself;
        // otherwise the activity is recreated and onCreate recomputes the flag.
        landScape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        Logger.debug("Yodo1BaseActivity", "Screen-orientation changed, isLandScape == " + landScape);
    }

    public boolean isLandScape() {
        return landScape;
    }

    private void applyOrientation() {
        Yodo1Orientation orientation = YoSDKManage.getInstance().getOrientation();

        // LANDSCAPE and PORTRAIT lock the screen. Any other value, including null, falls back to
        // the sensor-driven orientation.
        if (orientation == Yodo1Orientation.LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == Yodo1Orientation.PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

}
