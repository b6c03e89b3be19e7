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
	/** The replies to topics, newest first, each with its topic_id. */
	private final List<JSONObject> replies = new ArrayList<JSONObject>();
	/** Each report: type (1 topic, 3 topic reply), type_id and the reporting user's user_id. */
	public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final List<JSONObject> images = new ArrayList<JSONObject>();
	private final List<JSONObject> promotedGames = new ArrayList<JSONObject>();
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	/** What happened to a user's posts: kind (the count's name in query/state/messages), owner's user_id, time in ms. */
	private final List<JSONObject> events = new ArrayList<JSONObject>();
	private int nextId = 1;
	/** Serves the images that clients post. */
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
		// Topics and their replies, paged by pageindex (from 0) and pagesize; the first page of the
		// topic list also carries the promoted games. Posting, liking, deleting and reporting need a
		// user's token, and only a post's creator may delete it.
		if (path.equals("game/topic/list") || path.equals("game/topic/search") || path.equals("topic/reply/list")) {
			String keyword = path.equals("game/topic/search")
					? java.net.URLDecoder.decode(params.get("keyword"), "utf-8").toLowerCase() : null;
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject post : path.equals("topic/reply/list") ? replies : topics) {
				if (keyword != null ? post.getString("content").toLowerCase().contains(keyword)
						: !path.equals("topic/reply/list") || post.getString("topic_id").equals(params.get("topic_id"))) {
					found.add(post);
				}
			}
			int size = Integer.parseInt(params.get("pagesize"));
			int from = Math.min(Integer.parseInt(params.get("pageindex")) * size, found.size());
			JSONArray page = new JSONArray(found.subList(from, Math.min(from + size, found.size())));
			if (path.equals("game/topic/list") && from == 0) {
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
			JSONObject topic = null;
			for (JSONObject t : topics) {
				topic = t.getString("topic_id").equals(params.get("topic_id")) ? t : topic;
			}
			JSONObject reply = null;
			for (JSONObject r : replies) {
				reply = r.getString("reply_id").equals(params.get("reply_id")) ? r : reply;
			}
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
			} else if (!post.getJSONObject("creator").getString("user_id").equals(user.getString("user_id"))) {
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
