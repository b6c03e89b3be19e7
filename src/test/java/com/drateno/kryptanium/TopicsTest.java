package com.drateno.kryptanium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drateno.Await;
import com.drateno.sdk.yoping.Activity.GetPhotoActivity;
import com.drateno.sdk.yoping.data.struct.TopicModel;
import com.drateno.sdk.yoping.data.struct.TopicReplyModel;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.PageStack;
import com.drateno.sdk.yoping.page.PublishTopicPage;
import com.drateno.sdk.yoping.page.TopicDetailsPage;
import com.drateno.sdk.yoping.page.TopicReplyPage;
import com.drateno.sdk.yoping.page.UserLoginPage;
import com.drateno.sdk.yoping.tools.ScreenshotMenu;
import com.drateno.sdk.yoping.ui.TopicDetailsHeader;
import com.drateno.util.list.ListItem;
import com.drateno.util.list.ListItemAdapter;
import com.drateno.widget.menu.MenuDialog;
import com.share.android.res.ResourceIds;
import com.share.android.widget.PullRefreshView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The topics tab: the list, search, a topic's details, likes, deletes, reports, publishing and replies. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest extends CommunityTestBase {
	/**
	 * Image URL used both as the users' avatar and as a topic's single picture; an empty string is
	 * passed instead where a user or topic should have none.
	 */
	private static final String HEAD = "http://game.example/img/head.png";

	@Test
	public void theListShowsTheTopicsPageByPage() throws Exception {
		// Seventeen topics in all: sixteen hunts and then the mammoth, which is the newest and so
		// heads the list.
		JSONObject grog = server.game.addUser("Grog", HEAD);
		for (int i = 1; i <= 16; i++) {
			server.game.addTopic(grog, "Hunt " + i);
		}
		JSONObject mammoth = server.game.addTopic(grog, "Mammoth spotted", HEAD);
		server.game.replyToTopic(mammoth);
		server.game.addPromotedGame("Dino Run", HEAD, "http://game.example/dino");
		startTheGame();
		openTab(1);
		ListView list = (ListView) view("drateno_community_topic_listview");
		// The first page comes to 16 rows, with the promoted game as the last of them at index 15.
		Await.until(() -> rows(list) == 16);

		View first = row(list, 0);
		assertEquals("Grog", text(first, "drateno_community_topic_item_creator_name"));
		assertEquals("Mammoth spotted", text(first, "drateno_community_topic_item_content"));
		// The reply count seeded by `replyToTopic` shows as "1 replies".
		assertEquals("1 replies", text(first, "drateno_community_topic_item_reply_num"));
		ViewGroup thumbnails = (ViewGroup) first.findViewById(id("drateno_community_topic_item_image_group"));
		assertEquals(View.VISIBLE, thumbnails.getVisibility());
		// The mammoth topic has one picture, so the second slot of the picture group stays hidden.
		assertEquals(View.GONE, thumbnails.getChildAt(1).getVisibility());
		// The picture loads asynchronously, so the test waits until an on-screen row's image view
		// has a drawable.
		Await.until(() -> thumbnail(list, "Mammoth spotted") != null);
		assertEquals("Dino Run", text(row(list, 15), "game_title"));

		// The end of the list loads the second page.
		list.setSelection(list.getCount() - 1);
		// Sixteen rows plus the two remaining topics make 18, and the oldest, "Hunt 1", lands at
		// index 17.
		Await.until(() -> rows(list) == 18);
		assertEquals("Hunt 1", text(row(list, 17), "drateno_community_topic_item_content"));

		// Pulled, the list starts again from the first page, with what was posted since.
		server.game.addTopic(grog, "Fresh tracks");
		((PullRefreshView) view("drateno_community_pull_refresh_viewgroup")).refresh();
		// After the pull the newest topic is first again, and the list goes back to a single
		// 16-row page.
		Await.until(() -> "Fresh tracks".equals(text(row(list, 0), "drateno_community_topic_item_content")));
		assertEquals(16, rows(list));
	}

	@Test
	public void aKeywordShowsTheMatchingTopics() throws Exception {
		JSONObject grog = server.game.addUser("Grog", HEAD);
		server.game.addTopic(grog, "First hunt");
		server.game.addTopic(grog, "Mammoth spotted");
		server.game.addTopic(grog, "More mammoth tracks");
		startTheGame();
		openTab(1);
		ListView list = (ListView) view("drateno_community_topic_listview");
		Await.until(() -> rows(list) == 3);

		EditText keyword = (EditText) view("drateno_community_topic_search_text");
		keyword.setText("MAMMOTH");
		view("drateno_community_topic_search_button").performClick();
		// "MAMMOTH" still finds both lowercase and mixed-case topics, and the matches come newest
		// first.
		Await.until(() -> rows(list) == 2);
		assertEquals("More mammoth tracks", text(row(list, 0), "drateno_community_topic_item_content"));
		assertEquals("Mammoth spotted", text(row(list, 1), "drateno_community_topic_item_content"));

		// A second search that finds nothing asks for search results only.
		keyword.setText("obsidian");
		view("drateno_community_topic_search_button").performClick();
		Await.until(() -> "No topics found.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(list));
		// The empty search did not reload the list, so the only list request is the one made at
		// startup.
		assertEquals(1, Collections.frequency(server.game.requests, "game/topic/list"));

		// Cleared, the list is back; an empty keyword is refused before anything is asked.
		keyword.setText("");
		// Clearing the keyword brings back the three rows immediately, without waiting on the
		// server.
		assertEquals(3, rows(list));
		view("drateno_community_topic_search_button").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Please enter something to search for.", ShadowToast.getTextOfLatestToast());
		// Only "MAMMOTH" and "obsidian" reached the server; the empty keyword was stopped locally
		// after the toast.
		assertEquals(2, Collections.frequency(server.game.requests, "game/topic/search"));
	}

	@Test
	public void aTopicShowsItsHeaderAndItsRepliesPageByPage() throws Exception {
		JSONObject grog = server.game.addUser("Grog", HEAD);
		JSONObject ugg = server.game.addUser("Ugg", "");
		JSONObject topic = server.game.addTopic(grog, "Mammoth spotted", HEAD);
		for (int i = 1; i <= 12; i++) {
			server.game.addReply(topic, ugg, "Reply " + i);
		}
		startTheGame();
		ListView replies = openFirstTopic(1);
		// The first reply page holds 10 of the 12 replies, newest first, so row 0 is "Reply 12".
		Await.until(() -> rows(replies) == 10);
		View header = header(replies);
		assertEquals("Grog", text(header, "drateno_community_topic_detail_creator_name"));
		assertEquals("Mammoth spotted", text(header, "drateno_community_topic_detail_content"));
		assertEquals("12 replies", text(header, "drateno_community_topic_detail_reply_num"));
		// The header gets one image child for the topic's single picture.
		assertEquals(1, ((ViewGroup) header.findViewById(id("drateno_community_topic_detail_image_group"))).getChildCount());
		assertEquals("Ugg", text(row(replies, 0), "drateno_community_topicreply_item_creator_name"));
		assertEquals("Reply 12", text(row(replies, 0), "drateno_community_topicreply_item_content"));

		replies.setSelection(replies.getCount() - 1);
		// Scrolling to the end fetches the remaining two, and "Reply 1", the oldest, ends at index
		// 11.
		Await.until(() -> rows(replies) == 12);
		assertEquals("Reply 1", text(row(replies, 11), "drateno_community_topicreply_item_content"));

		// The topic's picture opens full size.
		((ViewGroup) header.findViewById(id("drateno_community_topic_detail_image_group"))).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ImageView preview = (ImageView) view("drateno_community_fullscreen_image");
		// The full-size picture loads asynchronously, so the test waits until the image view has a
		// drawable.
		Await.until(() -> preview.getDrawable() != null);

		// A header built for a topic without images binds none of another's.
		TopicDetailsHeader plain = new TopicDetailsHeader(PageStack.getTopPage(),
				TopicModel.fromJson(server.game.addTopic(ugg, "No pictures")));
		// Refreshing with a topic that does have a picture still leaves the image group empty.
		plain.refresh(TopicModel.fromJson(topic));
		assertEquals(0, ((ViewGroup) plain.getHeaderView().findViewById(id("drateno_community_topic_detail_image_group"))).getChildCount());
	}

	@Test
	public void aUserLikesDeletesAndReportsTopicsAndReplies() throws Exception {
		JSONObject grog = server.game.addUser("Grog", HEAD);
		JSONObject ugg = server.game.addUser("Ugg", "");
		JSONObject cave = server.game.addTopic(grog, "My cave");
		server.game.addReply(cave, grog, "Dry inside");
		server.game.addReply(cave, grog, "Old note").put("reply_id", "r-old");
		JSONObject mammoth = server.game.addTopic(ugg, "Mammoth spotted");
		JSONObject big = server.game.addReply(mammoth, ugg, "A big one");
		startTheGame();
		// The mammoth was added after the cave, so it is row 0 and is the topic that gets opened.
		ListView replies = openFirstTopic(2);
		ListView list = (ListView) view("drateno_community_topic_listview");
		Await.until(() -> rows(replies) == 1);

		// Not logged in, a like or a report asks for login first.
		header(replies).findViewById(id("drateno_community_topic_detail_button_like")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PageStack.getTopPage() instanceof UserLoginPage);
		PageStack.getTopPage().close();
		row(replies, 0).findViewById(id("drateno_community_topicreply_item_like")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PageStack.getTopPage() instanceof UserLoginPage);
		PageStack.getTopPage().close();
		row(replies, 0).findViewById(id("drateno_community_topic_detail_button_report")).performClick();
		// The report goes through a confirmation dialog, and only after OK is the login page
		// pushed.
		confirm();
		assertTrue(PageStack.getTopPage() instanceof UserLoginPage);
		PageStack.getTopPage().close();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.game.reports.isEmpty());

		logIn(grog);
		header(replies).findViewById(id("drateno_community_topic_detail_button_like")).performClick();
		// Once logged in, a like raises the button's text to "1" and the server-side `like_count`
		// of the mammoth.
		Await.until(() -> "1".equals(text(header(replies), "drateno_community_topic_detail_button_like")));
		assertEquals(1, mammoth.getInt("like_count"));
		row(replies, 0).findViewById(id("drateno_community_topicreply_item_like")).performClick();
		Await.until(() -> big.getInt("like_count") == 1);
		Await.until(() -> "1".equals(text(row(replies, 0), "drateno_community_topicreply_item_like")));

		header(replies).findViewById(id("drateno_community_topic_detail_button_report")).performClick();
		confirm();
		row(replies, 0).findViewById(id("drateno_community_topic_detail_button_report")).performClick();
		confirm();
		Await.until(() -> server.game.reports.size() == 2);
		// A topic report is stored with type 1 and the topic's id; the reply report that follows
		// is stored with type 3 and the reply's id.
		assertEquals("{\"type\":1,\"type_id\":\"" + mammoth.get("topic_id") + "\",\"user_id\":\"" + grog.get("user_id") + "\"}",
				server.game.reports.get(0).toString());
		assertEquals(3, server.game.reports.get(1).getInt("type"));
		assertEquals(big.getString("reply_id"), server.game.reports.get(1).getString("type_id"));

		// His own topic: he deletes his reply, then the topic, which leaves the list.
		PageStack.getTopPage().close();
		shadowOf(Looper.getMainLooper()).idle();
		// Row 1 is the older "My cave" topic, which belongs to the logged-in user.
		row(list, 1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView own = replyList();
		Await.until(() -> rows(own) == 2);
		// The report button is hidden on a topic that belongs to the viewer.
		assertEquals(View.GONE, header(own).findViewById(id("drateno_community_topic_detail_button_report")).getVisibility());
		// A reply whose id is not a number: nothing is sent and no wait dialog stays up.
		row(own, 0).findViewById(id("drateno_community_topicreply_item_delete")).performClick();
		confirm();
		// Row 0 is "Old note", whose id was set to "r-old" when it was seeded.
		assertNull(view("drateno_community_dialog_wait_text"));
		assertFalse(server.game.requests.contains("topic/reply/delete"));
		row(own, 1).findViewById(id("drateno_community_topicreply_item_delete")).performClick();
		confirm();
		// Row 1, "Dry inside", has a numeric id and is deleted, which leaves one reply.
		Await.until(() -> rows(own) == 1);
		assertEquals("Old note", text(row(own, 0), "drateno_community_topicreply_item_content"));
		// The server's reply count drops from 2 to 1, and the header shows the same number.
		assertEquals(1, cave.getInt("reply_count"));
		assertEquals("1 replies", text(header(own), "drateno_community_topic_detail_reply_num"));
		header(own).findViewById(id("drateno_community_topic_detail_button_delete")).performClick();
		confirm();
		Await.until(() -> rows(list) == 1);
		// Deleting the topic closes its details page, and only the other user's topic stays in the
		// list.
		assertFalse(PageStack.getTopPage() instanceof TopicDetailsPage);
		assertEquals("Mammoth spotted", text(row(list, 0), "drateno_community_topic_item_content"));
		assertEquals(1, Collections.frequency(server.game.requests, "game/topic/delete"));
	}

	@Test
	public void aUserPublishesATopicWithTheGamesScreenshot() throws Exception {
		JSONObject grog = server.game.addUser("Grog", HEAD);
		server.game.addTopic(grog, "First hunt");
		startTheGame();
		logIn(grog);
		openTab(1);
		// The game's loop takes the screenshot that opening the window asked for.
		Kryptanium.update();
		ListView list = (ListView) view("drateno_community_topic_listview");
		Await.until(() -> rows(list) == 1);

		view("drateno_community_topic_addbutton").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		CommunityPage page = PageStack.getTopPage();
		assertTrue(page instanceof PublishTopicPage);
		EditText content = (EditText) in(page, "drateno_community_createtopic_content");
		View send = in(page, "drateno_yoping_titlebar_right");
		send.performClick();
		// Sending with an empty field only shows a toast.
		assertEquals("Please write something first.", ShadowToast.getTextOfLatestToast());
		content.setText("   ");
		send.performClick();
		// Whitespace-only content is refused too, which makes it the second toast.
		assertEquals(2, ShadowToast.shownToastCount());
		// Builds 1001 'a' characters by replacing the NULs of a fresh char array; the field keeps
		// only 1000.
		content.setText(new String(new char[1001]).replace('\0', 'a'));
		assertEquals("the field takes at most 1000 characters", 1000, content.getText().length());
		// None of the refused attempts sent a create request.
		assertFalse(server.game.requests.contains("game/topic/create"));

		// Sent at once after the screenshot is picked, the topic carries it.
		content.setText("Look at my cave");
		in(page, "drateno_community_createtopic_addbutton").performClick();
		// Item 0 is the game's screenshot, taken by the `Kryptanium.update()` call above.
		menuItem(0);
		assertEquals(1, ((ViewGroup) in(page, "drateno_community_createtopic_image_group")).getChildCount());
		// One picture does not use up the slots, so the add button stays visible.
		assertEquals("another image can be added", View.VISIBLE, in(page, "drateno_community_createtopic_addbutton").getVisibility());
		send.performClick();
		Await.until(() -> rows(list) == 2);
		// A successful send closes the publish page, and the new topic heads the list.
		assertTrue(PageStack.getTopPage() != page);
		View first = row(list, 0);
		assertEquals("Look at my cave", text(first, "drateno_community_topic_item_content"));
		ViewGroup thumbnails = (ViewGroup) first.findViewById(id("drateno_community_topic_item_image_group"));
		assertEquals(View.VISIBLE, thumbnails.getVisibility());
		// The row's item key is the `TopicModel` built from the server's answer, and its first
		// image URL is the uploaded screenshot.
		TopicModel posted = (TopicModel) ((ListItem) ListItemAdapter.fromAdapterView(list).getItem(0)).getItemKey();
		Await.until(() -> server.imageRequests(new URL(posted.getImageUrls().get(0)).getPath()) > 0);
		assertEquals("Topic posted.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aUserRepliesWithTextAndAPickedPicture() throws Exception {
		JSONObject grog = server.game.addUser("Grog", HEAD);
		JSONObject ugg = server.game.addUser("Ugg", "");
		JSONObject mammoth = server.game.addTopic(ugg, "Mammoth spotted");
		startTheGame();
		logIn(grog);
		ListView replies = openFirstTopic(1);
		ListView list = (ListView) view("drateno_community_topic_listview");
		// The topic has no replies, so a row count of zero would pass at once; the test waits for
		// the reply list request instead.
		Await.until(() -> server.game.requests.contains("topic/reply/list"));

		in(PageStack.getTopPage(), "drateno_community_topicrepley_addbutton").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		CommunityPage page = PageStack.getTopPage();
		assertTrue(page instanceof TopicReplyPage);
		in(page, "drateno_community_create_topicreply_addbutton").performClick();
		// Item 1 is a picture from the device, which starts `GetPhotoActivity`.
		menuItem(1);
		// The device's picture picker answers GetPhotoActivity with a file.
		Intent pick = shadowOf(activity).getNextStartedActivity();
		GetPhotoActivity photo = Robolectric.buildActivity(GetPhotoActivity.class, pick).setup().get();
		// `GetPhotoActivity` in turn starts the system picker for a result.
		ShadowActivity.IntentForResult picker = shadowOf(photo).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		File png = File.createTempFile("picked", ".png");
		png.deleteOnExit();
		// Copies the app's own PNG logo into a temp file so the picker has a real, decodable image
		// to return.
		Files.copy(Paths.get("src/main/res/drawable/drateno_logo.png"), png.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(photo).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// Once it has the picked file, `GetPhotoActivity` finishes itself.
		Await.until(() -> photo.isFinishing());
		ViewGroup images = (ViewGroup) in(page, "drateno_community_create_topicreply_image_group");
		// Waits both for the thumbnail slot and for its decoded drawable, since the image is read
		// asynchronously.
		Await.until(() -> images.getChildCount() == 1
				&& ((ImageView) images.getChildAt(0).findViewById(id("drateno_community_image_thumbnail"))).getDrawable() != null);
		assertEquals("another image can be added", View.VISIBLE, in(page, "drateno_community_create_topicreply_addbutton").getVisibility());

		((EditText) in(page, "drateno_community_create_topicreply_content")).setText("A big one");
		in(page, "drateno_yoping_titlebar_right").performClick();
		Await.until(() -> rows(replies) == 1);
		assertEquals("Reply posted.", ShadowToast.getTextOfLatestToast());
		assertEquals("A big one", text(row(replies, 0), "drateno_community_topicreply_item_content"));
		assertEquals("Grog", text(row(replies, 0), "drateno_community_topicreply_item_creator_name"));
		ViewGroup thumbnails = (ViewGroup) row(replies, 0).findViewById(id("drateno_community_topicreply_item_image_group"));
		assertEquals(View.VISIBLE, thumbnails.getVisibility());
		TopicReplyModel posted = (TopicReplyModel) ((ListItem) ListItemAdapter.fromAdapterView(replies).getItem(0)).getItemKey();
		Await.until(() -> server.imageRequests(new URL(posted.getImageUrls().get(0)).getPath()) > 0);
		// The reply raises the topic's server-side `reply_count` from 0 to 1 and the header's
		// count text with it.
		assertEquals(1, mammoth.getInt("reply_count"));
		assertEquals("1 replies", text(header(replies), "drateno_community_topic_detail_reply_num"));
		// The topic list counts the reply too.
		PageStack.getTopPage().close();
		shadowOf(Looper.getMainLooper()).idle();
		// The topic list updates its row after the details page closes, without a pull to refresh.
		Await.until(() -> "1 replies".equals(text(row(list, 0), "drateno_community_topic_item_reply_num")));
	}

	/** The first picture of the topic row the list shows with this text, once it has loaded; else null. */
	private Drawable thumbnail(ListView list, String content) {
		// Scans only the child views the list has on screen, not the adapter, so the returned
		// drawable is the one a loader actually filled.
		for (int i = 0; i < list.getChildCount(); i++) {
			View shown = list.getChildAt(i);
			TextView text = (TextView) shown.findViewById(id("drateno_community_topic_item_content"));
			if (text != null && content.equals(text.getText().toString())) {
				ViewGroup pictures = (ViewGroup) shown.findViewById(id("drateno_community_topic_item_image_group"));
				return ((ImageView) pictures.getChildAt(0)).getDrawable();
			}
		}
		return null;
	}

	/** Taps an item of the screenshot menu: 0 the game's screenshot, 1 a picture of the device. */
	private void menuItem(int index) {
		// Reads the menu dialog that `ScreenshotMenu` holds in its static `screenshotMenu` field,
		// so it must already be shown by a tap on an add button.
		MenuDialog menu = ReflectionHelpers.getStaticField(ScreenshotMenu.class, "screenshotMenu");
		ListView items = (ListView) menu.getContentView().findViewById(id("drateno_menu_dialog_item_list"));
		// Uses the index for both the position and the row id, with no clicked view.
		items.performItemClick(null, index, index);
	}

	private View in(CommunityPage page, String name) {
		// Searches the page's own view tree rather than the activity, so a page under the top one
		// can still be reached.
		return page.getPageView().findViewById(id(name));
	}

	/** Taps OK on the confirmation dialog. */
	private void confirm() {
		// Taps the newest dialog only, then idles the main looper so that whatever the
		// confirmation posted has run before the caller asserts.
		ShadowDialog.getLatestDialog().findViewById(id("drateno_customdialog_positive_button")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The topics tab with this many topics, then the first one's page: its reply list. */
	private ListView openFirstTopic(int topics) throws Exception {
		openTab(1);
		ListView list = (ListView) view("drateno_community_topic_listview");
		Await.until(() -> rows(list) == topics);
		row(list, 0).performClick();
		// Idling lets the details page be pushed before `replyList` checks the top of the stack.
		shadowOf(Looper.getMainLooper()).idle();
		return replyList();
	}

	/** The reply list of the topic page on top. */
	private ListView replyList() {
		CommunityPage page = PageStack.getTopPage();
		assertTrue(page instanceof TopicDetailsPage);
		// Fails at the assertion if the tap did not open a `TopicDetailsPage`.
		return (ListView) page.getPageView().findViewById(id("drateno_community_topicrepley_listview"));
	}

	private static View header(ListView list) {
		// Position 0 of the wrapping `HeaderViewListAdapter` is the header; it is built fresh with
		// no recycled view, so each call reflects the current topic data.
		return ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
	}

	private int id(String name) {
		// Resolves the id from its name at run time through `ResourceIds`, against the test's
		// activity.
		return ResourceIds.getIdId(activity, name);
	}

	private static int rows(ListView list) {
		// Counts the items in the list's `ListItemAdapter` rather than the views on screen, so
		// rows scrolled out of view are counted too.
		return ListItemAdapter.fromAdapterView(list).getCount();
	}

	private static View row(ListView list, int index) {
		// Builds a new, detached row view from the adapter on each call, so a check inside
		// `Await.until` sees data that has changed since the previous call.
		return ListItemAdapter.fromAdapterView(list).getView(index, null, list);
	}

	private String text(View row, String name) {
		// Throws if the named view is missing or is not a `TextView`.
		return ((TextView) row.findViewById(id(name))).getText().toString();
	}
}
