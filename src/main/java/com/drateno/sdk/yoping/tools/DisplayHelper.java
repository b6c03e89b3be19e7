package com.drateno.sdk.yoping.tools;

import android.app.Activity;
import android.content.Context;
import android.view.Display;

public class DisplayHelper {
    private Context context;
    private int defaultSize = 1;
    private static DisplayHelper instance = null;

    public DisplayHelper(Context context) {
        this.context = context;
    }

    /**
     * Each caller's context replaces the one kept before. The getters cast it to Activity, so it
     * must be an Activity.
     */
    public static DisplayHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DisplayHelper(context);
        }
        instance.context = context;
        return instance;
    }

    public int getScreenWidth() {
        Display mDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
        return mDisplay.getWidth();
    }

    public int getScreenHeight() {
        Display mDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
        return mDisplay.getHeight();
    }
}
