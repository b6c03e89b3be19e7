/*
 * Builds and sends the community service's HTTP requests. Each public method fills an
 * insertion-ordered map (or, in one case, individual query parameters) with the caller's values
 * plus fixed fields such as platform and the cached language tag. It then wraps that in a
 * ParseRequest aimed at an ApiUrls endpoint and attaches a fresh YopingResponseParser, a numeric
 * code and the caller's listener through configure. Read calls carry their fields in the query
 * string, while write, account and message-box calls post them, some flagged as form data. Every
 * method ends by passing the request to the inherited sendWithAuth, so results reach the caller
 * only through the listener. The single shared instance holds the language tag computed once in
 * its constructor, and destroy drops it so the next getInstance builds and registers a fresh one.
 */
package com.drateno.sdk.yoping.community;

import com.share.date.SignUtil;
import com.drateno.common.manage.DestroyableManage;
import com.drateno.kryptanium.BuildTypeResolver;
import com.drateno.request.ParseRequest;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.ResponseParser;
import com.drateno.sdk.yoping.responseparse.YopingResponseParser;
import com.drateno.sdk.yoping.tools.ByteSignUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Extends GameRequestParams for sendWithAuth and registers itself with YoSDKManage in the
 * constructor as a DestroyableManage. destroy only clears the static reference, so a caller still
 * holding the old object can keep sending requests with its old language tag.
 */
public class CommunityApi extends GameRequestParams implements DestroyableManage {
	/**
	 * Holds the single shared object; null before the first getInstance call and again after
	 * destroy.
	 */
	private static CommunityApi instance;
	/**
	 * Sent as the language field by most calls. It is computed once in the constructor, so a later
	 * device locale change is picked up only after destroy and a new getInstance.
	 */
	private String language;

	/**
	 * Returns the cached object, building it on first use or after destroy. Building it also
	 * registers with YoSDKManage, so each rebuild registers again under the same class-name key.
	 */
	public static CommunityApi getInstance() {
		if (instance == null) {
			instance = new CommunityApi();
		}
		return instance;
	}

	private CommunityApi() {
		YoSDKManage.getInstance().addManage(CommunityApi.class.getName(),
				this);
		// Locale.getLanguage() gives a lower-case ISO code such as "en" or "zh". Only "zh" is
		// rewritten, so every Chinese locale, whatever its region, is sent as zh-Hans, while
		// others go out unchanged, e.g. "ja" stays "ja".
		language = java.util.Locale.getDefault().getLanguage();
		if (language.equals(Locale.CHINESE.getLanguage())) {
			language = "zh-Hans";
		}
	}

	@Override
	public void destroy() {
		// Only drops the static reference; the entry added to YoSDKManage and any object a caller
		// kept are left as they are, and the next getInstance repeats the whole construction.
		instance = null;
	}

