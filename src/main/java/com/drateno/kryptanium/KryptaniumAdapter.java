/*
 * Keeps the activity given to setOwnerActivity in a static field.
 */
package com.drateno.kryptanium;

import android.app.Activity;

public class KryptaniumAdapter {
    private static Activity ownerActivity;

    public static void setOwnerActivity(Activity activity) {
        ownerActivity = activity;
    }
}
