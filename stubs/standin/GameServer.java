// Stand-in for the community's game server (the API hosts of KryptaniumConfig, paths under /2/), served by StandInServer.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the games, users, topics, images, replies, promoted games and messages that tests add or clients post, and
 * answers the community's calls from them in the JSON its parsers read.
 */
public class GameServer {
	private final Map<String, JSONObject> games = new HashMap<String, JSONObject>();
	private final JSONObject storeTriggers = new JSONObject();
	private final Map<String, Set<String>> devices = new HashMap<String, Set<String>>();
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	/** Who liked each user (by user_id), and the games each user plays. */
	private final Map<String, List<JSONObject>> likers = new HashMap<String, List<JSONObject>>();
	private final Map<String, List<JSONObject>> userGames = new HashMap<String, List<JSONObject>>();
	private final List<JSONObject> topics = new ArrayList<JSONObject>();
	/** The replies to topics, newest first, each with its topic_id. */
	private final List<JSONObject> replies = new ArrayList<JSONObject>();
	/** Each report: type (1 topic, 2 image, 3 topic reply, 4 image reply), type_id and the reporting user's user_id. */
	public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final List<JSONObject> images = new ArrayList<JSONObject>();
	/** The replies to images, newest first; each names its image by pic_id. */
	private final List<JSONObject> imageReplies = new ArrayList<JSONObject>();
	private final List<JSONObject> promotedGames = new ArrayList<JSONObject>();
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	/** The privacy policy and the terms, by their path's last part. */
	private final Map<String, String> texts = new HashMap<String, String>();
	/** The e-mail addresses that were sent a new password. */
	public final List<String> passwordMails = Collections.synchronizedList(new ArrayList<String>());
	/** What happened to a user's posts: kind (the count's name in query/state/messages), owner's user_id, time in ms. */
	private final List<JSONObject> events = new ArrayList<JSONObject>();
	private int nextId = 1;
	/** Serves the images and avatars that clients post. */
	private final StandInServer server;
	/** The path of each call, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	GameServer(StandInServer server) {
		this.server = server;
	}

	/** Opens the community for a game registered with the platform under this app key. */
	public synchronized JSONObject addGame(String appKey, String name, String downloadUrl) throws JSONException {
		JSONObject game = new JSONObject().put("game_id", nextId++).put("app_name", name).put("app_download_url", downloadUrl);
		games.put(appKey, game);
		return game;
	}

	/** Shows or hides the store button on a page: mainpage, profile, userpage, discussion or screenshot. */
	public synchronized void setStoreTrigger(String page, boolean on) throws JSONException {
		storeTriggers.put(page, on ? "on" : "off");
	}

	/** A community user; his user_token is what a login hands out. */
	public synchronized JSONObject addUser(String nickname, String headUrl) throws JSONException {
		int id = nextId++;
		JSONObject user = new JSONObject().put("user_id", "" + id).put("nickname", nickname).put("head_url", headUrl)
				.put("gender", 0).put("user_token", "token-" + id);
		users.put(user.getString("user_token"), user);
		return user;
	}

	/** A community user who logs in with an e-mail and a password, which only a login reads. */
	public synchronized JSONObject addUser(String nickname, String headUrl, String email, String password)
			throws JSONException {
		return addUser(nickname, headUrl).put("email", email).put("password", password);
	}

	/** Binds a user to his account on a social network ("facebook", "sina_weibo", ...). */
	public synchronized void addSnsAccount(JSONObject user, String snsType, String snsUid) throws JSONException {
		if (!user.has("sns_list")) {
			user.put("sns_list", new JSONObject());
		}
		user.getJSONObject("sns_list").put(snsType, snsUid);
	}

	/** The text of user/account/privacypolicy or user/account/terms. */
	public synchronized void putText(String name, String text) {
		texts.put(name, text);
	}

