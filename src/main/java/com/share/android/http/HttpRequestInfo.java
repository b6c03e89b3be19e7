/*
 * Mutable description of one request: the URL, query params, post params and headers that
 * AsyncHttpLoader reads when it builds the request. Whether the request is a POST and whether its
 * body is multipart are derived from the post params rather than stored, so adding a param can
 * change both. Each map is created on its first put, and the setters replace a map whole.
 */
package com.share.android.http;

import com.drateno.util.Logger;
import com.drateno.sdk.Yodo1RequestListener;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class HttpRequestInfo {

	private URL url;
	private Yodo1RequestListener listener;

	private String charset = "utf-8";
	private String method = "GET";
	private LinkedHashMap<String, Object> postParams;
	private LinkedHashMap<String, String> queryParams;
	private HashMap<String, String> headers;

	private boolean followRedirects = true;
	private int timeout = 15 * 1000;

	private boolean trusted;
	private byte[] certificate;

	private boolean postFormData;

	/**
	 * A malformed URL is logged and leaves url null; a request sent with it ends in a failure
	 * result.
	 */
	public HttpRequestInfo(String url) {
		initDefaults();
		try {
			this.url = new URL(url);
		} catch (Exception e) {
			Logger.error("HttpRequestInfo", "HttpRequestInfo failed", e);
		}
	}

	/**
	 * True when form-data was requested or when any post value is a byte[]; the byte[] case needs
	 * no flag.
	 */
	public boolean isMultipart() {
		return postFormData || hasBinaryParam();
	}

	private boolean hasBinaryParam() {
		if (postParams != null) {
			Iterator<Object> iter = postParams.values().iterator();
			while (iter.hasNext()) {
				Object o = iter.next();
				if (o instanceof byte[]) {
					return true;
				}
			}
		}
		return false;
	}

	public void setPostFormData(boolean isPostFormData) {
		this.postFormData = isPostFormData;
	}

	private void initDefaults() {
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(String url) {
		try {
			this.url = new URL(url);
			if ("https".equals(this.url.getProtocol())
					&& this.url.getPort() == -1) {
				String u = this.url.getProtocol() + "://" + this.url.getHost()
						+ ":" + 443;
				String path = this.url.getPath();
				if (path != null) {
					u += path;
				}

				String query = this.url.getQuery();
				if (query != null) {
					u += "?" + query;
				}
				this.url = new URL(u);
			}
		} catch (Exception e) {
			Logger.error("HttpRequestInfo", "setUrl failed", e);
		}
	}

	/**
	 * Any non-empty post params make this a POST even while method is GET.
	 */
	public boolean isPost() {
		return (postParams != null && postParams.size() > 0)
				|| method.equalsIgnoreCase("POST");
	}

	public LinkedHashMap<String, Object> getPostParams() {
		return postParams;
	}

	public void setPostParams(LinkedHashMap<String, Object> postParams) {
		this.postParams = postParams;
	}

	public void putPostParam(String name, Object value) {
		if (postParams == null) {
			postParams = new LinkedHashMap<String, Object>();
		}
		postParams.put(name, value);
	}

	public void putQueryParam(String name, String value) {
		if (queryParams == null) {
			queryParams = new LinkedHashMap<String, String>();
		}
		queryParams.put(name, value);
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Headers are kept in a HashMap, so a repeated name replaces the earlier value and insertion
	 * order is not kept.
	 */
	public void putHeader(String name, String value) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put(name, value);
	}

	public Yodo1RequestListener getListener() {
		return listener;
	}

	public void setListener(Yodo1RequestListener listener) {
		this.listener = listener;
	}

	public boolean isTrusted() {
		return trusted;
	}

	public void setCertificate(byte[] certificateData) {
		this.certificate = certificateData;
	}

	public LinkedHashMap<String, String> getQueryParams() {
		return queryParams;
	}

	public void setQueryParams(LinkedHashMap<String, String> queryParams) {
		this.queryParams = queryParams;
	}

}
