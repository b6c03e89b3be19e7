/*
 * Keeps cached list pages and a few strings in shared preferences under one group,
 * DATA_CACHE_TYPE, with one key per kind. Saving serialises pagination.toJson() to text. Loading
 * parses the stored text into a fresh pagination object of the expected type and returns null when
 * the data is missing, empty or unparsable. A draft topic is stored as raw JSON, and clearing it
 * writes an empty string, which the loader treats as absent.
 */
package com.drateno.sdk.yoping.community2;

import android.app.Activity;
import android.content.Context;

import com.drateno.sdk.yoping.responseparse.GameListPagination;
import com.drateno.sdk.yoping.responseparse.ImagePagination;
import com.drateno.sdk.yoping.responseparse.Pagination;
import com.drateno.sdk.yoping.responseparse.TopicPagination;
import com.drateno.sdk.yoping.responseparse.UsersPagination;
import com.drateno.util.Logger;
import com.drateno.util.SharedPrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DataCacheManager {
	/**
	 * Preference group that every entry of this class shares.
	 */
	private static final String DATA_CACHE_TYPE = "rms_community_datacache_type";

	private static final String DATACACHE_NAME_TOPIC = "rms_community_datacache_name_topic";
	private static final String DATACACHE_NAME_TOPIC_OWN = "rms_community_datacache_name_topic_own";
	private static final String DATACACHE_NAME_LIKER = "rms_community_datacache_name_liker";
	private static final String DATACACHE_NAME_IMAGE = "rms_community_datacache_name_image";
	private static final String DATACACHE_NAME_USERS = "rms_community_datacache_name_users";

	private static final String DATACACHE_NAME_POPULAR_USERS = "rms_community_datacache_name_popular_users";

	private static final String DATACACHE_NAME_USER_IMAGE = "rms_community_datacache_name_user_image";

	private static final String DATACACHE_NAME_INSTALLATIONS = "rms_community_datacache_name_installations";

	/*
	 * topic
	 */
	public static void saveTopicCache(Context context, Pagination pagination) {
		saveCache(context, DATACACHE_NAME_TOPIC, pagination);
	}

    public static void saveLikerCache(Context context, Pagination pagination) {
        saveCache(context, DATACACHE_NAME_LIKER, pagination);
    }

	public static void saveOwnTopicCache(Context context, Pagination pagination) {
		saveCache(context, DATACACHE_NAME_TOPIC_OWN, pagination);
	}

	/**
	 * Returns null when nothing is cached. The cast holds because loadCache returns either null or
	 * the object passed in.
	 */
	public static TopicPagination loadTopicCache(Context context) {
		Pagination pagination = loadCache(context, DATACACHE_NAME_TOPIC,
				new TopicPagination());
		return (TopicPagination) pagination;
	}

	/*
	 * image
	 */
	public static void saveImageCache(Context context, Pagination pagination) {
		saveCache(context, DATACACHE_NAME_IMAGE, pagination);
	}

	public static ImagePagination loadImageCache(Context context) {
		Pagination pagination = loadCache(context, DATACACHE_NAME_IMAGE,
				new ImagePagination());
		return (ImagePagination) pagination;
	}

	// activity data is not cached
	public static GameListPagination loadActivityCache(Activity mActivity) {
		return null;
	}

	/*
	 * users
	 */
	public static void saveUsersCache(Context context, Pagination pagination) {
		saveCache(context, DATACACHE_NAME_USERS, pagination);
	}

	/*
	 * user image
	 */
	public static void saveUserImageCache(Context context,
			Pagination pagination) {
		saveCache(context, DATACACHE_NAME_USER_IMAGE, pagination);
	}

	/*
	 * popular users
	 */
	public static void savePopularUsersCache(Context context,
			Pagination pagination) {
		saveCache(context, DATACACHE_NAME_POPULAR_USERS, pagination);
	}

	/**
	 * Reads the same key that saveUsersCache writes.
	 */
	public static UsersPagination getCachedUsers(Context context) {
		return (UsersPagination) loadCache(context, DATACACHE_NAME_USERS, new UsersPagination());
	}

	public static UsersPagination loadPopularUsersCache(Context context) {
		Pagination pagination = loadCache(context, DATACACHE_NAME_POPULAR_USERS,
				new UsersPagination());
		return (UsersPagination) pagination;
	}

	/**
	 * load installations
	 */
	public static String loadInstallations(Context context) {
		// Returns null when no list has been saved yet.
		return SharedPrefsHelper.getStringWithDefault(context, DATA_CACHE_TYPE,
				DATACACHE_NAME_INSTALLATIONS, null);
	}

	/**
	 * Fills the given object rather than creating one. Stored text that is empty or missing
	 * returns null, and malformed JSON is logged and also returns null.
	 */
	private static Pagination loadCache(Context context, String type,
			Pagination pagination) {
		try {
			String data = SharedPrefsHelper.getStringWithDefault(context,
					DATA_CACHE_TYPE, type, null);
			if (data != null && data.length() > 0) {
				JSONObject jsonObj = new JSONObject(data);
				pagination.parse(jsonObj);
				return pagination;
			}
		} catch (JSONException e) {
			Logger.error("YpDataCacheManage", "loadCacheData failed", e);
		}
		return null;
	}

	private static void saveCache(Context context, String type,
			Pagination pagination) {
		// A null pagination writes nothing, so the earlier cached value stays.
		if (pagination != null) {
			SharedPrefsHelper.putString(context, DATA_CACHE_TYPE, type,
					pagination.toJson().toString());
		}
	}

	/**
	 * save installations locally
	 */
	public static void saveInstallations(Context context,
			String installationsList) {
		// A null list is ignored, so the earlier value stays.
		if (installationsList != null) {
			SharedPrefsHelper.putString(context, DATA_CACHE_TYPE,
					DATACACHE_NAME_INSTALLATIONS, installationsList);
		}
	}

	/*
	 * topic saved into local
	 */
	public static void savePublishTopic(Context context, JSONObject obj) {
		// Uses one fixed key, shared with clearPublishTopic and loadPublishTopic.
		if (obj != null) {
			SharedPrefsHelper.putString(context, DATA_CACHE_TYPE,
					"rms_community_datacache_name_publish_topic", obj.toString());
		}
	}

	/**
	 * Overwrites the draft with an empty string instead of removing the key; loadPublishTopic
	 * reads that as no draft.
	 */
	public static void clearPublishTopic(Context context) {
		SharedPrefsHelper.putString(context, DATA_CACHE_TYPE,
				"rms_community_datacache_name_publish_topic", "");
	}

	/**
	 * Returns null for a missing, empty or malformed draft.
	 */
	public static JSONObject loadPublishTopic(Context context) {
		String data = SharedPrefsHelper.getStringWithDefault(context,
				DATA_CACHE_TYPE, "rms_community_datacache_name_publish_topic", null);
		try {
			if (data != null && data.length() > 0) {
				return new JSONObject(data);
			}
		} catch (JSONException e) {
            Logger.error("YpDataCacheManage", "loadPublishTopicData failed", e);
		}
		return null;
	}
}
