/*
 * Each adapter's bindView(null, false) returns a new row, and bindView(row, false) binds into a
 * row that already exists. The recycling test binds an item with data into a row, then rebinds
 * that same row with an item that lacks the data. It expects the old value to be gone: an empty
 * creator name, the default drawable, or the new width. Models are built from hand-written JSON.
 * The page tests check that a parsed page keeps its own JSON after another page has been parsed.
 */
package com.drateno.community.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drateno.common.unity.Yodo1UnitySupportActivity;
import com.drateno.sdk.Yodo1SDK;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.data.struct.GameModel;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.data.struct.TopicModel;
import com.drateno.sdk.yoping.responseparse.CommunityPagination;
import com.drateno.sdk.yoping.responseparse.GameInformPagination;
import com.drateno.sdk.yoping.responseparse.YopingResponseParser;
import com.share.android.res.ResourceIds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rows the home page and the topic list draw, and the pages their answers are parsed into. */
@RunWith(RobolectricTestRunner.class)
public class CommunityRowsTest {
	/**
	 * Used to resolve resource ids by name through ResourceIds, and set up again before each test.
	 */
	private Yodo1UnitySupportActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Yodo1UnitySupportActivity.class).setup().get();
		Yodo1SDK.init(activity, "game-key", "game-secret");
	}

	/**
	 * Both images and screenshots get the same array of `images` URLs, numbered from 0. For
	 * example, topic("topic", "Grog", 2) yields .../img/0.png and .../img/1.png. A null creator
	 * leaves the creator object out entirely, which is how the tests build a topic with no
	 * creator.
	 */
	private static TopicModel topic(String type, String creator, int images) throws Exception {
		JSONArray urls = new JSONArray();
		for (int i = 0; i < images; i++) {
			urls.put(new JSONObject().put("url", "http://game.example/img/" + i + ".png"));
		}
		JSONObject json = new JSONObject().put("type", type).put("topic_id", 7).put("content", "Mammoth")
				.put("images", urls).put("screenshots", urls).put("icon_url", "");
		if (creator != null) {
			json.put("creator", new JSONObject().put("user_id", "1").put("nickname", creator).put("head_url", ""));
		}
		return TopicModel.fromJson(json);
	}

	private int drawable(String name) {
		return ResourceIds.getDrawableId(activity, name);
	}

	/**
	 * Asks Robolectric's shadow which resource id the view's current drawable was created from.
	 * The view must be an ImageView.
	 */
	private static int resourceOf(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aRecycledRowShowsItsOwnItem() throws Exception {
		View row = new HotTopicAdapter(null, topic("topic", "Grog", 0)).bindView(null, false);
		// The row first showed "Grog"; after rebinding with a creatorless topic, the name must be
		// blank, not left over.
		new HotTopicAdapter(null, topic("topic", null, 0)).bindView(row, false);
		assertEquals("", ((TextView) row.findViewById(ResourceIds.getIdId(activity, "drateno_yoping_hot_topic_head_tvname"))).getText());

		row = new TopicListAdapter(null, topic("topic", "Grog", 0)).bindView(null, false);
		new TopicListAdapter(null, topic("topic", null, 0)).bindView(row, false);
		assertEquals("", ((TextView) row.findViewById(ResourceIds.getIdId(activity, "drateno_community_topic_item_creator_name"))).getText());

		PlayerItem game = new PlayerItem(GameModel.fromJson(new JSONObject().put("icon_url", "http://game.example/img/dino.png")));
		row = game.bindView(null, false);
		// The second game has an empty icon_url, so the reused row must show the default app icon
		// resource instead of keeping the first image.
		new PlayerItem(GameModel.fromJson(new JSONObject().put("icon_url", ""))).bindView(row, false);
		assertEquals(drawable("drateno_community_default_icon_app"),
				resourceOf(row.findViewById(ResourceIds.getIdId(activity, "drateno_yoping_hot_item_player_iv"))));

		// The parent group handed to HotImageAdapter along with each row's width.
		ViewGroup strip = new LinearLayout(activity);
		JSONObject image = new JSONObject().put("pic_id", 3).put("url", "http://game.example/img/cave.png");
		row = new HotImageAdapter(ImageModel.fromJson(image), null, strip, 90).bindView(null, false);
		// image.put changes the same JSONObject, so this second ImageModel has an empty url. The
		// reused row must take the new width, 60 rather than 90, and fall back to the default
		// image drawable.
		row = new HotImageAdapter(ImageModel.fromJson(image.put("url", "")), null, strip, 60)
				.bindView(row, false);
		assertEquals(60, row.getLayoutParams().width);
		assertEquals(drawable("drateno_community_default_icon_image"),
				resourceOf(row.findViewById(ResourceIds.getIdId(activity, "drateno_yoping_hot_item_image_bg"))));
	}

	@Test
	public void aRowShowsAtMostItsFiveImages() throws Exception {
		// The topic has seven images, but exactly five children of the image group may be visible.
		View row = new TopicListAdapter(null, topic("topic", "Grog", 7)).bindView(null, false);
		ViewGroup images = (ViewGroup) row.findViewById(ResourceIds.getIdId(activity, "drateno_community_topic_item_image_group"));
		int shown = 0;
		for (int i = 0; i < images.getChildCount(); i++) {
			shown += images.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(5, shown);
		// The promotion row is only bound; the test passes as long as binding seven images does
		// not throw.
		new GamePromotionAdapter(null, topic("promotion", null, 7), 0).bindView(null, false);
	}

	@Test
	public void eachAnswerKeepsItsOwnJson() throws Exception {
		JSONObject first = new JSONObject().put("topics", new JSONArray());
		CommunityPagination page = CommunityPagination.createFromJSON(first);
		// Parsing a second, empty answer must not change the first page. JSONObject does not
		// override equals, so the assertEquals below holds only if toJson returns the very object
		// that was parsed.
		CommunityPagination.createFromJSON(new JSONObject());
		assertEquals(first, page.toJson());
		GameInformPagination messages = GameInformPagination.createFromJSON(first);
		GameInformPagination.createFromJSON(new JSONObject());
		assertEquals(first, messages.toJson());
		// An answer without a JSON body parses to nothing.
		assertNull(new YopingResponseParser().parse(new Yodo1SDKResponse(90201, true)));
	}
}
