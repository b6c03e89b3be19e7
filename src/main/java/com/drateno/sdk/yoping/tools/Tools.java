/*
 * Captures, converts and clears screenshots, and offers small text and time helpers. A capture
 * either queues work on the GL thread, where native getGLScreenshot reads pixels and a background
 * thread stores them in a raw file, or draws the decor view and writes a JPEG directly.
 * prepareScreenshot later turns a raw file into that same JPEG in the app files directory.
 * deleteScreenshots removes both files so the next capture starts fresh.
 */
package com.drateno.sdk.yoping.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.drateno.sdk.UIUtils;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.Yodo1Community;
import com.drateno.sdk.yoping.Yodo1CommunityCaptureScreenListener;
import com.drateno.util.Logger;
import com.share.date.DateFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public class Tools {
    static {
        System.loadLibrary("drateno");
    }

    public static int textLength(String text) {
        // Returns -1 for null, which stays distinct from an empty string's 0.
        int len = -1;

        if (text != null) {
            len = text.length();
        }

        return len;
    }

    /**
     * Unlike textLength, a null status throws NullPointerException.
     */
    public static int statusLength(String status) {
        return status.length();
    }

    /**
     * A depth-first search that returns the first GLSurfaceView found in child order, or null when
     * the subtree has none.
     */
    private static GLSurfaceView findGLSurfaceView(View parentView) {
        GLSurfaceView glView = null;
        if (parentView == null) {
            return null;
        } else if (GLSurfaceView.class.isAssignableFrom(parentView.getClass())) {
            glView = (GLSurfaceView) parentView;
        } else if (ViewGroup.class.isAssignableFrom(parentView.getClass())) {
            ViewGroup vg = (ViewGroup) parentView;
            int cnt = vg.getChildCount();
            for (int i = 0; i < cnt; ++i) {
                View v = vg.getChildAt(i);
                glView = findGLSurfaceView(v);
                if (glView != null) {
                    return glView;
                }
            }

            return null;
        }
        return glView;
    }

    /**
     * Always returns null. The screenshot is written to a file later, either from the GL thread or
     * through Yodo1Community.requestScreenshot when no GLSurfaceView exists.
     */
    public static Bitmap captureScreenshot(final Activity activity) {
        View root = activity.getWindow().getDecorView();
        GLSurfaceView glView = findGLSurfaceView(root);
        if (glView != null) {
            glView.queueEvent(new Runnable() {

                @Override
                public void run() {
                    saveScreenshot(activity);
                }
            });
        } else {
            Yodo1Community.getInstance().requestScreenshot();
        }
        return null;
    }

    // Called in GLThread
    public static void saveScreenshot(Activity context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // Attempt GL Screenshot. Return NULL if this is not a GL Screen
        byte[] data = getGLScreenshot(dm.widthPixels, dm.heightPixels);

        // If data is valid, Save Raw data to Storage. Else is not a GL Screen
        if (data != null) {
            // Write raw data on a background thread
            saveRawScreenshot(context, data);
        } else {
            // Capture UI views by Bitmap
            View root = context.getWindow().getDecorView();
            // The drawing cache is enabled only around the copy and is turned off again after
            // rotation.
            root.setDrawingCacheEnabled(true);
            root.buildDrawingCache();
            Yodo1CommunityCaptureScreenListener listener = AppInfo.getInstance().getCaptureScreenListener();
            // A registered capture listener supplies the bitmap in place of the decor view's
            // drawing cache.
            Bitmap bitmap = listener != null ? listener.onStartCaptureScreen() : Bitmap.createBitmap(root.getDrawingCache());

            //decide the file's direction according to device info
            bitmap = rotateBitmap(bitmap);

            root.setDrawingCacheEnabled(false);

            // Write bitmap to file
            try {
                // This name matches the JPEG path that prepareScreenshot and ScreenshotMenu check,
                // so a direct capture needs no raw conversion.
                String filedir = "kryptanium_screenshot.jpg";
                OutputStream stream = context.openFileOutput(filedir, Context.MODE_PRIVATE);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                stream.close();
            } catch (Exception e) {
                Logger.error("Kryptanium Tools", "doScreenShotInGLThread failed", e);
            }
        }
    }

    /**
     * Writes the bytes unchanged to kryptanium_screenshot.raw on a new thread, so the calling GL
     * thread does not wait on file output. prepareScreenshot converts this file later.
     */
    private static void saveRawScreenshot(final Context context, final byte[] data) {
        if (data != null) {
            Thread t = new Thread() {
                public void run() {
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();

                    try {
                        OutputStream stream = context.openFileOutput("kryptanium_screenshot.raw", Context.MODE_PRIVATE);
                        stream.write(data);
                        stream.flush();
                        stream.close();
                        System.gc();
                    } catch (Exception e) {
                        Logger.error("Kryptanium Tools", "convertAndSaveScreenshot failed", e);
                    }
                }
            };
            t.start();
        }
    }

    public static boolean prepareScreenshot(Context context) {
        // Returns true when a JPEG already exists or a raw file converts. Returns false when
        // neither file exists or the conversion throws.
        boolean z = true;
        File f = new File(context.getFilesDir() + "/kryptanium_screenshot.jpg");
        if (!f.exists()) {
            File rawFile = new File(context.getFilesDir() + "/kryptanium_screenshot.raw");
            if (rawFile.exists()) {
                try {
                    InputStream is = new FileInputStream(rawFile);
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    // Raw data is read as 4 bytes per pixel at the current display size, so it
                    // must match the size used when the data was captured.
                    int size = dm.widthPixels * dm.heightPixels;
                    int[] colors = new int[size];
                    byte[] pixels = new byte[4 * size];
                    is.read(pixels);
                    is.close();

                    for (int i = 0; i < dm.heightPixels; ++i) {
                        for (int j = 0; j < dm.widthPixels; ++j) {
                            int destIndex = dm.widthPixels * i + j;
                            // Rows are flipped vertically while bytes are repacked from R,G,B,A
                            // order into an ARGB int. For a 2x2 display, destination row 0, column
                            // 1 reads from source index ((2-0-1)*2+1)*4 = 12.
                            int srcIndex = ((dm.heightPixels - i - 1) * dm.widthPixels + j) * 4;

                            // New int arrays start at zero, so OR-ing the shifted channels builds
                            // each pixel.
                            colors[destIndex] |= (pixels[srcIndex] & 0xff) << 16;
                            colors[destIndex] |= (pixels[srcIndex + 1] & 0xff) << 8;
                            colors[destIndex] |= (pixels[srcIndex + 2] & 0xff);
                            colors[destIndex] |= (pixels[srcIndex + 3] & 0xff) << 24;
                        }
                    }

                    Bitmap bitmap = Bitmap.createBitmap(colors, dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);

                    //decide the file's direction according to device info
                    bitmap = rotateBitmap(bitmap);

                    // Writing the JPEG leaves the raw file in place; deleteScreenshots removes
                    // both.
                    OutputStream stream = context.openFileOutput("kryptanium_screenshot.jpg", Context.MODE_PRIVATE);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                    stream.close();
                } catch (Exception e) {
                    Logger.warn("KryptaniumScreenshot", "Generate JPEG file failed!");
                    z = false;
                }
            } else {
                Logger.warn("KryptaniumScreenshot", "Generate JPEG file failed!");
                z = false;
            }
        }

        return z;
    }

    /**
     * Clearing both files matters because prepareScreenshot reuses any existing JPEG as it is.
     */
    public static void deleteScreenshots(Context context) {
        File f = new File(context.getFilesDir() + "/kryptanium_screenshot.jpg");
        if (f.exists()) {
            f.delete();
        }

        File f2 = new File(context.getFilesDir() + "/kryptanium_screenshot.raw");
        if (f2.exists()) {
            f2.delete();
        }
    }

    static native byte[] getGLScreenshot(int width, int height);

    /**
     * Rotates by Yodo1Community.getScreenshotRotation() degrees into a new filtered bitmap. Zero
     * or negative values return the input unchanged.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap) {
        //decide the file's direction according to device info
        Bitmap bmp = bitmap;
        float rotationValue = Yodo1Community.getScreenshotRotation();
        if (rotationValue > 0.0f) {
            //create the matrix object
            Matrix matrix = new Matrix();
            //apply the rotation to the matrix
            matrix.preRotate(rotationValue);
            //create a new bitmap with rotating matrix
            bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bmp;
    }

    /**
     * Within the last 24 hours it picks the hour, minute or second string. For example, 5,400,000
     * ms ago is over an hour and prints 1 hour, while exactly 3,600,000 ms falls to the minute
     * branch as 60.
     */
    public static String formatTimeAgo(Context context, long time) {
        String fTime = "";
        long splan = System.currentTimeMillis() - time;
        if ((splan < 1000 * 60 * 60 * 24) && (splan >= 0)) {
            if (splan > (1000 * 60 * 60)) {
                String s = context.getString(UIUtils.getStringId(context, "drateno_community_before_hour"));
                fTime = String.format(s, splan / (1000 * 60 * 60));
            } else if (splan > (1000 * 60)) {
                String s = context.getString(UIUtils.getStringId(context, "drateno_community_before_minute"));
                fTime = String.format(s, splan / (1000 * 60));
            } else {
                fTime = context.getString(UIUtils.getStringId(context, "drateno_community_before_second"));
            }
        } else {
            // Future times and times 24 hours or older print as dates, with the year only when it
            // differs from the current year.
            Calendar c1 = Calendar.getInstance();
            int sysYear = c1.get(Calendar.YEAR);
            c1.setTime(new Date(time));
            int curYear = c1.get(Calendar.YEAR);
            Date date = new Date(time);
            if (sysYear == curYear) {
                fTime = DateFormatter.formatDate(date);
            } else {
                fTime = DateFormatter.formatDateYear(date);
            }
        }

        return fTime;
    }

    /**
     * Null counts as blank. The character class strips whitespace and also '|' characters, so a
     * string of only '|' is blank too.
     */
    public static boolean isBlank(String content) {
        boolean b = true;

        if (content != null) {
            String regEx = "[\\s|\\r|\\n]*";
            int len = content.replaceAll(regEx, "").length();
            if (0 >= len) {
                b = true;
            } else {
                b = false;
            }
        }
        return b;
    }
}