	public synchronized JSONObject addTopic(JSONObject creator, String content, String... imageUrls) throws JSONException {
		JSONArray urls = new JSONArray();
		for (String url : imageUrls) {
			urls.put(new JSONObject().put("url", url));
		}
		JSONObject topic = new JSONObject().put("type", "topic").put("topic_id", nextId++).put("creator", creator(creator))
				.put("content", content).put("like_count", 0).put("reply_count", 0).put("images", urls)
				.put("create_time", System.currentTimeMillis() / 1000);
		topics.add(0, topic);
		return topic;
	}

	public synchronized JSONObject addImage(JSONObject creator, String url, String content) throws JSONException {
		JSONObject image = new JSONObject().put("pic_id", nextId++).put("url", url).put("content", content)
				.put("creator", creator(creator)).put("like_count", 0).put("reply_count", 0)
				.put("create_time", System.currentTimeMillis() / 1000);
		images.add(0, image);
		return image;
	}

	/** The screenshots, newest first. */
	public synchronized List<JSONObject> images() {
		return new ArrayList<JSONObject>(images);
	}

	/** A user replies to an image: its reply count rises and its creator is told at his next status sync. */
	public synchronized JSONObject addImageReply(JSONObject image, JSONObject creator, String content) throws JSONException {
		JSONObject reply = new JSONObject().put("pic_reply_id", nextId++).put("pic_id", image.getString("pic_id"))
				.put("content", content).put("creator", creator(creator)).put("like_count", 0)
				.put("create_time", System.currentTimeMillis() / 1000);
		imageReplies.add(0, reply);
		replyToImage(image);
		return reply;
	}

	/** The replies to images, newest first. */
	public synchronized List<JSONObject> imageReplies() {
		return new ArrayList<JSONObject>(imageReplies);
	}

	/** A game promoted on the main page. */
	public synchronized JSONObject addPromotedGame(String name, String iconUrl, String downloadUrl) throws JSONException {
		JSONObject game = new JSONObject().put("id", "" + nextId++).put("name", name).put("description", name)
				.put("icon_url", iconUrl).put("download_url", downloadUrl);
		promotedGames.add(game);
		return game;
	}

	/** A message of the message box: type "notification" or "reward"; an alert level above 0 makes it a notice. */
	public synchronized JSONObject addMessage(String type, String title, String content, String iconUrl, int alertLevel)
			throws JSONException {
		JSONObject message = new JSONObject().put("msg_id", "" + nextId++).put("type", type).put("title", title)
				.put("content", content).put("icon_url", iconUrl).put("download_url", "").put("status", "0")
				.put("alert_level", "" + alertLevel).put("create_time", "" + System.currentTimeMillis() / 1000);
		messages.add(message);
		return message;
	}

	/** A reward message: claimed from the message box, it hands the game these items (each as the game reads it). */
	public synchronized JSONObject addReward(String title, String content, JSONObject... items) throws JSONException {
		JSONArray rewards = new JSONArray();
		for (JSONObject item : items) {
			rewards.put(item);
		}
		return addMessage("reward", title, content, "", 0).put("rewards", rewards);
	}

	/** The messages the box holds, oldest first. */
	public synchronized List<JSONObject> messages() {
		return new ArrayList<JSONObject>(messages);
	}

	/** A user replies to a topic: its reply count rises and its creator is told at his next status sync. */
	public synchronized void replyToTopic(JSONObject topic) throws JSONException {
		topic.put("reply_count", topic.getInt("reply_count") + 1);
		event("topic_reply_count", topic);
	}

	/** A user likes a topic: its like count rises and its creator is told at his next status sync. */
	public synchronized void likeTopic(JSONObject topic) throws JSONException {
		topic.put("like_count", topic.getInt("like_count") + 1);
		event("topic_like_count", topic);
	}

	/** A user replies to an image: its reply count rises and its creator is told at his next status sync. */
	public synchronized void replyToImage(JSONObject image) throws JSONException {
		image.put("reply_count", image.getInt("reply_count") + 1);
		event("image_reply_count", image);
	}