	public final void getUserStatistics(final String appKey,
			final String thirdpartyAppkey,
			final Yodo1RequestListener requestListener) {
		// A LinkedHashMap keeps insertion order, so whatever iterates these maps sees fields in
		// the order they were put; putting a key twice keeps its first position but holds the
		// later value.
		LinkedHashMap<String, String> paramData = new LinkedHashMap<String, String>();
		paramData.put("thirdparty_app_key", thirdpartyAppkey);
		// Concatenating with "" turns a null appKey into the literal text "null", whereas the null
		// thirdpartyAppkey above is stored as null itself and left to ParseRequest.
		paramData.put("app_key", appKey + "");
		paramData.put("sdk_versioncode", BuildTypeResolver.getSdkVersion() + "");

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.userStatisticsUrl));
		request.setQueryParams(paramData);
		// A new parser is built for each request, so no parse state is shared between calls.
		ResponseParser parser = new YopingResponseParser();
		// The first argument is the code this request is tagged with; 80105 is used by no other
		// method in this class.
		request.configure(80105, parser, requestListener);
		// Every method here ends by handing the fully configured request to the inherited
		// sendWithAuth; nothing is returned, so the outcome arrives only through requestListener.
		sendWithAuth(request);
	}

	public final void getChannelTopics(final int gameId,
			final String channelId, final String imageSizeType,
			final int pageIndex, final int pageSize, final long timeStamp,
			final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, String> paramData = new LinkedHashMap<String, String>();
		paramData.put("game_id", gameId + "");
		paramData.put("pagesize", pageSize + "");
		// Both sort fields are fixed to "0" here instead of taken from the caller, unlike the
		// other paged list calls.
		paramData.put("sorttype", "0");
		paramData.put("sortby", "0");
		paramData.put("pageindex", pageIndex + "");
		// Numbers go out as decimal text, e.g. pageIndex 2 becomes "2" and a long timeStamp keeps
		// all its digits.
		paramData.put("time", timeStamp + "");
		paramData.put("platform", "android");
		paramData.put("channel_id", channelId);
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.topicListUrl));
		request.setQueryParams(paramData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(80101, parser, requestListener);
		sendWithAuth(request);
	}

	public final void getTopicReplies(final int gameId,
			final long topic_id, String imageSize, final int pageIndex,
			final int pageSize, final int sortBy, final int sortType,
			final long timeStamp, final Yodo1RequestListener requestListener) {
		// Paged reply list for one topic; the long topic_id goes out as its decimal text, e.g.
		// 123456789012 becomes "123456789012", and imageSize is sent unchanged as sizetype.
		LinkedHashMap<String, String> paramData = new LinkedHashMap<String, String>();
		paramData.put("game_id", gameId + "");
		paramData.put("time", timeStamp + "");
		paramData.put("topic_id", topic_id + "");
		paramData.put("sizetype", imageSize);
		paramData.put("pageindex", pageIndex + "");
		paramData.put("pagesize", pageSize + "");
		paramData.put("sortby", sortBy + "");
		paramData.put("sorttype", sortType + "");
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.topicReplyListUrl));
		request.setQueryParams(paramData);
		ResponseParser parser = new YopingResponseParser();
		// The picture-reply list below sends the same fields in the same order, with pic_id in
		// place of topic_id, yet uses 90401 instead of 80111.
		request.configure(80111, parser, requestListener);
		sendWithAuth(request);
	}

	public final void getPictureReplies(final int gameId, final long pic_id,
			String imageSize, final int pageIndex, final int pageSize,
			final int sortBy, final int sortType, final long timeStamp,
			final Yodo1RequestListener requestListener) {
		// Mirrors getTopicReplies for a picture, sending to imageReplyListUrl.
		LinkedHashMap<String, String> paramData = new LinkedHashMap<>();
		paramData.put("game_id", gameId + "");
		paramData.put("time", timeStamp + "");
		paramData.put("pic_id", pic_id + "");
		paramData.put("sizetype", imageSize);
		paramData.put("pageindex", pageIndex + "");
		paramData.put("pagesize", pageSize + "");
		paramData.put("sortby", sortBy + "");
		paramData.put("sorttype", sortType + "");
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.imageReplyListUrl));
		request.setQueryParams(paramData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(90401, parser, requestListener);
		sendWithAuth(request);
	}

	public final void getGamePictures(final int gameId, String imageSize,
			final int pageIndex, final int pageSize, final int sortBy,
			final int sortType, final long timeStamp,
			final Yodo1RequestListener requestListener) {
		// Lists a game's pictures; unlike the other paged list calls it adds no language field.
		LinkedHashMap<String, String> paramData = new LinkedHashMap<String, String>();
		paramData.put("time", timeStamp + "");
		paramData.put("pageindex", pageIndex + "");
		paramData.put("pagesize", pageSize + "");
		paramData.put("game_id", gameId + "");
		paramData.put("sizetype", imageSize);
		paramData.put("sortby", sortBy + "");
		paramData.put("sorttype", sortType + "");

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.imageListUrl));
		request.setQueryParams(paramData);
		ResponseParser parser = new YopingResponseParser();
		// 80201 is shared with getUserPictures, so the code alone does not tell these two requests
		// apart.
		request.configure(80201, parser, requestListener);
		sendWithAuth(request);
	}

	public final void getGameUsers(final int gameId, final int pageIndex,
			final int pageSize, final int sortBy, final int sortType,
			final long timeStamp, final Yodo1RequestListener requestListener) {
		// Paged user list for a game with caller-chosen sort; its code 80301 is also used by
		// getPopularUsers and getUserLikers.
		LinkedHashMap<String, String> paramData = new LinkedHashMap<String, String>();
		paramData.put("time", timeStamp + "");
		paramData.put("game_id", gameId + "");
		paramData.put("pageindex", pageIndex + "");
		paramData.put("pagesize", pageSize + "");
		paramData.put("sortby", sortBy + "");
		paramData.put("sorttype", sortType + "");
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.gameUserListAliasUrl));
		request.setQueryParams(paramData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(80301, parser, requestListener);
		sendWithAuth(request);
	}

	public final void getUserPictures(final int gameId, final String user_id,
			final int pageIndex, final int pageSize, final int sortBy,
			final int sortType, final long timeStamp,
			final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, String> paramData = new LinkedHashMap<String, String>();
		paramData.put("time", timeStamp + "");
		paramData.put("game_id", gameId + "");
		// user_id + "" leaves a string unchanged but turns null into the text "null", so a user_id
		// field is always present.
		paramData.put("user_id", user_id + "");
		paramData.put("pageindex", pageIndex + "");
		paramData.put("pagesize", pageSize + "");
		paramData.put("sortby", sortBy + "");
		paramData.put("sorttype", sortType + "");
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.userImageListUrl));
		request.setQueryParams(paramData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(80201, parser, requestListener);
		sendWithAuth(request);
	}

	public final void getPopularUsers(final int gameId,
			final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, String> paramData = new LinkedHashMap<String, String>();
		// Sends only game_id and language, with no paging or sort fields.
		paramData.put("game_id", gameId + "");
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.popularUsersUrl));
		request.setQueryParams(paramData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(80301, parser, requestListener);
		sendWithAuth(request);
	}

	public final void getUserProfile(final int gameId,
			final String userId, final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, String> paramData = new LinkedHashMap<String, String>();
		// "" + userId likewise sends the text "null" when userId is null.
		paramData.put("user_id", "" + userId);
		paramData.put("game_id", gameId + "");
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.accountProfileUrl));
		request.setQueryParams(paramData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(80307, parser, requestListener);
		sendWithAuth(request);
	}

	public final void uploadPicture(byte[] picData, String content,
			final int gameId, String userToken,
			final Yodo1RequestListener requestListener) {
		// The map is typed Object so a byte array can sit beside the string fields; game_id is
		// stored as text here but as an Integer in createTopic.
		LinkedHashMap<String, Object> paramData = new LinkedHashMap<String, Object>();
		paramData.put("game_id", gameId + "");
		paramData.put("user_token", userToken);
		paramData.put("platform", "android");
		paramData.put("content", content);
		// A single picture goes under images0, the same key createTopic uses for the first image
		// of its list.
		paramData.put("images0", picData);
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.imageCreateUrl));
		// Form-data mode is set in each method that carries byte arrays, and also in
		// createPictureReply, claimReward and markMessagesRead.
		request.setPostFormData(true);
		request.setPostParams(paramData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(80202, parser, requestListener);
		sendWithAuth(request);
	}

	public final void createTopic(String content,ArrayList<byte[]> imgData, final int gameId,
			String userToken,
			final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, Object> paramData = new LinkedHashMap<String, Object>();
		// game_id is stored as an Integer here, not as text.
		paramData.put("game_id", gameId);
		paramData.put("content", content);
		// Images take numbered keys in list order, so three byte arrays yield images0, images1 and
		// images2; a null or empty list adds no image fields, and the map is new per call so
		// numbering always restarts at 0.
		if (imgData != null) {
			for (int i = 0, len = imgData.size(); i < len; i++) {
				paramData.put("images"+i, imgData.get(i));
			}
		}
		// Because the images are put before user_token, they sit between content and user_token in
		// insertion order.
		paramData.put("user_token", userToken);
		paramData.put("platform", "android");
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.topicCreateUrl));
		request.setPostFormData(true);
		request.setPostParams(paramData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80102, parser, requestListener);
		sendWithAuth(request);
	}

	public final void createTopicReply(final int gameId, String content,ArrayList<byte[]> imgData,
			long topic_id, String user_token,
			final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, Object> paramData = new LinkedHashMap<>();
		// topic_id goes in as a Long and game_id as an Integer rather than as text.
		paramData.put("game_id", gameId);
		paramData.put("content", content);
		paramData.put("topic_id", topic_id);
		paramData.put("platform", "android");
		paramData.put("user_token", user_token);
		paramData.put("language", language);
		// Uses the same numbered image keys as createTopic, but here the images are added last,
		// after language.
		if (imgData != null) {
			for (int i = 0, len = imgData.size(); i < len; i++) {
				paramData.put("images"+i, imgData.get(i));
			}
		}
		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.topicReplyCreateUrl));
		request.setPostFormData(true);
		request.setPostParams(paramData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80112, parser, requestListener);
		sendWithAuth(request);
	}

	// 评论帖子图片
	public final void createPictureReply(final int gameId, String content,
			final long pic_id, final String userToken,
			final Yodo1RequestListener requestListener) {
		// Posts a text-only reply to a picture: no image fields are added, though form-data mode
		// is set below as in the image-carrying calls; pic_id is stored as a Long.
		LinkedHashMap<String, Object> paramData = new LinkedHashMap<>();
		paramData.put("game_id", gameId);
		paramData.put("content", content);
		paramData.put("pic_id", pic_id);
		paramData.put("platform", "android");
		paramData.put("user_token", userToken);
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.imageReplyCreateUrl));
		request.setPostFormData(true);
		request.setPostParams(paramData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(90112, parser, requestListener);
		sendWithAuth(request);
	}

	public final void submitReport(final int gameId, int type_id, int type,
			String user_token, final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, Object> paramData = new LinkedHashMap<String, Object>();
		paramData.put("game_id", gameId + "");
		// The content field is a fixed text rather than caller input; type_id and type are stored
		// as Integers while game_id is text.
		paramData.put("content", "from community android sdk");
		paramData.put("type_id", type_id);
		paramData.put("type", type);
		paramData.put("user_token", user_token);
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.reportCreateUrl));
		request.setPostParams(paramData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80401, parser, requestListener);
		sendWithAuth(request);
	}

	public final void queryMessagesState(final String game_id, final String time,
			final String user_token, final Yodo1RequestListener requestListener) {
		// Fields are added one at a time through putQueryParam instead of a prepared map, and
		// every value, including game_id and time, arrives from the caller already as a string.
		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.queryMessagesStateUrl));
		request.putQueryParam("game_id", game_id);
		request.putQueryParam("time", time);
		request.putQueryParam("user_token", user_token);
		request.putQueryParam("language", language);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80402, parser, requestListener);

		sendWithAuth(request);
	}

	// 点赞评论帖子
	public final void voteTopicReply(final int gameId, final int reply_id,
			final long topic_id, final int action, final String user_token,
			final Yodo1RequestListener requestListener) {
		// Posts a like action on a topic reply; action is passed through unchecked as an Integer,
		// with no range check here.
		LinkedHashMap<String, Object> paramData = new LinkedHashMap<>();
		paramData.put("game_id", gameId);
		paramData.put("reply_id", reply_id);
		paramData.put("topic_id", topic_id);
		paramData.put("action", action);
		paramData.put("user_token", user_token);
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.topicReplyLikeUrl));
		request.setPostParams(paramData);

		ResponseParser parser = new YopingResponseParser();
		// 80114 is shared with votePictureReply.
		request.configure(80114, parser, requestListener);
		sendWithAuth(request);
	}

	/**
	 * 点赞评论图片
	 * 
	 * @param gameId
	 * @param pic_reply_id
	 *            评论id
	 * @param pic_id
	 *            图片id
	 * @param action
	 * @param user_token
	 * @param requestListener
	 */
	public final void votePictureReply(final int gameId, final int pic_reply_id,
			final long pic_id, final int action, final String user_token,
			final Yodo1RequestListener requestListener) {
		// Same shape as voteTopicReply with pic_reply_id and pic_id in place of reply_id and
		// topic_id, sent to imageReplyLikeUrl.
		LinkedHashMap<String, Object> paramData = new LinkedHashMap<>();
		paramData.put("game_id", gameId);
		paramData.put("pic_reply_id", pic_reply_id);
		paramData.put("pic_id", pic_id);
		paramData.put("action", action);
		paramData.put("user_token", user_token);
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.imageReplyLikeUrl));
		request.setPostParams(paramData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80114, parser, requestListener);
		sendWithAuth(request);
	}

	// 点赞帖子
	public final void voteTopic(final int gameId, String topic_id, final int action,
			String user_token, final Yodo1RequestListener requestListener) {
		// topic_id arrives as a String here, while voteTopicReply and deleteTopic take numeric
		// topic ids; game_id is stored as text but action as an Integer.
		LinkedHashMap<String, Object> paramData = new LinkedHashMap<String, Object>();
		paramData.put("game_id", gameId + "");
		paramData.put("topic_id", topic_id);
		paramData.put("action", action);
		paramData.put("user_token", user_token);
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.topicLikeUrl));
		request.setPostParams(paramData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80115, parser, requestListener);
		sendWithAuth(request);
	}

	// 点赞图片
	public final void votePicture(final int gameId, final int pic_id,
			final int action, final String user_token,
			final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, Object> paramData = new LinkedHashMap<>();
		// pic_id is put first, before game_id, and comes from an int parameter, whereas the
		// picture-reply calls take a long pic_id.
		paramData.put("pic_id", pic_id);
		paramData.put("game_id", gameId);
		paramData.put("action", action);
		paramData.put("user_token", user_token);
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.imageLikeUrl));
		request.setPostParams(paramData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80203, parser, requestListener);
		sendWithAuth(request);
	}

	// 删除帖子
	public final void deleteTopic(final int gameId, final int topic_id,
			final String user_token, final Yodo1RequestListener requestListener) {
		// Code 80113 is shared by deleteTopic, deletePicture and deleteTopicReply, so a handler
		// keyed only on the code cannot tell these three apart.
		LinkedHashMap<String, Object> paramData = new LinkedHashMap<String, Object>();
		paramData.put("game_id", gameId + "");
		paramData.put("topic_id", topic_id);
		paramData.put("user_token", user_token);
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.topicDeleteUrl));
		request.setPostParams(paramData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80113, parser, requestListener);
		sendWithAuth(request);
	}

	// 删除图片
	public final void deletePicture(final int gameId, final int pic_id,
			final String user_token, final Yodo1RequestListener requestListener) {
		// Same fields as deleteTopic with pic_id in place of topic_id, sent to imageDeleteUrl.
		LinkedHashMap<String, Object> paramData = new LinkedHashMap<String, Object>();
		paramData.put("game_id", gameId + "");
		paramData.put("pic_id", pic_id);
		paramData.put("user_token", user_token);
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.imageDeleteUrl));
		request.setPostParams(paramData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80113, parser, requestListener);
		sendWithAuth(request);
	}

	// 删除评论帖子
	public final void deleteTopicReply(final int gameId, final long topic_id,
			final int reply_id, final String user_token,
			final Yodo1RequestListener requestListener) {
		// Needs both the long topic id and the int reply id; game_id here is an Integer, not text
		// as in deleteTopic.
		LinkedHashMap<String, Object> paramData = new LinkedHashMap<>();
		paramData.put("game_id", gameId);
		paramData.put("topic_id", topic_id);
		paramData.put("reply_id", reply_id);
		paramData.put("user_token", user_token);
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.topicReplyDeleteUrl));
		request.setPostParams(paramData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80113, parser, requestListener);
		sendWithAuth(request);
	}

	/**
	 * 删除评论图片
	 * 
	 * @param gameId
	 * @param pic_id
	 *            图片id
	 * @param pic_reply_id
	 *            评论id
	 * @param user_token
	 * @param requestListener
	 */
	public final void deletePictureReply(final int gameId, final String pic_id,
			final int pic_reply_id, final String user_token,
			final Yodo1RequestListener requestListener) {
		// pic_id is a String here but numeric in the other picture calls; it is posted unchanged.
		LinkedHashMap<String, Object> paramData = new LinkedHashMap<>();
		paramData.put("game_id", gameId);
		paramData.put("pic_id", pic_id);
		paramData.put("pic_reply_id", pic_reply_id);
		paramData.put("user_token", user_token);
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.imageReplyDeleteUrl));
		request.setPostParams(paramData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(90113, parser, requestListener);
		sendWithAuth(request);
	}

	public final void searchTopics(final int gameId, final String keyword,
			String imageSize, final int pageIndex, final int pageSize,
			final int sortBy, final int sortType, final long timeStamp,
			final Yodo1RequestListener requestListener) {
		// Although named postData, the map goes to setQueryParams below, so every field travels in
		// the query string of this read request.
		LinkedHashMap<String, String> postData = new LinkedHashMap<String, String>();
		postData.put("game_id", gameId + "");
		postData.put("pageindex", pageIndex + "");
		postData.put("pagesize", pageSize + "");
		postData.put("time", timeStamp + "");
		// The keyword goes into the map as typed; the query string encodes it once.
		postData.put("keyword", keyword);
		postData.put("sortby", sortBy + "");
		postData.put("sorttype", sortType + "");
		postData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.topicSearchUrl));
		request.setQueryParams(postData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80104, parser, requestListener);
		sendWithAuth(request);
	}

	public final void getUserPosts(String game_id, final String user_id,
			final int pageIndex, final int pageSize, final int sortby,
			final int sortType, final long timeStamp,
			final Yodo1RequestListener requestListener) {

		LinkedHashMap<String, String> postData = new LinkedHashMap<String, String>();
		postData.put("time", timeStamp + "");
		// game_id arrives as a String and user_id is stored without the + "" conversion, so a null
		// user_id stays null in the map.
		postData.put("game_id", game_id);
		postData.put("user_id", user_id);
		postData.put("pageindex", pageIndex + "");
		postData.put("pagesize", pageSize + "");
		postData.put("sortby", sortby + "");
		postData.put("sorttype", sortType + "");
		postData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.followedTopicsUrl));
		request.setQueryParams(postData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80106, parser, requestListener);
		sendWithAuth(request);
	}

	public final void registerWithSns(final String game_id,
			final String nickname, final String sns_user_id,
			final String snsType, final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, Object> postData = new LinkedHashMap<String, Object>();
		// The sign is computed from the fixed prefix joined with sns_user_id, the same input
		// loginWithSns and bindSnsUser sign; with a null sns_user_id, concatenation signs the
		// prefix followed by the text "null".
		postData.put("sign", SignUtil.sign("community.example" + sns_user_id));
		postData.put("game_id", game_id);
		postData.put("sns_user_id", sns_user_id);
		postData.put("nickname", nickname);
		postData.put("snstype", snsType);
		postData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.registerBySnsUrl));
		request.setPostParams(postData);

		ResponseParser parser = new YopingResponseParser();
		// 80313 is also the code of unbindSnsType, bindSnsUser, updateUserProfile, bindEmail,
		// changePassword and loginWithSns, so these seven account calls share one code.
		request.configure(80313, parser, requestListener);
		sendWithAuth(request);
	}

	public final void getUserGames(final int user_id, final int game_id,
			final int pageIndex, final int pageSize, final int sortBy,
			final int sortType, final long timeStamp,
			final Yodo1RequestListener requestListener) {
		// Both ids are ints sent as decimal text; paging and sort use the same field names as the
		// other list calls.
		LinkedHashMap<String, String> paramData = new LinkedHashMap<String, String>();
		paramData.put("time", timeStamp + "");
		paramData.put("user_id", user_id + "");
		paramData.put("game_id", game_id + "");
		paramData.put("pageindex", pageIndex + "");
		paramData.put("pagesize", pageSize + "");
		paramData.put("sortby", sortBy + "");
		paramData.put("sorttype", sortType + "");
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.userGameListUrl));
		request.setQueryParams(paramData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(80305, parser, requestListener);
		sendWithAuth(request);
	}

	public final void unbindSnsType(final String game_id,
			final String snstype, String user_token,
			final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, Object> postData = new LinkedHashMap<String, Object>();
		postData.put("snstype", snstype);
		postData.put("game_id", game_id);
		postData.put("user_token", user_token);
		// The signed input here holds only the SNS type, not a user id, and the sign is the last
		// field put.
		postData.put("sign", SignUtil.sign("community.example" + snstype));

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.unbindSnsUrl));
		request.setPostParams(postData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80313, parser, requestListener);
		sendWithAuth(request);
	}

	public final void bindSnsUser(final String game_id,
			final String snstype, String user_token, String sns_user_id,
			final Yodo1RequestListener requestListener) {
		// snstype, game_id, sns_user_id and the token all precede the sign in insertion order.
		LinkedHashMap<String, Object> postData = new LinkedHashMap<String, Object>();
		postData.put("snstype", snstype);
		postData.put("game_id", game_id);
		postData.put("sns_user_id", sns_user_id);
		postData.put("user_token", user_token);
		// The signed value is sns_user_id, the same input used by registerWithSns and loginWithSns.
		postData.put("sign", SignUtil.sign("community.example" + sns_user_id));

		// This is the bind call SettingsPage makes after an SNS authorize, so it posts to bindSnsUrl.
		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.bindSnsUrl));
		request.setPostParams(postData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80313, parser, requestListener);
		sendWithAuth(request);
	}

	public final void updateUserProfile(final String game_id,
			final UserModel2 mUserModel, byte[] data,
			final Yodo1RequestListener requestListener) {
		// Every profile field is read from mUserModel, so a null model or a null gender throws a
		// NullPointerException before any request is built.
		LinkedHashMap<String, Object> postData = new LinkedHashMap<String, Object>();
		postData.put("city", mUserModel.getCity());
		postData.put("email", mUserModel.getEmail());
		// Gender goes out as the enum constant's ordinal, e.g. the first declared constant is 0,
		// so reordering that enum changes what is sent.
		postData.put("gender", mUserModel.getGender().ordinal());
		postData.put("user_token", mUserModel.getToken());
		postData.put("nickname", mUserModel.getNickName());
		postData.put("game_id", game_id);
		// The picture is attached as headdata only when bytes are given; with null the profile
		// fields are posted without it.
		if (data != null) {
			postData.put("headdata", data);
		}

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.modifyProfileUrl));
		request.setPostFormData(true);
		request.setPostParams(postData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80313, parser, requestListener);
		sendWithAuth(request);
	}

	public final void bindEmail(final String game_id, final String email,
			final String password, String user_token,
			final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, Object> postData = new LinkedHashMap<String, Object>();
		postData.put("game_id", game_id);
		postData.put("email", email);
		postData.put("password", password);
		postData.put("user_token", user_token);
		// Signs the prefix joined with the email through SignUtil, whereas registerAccount and
		// resetPassword sign the same kind of input through ByteSignUtil on its bytes.
		postData.put("sign", SignUtil.sign("community.example" + email));

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.bindEmailUrl));
		request.setPostParams(postData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80313, parser, requestListener);
		sendWithAuth(request);
	}

	public final void changePassword(final String game_id,
			final String password, final String newpassword,
			final String user_token, final Yodo1RequestListener requestListener) {
		// Posts the old and new passwords with the token, with no sign or language field.
		LinkedHashMap<String, Object> postData = new LinkedHashMap<String, Object>();
		postData.put("game_id", game_id);
		postData.put("password", password);
		postData.put("newpassword", newpassword);
		postData.put("user_token", user_token);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.resetPasswordUrl));
		request.setPostParams(postData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80313, parser, requestListener);
		sendWithAuth(request);
	}

	public final void loginWithSns(final String game_id,
			final String snstype, final String sns_user_id,
			final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, Object> postData = new LinkedHashMap<String, Object>();
		postData.put("snstype", snstype);
		postData.put("game_id", game_id);
		postData.put("sns_user_id", sns_user_id);
		// No user_token is sent; the sns_user_id-based sign goes last.
		postData.put("sign", SignUtil.sign("community.example" + sns_user_id));

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.loginBySnsUrl));
		request.setPostParams(postData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80313, parser, requestListener);
		sendWithAuth(request);
	}

	public final void loginWithEmail(final String email,
			final String password, final String game_id,
			final Yodo1RequestListener requestListener) {
		// Posts the credentials with no sign and no language field, under its own code 80303.
		LinkedHashMap<String, Object> postData = new LinkedHashMap<String, Object>();
		postData.put("email", email);
		postData.put("password", password);
		postData.put("game_id", game_id);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.loginUrl));
		request.setPostParams(postData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80303, parser, requestListener);
		sendWithAuth(request);
	}

	public final void getPrivacyPolicy(final String game_id,
			final Yodo1RequestListener requestListener) {
		// getTerms sends the same two fields to termsUrl with the same code 90114.
		LinkedHashMap<String, String> paramData = new LinkedHashMap<String, String>();
		paramData.put("game_id", game_id);
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.privacyPolicyUrl));
		request.setQueryParams(paramData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(90114, parser, requestListener);
		sendWithAuth(request);
	}

	public final void getTerms(final String game_id,
			final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, String> paramData = new LinkedHashMap<String, String>();
		paramData.put("game_id", game_id);
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.termsUrl));
		request.setQueryParams(paramData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(90114, parser, requestListener);
		sendWithAuth(request);
	}

	public final void getUserLikers(int gameId, final String user_id,
			String user_token, final int pageIndex, final int pageSize,
			final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, String> paramData = new LinkedHashMap<String, String>();
		paramData.put("user_id", user_id + "");
		paramData.put("game_id", gameId + "");
		// user_token + "" turns a null token into the text "null", so this call always sends a
		// user_token field, unlike getMessageList, which leaves it out when null.
		paramData.put("user_token", user_token + "");
		paramData.put("pageindex", pageIndex + "");
		paramData.put("pagesize", pageSize + "");
		paramData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.userLikerListUrl));
		request.setQueryParams(paramData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(80301, parser, requestListener);
		sendWithAuth(request);
	}

	public final void registerAccount(final String game_id, final String email,
			final String nickname, final String password,
			final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, Object> postData = new LinkedHashMap<String, Object>();
		postData.put("email", email);
		postData.put("password", password);
		postData.put("nickname", nickname);
		postData.put("game_id", game_id);
		// getBytes() encodes with the platform default charset, so the bytes signed for a
		// non-ASCII email depend on that charset; resetPassword signs the same way.
		postData.put("sign", ByteSignUtil.sign(("community.example" + email).getBytes()));
		postData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.registerUrl));
		request.setPostParams(postData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80302, parser, requestListener);
		sendWithAuth(request);
	}

	public final void updateUserInfo(
			LinkedHashMap<String, Object> paramsData, String user_token,
			final Yodo1RequestListener requestListener) {

		// Writes user_token into the caller's own map, replacing any entry already under that key,
		// and posts that same map, so the caller sees the change afterwards; a null map throws
		// before any request is built.
		paramsData.put("user_token", user_token);
		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.updateAccountUrl));
		request.setPostParams(paramsData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80304, parser, requestListener);
		sendWithAuth(request);
	}

	// 忘记密码
	public final void resetPassword(final String game_id, final String email,
			final Yodo1RequestListener requestListener) {
		// Sends game_id, email and an email-based sign, with no token and no language field.
		LinkedHashMap<String, Object> postData = new LinkedHashMap<String, Object>();
		postData.put("game_id", game_id);
		postData.put("email", email);
		postData.put("sign", ByteSignUtil.sign(("community.example" + email).getBytes()));

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.forgetPasswordUrl));
		request.setPostParams(postData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(80306, parser, requestListener);
		sendWithAuth(request);
	}

	/**
	 * 获取首页配置
	 * @param gameId
	 * @param channelId
	 * @param requestListener
	 */
	public void getMainPageContent(final int gameId, final String channelId,
			final Yodo1RequestListener requestListener) {
		// Sends platform and channel_id but no language; getStoreContent sends the same three
		// fields to storeContentUrl.
		LinkedHashMap<String, String> paramData = new LinkedHashMap<String, String>();
		paramData.put("game_id", gameId + "");
		paramData.put("platform", "android");
		paramData.put("channel_id", channelId);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.mainPageContentUrl));
		request.setQueryParams(paramData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(90201, parser, requestListener);
		sendWithAuth(request);
	}

	/**
	 * 获取排行榜
	 * 
	 * @param gameId
	 * @param channelId
	 * @param requestListener
	 */
	public void getStoreContent(final int gameId, final String channelId,
			final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, String> paramData = new LinkedHashMap<String, String>();
		paramData.put("game_id", gameId + "");
		paramData.put("platform", "android");
		paramData.put("channel_id", channelId);
		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.storeContentUrl));
		request.setQueryParams(paramData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(90301, parser, requestListener);
		sendWithAuth(request);
	}

	/**
	 * 获取游戏banner
	 * 
	 * @param gameId
	 * @param requestListener
	 */
	public void getGameBanner(final int gameId,final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, String> paramData = new LinkedHashMap<String, String>();
		// Only game_id is sent, to generalConfigUrl.
		paramData.put("game_id", gameId + "");
		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.generalConfigUrl));
		request.setQueryParams(paramData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(90601, parser, requestListener);
		
		sendWithAuth(request);
	}

	/**
	 * 检测客户端版本
	 * 
	 * @param appKey
	 * @param appVersion
	 * @param requestListener
	 */
	public void checkAppVersion(final String appKey, final String appVersion,final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, String> paramData = new LinkedHashMap<String, String>();
		paramData.put("app_key", appKey);
		// appVersion + "" turns null into the text "null", while a null appKey is stored as null.
		paramData.put("app_version", appVersion + "");
		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.baseInfoUrl));
		request.setQueryParams(paramData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(70001, parser, requestListener);
		sendWithAuth(request);
	}

	public void registerDevice(final String open_udid, final String android_id, final String game_id, String token,final
			 Yodo1RequestListener requestListener) {
		LinkedHashMap<String, Object> postData = new LinkedHashMap<String, Object>();
		// android_id goes under the device_id key; user_token is added only when non-null, and the
		// sign comes from the prefix joined with game_id, as in the message-box write calls.
		postData.put("device_id", android_id);
		postData.put("open_udid", open_udid);
		postData.put("game_id", game_id);
		if (token!=null) postData.put("user_token", token);
		postData.put("sign", SignUtil.sign("community.example" + game_id));
		postData.put("language", language);
		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.startupUploadUrl));
		request.setPostParams(postData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(60001, parser, requestListener);
		sendWithAuth(request);
	}
	
	public void getMessageList(final String open_udid,
			final String android_id, final String game_id,int last_msg_id,int pagesize,
			String user_token,final Yodo1RequestListener requestListener) {
		// Pages the message box by last_msg_id and pagesize, both ints sent as decimal text, e.g.
		// 0 and 20 become "0" and "20"; the fields go in the query string despite the map's name.
		LinkedHashMap<String, String> postData = new LinkedHashMap<String, String>();
		postData.put("device_id", android_id);
		postData.put("open_udid", open_udid);
		postData.put("game_id", game_id);
		postData.put("last_msg_id", last_msg_id + "");
		postData.put("pagesize", pagesize + "");
		if (user_token!=null) postData.put("user_token", user_token);
		postData.put("language", language);
		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.msgboxListUrl));
		request.setQueryParams(postData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(60004, parser, requestListener);
		sendWithAuth(request);
	}

	public void getMessagesSince(final String open_udid, final String android_id,
			final String game_id, String last_msg_id, String user_token,
			final Yodo1RequestListener requestListener) {
		// Same device fields as getMessageList, but last_msg_id is a String passed through
		// unchanged and there is no pagesize.
		LinkedHashMap<String, String> postData = new LinkedHashMap<String, String>();
		postData.put("device_id", android_id);
		postData.put("open_udid", open_udid);
		postData.put("game_id", game_id);
		postData.put("last_msg_id", last_msg_id);
		if (user_token != null)
			postData.put("user_token", user_token);
		postData.put("language", language);
		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.msgboxLatestUrl));
		request.setQueryParams(postData);

		ResponseParser parser = new YopingResponseParser();
		request.configure(60003, parser, requestListener);
		sendWithAuth(request);
	}

	public void claimReward(final String android_id,
			final String open_udid, final String game_id,
			final String msg_id, final String usertoken,
			final Yodo1RequestListener requestListener) {
		// Takes android_id before open_udid, the reverse of registerDevice, getMessageList,
		// deleteMessage and clearAllMessages, so callers must watch argument order; both still
		// land under device_id and open_udid.
		LinkedHashMap<String, Object> postData = new LinkedHashMap<String, Object>();
		postData.put("device_id", android_id);
		// In the delete calls the sign is put before the other fields, so it comes first in
		// insertion order; deleteMessage and clearAllMessages put it near the end.
		postData.put("sign", SignUtil.sign("community.example" + game_id));
		postData.put("open_udid", open_udid);
		postData.put("game_id", game_id);
		postData.put("msg_id", msg_id);
		if (usertoken != null)
			postData.put("user_token", usertoken);
		postData.put("language", language);

		// This is MsgBoxItem's claim-reward request, so it posts to rewardsRequestUrl with code
		// 60005 (a rewards pagination).
		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.rewardsRequestUrl));
		// Form-data mode is set here and in markMessagesRead, but not in deleteMessage or
		// clearAllMessages.
		request.setPostFormData(true);
		request.setPostParams(postData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(60005, parser, requestListener);
		sendWithAuth(request);
	}

	public void markMessagesRead(final String android_id,
			final String open_udid, final String game_id,
			final String msg_ids, final String usertoken,
			final Yodo1RequestListener requestListener) {
		// msg_ids is one caller-built String posted as is; no splitting or joining of ids happens
		// here.
		LinkedHashMap<String, Object> postData = new LinkedHashMap<String, Object>();
		postData.put("device_id", android_id);
		postData.put("sign", SignUtil.sign("community.example" + game_id));
		postData.put("open_udid", open_udid);
		postData.put("game_id", game_id);
		postData.put("msg_ids", msg_ids);
		if (usertoken != null)
			postData.put("user_token", usertoken);
		postData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.msgboxReadUrl));
		request.setPostFormData(true);
		request.setPostParams(postData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(60006, parser, requestListener);
		sendWithAuth(request);
	}

	public void deleteMessage(final String open_udid, final String android_id,
			final String msg_id, String game_id, String usertoken,
			final Yodo1RequestListener requestListener) {
		LinkedHashMap<String, Object> postData = new LinkedHashMap<String, Object>();
		// The sign is put after the optional user_token, so its position in insertion order shifts
		// by one depending on whether a token was given.
		postData.put("device_id", android_id);
		postData.put("open_udid", open_udid);
		postData.put("msg_id", msg_id);
		postData.put("game_id", game_id);
		if (usertoken != null)
			postData.put("user_token", usertoken);
		postData.put("sign", SignUtil.sign("community.example" + game_id));
		postData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.msgboxDeleteUrl));
		request.setPostParams(postData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(600010, parser, requestListener);
		sendWithAuth(request);
	}

	public void clearAllMessages(final String open_udid, final String android_id,
			final String game_id, String usertoken,
			final Yodo1RequestListener requestListener) {
		// Same fields as deleteMessage minus msg_id; game_id is the only caller value in the
		// signed input.
		LinkedHashMap<String, Object> postData = new LinkedHashMap<String, Object>();
		postData.put("device_id", android_id);
		postData.put("open_udid", open_udid);
		postData.put("game_id", game_id);
		if (usertoken != null)
			postData.put("user_token", usertoken);
		postData.put("sign", SignUtil.sign("community.example" + game_id));
		postData.put("language", language);

		ParseRequest request = new ParseRequest(
				ApiUrls.buildUrl(ApiUrls.msgboxEmptyUrl));
		request.setPostParams(postData);
		ResponseParser parser = new YopingResponseParser();
		request.configure(600011, parser, requestListener);
		sendWithAuth(request);
	}
}
