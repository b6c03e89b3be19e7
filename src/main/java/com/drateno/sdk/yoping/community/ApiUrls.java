/*
 * Collects the endpoint paths of the community API as string constants. Each constant is baseUrl
 * followed by a path, and baseUrl is not final, so the constants are computed once, when the class
 * initialises, from its initial value. Assigning baseUrl later leaves every constant unchanged.
 * buildUrl turns a path into a full address by putting the configured API base in front of it at
 * call time.
 */
package com.drateno.sdk.yoping.community;

import com.drateno.kryptanium.KryptaniumConfig;

public class ApiUrls {

	/**
	 * This is read only while the constants below are being initialised, which is when their
	 * prefix is fixed.
	 */
	public static String baseUrl = "";
	
	/**
	 * Reads the base on every call, so a changed configuration is picked up. No separator is
	 * inserted, so the result is well formed only if the base ends with '/'; for example,
	 * buildUrl(topicListUrl) appends "game/topic/list" directly to the base.
	 */
	public static String buildUrl(String path) {
		return KryptaniumConfig.getApiBaseUrl() + path;
	}

	// game
	public static final String baseInfoUrl = baseUrl + "game/general/baseinfo";
	public static final String userStatisticsUrl = baseUrl + "game/statistics/user";
	public static final String topicListUrl = baseUrl + "game/topic/list";
	public static final String topicCreateUrl = baseUrl + "game/topic/create";
	public static final String topicDeleteUrl = baseUrl + "game/topic/delete";
	public static final String imageDeleteUrl = baseUrl + "game/image/delete";
	public static final String topicSearchUrl = baseUrl + "game/topic/search";
	
	/**
	 * Topic reply endpoints carry no "game/" prefix.
	 */
	public static final String topicReplyListUrl = baseUrl + "topic/reply/list";
	public static final String topicReplyCreateUrl = baseUrl + "topic/reply/create";
	public static final String topicReplyDeleteUrl = baseUrl + "topic/reply/delete";
	public static final String topicReplyLikeUrl = baseUrl + "topic/reply/like";

	public static final String imageReplyLikeUrl = baseUrl + "image/reply/like";
		
	public static final String topicLikeUrl = baseUrl + "game/topic/like";

	public static final String mainPageContentUrl = baseUrl + "game/mainpage/content";

	public static final String storeContentUrl = baseUrl + "game/store/content";
	
	@Deprecated
	public static final String generalConfigUrl = baseUrl + "game/general/config";	
	
	public static final String imageListUrl = baseUrl + "game/image/list";
	public static final String imageCreateUrl = baseUrl + "game/image/create";
	public static final String imageLikeUrl = baseUrl + "game/image/like";	
	
	/**
	 * Image reply endpoints mirror the topic reply group under "image/reply/".
	 */
	public static final String imageReplyListUrl = baseUrl + "image/reply/list";
	public static final String imageReplyCreateUrl = baseUrl + "image/reply/create";
	public static final String imageReplyDeleteUrl = baseUrl + "image/reply/delete";

	public static final String gameUserListUrl = baseUrl + "game/user/list";
	
	/**
	 * Account endpoints share the "user/account/" prefix.
	 */
	public static final String userAccountListUrl = baseUrl + "user/account/list";
	
	public static final String registerUrl = baseUrl + "user/account/register";
	public static final String loginUrl = baseUrl + "user/account/login";
	
	public static final String updateAccountUrl = baseUrl + "user/account/update";
	public static final String resetPasswordUrl = baseUrl + "user/account/resetpwd";
	public static final String bindEmailUrl = baseUrl + "user/account/bind_email";
	public static final String modifyProfileUrl = baseUrl + "user/account/modifyprofile";

	public static final String unbindSnsUrl = baseUrl + "user/account/unbind_sns";
	public static final String bindSnsUrl = baseUrl + "user/account/bind_sns";
	public static final String forgetPasswordUrl = baseUrl + "user/account/forgetpwd";
	
	/**
	 * Holds the same path as gameUserListUrl, so both names resolve to one endpoint.
	 */
	public static final String gameUserListAliasUrl = baseUrl + "game/user/list";
	// game/user/popularlist
	public static final String popularUsersUrl = baseUrl + "game/user/popularlist";
	
	public static final String accountProfileUrl = baseUrl + "user/account/profile";

	// user/topicfollow/list	
	public static final String followedTopicsUrl = baseUrl + "user/topicfollow/list";
	// user/topic/replylist
	public static final String userReplyListUrl = baseUrl + "user/topic/replylist";
	// user/image/list
	public static final String userImageListUrl = baseUrl + "user/image/list";
	// user/liker/list
	public static final String userLikerListUrl = baseUrl + "user/liker/list";
	// user/game/list
	public static final String userGameListUrl = baseUrl + "user/game/list";
	
	// user/account/login_by_sns
	public static final String loginBySnsUrl = baseUrl + "user/account/login_by_sns";

	// message/report/create
	public static final String reportCreateUrl = baseUrl + "message/report/create";
	// query/state/messages
	public static final String queryMessagesStateUrl = baseUrl + "query/state/messages";
	// user/account/register_by_sns
	public static final String registerBySnsUrl = baseUrl + "user/account/register_by_sns";
	
	// user/account/privacypolicy
	public static final String privacyPolicyUrl = baseUrl + "user/account/privacypolicy";
	// user/account/terms
	public static final String termsUrl = baseUrl + "user/account/terms";
	
	/**
	 * Endpoint for uploading startup data for the game.
	 */
	public static final String startupUploadUrl = baseUrl + "game/startup/upload";
	@Deprecated
	public static final String pushTokenUploadUrl = baseUrl + "game/push_token/upload";
	
	// msgbox	
	// game/msgbox/latest
	public static final String msgboxLatestUrl = baseUrl + "game/msgbox/latest";
	// game/msgbox/list
	public static final String msgboxListUrl = baseUrl + "game/msgbox/list";
	// game/rewards/request
	public static final String rewardsRequestUrl = baseUrl + "game/rewards/request";
	// game/msgbox/read
	public static final String msgboxReadUrl = baseUrl + "game/msgbox/read";
	// game/msgbox/delete
	public static final String msgboxDeleteUrl = baseUrl + "game/msgbox/delete";
	
	// game/msgbox/empty
	public static final String msgboxEmptyUrl = baseUrl + "game/msgbox/empty";
}