	/** One user likes another: he is in the other's user/liker/list and counts in his be_liked_count. */
	public synchronized void likeUser(JSONObject liker, JSONObject user) {
		likersOf(user.optString("user_id")).add(0, liker);
	}

	/** A game the user plays, in his user/game/list. */
	public synchronized JSONObject addUserGame(JSONObject user, String name, String iconUrl, String downloadUrl)
			throws JSONException {
		JSONObject game = new JSONObject().put("id", "" + nextId++).put("name", name).put("description", name)
				.put("icon_url", iconUrl).put("download_url", downloadUrl);
		if (!userGames.containsKey(user.getString("user_id"))) {
			userGames.put(user.getString("user_id"), new ArrayList<JSONObject>());
		}
		userGames.get(user.getString("user_id")).add(game);
		return game;
	}

	/** A user's reply to a topic, as topic/reply/create keeps it. */
	public synchronized JSONObject addReply(JSONObject topic, JSONObject creator, String content, String... imageUrls)
			throws JSONException {
		JSONArray urls = new JSONArray();
		for (String url : imageUrls) {
			urls.put(new JSONObject().put("url", url));
		}
		JSONObject reply = new JSONObject().put("reply_id", "" + nextId++).put("topic_id", topic.getLong("topic_id"))
				.put("creator", creator(creator)).put("content", content).put("like_count", 0).put("dislike_count", 0)
				.put("images", urls).put("create_time", System.currentTimeMillis() / 1000);
		replies.add(0, reply);
		replyToTopic(topic);
		return reply;
	}

	private void event(String kind, JSONObject post) throws JSONException {
		events.add(new JSONObject().put("kind", kind).put("owner", post.getJSONObject("creator").getString("user_id"))
				.put("time", System.currentTimeMillis()));
	}

	private static JSONObject creator(JSONObject user) throws JSONException {
		return new JSONObject().put("user_id", user.getString("user_id")).put("nickname", user.getString("nickname"))
				.put("head_url", user.getString("head_url"));
	}

