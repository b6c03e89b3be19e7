/*
 * Appends a path to ApiConfig's current base URL for requests.
 */
package com.drateno.sdk;

public class UrlBuilder {

	public static String buildUrl(String path) {
		return ApiConfig.getBaseUrl() + path;
	}
}
