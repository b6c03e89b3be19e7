/*
 * Robolectric tests that drive the SDK's message box and game store through their real views,
 * against the test server that CommunityTestBase provides. Each test seeds messages, rewards or
 * promoted games on server.game and calls startTheGame. It then reaches the page with taps and
 * waits with Await, idling the main looper so posted UI work runs. Assertions read both the views
 * and the server's JSON objects, which the SDK's requests change. The row helpers scroll a row
 * into sight before reading it, because a ListView only holds children for its visible positions.
 */
package com.drateno.kryptanium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drateno.Await;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.page.GameStorePage;
import com.drateno.sdk.yoping.page.MessageBoxPage;
import com.drateno.sdk.yoping.page.PageStack;
import com.drateno.sdk.yoping.page.UserLoginPage;
import com.share.android.res.ResourceIds;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The message box (notices, rewards, delete and clear, download links) and the game store. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest extends CommunityTestBase {
	@Test
	public void theMessageBoxListsTheMessagesPagedAndMarksThemRead() throws Exception {
		// The 29 notices and one reward make 30 messages. The first open waits for 15 rows, so
		// this is exactly two full batches and a third request finds nothing.
		for (int i = 1; i <= 29; i++) {
			server.game.addMessage("notification", "Notice " + i, "Text " + i, "", 0);
		}
		// Added after the notices, the reward is the newest message, and the test expects it in
		// row 0.
		server.game.addReward("Welcome gift", "100 gems", new JSONObject().put("item", "gems").put("count", 100));
		startTheGame();
		// Child 0 of the indicator strip is the first tab's indicator; its unread badge is looked
		// up inside that child only.
		View tabBadge = ((ViewGroup) view("drateno_yoping_tabpage_indicator_parentview")).getChildAt(0)
				.findViewById(ResourceIds.getIdId(activity, "drateno_yoping_tabindicator_new_msg"));
		// The badge turns visible only after unread messages come back asynchronously, so the test
		// polls instead of asserting at once.
		Await.until(() -> tabBadge.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, view("drateno_community_topic_new_msg_open").getVisibility());

		// The first batch holds 15 rows, the reward plus the 14 newest notices.
		ListView list = openTheMessageBox(15);
		assertEquals("Welcome gift", rowText(list, 0, "drateno_community_msgbox_item_title"));
		assertEquals("Collect", rowText(list, 0, "drateno_community_msgbox_item_buttom"));
		// Scrolled to its end, the list asks for the next batch.
		list.setSelection(14);
		// After the second batch, 15 + 15 = 30 rows.
		Await.until(() -> list.getAdapter().getCount() == 30);
		// The list is newest first, so Notice 1, added first, lands at index 29 and Notice 2 at
		// index 28.
		assertEquals("Notice 2", rowText(list, 28, "drateno_community_msgbox_item_title"));
		assertEquals("Notice 1", rowText(list, 29, "drateno_community_msgbox_item_title"));
		// Two full batches leave one more to ask for, which comes back empty.
		Await.until(() -> Collections.frequency(server.game.requests, "game/msgbox/list") == 3);
		// Running the looper lets the empty third reply be handled before the next check.
		shadowOf(Looper.getMainLooper()).idle();
		// An empty last batch does not count as an empty box: the box already holds rows, so the
		// empty view stays hidden.
		assertEquals(View.GONE, view("drateno_community_msgbox_null").getVisibility());
		// Showing the messages marks them read on the server; every one of the 30 must reach
		// status "1".
		Await.until(() -> server.game.messages().stream().allMatch(m -> m.optString("status").equals("1")));

		view("drateno_community_msgbox_closebutton").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PageStack.getTopPage() instanceof MessageBoxPage);
		// After all messages were read, closing the box hides both the tab badge and the home
		// page's new-message mark.
		assertEquals(View.GONE, tabBadge.getVisibility());
		assertEquals(View.GONE, view("drateno_community_topic_new_msg_open").getVisibility());
	}

	@Test
	public void aLongPressDeletesAMessageAndClearAllEmptiesTheBox() throws Exception {
		server.game.addMessage("notification", "Old news", "Yesterday", "", 0);
		JSONObject news = server.game.addMessage("notification", "News", "Today", "", 0);
		server.game.addMessage("notification", "Hot news", "Now", "", 0);
		startTheGame();
		ListView list = openTheMessageBox(3);

		// Not logged in: the delete button asks for a login.
		row(list, 1).performLongClick();
		// The long press reveals the row's delete button, which stays hidden otherwise.
		assertEquals(View.VISIBLE, rowView(list, 1, "drateno_community_msgbox_item_delete").getVisibility());
		rowView(list, 1, "drateno_community_msgbox_item_delete").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Without a user, the tap pushes the login page instead of deleting anything.
		assertTrue(PageStack.getTopPage() instanceof UserLoginPage);
		// Closing the login page returns to the box with its three rows untouched.
		PageStack.getTopPage().close();
		shadowOf(Looper.getMainLooper()).idle();

		logIn(server.game.addUser("Grog", ""));
		row(list, 1).performLongClick();
		rowView(list, 1, "drateno_community_msgbox_item_delete").performClick();
		// Logged in, the same delete goes through, and the list shrinks from 3 rows to 2.
		Await.until(() -> list.getAdapter().getCount() == 2);
		assertFalse(server.game.messages().contains(news));
		assertEquals(2, server.game.messages().size());
		assertEquals("Hot news", rowText(list, 0, "drateno_community_msgbox_item_title"));
		assertEquals("Old news", rowText(list, 1, "drateno_community_msgbox_item_title"));
		// The expected toast comes from the app's string resource, so the check follows whatever
		// text the resources hold.
		assertEquals(activity.getString(ResourceIds.getStringId(activity, "drateno_community_msgbox_item_deleted_successful")),
				ShadowToast.getTextOfLatestToast());

		view("drateno_community_msgbox_clearall").performClick();
		// Clear all asks first through a custom dialog; its positive button confirms.
		ShadowDialog.getLatestDialog().findViewById(ResourceIds.getIdId(activity, "drateno_customdialog_positive_button")).performClick();
		Await.until(() -> list.getAdapter().getCount() == 0);
		assertTrue(server.game.messages().isEmpty());
		assertEquals(View.VISIBLE, view("drateno_community_msgbox_null").getVisibility());
	}

	@Test
	public void claimingARewardHandsItsItemsToTheGame() throws Exception {
		// The gift carries two items and the bonus one. The bonus is added last, so it is row 0,
		// and the gift is row 1.
		JSONObject gift = server.game.addReward("Welcome gift", "100 gems", new JSONObject().put("item", "gems").put("count", 100),
				new JSONObject().put("item", "club").put("count", 1));
		JSONObject bonus = server.game.addReward("Bonus", "10 gems", new JSONObject().put("item", "gems").put("count", 10));
		JSONObject grog = server.game.addUser("Grog", "");
		startTheGame();
		logIn(grog);
		ListView list = openTheMessageBox(2);

		rowView(list, 1, "drateno_community_msgbox_item_buttom").performClick();
		// dispatched holds the items handed to the game. Both of the gift's items arrive, in the
		// order the reward lists them.
		Await.until(() -> dispatched != null);
		assertEquals(2, dispatched.size());
		assertEquals("gems", dispatched.get(0).toJson().getString("item"));
		assertEquals(100, dispatched.get(0).toJson().getInt("count"));
		assertEquals("club", dispatched.get(1).toJson().getString("item"));
		// On the server, status "2" marks a claimed reward, as this test reads it.
		assertEquals("2", gift.getString("status"));
		// A claimed reward's button stays on screen but is disabled.
		assertFalse("claimed", rowView(list, 1, "drateno_community_msgbox_item_buttom").isEnabled());

		// The bonus is claimed on another device first: this one gets the stand-in's error.
		dispatched = null;
		// The bonus is claimed straight through CommunityApi with another device's ids. The server
		// marks it claimed while this device's row still offers Collect.
		CommunityApi.getInstance().claimReward("other-device", "other-device", "" + AppInfo.getInstance().getGameId(),
				bonus.getString("msg_id"), grog.getString("user_token"), response -> { });
		Await.until(() -> bonus.getString("status").equals("2"));
		rowView(list, 0, "drateno_community_msgbox_item_buttom").performClick();
		// The toast shows the server's error text.
		Await.until(() -> "This reward has already been claimed.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(dispatched);
	}

	@Test
	public void aNoticeWithADownloadAddressOpensIt() throws Exception {
		// The address is put on the object addMessage returned, so the message the server lists
		// carries it.
		server.game.addMessage("notification", "Level 2", "Out now", "", 0).put("download_url", "http://game.example/level2");
		startTheGame();
		ListView list = openTheMessageBox(1);

		rowView(list, 0, "drateno_community_msgbox_item_buttom").performClick();
		// getNextStartedActivity yields the intent the tap passed to startActivity.
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://game.example/level2", download.getDataString());
		// Any app that views the address may open it.
		assertNull(download.getComponent());
		// With no package either, the system chooses the app.
		assertNull(download.getPackage());
	}

	@Test
	public void theStoreListsTheGamesAndOpensOne() throws Exception {
		server.game.addPromotedGame("Dino Run", "http://game.example/img/head.png", "http://game.example/dino");
		server.game.addPromotedGame("Rock Golf", "", "http://game.example/golf");
		// The store button on the home page shows only when the server enables the store for
		// "mainpage".
		server.game.setStoreTrigger("mainpage", true);
		startTheGame();
		openTab(0);
		// The button turns visible only after the store setting arrives from the server.
		Await.until(() -> view("drateno_yoping_hot_gome_button").getVisibility() == View.VISIBLE);

		view("drateno_yoping_hot_gome_button").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PageStack.getTopPage() instanceof GameStorePage);
		ListView list = (ListView) view("drateno_community_topic_listview");
		// The adapter is null until the store's list loads, hence the null check before counting.
		Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("Dino Run", rowText(list, 0, "drateno_yoping_hot_game_name"));
		assertEquals("Rock Golf", rowText(list, 1, "drateno_yoping_hot_game_name"));

		// Each row's own button opens that game's address; row 1 is Rock Golf.
		rowView(list, 1, "drateno_yoping_hot_game_donwload").performClick();
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://game.example/golf", download.getDataString());
	}

	/** The home tab's top-right button opens the message box; its list once it holds this many rows. */
	private ListView openTheMessageBox(int rows) throws Exception {
		openTab(0);
		// This button on the home tab opens the message box, not a refresh.
		view("drateno_community_hot_refresh").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PageStack.getTopPage() instanceof MessageBoxPage);
		ListView list = (ListView) view("drateno_community_msgbox_listview");
		// The wait includes getChildCount() > 0, so rows are laid out before row() reads the
		// list's children.
		Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() > 0);
		return list;
	}

	/** The row at this position as the list shows it. */
	private View row(ListView list, int position) throws Exception {
		list.setSelection(position);
		// setSelection only asks to scroll; the wait holds until layout puts the position between
		// the first and last visible positions.
		Await.until(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
		// Children are indexed from the first visible position: position 28 with position 20 first
		// on screen is child 8.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private View rowView(ListView list, int position, String name) throws Exception {
		// The id is looked up by its resource name at run time through ResourceIds, as every view
		// in these tests is.
		return row(list, position).findViewById(ResourceIds.getIdId(activity, name));
	}

	private String rowText(ListView list, int position, String name) throws Exception {
		return ((TextView) rowView(list, position, name)).getText().toString();
	}
}
