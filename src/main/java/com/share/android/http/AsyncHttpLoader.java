/*
 * Runs one HTTP GET or POST per execute call on a shared background thread pool and hands the
 * outcome back on the main thread. execute submits a task that calls notifyStart and then
 * performRequest. performRequest calls sendRequest, which builds the URL with its query string,
 * the body, the headers and a fresh Apache client, and reads the whole response into memory. The
 * HttpResult is posted to a Handler bound to the main looper, so handleMessage and deliverResult
 * run on the main thread. There the listener gets onSuccess or onFailure and is then cleared by
 * reset, so the listener must be set before execute.
 */
package com.share.android.http;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.share.net.http.multipart.FilePart;
import com.share.resource.InMemoryResource;
import com.share.net.http.multipart.MultipartEntity;
import com.share.net.http.multipart.Part;
import com.share.net.http.multipart.StringPart;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

class AsyncHttpLoader implements Handler.Callback, HttpLoader {
	/**
	 * Shared by every loader instance and created on first use by getExecutor.
	 */
	private static ExecutorService executor;
	protected RequestListener listener;
	protected boolean finished;
	protected RequestHandle pendingRequest;
	/**
	 * While true, as it is by default, no TransferProgress is created and every progress update in
	 * sendRequest is skipped.
	 */
	protected boolean trackingDisabled = true;

	public AsyncHttpLoader(HttpManager httpManage) {
	}

	/**
	 * Lazily builds a pool of 2 core threads and at most 3 threads, where extra threads end after
	 * 5 idle seconds and up to 200 tasks can wait. Under standard ThreadPoolExecutor rules, a task
	 * that arrives when the queue is full and 3 threads are busy is rejected with an exception
	 * thrown from execute.
	 */
	private static ExecutorService getExecutor() {
		if (executor == null) {
			executor = new ThreadPoolExecutor(2, 3, 5, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(200));
		}
		return executor;
	}

