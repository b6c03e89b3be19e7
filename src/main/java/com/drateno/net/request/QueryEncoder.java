package com.drateno.net.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds a URL query string ("a=1&b=2") from a map, each key and value URL-encoded as UTF-8.
 */
public class QueryEncoder {
	public static String encode(Map<String, Object> params) {
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				// '&' goes only between pairs, and pairs follow the map's iteration order.
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(e.getKey(), "utf-8")).append('=');
				// A null value leaves the key with an empty value: {a=1, b=null} gives "a=1&b=".
				if (e.getValue() != null) {
					query.append(URLEncoder.encode(e.getValue().toString(), "utf-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return query.toString();
	}
}
