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
 * Keeps the games, users, topics, images, promoted games and notices that tests add or clients post, and
 * answers the community's calls from them in the JSON its parsers read.
 */
public class GameServer {
	private final Map<String, JSONObject> games = new HashMap<String, JSONObject>();
	private final JSONObject storeTriggers = new JSONObject();
	private final Map<String, Set<String>> devices = new HashMap<String, Set<String>>();
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private final List<JSONObject> topics = new ArrayList<JSONObject>();
	private final List<JSONObject> images = new ArrayList<JSONObject>();
	private final List<JSONObject> promotedGames = new ArrayList<JSONObject>();
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	/** The privacy policy and the terms, by their path's last part. */
	private final Map<String, String> texts = new HashMap<String, String>();
	/** The e-mail addresses that were sent a new password. */
	public final List<String> passwordMails = Collections.synchronizedList(new ArrayList<String>());
	/** What happened to a user's posts: kind (the count's name in query/state/messages), owner's user_id, time in ms. */
	private final List<JSONObject> events = new ArrayList<JSONObject>();
	private int nextId = 1;
	/** StandInServer's images, where posted avatars are kept and served. */
	private final Map<String, byte[]> served;
	/** The path of each call, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	GameServer(Map<String, byte[]> served) {
		this.served = served;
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

	private void event(String kind, JSONObject post) throws JSONException {
		events.add(new JSONObject().put("kind", kind).put("owner", post.getJSONObject("creator").getString("user_id"))
				.put("time", System.currentTimeMillis()));
	}

	private static JSONObject creator(JSONObject user) throws JSONException {
		return new JSONObject().put("user_id", user.getString("user_id")).put("nickname", user.getString("nickname"))
				.put("head_url", user.getString("head_url"));
	}

	/** Answers a path under /2/ (without it), or null when it is not one of the game server's. */
	synchronized Object answer(String path, Map<String, String> params, Map<String, byte[]> parts) throws JSONException {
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
		if (path.equals("user/account/modifyprofile")) {
			// Issue 16's endpoint, here only as far as a new SNS user's avatar, gender and city need it.
			JSONObject user = users.get(params.get("user_token"));
			if (user == null) {
				return StandInServer.error(150101, "invalid user token");
			}
			keepProfile(user, params, parts.get("headdata"));
			return account(user);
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
			served.put(path, head);
			user.put("head_url", "http://game.example" + path);
		}
	}

	/** A user's own account, as a login answers it: his record without the password. */
	private static JSONObject account(JSONObject user) throws JSONException {
		JSONObject account = new JSONObject(user.toString());
		account.remove("password");
		return account;
	}

	private JSONObject gameOf(String gameId) throws JSONException {
		for (JSONObject game : games.values()) {
			if (game.getString("game_id").equals(gameId)) {
				return game;
			}
		}
		return null;
	}

	private static JSONArray first(List<JSONObject> list, int count) {
		return new JSONArray(list.subList(0, Math.min(count, list.size())));
	}
}
