/*
 * Collects a filtered logcat dump and uploads it when a config file on external storage turns
 * uploading on. uploadLog starts a background thread running sendLog, which reads the server URL
 * and end time from that file, dumps logcat, writes the dump to a timestamped file under the log
 * folder, then sends the same text through a log upload request and only logs the result.
 * Uploading is off when the config file is missing or unreadable, lacks a URL, or has an end time
 * that has passed.
 */
package com.drateno.common.manage;

import android.content.Context;
import android.os.Environment;

import com.drateno.common.request.LogUploadRequest;
import com.drateno.sdk.YoSDKBase;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class YoLogManage implements YoSDKBase {

    /**
     * 在后台线程上传日志
     */
    public static void uploadLog() {
        // A new thread per call keeps process and file I/O off the caller's thread.
        Thread uploadLogThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendLog();
            }
        });
        uploadLogThread.start();
    }

    /**
     * 上传指定日志信息
     */
    private static void sendLog() {
        String server_url = getUploadServerUrl();
        // Without a URL the method stops before reading logcat or writing any file.
        if (server_url == null || server_url.length() == 0) {
            Logger.debug("YoLogManage", "upload log off");
            return;
        }
        String logstr = readLogcat("ActivityManager:I dalvikvm:E");
        Context context = YoSDKManage.getInstance().getContext();
        // Package name with dots replaced by underscores plus the current millis; e.g. package a.b
        // at 1000 ms gives a_b_log_1000.txt.
        String logFileName = context.getPackageName().replace(".", "_") + "_log_" + System.currentTimeMillis() + ".txt";
        String path = Environment.getExternalStorageDirectory() + "/drateno/log/" + logFileName;
        // A failed save is only logged; the upload still goes ahead with the same text.
        saveLogToFile(context, path, logstr);
        LogUploadRequest uploadRequest = new LogUploadRequest();
        uploadRequest.uploadLog(server_url, logstr, new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                Logger.debug("YoLogManage", "upload log:" + responseObject.isSuccess());
            }
        });
    }

    /**
     * 返回当前需要上传日志时的服务器地址
     */
    private static String getUploadServerUrl() {
        String server_url = null;
        String log_conf_path = getLogFilePath();
        File file = new File(log_conf_path);
        String jsonStr = null;
        // With either the folder or the file missing, null is returned and uploading stays off.
        if (file.getParentFile().exists()
                && file.exists()) {
            FileInputStream in;
            try {
                in = new FileInputStream(file);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                // Only the first line is parsed, so the whole JSON object must sit on one line.
                jsonStr = br.readLine();
                if (jsonStr != null) {
                    JSONObject conf = new JSONObject(jsonStr);
                    // getString and getLong throw JSONException when a key is missing, which is
                    // caught below and gives null.
                    server_url = conf.getString("server_url");
                    final long endTime = conf.getLong("end_time");
                    // end_time is compared with currentTimeMillis, so it is in epoch milliseconds;
                    // an end at or before now disables uploading.
                    if (server_url == null
                            || server_url.length() <= 0
                            || endTime <= System.currentTimeMillis()) {
                        server_url = null;
                    }
                }
            } catch (IOException e) {
                Logger.error("YoLogManage", "checkUploadLog failed", e);
                server_url = null;
            } catch (JSONException e) {
                Logger.error("YoLogManage", "checkUploadLog failed", e);
                server_url = null;
            }
        }
        return server_url;
    }

    /**
     * 返回日志上传配置文件的路径
     */
    private static String getLogFilePath() {
        return Environment.getExternalStorageDirectory() + "/drateno/log" + "/config/" + "default.txt";
    }

    /**
     * 读取当前日志信息
     */
    public static String getLogInfo() {
        return readLogcat("ActivityManager:I dalvikvm:E");
    }

    /**
     * 读取配置的具体日志信息 如 ：ActivityManager:I dalvikvm:E
     */
    private static String readLogcat(String filter) {
        java.lang.Process mLogcatProc = null;
        BufferedReader reader = null;
        String newLine = "";
        try {
            // "-d" dumps the current buffer and exits rather than following it, and "-v time" adds
            // a timestamp to each line.
            mLogcatProc = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time", filter});
            reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
            String line = null;
            StringBuilder log = new StringBuilder();
            String separator = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                log.append(line);
                // Every line, the last included, ends with the system line separator.
                log.append(separator);
            }
            newLine = log.toString();
        } catch (IOException e) {
            Logger.error("YoLogManage", "readLogBuffer failed", e);
        }
        return newLine;
    }

    /**
     * 保存日志信息
     */
    private static void saveLogToFile(Context context, String logName, String logstr) {
        try {
            File file = new File(logName);
            if (!file.getParentFile().exists()) {
                // The result of mkdirs is not checked; if the folder can't be made, the write
                // below throws IOException, which is caught and logged.
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            // false opens the file for overwrite, not append.
            FileWriter fileWriter = new FileWriter(file, false);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(logstr);
            bufferedWriter.close();
            fileWriter.close();
        } catch (IOException e) {
            Logger.error("YoLogManage", "saveLog2Sdcard failed", e);
        }
    }

}
