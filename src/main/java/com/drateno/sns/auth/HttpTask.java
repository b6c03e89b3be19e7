/*
 * Fetches a URL on a background thread with AsyncTask and hands the response body to a
 * FetchCallback on the main thread. start stores the callback and calls execute, which runs
 * doInBackground. There, sendRequest issues the request through HttpUtils and readStream turns the
 * entity into a string. onPostExecute then calls onSuccess with the body, or onFailure when it is
 * null, and onCancelled calls onFailure instead.
 */
package com.drateno.sns.auth;

import android.content.Context;
import android.os.AsyncTask;

import com.qihoo.gamecenter.sdk.buildin.utils.HttpUtils;
import com.drateno.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

public class HttpTask extends AsyncTask<String, Void, String> {
    private ArrayList<NameValuePair> postParams;
    private boolean usePost;
    private Context context;
    /**
     * Set by start and cleared to null once onSuccess or onFailure has run, which is what stops a
     * second callback from firing.
     */
    private FetchCallback listener;

    public HttpTask(Context threadContext) {
        context = threadContext;
    }

    /**
     * Call at most once per instance, because AsyncTask throws IllegalStateException on a second
     * execute, so each new fetch needs a new HttpTask.
     */
    public void start(FetchCallback listener, String url) {
        this.listener = listener;
        usePost = false;
        execute(url);
    }

    @Override
    protected String doInBackground(String... uris) {
        String body = null;
        // A task cancelled before it runs skips the request, and onCancelled reports the failure.
        if (isCancelled()) {
            return null;
        }
        // Any network or parse failure is logged and yields null, which reaches onFailure.
        try {
            HttpResponse response = sendRequest(context, uris[0]);
            // An empty body yields "" from readStream and so reaches onSuccess, while a missing
            // response, entity or stream leaves body null.
            if (response != null && !isCancelled()) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream stream = entity.getContent();
                    if (stream != null) {
                        body = readStream(stream);
                    }
                }
            }
        } catch (SSLHandshakeException e) {
            Logger.error("SdkHttpTask", "doInBackground failed", e);
        } catch (UnsupportedEncodingException e) {
            Logger.error("SdkHttpTask", "doInBackground failed", e);
        } catch (ClientProtocolException e) {
            Logger.error("SdkHttpTask", "doInBackground failed", e);
        } catch (IOException e) {
            Logger.error("SdkHttpTask", "doInBackground failed", e);
        }
        return body;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (listener != null) {
            listener.onFailure();
            listener = null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A cancelled task reports through onCancelled instead, so this check keeps it from also
        // reporting a result here.
        if (listener != null && !isCancelled()) {
            if (result == null) {
                listener.onFailure();
            } else {
                listener.onSuccess(result);
            }
            listener = null;
        }
    }

    private HttpResponse sendRequest(Context context, String uri) throws SSLHandshakeException, ClientProtocolException,
            IOException {
        // usePost picks HttpUtils.post with postParams, but start clears it, so tasks begun
        // through start send a GET.
        if (usePost) {
            return HttpUtils.post(context, uri, postParams);
        } else {
            return HttpUtils.get(context, uri);
        }
    }

    /**
     * Line breaks are dropped, so a body of "a\nb" becomes "ab"; the platform default charset is
     * used. A read error returns null.
     */
    private static String readStream(InputStream is) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Logger.error("SdkHttpTask", "convertStreamToString failed", e);
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Logger.error("SdkHttpTask", "convertStreamToString failed", e);
            }
        }
        return sb.toString();
    }
}
