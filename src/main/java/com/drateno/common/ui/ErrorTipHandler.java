/*
 * Maps known network error codes to localized tip strings, optionally shows the tip in a short
 * Toast, and returns whether the code was recognized. Code 10101 uses the "unavailable" string,
 * 10102 and 10104 share the "error" string, and any other code returns false.
 */
package com.drateno.common.ui;

import android.content.Context;
import android.widget.Toast;

import com.drateno.sdk.UIUtils;

public class ErrorTipHandler {

    public static boolean handleNetworkError(Context context, int error, boolean showTip) {
        String tip = null;

        if (error == 10101) {
            tip = context.getString(UIUtils.c(context, "drateno_network_unavailable"));
        } else if (error == 10102) {
            tip = context.getString(UIUtils.c(context, "drateno_network_error"));
        } else if (error == 10104) {
            tip = context.getString(UIUtils.c(context, "drateno_network_error"));
        }

        boolean ret = false;
        // The result is true even when showTip is false, so callers learn the code was recognized
        // without a Toast being shown.
        if (tip != null && tip.length() > 0) {
            if (showTip) {
                Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
            }
            ret = true;
        }

        return ret;
    }
}
