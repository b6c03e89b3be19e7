package com.drateno.sdk.yoping.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * 快捷进行系统提示。
 *
 */
public class Toaster {

    /**
     * 显示提示。
     *
     * @param context  Context（Activity、Application）。
     * @param text     要显示文本。
     * @param duration 显示的时长。
     */
    public static void showToast(Context context, CharSequence text, int duration) {
        // A null text or context is ignored instead of being passed to Toast.
        if(text != null && context != null)
            Toast.makeText(context, text, duration).show();
    }

    /**
     * 显示默认时长的提示。
     *
     * @param context Context。
     * @param text    要显示文本。
     */
    public static void showToastText(Context context, CharSequence text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * 显示提示。
     *
     * @param context    Context。
     * @param resourceId 字符串资源 ID。
     */
    public static void showToastResId(Context context, int resourceId, int duration) {
        if(context!=null) {
            // Resolved only after the context check, since getString needs a context.
            CharSequence text = context.getString(resourceId);
            showToast(context, text,duration);
        }
    }

    /**
     * 显示默认时长的提示。
     *
     * @param context    Context。
     * @param resourceId 字符串资源 ID。
     */
    public static void showToastResIdDefault(Context context, int resourceId) {
        showToastResId(context,resourceId,Toast.LENGTH_SHORT);
    }
}