	/** Answers a path under /2/ (without it), or null when it is not one of the game server's. */
	synchronized Object answer(String path, Map<String, String> params, Map<String, byte[]> parts)
			throws JSONException, java.io.UnsupportedEncodingException {
		requests.add(path);
		if (path.equals("game/general/baseinfo")) {
			JSONObject game = games.get(params.get("app_key"));
			return game == null ? new JSONObject().put("enabled", "off") : new JSONObject().put("enabled", "on").put("app_info", game);
		}
		if (path.equals("user/account/update")) {
			// A first SNS login fills in the user's nickname, gender, avatar and SNS account; no game id is sent.
			JSONObject user = users.get(params.get("user_token"));
			if (user == null) {
				return StandInServer.error(150101, "invalid user token");
			}
			keepProfile(user, params, parts.get("head_url"));
			for (String snsType : new String[] {"sina_weibo", "tencent_weibo", "tencent_qzone", "facebook", "twitter"}) {
				if (params.containsKey(snsType)) {
					addSnsAccount(user, snsType, params.get(snsType));
				}
			}
			return account(user);
		}
		// The player count is asked for by the platform's app key, the rest by the game id that base info gave.
		JSONObject game = path.equals("game/statistics/user") ? games.get(params.get("app_key")) : gameOf(params.get("game_id"));
		if (game == null) {
			return StandInServer.error(150201, "no such game");
		}
		String gameId = game.getString("game_id");
		if (path.equals("game/general/config")) {
			return new JSONObject().put("storeconfig", new JSONObject().put("display_storetrigger_in", storeTriggers));
		}
		if (path.equals("game/mainpage/content")) {
			return new JSONObject().put("topics", first(topics, 5)).put("images", first(images, 10))
					.put("games", new JSONArray(promotedGames));
		}
		if (path.equals("game/startup/upload")) {
			if (!devices.containsKey(gameId)) {
				devices.put(gameId, new HashSet<String>());
			}
			devices.get(gameId).add(params.get("device_id"));
			return new JSONObject().put("result", "ok");
		}
		if (path.equals("game/statistics/user")) {
			return new JSONObject().put("installations", devices.containsKey(gameId) ? devices.get(gameId).size() : 0);
		}
		if (path.equals("game/msgbox/latest")) {
			long last = Long.parseLong(params.get("last_msg_id"));
			JSONArray contents = new JSONArray();
			for (JSONObject message : messages) {
				if (message.getLong("msg_id") > last) {
					contents.put(message);
					last = message.getLong("msg_id");
				}
			}
			return new JSONObject().put("total", contents.length()).put("last_msg_id", "" + last).put("contents", contents);
		}
		if (path.equals("query/state/messages")) {
			JSONObject user = users.get(params.get("user_token"));
			if (user == null) {
				return StandInServer.error(150101, "invalid user token");
			}
			long since = Long.parseLong(params.get("time"));
			long now = System.currentTimeMillis();
			JSONObject counts = new JSONObject().put("topic_reply_count", 0).put("topic_like_count", 0)
					.put("image_reply_count", 0).put("image_like_count", 0).put("reply_like_count", 0);
			for (JSONObject event : events) {
				// Each answer counts [time, now): the next one, asked from this now, counts the rest.
				if (event.getString("owner").equals(user.getString("user_id")) && event.getLong("time") >= since
						&& event.getLong("time") < now) {
					counts.put(event.getString("kind"), counts.getInt(event.getString("kind")) + 1);
				}
			}
			return counts.put("time", "" + now);
		}
		// The message box: one box of the game's messages, read by any device; changing it takes a user.
		if (path.startsWith("game/msgbox/") || path.equals("game/rewards/request")) {
			JSONObject user = users.get(params.get("user_token"));
			if (params.containsKey("user_token") && user == null) {
				return StandInServer.error(150101, "invalid user token");
			}
			if (path.equals("game/msgbox/list")) {
				// Newest first; a batch goes on below the last message id of the one before (0: from the newest).
				long last = Long.parseLong(params.get("last_msg_id"));
				int size = Integer.parseInt(params.get("pagesize"));
				JSONArray contents = new JSONArray();
				for (int i = messages.size() - 1; i >= 0 && contents.length() < size; i--) {
					if (last == 0 || messages.get(i).getLong("msg_id") < last) {
						contents.put(messages.get(i));
					}
				}
				String lastId = contents.length() == 0 ? "" + last : contents.getJSONObject(contents.length() - 1).getString("msg_id");
				return new JSONObject().put("total", messages.size()).put("last_msg_id", lastId).put("contents", contents);
			}
			if (path.equals("game/msgbox/read")) {
				for (String msgId : params.get("msg_ids").split(",")) {
					JSONObject message = message(msgId);
					if (message != null && message.getString("status").equals("0")) {
						message.put("status", "1");
					}
				}
				return new JSONObject().put("contents", new JSONArray());
			}
			if (user == null) {
				return StandInServer.error(150102, "please log in");
			}
			JSONObject message = message(params.get("msg_id"));
			if (path.equals("game/msgbox/delete")) {
				if (message == null) {
					return StandInServer.error(150304, "no such message");
				}
				messages.remove(message);
				return new JSONObject().put("result", "ok");
			}
			if (path.equals("game/msgbox/empty")) {
				messages.clear();
				return new JSONObject().put("result", "ok");
			}
			if (message == null || !message.getString("type").equals("reward")) {
				return StandInServer.error(150803, "There is no such reward.");
			}
			if (message.getString("status").equals("2")) {
				return StandInServer.error(150803, "This reward has already been claimed.");
			}
			message.put("status", "2");
			return new JSONObject().put("contents", message.getJSONArray("rewards"));
		}
		if (path.equals("game/store/content")) {
			return new JSONObject().put("games", new JSONArray(promotedGames));
		}
		// Players and profiles: lists are paged by pageindex (from 0) and pagesize.
		if (path.equals("game/user/list") || path.equals("game/user/popularlist")) {
			List<JSONObject> all = new ArrayList<JSONObject>();
			for (JSONObject user : usersById()) {
				all.add(profile(user));
			}
			if (path.equals("game/user/popularlist")) {
				Collections.sort(all, (a, b) -> b.optInt("be_liked_count") - a.optInt("be_liked_count"));
				return new JSONObject().put("total", all.size()).put("game_id", game.getInt("game_id")).put("users", first(all, 5));
			}
			return new JSONObject().put("total", all.size()).put("game_id", game.getInt("game_id"))
					.put("time", System.currentTimeMillis() / 1000).put("users", page(all, params));
		}
		if (path.matches("user/(account/profile|game/list|topicfollow/list|image/list|liker/list)")) {
			JSONObject user = userOf("user_id", params.get("user_id"));
			if (user == null) {
				return StandInServer.error(150103, "no such user");
			}
			if (path.equals("user/account/profile")) {
				return profile(user);
			}
			if (path.equals("user/game/list")) {
				List<JSONObject> games = userGames.containsKey(user.getString("user_id"))
						? userGames.get(user.getString("user_id")) : new ArrayList<JSONObject>();
				return new JSONObject().put("total", games.size()).put("games", page(games, params));
			}
			if (path.equals("user/liker/list")) {
				String token = params.get("user_token");
				if (token != null && !token.equals("") && !users.containsKey(token)) {
					return StandInServer.error(150101, "invalid user token");
				}
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (JSONObject liker : likersOf(user.getString("user_id"))) {
					list.add(profile(liker));
				}
				return new JSONObject().put("total", list.size()).put("game_id", game.getInt("game_id"))
						.put("users", page(list, params));
			}
			List<JSONObject> posts = new ArrayList<JSONObject>();
			for (JSONObject post : path.equals("user/topicfollow/list") ? topics : images) {
				if (owns(user, post)) {
					posts.add(post);
				}
			}
			return new JSONObject().put("total", posts.size()).put("game_id", game.getInt("game_id"))
					.put("time", System.currentTimeMillis() / 1000)
					.put(path.equals("user/topicfollow/list") ? "topics" : "images", page(posts, params));
		}
		// The user of the token changes his own account.
		if (path.matches("user/account/(modifyprofile|resetpwd|bind_email|bind_sns|unbind_sns)")) {
			JSONObject user = users.get(params.get("user_token"));
			if (user == null) {
				return StandInServer.error(150101, "invalid user token");
			}
			if (path.endsWith("/modifyprofile")) {
				if (params.get("nickname") == null || params.get("nickname").equals("")) {
					return StandInServer.error(150212, "missed nickname");
				}
				keepProfile(user, params, parts.get("headdata"));
			} else if (path.endsWith("/resetpwd")) {
				if (!params.get("password").equals(user.optString("password"))) {
					return StandInServer.error(150202, "wrong password");
				}
				user.put("password", params.get("newpassword"));
			} else if (path.endsWith("/bind_email")) {
				JSONObject other = userOf("email", params.get("email"));
				if (other != null && other != user) {
					return StandInServer.error(150211, "account already exists");
				}
				user.put("email", params.get("email")).put("password", params.get("password"));
			} else if (path.endsWith("/unbind_sns")) {
				user.optJSONObject("sns_list").remove(params.get("snstype"));
			} else {
				JSONObject other = snsUserOf(params.get("snstype"), params.get("sns_user_id"));
				if (other != null && other != user) {
					return StandInServer.error(150205, "sns account already bound");
				}
				addSnsAccount(user, params.get("snstype"), params.get("sns_user_id"));
			}
			return profile(user).put("user_token", user.getString("user_token"));
		}
		if (path.equals("user/account/login") || path.equals("user/account/forgetpwd")) {
			JSONObject user = userOf("email", params.get("email"));
			if (user == null) {
				return StandInServer.error(150201, "no account with this e-mail");
			}
			if (path.endsWith("forgetpwd")) {
				passwordMails.add(params.get("email"));
				return new JSONObject().put("result", "ok");
			}
			return user.optString("password").equals(params.get("password")) ? account(user)
					: StandInServer.error(150202, "wrong password");
		}
		if (path.equals("user/account/register") || path.equals("user/account/register_by_sns")) {
			boolean sns = path.endsWith("by_sns");
			if (sns ? snsUserOf(params.get("snstype"), params.get("sns_user_id")) != null
					: userOf("email", params.get("email")) != null) {
				return StandInServer.error(150211, "account already exists");
			}
			if (userOf("nickname", params.get("nickname")) != null) {
				return StandInServer.error(150208, "nickname already taken");
			}
			JSONObject user = sns ? addUser(params.get("nickname"), "")
					: addUser(params.get("nickname"), "", params.get("email"), params.get("password"));
			if (sns) {
				addSnsAccount(user, params.get("snstype"), params.get("sns_user_id"));
			}
			return account(user);
		}
		if (path.equals("user/account/login_by_sns")) {
			JSONObject user = snsUserOf(params.get("snstype"), params.get("sns_user_id"));
			return user == null ? StandInServer.error(150201, "no account with this SNS user") : account(user);
		}
		if (path.equals("user/account/privacypolicy") || path.equals("user/account/terms")) {
			String name = path.substring(path.lastIndexOf('/') + 1);
			return texts.containsKey(name) ? new JSONObject().put("content", texts.get(name))
					: StandInServer.error(40400, "no " + name);
		}
		// Screenshots and their replies, paged by pageindex and pagesize; posting, liking and deleting need a user's token.
		if (path.equals("game/image/list")) {
			return new JSONObject().put("total", images.size()).put("time", System.currentTimeMillis() / 1000)
					.put("images", page(images, params));
		}
		if (path.equals("image/reply/list")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject reply : imageReplies) {
				if (reply.getString("pic_id").equals(params.get("pic_id"))) {
					list.add(reply);
				}
			}
			return new JSONObject().put("pic_id", Integer.parseInt(params.get("pic_id"))).put("total", list.size())
					.put("time", System.currentTimeMillis() / 1000).put("pic_replies", page(list, params));
		}
		if (path.startsWith("game/image/") || path.startsWith("image/reply/")) {
			JSONObject user = users.get(params.get("user_token"));
			if (user == null) {
				return StandInServer.error(150101, "invalid user token");
			}
			if (path.equals("game/image/create")) {
				byte[] bytes = parts.get("images0");
				if (bytes == null || bytes.length == 0) {
					return StandInServer.error(150402, "no image");
				}
				JSONObject image = addImage(user, "", params.get("content"));
				String file = "/img/pic-" + image.getString("pic_id") + ".jpg";
				server.putImage(file, bytes);
				return image.put("url", "http://game.example" + file);
			}
			JSONObject image = find(images, "pic_id", params.get("pic_id"));
			if (image == null) {
				return StandInServer.error(150303, "no such image");
			}
			if (path.equals("game/image/like")) {
				image.put("like_count", image.getInt("like_count") + 1);
				event("image_like_count", image);
				return new JSONObject().put("total", 0).put("topics", new JSONArray());
			}
			if (path.equals("game/image/delete")) {
				if (!owns(user, image)) {
					return StandInServer.error(150304, "not your image");
				}
				images.remove(image);
				for (JSONObject reply : imageReplies()) {
					if (reply.getString("pic_id").equals(image.getString("pic_id"))) {
						imageReplies.remove(reply);
					}
				}
				return new JSONObject().put("pic_id", image.getString("pic_id"));
			}
			if (path.equals("image/reply/create")) {
				return addImageReply(image, user, params.get("content"));
			}
			JSONObject reply = find(imageReplies, "pic_reply_id", params.get("pic_reply_id"));
			if (reply == null || !reply.getString("pic_id").equals(image.getString("pic_id"))) {
				return StandInServer.error(150303, "no such reply");
			}
			if (path.equals("image/reply/like")) {
				reply.put("like_count", reply.getInt("like_count") + 1);
				event("reply_like_count", reply);
				return new JSONObject().put("pic_reply_id", reply.getInt("pic_reply_id"));
			}
			if (path.equals("image/reply/delete")) {
				if (!owns(user, reply)) {
					return StandInServer.error(150304, "not your reply");
				}
				imageReplies.remove(reply);
				image.put("reply_count", image.getInt("reply_count") - 1);
				return new JSONObject().put("pic_reply_id", reply.getInt("pic_reply_id")).put("pic_id", image.getString("pic_id"));
			}
		}
		// Topics and their replies, paged by pageindex (from 0) and pagesize; the first page of the
		// topic list also carries the promoted games. Posting, liking, deleting and reporting need a
		// user's token, and only a post's creator may delete it.
		if (path.equals("game/topic/list") || path.equals("game/topic/search") || path.equals("topic/reply/list")) {
			String keyword = path.equals("game/topic/search")
					? params.get("keyword").toLowerCase() : null;
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject post : path.equals("topic/reply/list") ? replies : topics) {
				if (keyword != null ? post.getString("content").toLowerCase().contains(keyword)
						: !path.equals("topic/reply/list") || post.getString("topic_id").equals(params.get("topic_id"))) {
					found.add(post);
				}
			}
			JSONArray page = page(found, params);
			if (path.equals("game/topic/list") && params.get("pageindex").equals("0")) {
				for (JSONObject promoted : promotedGames) {
					page.put(new JSONObject().put("type", "promotion").put("title", promoted.get("name"))
							.put("description", promoted.get("description")).put("icon_url", promoted.get("icon_url"))
							.put("download_url", promoted.get("download_url")).put("subtype", "game")
							.put("screenshots", new JSONArray()));
				}
			}
			return new JSONObject().put("total", found.size()).put("time", System.currentTimeMillis() / 1000)
					.put(path.equals("topic/reply/list") ? "replies" : "topics", page);
		}
		if (path.matches("game/topic/(create|like|delete)|topic/reply/(create|like|delete)|message/report/create")) {
			JSONObject user = users.get(params.get("user_token"));
			if (user == null) {
				return StandInServer.error(150101, "invalid user token");
			}
			JSONObject topic = find(topics, "topic_id", params.get("topic_id"));
			JSONObject reply = find(replies, "reply_id", params.get("reply_id"));
			if (path.equals("message/report/create")) {
				reports.add(new JSONObject().put("type", Integer.parseInt(params.get("type")))
						.put("type_id", params.get("type_id")).put("user_id", user.getString("user_id")));
				return new JSONObject().put("result", "ok");
			}
			if (path.equals("game/topic/create") || path.equals("topic/reply/create")) {
				List<String> urls = new ArrayList<String>();
				for (int i = 0; parts.containsKey("images" + i); i++) {
					urls.add("http://game.example/img/posted-" + nextId + "-" + i + ".jpg");
					server.putImage("/img/posted-" + nextId + "-" + i + ".jpg", parts.get("images" + i));
				}
				if (path.equals("game/topic/create")) {
					return addTopic(user, params.get("content"), urls.toArray(new String[0]));
				}
				return topic == null ? StandInServer.error(150303, "no such topic")
						: addReply(topic, user, params.get("content"), urls.toArray(new String[0]));
			}
			JSONObject post = path.startsWith("topic/reply/") ? reply : topic;
			if (post == null) {
				return StandInServer.error(150303, "no such post");
			}
			if (path.endsWith("/like")) {
				post.put("like_count", post.getInt("like_count") + 1);
				event(post == topic ? "topic_like_count" : "reply_like_count", post);
			} else if (!owns(user, post)) {
				return StandInServer.error(150304, "not the creator");
			} else if (post == topic) {
				topics.remove(topic);
			} else {
				replies.remove(reply);
				topic.put("reply_count", topic.getInt("reply_count") - 1);
			}
			return new JSONObject().put("result", "ok");
		}
		return null;
	}

	/** The user whose record has this value under this key, or null. */
	private JSONObject userOf(String key, String value) {
		for (JSONObject user : users.values()) {
			if (user.optString(key).equals(value)) {
				return user;
			}
		}
		return null;
	}

	private JSONObject snsUserOf(String snsType, String snsUid) {
		for (JSONObject user : users.values()) {
			JSONObject snsList = user.optJSONObject("sns_list");
			if (snsList != null && snsList.optString(snsType).equals(snsUid)) {
				return user;
			}
		}
		return null;
	}

	/** Keeps the nickname, gender and city posted, and a posted avatar as an image served back. */
	private void keepProfile(JSONObject user, Map<String, String> params, byte[] head) throws JSONException {
		for (String key : new String[] {"nickname", "gender", "city"}) {
			if (params.containsKey(key)) {
				user.put(key, params.get(key));
			}
		}
		if (head != null) {
			String path = "/img/avatar-" + nextId++ + ".jpg";
			server.putImage(path, head);
			user.put("head_url", "http://game.example" + path);
		}
	}

	/** A user's own account, as a login answers it: his record without the password. */
	private static JSONObject account(JSONObject user) throws JSONException {
		JSONObject account = new JSONObject(user.toString());
		account.remove("password");
		return account;
	}

	private static JSONObject find(List<JSONObject> list, String key, String id) throws JSONException {
		for (JSONObject item : list) {
			if (item.getString(key).equals(id)) {
				return item;
			}
		}
		return null;
	}

	private static boolean owns(JSONObject user, JSONObject post) throws JSONException {
		return post.getJSONObject("creator").getString("user_id").equals(user.getString("user_id"));
	}

	private JSONObject gameOf(String gameId) throws JSONException {
		for (JSONObject game : games.values()) {
			if (game.getString("game_id").equals(gameId)) {
				return game;
			}
		}
		return null;
	}

	private JSONObject message(String msgId) throws JSONException {
		for (JSONObject message : messages) {
			if (message.getString("msg_id").equals(msgId)) {
				return message;
			}
		}
		return null;
	}

	private List<JSONObject> likersOf(String userId) {
		if (!likers.containsKey(userId)) {
			likers.put(userId, new ArrayList<JSONObject>());
		}
		return likers.get(userId);
	}

	private List<JSONObject> usersById() {
		List<JSONObject> all = new ArrayList<JSONObject>(users.values());
		Collections.sort(all, (a, b) -> Integer.parseInt(a.optString("user_id")) - Integer.parseInt(b.optString("user_id")));
		return all;
	}

	/** A user as others see him: his record without token or password, and his counts. */
	private JSONObject profile(JSONObject user) throws JSONException {
		JSONObject profile = new JSONObject(user.toString());
		profile.remove("user_token");
		profile.remove("password");
		int topicCount = 0;
		for (JSONObject topic : topics) {
			topicCount += owns(user, topic) ? 1 : 0;
		}
		int imageCount = 0;
		for (JSONObject image : images) {
			imageCount += owns(user, image) ? 1 : 0;
		}
		return profile.put("topic_count", topicCount).put("topic_follow_count", topicCount).put("image_count", imageCount)
				.put("be_liked_count", likersOf(user.getString("user_id")).size());
	}

	private static JSONArray page(List<JSONObject> list, Map<String, String> params) {
		int size = Integer.parseInt(params.get("pagesize"));
		int from = Math.min(list.size(), Integer.parseInt(params.get("pageindex")) * size);
		return new JSONArray(list.subList(from, Math.min(list.size(), from + size)));
	}

	private static JSONArray first(List<JSONObject> list, int count) {
		return new JSONArray(list.subList(0, Math.min(count, list.size())));
	}
}