	private Handler createHandler() {
		// Binding to the main looper makes handleMessage run on the main thread, whichever thread
		// posts the message.
		return new Handler(Looper.getMainLooper(), this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		Log.d("AsyncApacheLoader", "handleMessage");
		// Only what 0 is handled, which execute posts with an HttpResult as obj; every message is
		// still reported as handled by returning true.
		switch (msg.what) {
		case 0:
			HttpResult result = (HttpResult) msg.obj;
			deliverResult(result);
			break;
		}
		return true;
	}

	protected void notifyStart() {
		if (listener != null) {
			listener.onStart();
		}
	}

	/**
	 * Only the first element is sent, and any further request infos are ignored. A null array
	 * yields a null result. Elapsed time is measured only while logging is enabled.
	 */
	protected HttpResult performRequest(HttpRequestInfo... requestInfos) {
		HttpResult connResult = null;
		if (requestInfos != null) {
			HttpRequestInfo connInfo = requestInfos[0];
			HttpLog.logInfo("AsyncApacheLoader", "url: " + connInfo.getUrl()
					+ "\n" + " method: "
					+ (connInfo.isPost() ? "POST" : "GET") + "\n");
			if (HttpLog.isLogEnabled()) {
				long time = System.currentTimeMillis();
				connResult = sendRequest(connInfo);
				time = System.currentTimeMillis() - time;
				HttpLog.logInfo("AsyncApacheLoader", "time: " + time + "ms\n");
			} else {
				connResult = sendRequest(connInfo);
			}
		}
		return connResult;
	}

	/**
	 * Any exception while building, sending or reading is caught and turned into a TYPE_FAILURE
	 * result with status code 0 and no data. A response with any status code, such as 404, is
	 * still TYPE_SUCCESS and carries that code and its body.
	 */
	protected HttpResult sendRequest(HttpRequestInfo connInfo) {
		HttpResult result = null;
		TransferProgress progress = null;
		try {
			if (!trackingDisabled) {
				progress = new TransferProgress();
				progress.stage = TransferProgress.STAGE_OPEN;
			}
			URL url = connInfo.getUrl();
			String urlStr = url.toString();
			String queryString = buildQueryString(connInfo);
			if (queryString != null && urlStr != null) {
				if (urlStr.contains("?")) {
					urlStr = urlStr + "&";
				} else {
					urlStr = urlStr + "?";
				}
				urlStr = urlStr + queryString;
			}
			HttpRequestBase request = null;
			if (connInfo.isPost()) {
				request = new HttpPost(urlStr);
			} else {
				request = new HttpGet(urlStr);
			}
			HttpClient httpClient;
			// A new client and connection manager are built for each request.
			httpClient = createClient(connInfo);

			String methodName = connInfo.isPost() ? "POST" : "GET";
			HttpLog.logInfo("AsyncApacheLoader", "method = " + methodName);
			// setup connection parameters
			if (!trackingDisabled) {
				progress.stage = TransferProgress.STAGE_CONNECTING;
			}
			if (connInfo.isPost()) {
				HttpPost post = (HttpPost) request;
				HttpEntity postBody = buildEntity(connInfo);
				if (postBody != null) {
					if (!trackingDisabled) {
						progress.contentLength = (int) postBody
								.getContentLength();
					}
					post.setEntity(postBody);
				}
				// The Content-Type is stored in the request info's headers, not on the request, so
				// the header loop below applies it. That loop must therefore run after this step.
				if (connInfo.isMultipart()) {
					connInfo.putHeader("Content-Type",
							((MultipartEntity) postBody).getContentType()
									.getValue());
				} else {
					connInfo.putHeader("Content-Type",
							"application/x-www-form-urlencoded");
				}
			}

			HashMap<String, String> headers = connInfo.getHeaders();
			if (headers != null) {
				// setHeader replaces any header of the same name, so each key yields one header.
				Iterator<String> it = headers.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					String value = headers.get(key);
					request.setHeader(key, value);
				}
			}

			if (request != null && request.getURI() != null) {
				HttpLog.logInfo("AsyncApacheLoader", "Net Request="
						+ request.getURI().toString());
			}

			HttpResponse response = httpClient.execute(request);
			final int statusCode = response.getStatusLine().getStatusCode();
			HttpLog.logInfo("AsyncApacheLoader", "response code: " + statusCode);
			InputStream is = response.getEntity().getContent();
			if (!trackingDisabled) {
				progress.stage = TransferProgress.STAGE_READING;
				progress.available = is.available();
			}
			// The whole body is read in 1024-byte chunks into memory before the stream is closed.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int size = 0;
			byte[] buf = new byte[1024];
			while ((size = is.read(buf)) != -1) {
				bos.write(buf, 0, size);
				if (!trackingDisabled) {
					progress.bytesRead = bos.size();
				}
			}
			is.close();
			byte[] mResponseData = bos.toByteArray();
			HttpLog.logInfo("AsyncApacheLoader", "downloaded "
					+ mResponseData.length + " bytes.");
			bos.close();
			if (!trackingDisabled) {
				progress.stage = TransferProgress.STAGE_CLOSED;
			}
			// connection -> success
			result = new HttpResult(HttpResult.TYPE_SUCCESS);
			result.setStatusCode(statusCode);
			result.setData(mResponseData);
		} catch (Exception ex) {
			HttpLog.logError("AsyncApacheLoader", "connection failed:"
					+ ex.toString());
			if (!trackingDisabled) {
				progress.stage = TransferProgress.STAGE_CLOSED;
			}
			result = new HttpResult(HttpResult.TYPE_FAILURE);
		}
		return result;
	}

