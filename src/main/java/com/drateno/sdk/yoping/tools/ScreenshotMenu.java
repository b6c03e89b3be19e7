/*
 * Shows a bottom menu that either takes a screenshot of the activity or opens a photo picker, and
 * reports the outcome through a ScreenshotCallback. Only one menu is kept in the static field, and
 * each call dismisses the previous one. The screenshot item depends on Tools.prepareScreenshot
 * finding a JPEG or raw capture in the app files directory. The picker item hands a callback to
 * GetPhotoActivity through PhotoCallbackHolder and delivers its result on the main thread.
 */
package com.drateno.sdk.yoping.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.share.android.res.ResourceIds;
import com.drateno.image.cache.BitmapUtils;
import com.drateno.sdk.MessageCallback;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.Activity.GetPhotoActivity;
import com.drateno.sdk.yoping.Activity.PhotoCallback;
import com.drateno.sdk.yoping.Activity.PhotoCallbackHolder;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.widget.menu.DialogMenu;
import com.drateno.widget.menu.MenuDialog;

import java.io.File;

public class ScreenshotMenu {
    /**
     * Result is 1 in every shown path, so callers tell success from failure by whether bitmap and
     * path are null.
     */
    public interface ScreenshotCallback {
        void onScreenshotResult(byte result, Bitmap bitmap, String path);
    }

    /**
     * It is shared across calls so a newer menu can dismiss an older one and the cancel item can
     * reach the menu from inside its listener.
     */
    private static MenuDialog screenshotMenu;

    public static void showScreenshotMenu(
            final Activity activity,
            View subRoot,
            final CommunityPage page,
            boolean hasCloseAni,
            final boolean pathOnly,
            final ScreenshotCallback listener) {
        if (listener == null) {
            return;
        }

        if (screenshotMenu != null) {
            screenshotMenu.dismiss();
            screenshotMenu = null;
        }

        MenuInflater mi = activity.getMenuInflater();
        Menu menu = new DialogMenu(activity);
        mi.inflate(ResourceIds.getMenuId(activity, "drateno_community_menu_screenshot"), menu);
        final int idTakeScreenshot = ResourceIds.getIdId(activity, "drateno_community_menu_takescreenshot");
        final int idOpenFile = ResourceIds.getIdId(activity,"drateno_community_menu_openfile");
        // Width follows subRoot when one is given, else the whole decor view, and height wraps the
        // items.
        screenshotMenu = MenuDialog.create(activity,
                subRoot != null ? subRoot.getWidth() : activity.getWindow().getDecorView().getWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                menu, ResourceIds.getLayoutId(activity,"drateno_community_menudialog"),
                ResourceIds.getLayoutId(activity,"drateno_community_dialogitem_normal"),
                ResourceIds.getLayoutId(activity,"drateno_community_dialogitem_cancel"), new MenuDialog.ItemClickListener() {
                    @Override
                    public void onItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        if (itemId == idTakeScreenshot) {
                            // 生成截图, 并返回文件名
                            boolean prepareScreenshotSuccess = Tools.prepareScreenshot(activity); // 返回JPEG
                            // The JPEG is read from the app files directory, where
                            // prepareScreenshot writes it. The reported path is that file's path
                            // plus an underscore and the current time in milliseconds. When a
                            // bitmap is wanted, it is decoded from the unsuffixed file, bounded to
                            // 1024 by 1024.
                            String filedir = "" + YoSDKManage.getInstance().getContext().getFilesDir();
                            File f = new File(filedir + "/kryptanium_screenshot.jpg");
                            final String saveFilePath = f + "_" + System.currentTimeMillis();
                            if (f.exists() && prepareScreenshotSuccess) {
                                if (pathOnly) {
                                    listener.onScreenshotResult((byte) 1, null, saveFilePath);
                                } else {
                                    Bitmap img = BitmapUtils.decodeFile(f.toString(), 1024, 1024);
                                    listener.onScreenshotResult((byte) 1, img, saveFilePath);
                                }
                            } else {
                                // A missing JPEG or a failed conversion still reports result 1,
                                // with null bitmap and null path.
                                listener.onScreenshotResult((byte) 1, null, null);
                            }
                        } else if (itemId == idOpenFile) {
                            final Intent intent = new Intent();
                            if (pathOnly) {
                                intent.putExtra("path_only", true);
                            }
                            intent.setClass(activity, GetPhotoActivity.class);
                            // The callback travels through a static holder, not the intent, so it
                            // is set before the activity starts, and each use replaces it. The
                            // result is re-posted through runOnMainThread so the listener runs on
                            // the main thread whatever thread delivers it.
                            PhotoCallbackHolder.callback = new PhotoCallback() {

                                @Override
                                public void onPhotoSelected(final Bitmap responseBitmap, final String path) {
                                    YoSDKManage.getInstance().runOnMainThread(new MessageCallback(){
                                        @Override
                                        public void onMessage(Message msg) {
                                            listener.onScreenshotResult((byte) 1, responseBitmap, path);
                                        }
                                    });
                                }
                            };
                            activity.startActivity(intent);
                        } else {
                            // Only the cancel item dismisses the menu here. The screenshot and
                            // photo items leave it showing.
                            int id = ResourceIds.getIdId(activity,"drateno_community_menu_cancel");
                            if (itemId == id) {
                                screenshotMenu.dismiss();
                            }
                        }

                    }
                });
        // The fallback comes after create because the width above already handled a null subRoot.
        // From here on, subRoot anchors the popup.
        if (subRoot == null) {
            subRoot = activity.getWindow().getDecorView();
        }
        screenshotMenu.setAnimationStyle(ResourceIds.getStyleId(activity,"drateno_community_menudialog_anim"));
        // Only the x of the screen location is used, so the menu's left edge lines up with subRoot
        // while Gravity.BOTTOM pins it to the bottom with a y offset of 0.
        int[] location = new int[2];
        location[0] = 0;
        location[1] = 0;
        subRoot.getLocationOnScreen(location);
        screenshotMenu.showAtLocation(subRoot, Gravity.BOTTOM | Gravity.LEFT, location[0], 0);

    }
}
