// Stand-in for the community's game server (the API hosts of KryptaniumConfig, paths under /2/), served by StandInServer.
package standin;

import java.nio.charset.StandardCharsets;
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
	/** The replies to images, newest first; each names its image by pic_id. */
	private final List<JSONObject> imageReplies = new ArrayList<JSONObject>();
	/** What users report: type (1 topic, 2 image, 3 topic reply, 4 image reply), type_id and the reporter's user_id. */
	public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final List<JSONObject> promotedGames = new ArrayList<JSONObject>();
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	/** What happened to a user's posts: kind (the count's name in query/state/messages), owner's user_id, time in ms. */
	private final List<JSONObject> events = new ArrayList<JSONObject>();
	private int nextId = 1;
	/** The path of each call, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Serves the images that users post. */
	private final StandInServer server;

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
		image.put("reply_count", image.getInt("reply_count") + 1);
		event("image_reply_count", image);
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
		for (Map.Entry<String, byte[]> part : parts.entrySet()) {
			params.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
		}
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
		// Screenshots and their replies, paged by pageindex and pagesize; posting, liking and deleting need a user's token.
		if (path.equals("game/image/list") || path.equals("user/image/list")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject image : images) {
				if (path.equals("game/image/list") || image.getJSONObject("creator").getString("user_id").equals(params.get("user_id"))) {
					list.add(image);
				}
			}
			return new JSONObject().put("total", list.size()).put("time", System.currentTimeMillis() / 1000)
					.put("images", page(list, params));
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
		if (path.equals("message/report/create")) {
			JSONObject user = users.get(params.get("user_token"));
			if (user == null) {
				return StandInServer.error(150101, "invalid user token");
			}
			reports.add(new JSONObject().put("type", params.get("type")).put("type_id", params.get("type_id"))
					.put("user_id", user.getString("user_id")));
			return new JSONObject().put("result", "ok");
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
		return null;
	}

	private static JSONArray page(List<JSONObject> list, Map<String, String> params) {
		int size = Integer.parseInt(params.get("pagesize"));
		int from = Math.min(Integer.parseInt(params.get("pageindex")) * size, list.size());
		return new JSONArray(list.subList(from, Math.min(from + size, list.size())));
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

	private static JSONArray first(List<JSONObject> list, int count) {
		return new JSONArray(list.subList(0, Math.min(count, list.size())));
	}
}