	/**
	 * Registers plain sockets for http on port 80 and the SSL factory for https on 443, using
	 * HTTP/1.1 and a UTF-8 content charset behind a thread-safe connection manager. If any of this
	 * throws, a default client is returned instead.
	 */
	private HttpClient createClient(HttpRequestInfo connInfo) {
		HttpClient httpClient;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			httpClient = new DefaultHttpClient(ccm, params);

		} catch (Exception e) {
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}

	/**
	 * Reports failure or success to the current listener and then clears it through reset, so each
	 * listener that is set receives at most one outcome.
	 */
	protected void deliverResult(HttpResult result) {
		if (listener != null) {
			if (result.getResultType() != HttpResult.TYPE_SUCCESS) {
				listener.onFailure();
			} else {
				listener.onSuccess(result.getStatusCode(), result.getData());
			}
		}
		finished = true;
		reset();
	}

	public void reset() {
		listener = null;
		pendingRequest = null;
	}

	@Override
	public void execute(final HttpRequestInfo connInfo) {
		ExecutorService executor = getExecutor();
		final Handler handler = createHandler();
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// notifyStart runs on the pool thread, not the main thread, before the request is
				// sent.
				notifyStart();
				HttpResult result = performRequest(connInfo);
				Message msg = handler.obtainMessage(0, result);
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void setRequestListener(RequestListener requestListener) {
		this.listener = requestListener;
	}

	/**
	 * Returns null when there are no post params. In multipart mode, byte[] values become file
	 * parts backed by an in-memory resource named f, and every other value becomes a string part
	 * from toString. Otherwise all values are form-encoded in UTF-8, so {a=1, b=x y} becomes
	 * a=1&b=x+y. Map order is kept in both modes.
	 */
	private HttpEntity buildEntity(HttpRequestInfo connInfo)
			throws UnsupportedEncodingException {
		LinkedHashMap<String, Object> params = connInfo.getPostParams();
		HttpEntity entity = null;
		if (params != null && params.size() > 0) {
			if (connInfo.isMultipart()) {
				Part[] parts = new Part[params.size()];
				Iterator<Map.Entry<String, Object>> it = params.entrySet()
						.iterator();
				int n = 0;
				while (it.hasNext()) {
					Map.Entry<String, Object> e = it.next();
					Object o = e.getValue();
					if (o instanceof byte[]) {
						parts[n] = new FilePart(e.getKey(), new InMemoryResource(
								"f", (byte[]) o));
					} else {
						parts[n] = new StringPart(e.getKey(), o.toString());
					}
					n++;
				}
				entity = new MultipartEntity(parts);
			} else {
				Iterator<String> it = params.keySet().iterator();
				List<NameValuePair> pair = new ArrayList<NameValuePair>();
				while (it.hasNext()) {
					String key = it.next();
					Object value = params.get(key);
					pair.add(new BasicNameValuePair(key, value.toString()));
				}
				String encoded = URLEncodedUtils.format(pair, "utf-8");
				entity = new StringEntity(encoded, "utf-8");
			}
		}
		return entity;
	}

	private String buildQueryString(HttpRequestInfo connInfo) {
		String queryString = null;
		queryString = encodeParams(connInfo.getQueryParams());
		return queryString;
	}

	/**
	 * Keys and values are appended URL encoded; a null value yields "key=".
	 */
	private static final String encodeParams(
			LinkedHashMap<String, String> paramMap) {
		// A null or empty map gives null, and sendRequest then appends no query. Example: {q=a b,
		// x=null} gives q=a%20b&x=.
		if (paramMap == null || paramMap.size() <= 0) {
			return null;
		}
		StringBuffer encodedParams = new StringBuffer();
		Iterator<Map.Entry<String, String>> it = paramMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			Object value = entry.getValue();
			if (encodedParams.length() > 0) {
				encodedParams.append('&');
			}
			encodedParams.append(Uri.encode(entry.getKey()));
			encodedParams.append('=');
			if (value != null) {
				encodedParams.append(Uri.encode(value.toString()));
			}
		}
		return encodedParams.toString();
	}

}
