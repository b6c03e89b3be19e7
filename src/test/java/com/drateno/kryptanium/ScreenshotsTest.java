package com.drateno.kryptanium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drateno.Await;
import com.drateno.community.adapter.ScreenshotReplyItem;
import com.drateno.sdk.yoping.beans.ImageReplyModel;
import com.drateno.sdk.yoping.community2.CommunitySettings;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.page.ImagePage;
import com.drateno.sdk.yoping.page.ImagePreviewPage;
import com.drateno.sdk.yoping.page.PageStack;
import com.drateno.sdk.yoping.page.ScreenshotPage;
import com.drateno.sdk.yoping.page.ScreenshotPublishPage;
import com.drateno.sdk.yoping.page.UserLoginPage;
import com.drateno.sdk.yoping.responseparse.YpImageReplyPagination;
import com.drateno.util.list.ListItem;
import com.drateno.widget.YoGallery;
import com.drateno.widget.YoMoveImage;
import com.share.android.res.ResourceIds;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screenshots tab: the gallery, the full gallery with its details and replies, capture and publish. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotsTest extends CommunityTestBase {
	private JSONObject grog;

	/** Grog and his screenshots, "Cave 1" the oldest. */
	private void addImages(int count) throws Exception {
		grog = server.game.addUser("Grog", "http://game.example/img/head.png");
		for (int i = 1; i <= count; i++) {
			server.game.addImage(grog, "http://game.example/img/head.png", "Cave " + i);
		}
	}

	private static String content(AdapterView<?> gallery, int position) {
		return ((ImageModel) ((ListItem) gallery.getAdapter().getItem(position)).getItemKey()).getContent();
	}

	private String text(String id) {
		return ((TextView) view(id)).getText().toString();
	}

	private View find(View page, String id) {
		return page.findViewById(ResourceIds.getIdId(activity, id));
	}

	/** Taps an image of the tab's gallery, then the full gallery's image, which shows the details. */
	private ImagePage openImage(int position) {
		((AdapterView<?>) view("drateno_yoping_image_list")).performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AdapterView<?> full = (AdapterView<?>) view("drateno_community_fullscreen_image");
		full.performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return (ImagePage) PageStack.getTopPage();
	}

	/** Taps a view, then the confirm dialog's OK. */
	private void tapAndConfirm(String id) {
		view(id).performClick();
		confirm();
	}

	private void confirm() {
		ShadowDialog.getLatestDialog().findViewById(ResourceIds.getIdId(activity, "drateno_customdialog_positive_button"))
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row of a list (below its header) at this position, scrolled into sight. */
	private static View row(ListView list, int position) {
		list.setSelection(position + list.getHeaderViewsCount());
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	private String rowText(ListView list, int position, String id) {
		return ((TextView) find(row(list, position), id)).getText().toString();
	}

	@Test
	public void theGalleryPagesAtBothEdgesAndOpensTheFullGallery() throws Exception {
		addImages(12);
		startTheGame();
		openTab(2);
		YoGallery gallery = (YoGallery) view("drateno_yoping_image_list");
		Await.until(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 10);
		assertEquals("Cave 12", content(gallery, 0));
		assertEquals("12 images", text("drateno_community_images_num"));

		// Near the right edge the next page comes.
		gallery.setSelection(9);
		Await.until(() -> gallery.getAdapter().getCount() == 12);
		assertEquals("Cave 1", content(gallery, 11));

		// A drag past the left edge reloads from the first page.
		server.game.addImage(grog, "http://game.example/img/head.png", "Cave 13");
		gallery.setSelection(0);
		long now = SystemClock.uptimeMillis();
		gallery.onScroll(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0),
				MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40, 10, 0), -30, 0);
		Await.until(() -> "Cave 13".equals(content(gallery, 0)));

		gallery.performItemClick(null, 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AdapterView<?> full = (AdapterView<?>) view("drateno_community_fullscreen_image");
		assertEquals(2, full.getSelectedItemPosition());
		assertEquals("Cave 11", text("drateno_community_topic_detail_content"));
		// Swiping on shows each image's details, and near the end the next page comes.
		full.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Cave 10", text("drateno_community_topic_detail_content"));
		full.setSelection(9);
		Await.until(() -> full.getAdapter().getCount() == 13);
		assertEquals("Cave 1", content(full, 12));

		// The back key closes the full gallery when it is let go, once.
		ImagePage page = (ImagePage) PageStack.getTopPage();
		page.getPageView().requestFocus();
		View window = activity.getWindow().getDecorView();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(page.isClosed());
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isClosed());
		// The page the full gallery loaded is in the tab's gallery too.
		assertEquals(13, gallery.getAdapter().getCount());
	}

	@Test
	public void theDetailsLetAUserLikeReportAndDeleteAndAskForLogin() throws Exception {
		addImages(1);
		JSONObject ugg = server.game.addUser("Ugg", "");
		JSONObject hunt = server.game.addImage(ugg, "http://game.example/img/head.png", "Mammoth hunt");
		startTheGame();
		openTab(2);
		Await.until(() -> ((AdapterView<?>) view("drateno_yoping_image_list")).getCount() == 2);

		ImagePage page = openImage(0);
		assertEquals("Ugg", text("drateno_community_topic_detail_creator_name"));
		assertEquals("Mammoth hunt", text("drateno_community_topic_detail_content"));
		assertEquals("0 replies", text("drateno_community_topic_detail_reply_num"));
		assertEquals("0", text("drateno_community_topic_detail_button_like"));
		// The author's head opens his profile over the hidden gallery, which comes back when the profile closes.
		view("drateno_community_topic_detail_creator_head").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(page.getPageView().isShown());
		PageStack.getTopPage().close();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.getPageView().isShown());
		// Not logged in: a like asks for login and the full gallery closes; so does a report.
		view("drateno_community_topic_detail_button_like").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PageStack.getTopPage() instanceof UserLoginPage);
		assertTrue(page.isClosed());
		PageStack.getTopPage().close();
		page = openImage(0);
		tapAndConfirm("drateno_community_topic_detail_button_report");
		assertTrue(PageStack.getTopPage() instanceof UserLoginPage);
		assertTrue(page.isClosed());

		logIn(grog);
		shadowOf(Looper.getMainLooper()).idle();
		openImage(0);
		view("drateno_community_topic_detail_button_like").performClick();
		Await.until(() -> "1".equals(text("drateno_community_topic_detail_button_like")));
		assertEquals(1, hunt.getInt("like_count"));
		assertEquals(View.GONE, view("drateno_community_topic_detail_button_delete").getVisibility());
		tapAndConfirm("drateno_community_topic_detail_button_report");
		Await.until(() -> server.game.reports.size() == 1);
		assertEquals("2 " + hunt.get("pic_id"), server.game.reports.get(0).get("type") + " " + server.game.reports.get(0).get("type_id"));

		// His own image offers delete instead of report; deleted, it leaves the gallery and the tab.
		AdapterView<?> full = (AdapterView<?>) view("drateno_community_fullscreen_image");
		full.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, view("drateno_community_topic_detail_button_report").getVisibility());
		tapAndConfirm("drateno_community_topic_detail_button_delete");
		Await.until(() -> full.getCount() == 1);
		assertEquals("Image deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.game.images().size());
		assertEquals(1, ((AdapterView<?>) view("drateno_yoping_image_list")).getCount());
		assertEquals("1 images", text("drateno_community_images_num"));
	}

	@Test
	public void theRepliesShowPagedAndAUserRepliesLikesDeletesAndReports() throws Exception {
		addImages(1);
		JSONObject cave = server.game.images().get(0);
		JSONObject ugg = server.game.addUser("Ugg", "");
		for (int i = 1; i <= 12; i++) {
			server.game.addImageReply(cave, ugg, "Nice " + i);
		}
		startTheGame();
		logIn(grog);
		openTab(2);
		Await.until(() -> ((AdapterView<?>) view("drateno_yoping_image_list")).getCount() == 1);
		ImagePage image = openImage(0);
		assertEquals("12 replies", text("drateno_community_topic_detail_reply_num"));
		view("drateno_community_show_listview").performClick();
		ListView replies = (ListView) view("drateno_community_topicrepley_listview");
		Await.until(() -> replies.getCount() == 11);
		assertEquals("Nice 12", rowText(replies, 0, "drateno_community_topicreply_item_content"));
		// Scrolled to the end, the list loads the next page.
		replies.setSelection(10);
		Await.until(() -> replies.getCount() == 13);
		assertEquals("Nice 1", rowText(replies, 11, "drateno_community_topicreply_item_content"));

		// Left without sending, the reply page gives the gallery back.
		view("drateno_community_topicrepley_addbutton").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PageStack.getTopPage().close();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(image.getPageView().isShown());

		// His reply, sent from the reply page, comes first when the list reloads.
		view("drateno_community_topicrepley_addbutton").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View replyPage = PageStack.getTopPage().getPageView();
		((EditText) find(replyPage, "drateno_community_create_topicreply_content")).setText("Great cave");
		find(replyPage, "drateno_yoping_titlebar_right").performClick();
		Await.until(() -> "Great cave".equals(rowText(replies, 0, "drateno_community_topicreply_item_content")));
		assertEquals("Comment posted.", ShadowToast.getTextOfLatestToast());
		assertEquals(13, server.game.imageReplies().size());
		assertEquals("13 replies", text("drateno_community_topic_detail_reply_num"));

		// Ugg's reply: liked, then reported; his own: deleted.
		JSONObject nice12 = server.game.imageReplies().get(1);
		find(row(replies, 1), "drateno_community_topicreply_item_like").performClick();
		Await.until(() -> "1".equals(rowText(replies, 1, "drateno_community_topicreply_item_like")));
		assertEquals(1, nice12.getInt("like_count"));
		assertEquals(View.GONE, find(row(replies, 1), "drateno_community_topicreply_item_delete").getVisibility());
		find(row(replies, 1), "drateno_community_topic_detail_button_report").performClick();
		confirm();
		Await.until(() -> server.game.reports.size() == 1);
		assertEquals("4 " + nice12.get("pic_reply_id"), server.game.reports.get(0).get("type") + " " + server.game.reports.get(0).get("type_id"));
		find(row(replies, 0), "drateno_community_topicreply_item_delete").performClick();
		confirm();
		Await.until(() -> server.game.imageReplies().size() == 12);
		Await.until(() -> "Nice 12".equals(rowText(replies, 0, "drateno_community_topicreply_item_content")));
		assertEquals("Reply deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("12 replies", text("drateno_community_topic_detail_reply_num"));
	}

	/**
	 * Logged in, the window opened (which asks for a capture) and a frame of the game's loop (which takes it);
	 * then "add", the menu's "take a screenshot", and the publish page half a second later.
	 */
	private View openPublishPage() throws Exception {
		startTheGame();
		logIn(grog);
		openTab(2);
		Kryptanium.update();
		Await.until(() -> ((AdapterView<?>) view("drateno_yoping_image_list")).getCount() == 1);
		view("drateno_yoping_image_button_add").performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((AdapterView<?>) menu.getContentView().findViewById(ResourceIds.getIdId(activity, "drateno_menu_dialog_item_list")))
				.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(PageStack.getTopPage() instanceof ScreenshotPublishPage);
		return PageStack.getTopPage().getPageView();
	}

	@Test
	public void theGamesScreenIsCapturedAndPublishedFirstInTheGallery() throws Exception {
		// Grog shares what he publishes on Facebook, where this device has not signed him in yet.
		addImages(1);
		grog.put("sns_list", new JSONObject().put("facebook", "fb-1"));
		server.addKey("game-key", true, "facebook", "facebook-key", "facebook-secret", "http://game.example/sns");
		View page = openPublishPage();
		CommunitySettings.getInstance().setAlwaysSendToSns(true);
		CommunitySettings.getInstance().setSendToSnsSelectedType("facebook");
		assertTrue(new File(activity.getFilesDir(), "kryptanium_screenshot.jpg").exists());
		assertTrue(((ImageView) find(page, "drateno_community_addimage_preview")).getDrawable() instanceof BitmapDrawable);

		// An empty text is refused before anything is sent.
		find(page, "drateno_yoping_titlebar_right").performClick();
		assertEquals("Please say something about the image.", ShadowToast.getTextOfLatestToast());
		assertFalse(server.game.requests.contains("game/image/create"));

		((EditText) find(page, "drateno_community_addimage_comment")).setText("My cave");
		find(page, "drateno_yoping_titlebar_right").performClick();
		AdapterView<?> gallery = (AdapterView<?>) view("drateno_yoping_image_list");
		Await.until(() -> gallery.getCount() == 2 && "My cave".equals(content(gallery, 0)));
		// The publish page has closed; the share asks for the Facebook sign-in.
		assertTrue(PageStack.getTopPage() instanceof ScreenshotPage);
		Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(ResourceIds.getIdId(activity, "drateno_webview")) != null);
		JSONObject mine = server.game.images().get(0);
		assertEquals("My cave", mine.getString("content"));
		assertEquals(grog.getString("user_id"), mine.getJSONObject("creator").getString("user_id"));
		// The stand-in serves the posted picture back to the gallery.
		Await.until(() -> server.imageRequests("/img/pic-" + mine.get("pic_id") + ".jpg") > 0);
	}

	@Test
	public void thePreviewOfTheCaptureZoomsAndCloses() throws Exception {
		addImages(1);
		View page = openPublishPage();
		find(page, "drateno_community_addimage_preview").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		CommunityPage preview = PageStack.getTopPage();
		assertTrue(preview instanceof ImagePreviewPage);
		YoMoveImage image = (YoMoveImage) find(preview.getPageView(), "drateno_community_fullscreen_image");
		assertTrue(image.getDrawable() instanceof BitmapDrawable);

		// A double tap doubles it; a single tap closes the preview.
		int width = image.getWidth();
		assertTrue(width > 0);
		touch(image, MotionEvent.ACTION_DOWN);
		touch(image, MotionEvent.ACTION_UP);
		touch(image, MotionEvent.ACTION_DOWN);
		touch(image, MotionEvent.ACTION_UP);
		assertEquals(2 * width, image.getWidth());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(preview.isClosed());
		// The view tells taps apart by the wall clock.
		Thread.sleep(400);
		touch(image, MotionEvent.ACTION_DOWN);
		touch(image, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(preview.isClosed());
		assertTrue(PageStack.getTopPage() instanceof ScreenshotPublishPage);
	}

	@Test
	public void recycledRowsShowTheirOwnItemAndTheHomeGalleryClosesWithoutAWait() throws Exception {
		grog = server.game.addUser("Grog", "http://game.example/img/grog.png");
		server.putImage("/img/grog.png", Files.readAllBytes(Paths.get("src/main/res/drawable/drateno_logo.png")));
		JSONObject cave = server.game.addImage(grog, "http://game.example/img/head.png", "Cave");
		JSONObject ugg = server.game.addUser("Ugg", "");
		server.game.addImage(ugg, "http://game.example/img/head.png", "Mammoth hunt");
		server.game.addImageReply(cave, ugg, "Nice cave");
		startTheGame();

		// The home strip's full gallery, closed, leaves the home page without a wait.
		tap("drateno_yoping_handle_open");
		AdapterView<?> strip = (AdapterView<?>) view("drateno_yoping_hot_lvimage");
		Await.until(() -> strip.getAdapter() != null && strip.getAdapter().getCount() == 2
				&& view("drateno_community_dialog_wait_text") == null);
		strip.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		view("drateno_community_image_fullscreen_close_button").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(view("drateno_community_dialog_wait_text"));

		// A gallery cell recycled for Ugg, who has no avatar, before Grog's avatar came keeps the default head.
		((ViewGroup) view("drateno_yoping_tabpage_indicator_parentview")).getChildAt(2).performClick();
		AdapterView<?> gallery = (AdapterView<?>) view("drateno_yoping_image_list");
		Await.until(() -> gallery.getCount() == 2 && server.imageRequests("/img/grog.png") > 0);
		View cell = gallery.getAdapter().getView(1, null, gallery);
		gallery.getAdapter().getView(0, cell, gallery);
		// Grog's avatar comes back from the loader's worker.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView avatar = (ImageView) find(cell, "drateno_yoping_image_author_avatar");
		assertEquals(ResourceIds.getDrawableId(activity, "drateno_community_default_icon_head"),
				shadowOf(avatar.getDrawable()).getCreatedFromResId());

		// Reply rows: each sized by its own image count, cleared without a model, report for a user without id.
		ImageReplyModel uggs = YpImageReplyPagination.createFromJSON(new JSONObject()
				.put("pic_replies", new JSONArray(server.game.imageReplies()))).getPic_replies().get(0);
		logIn(ugg);
		ScreenshotReplyItem five = new ScreenshotReplyItem(null, null, null, uggs, 5);
		ScreenshotReplyItem one = new ScreenshotReplyItem(null, null, null, uggs, 1);
		View row = five.bindView(null, false);
		five.bindView(one.bindView(null, false), false);
		assertEquals(View.VISIBLE, find(row, "drateno_community_topicreply_item_delete").getVisibility());
		UserManager.getInstance().setLoginUser(new UserModel2());
		five.bindView(row, false);
		assertEquals(View.VISIBLE, find(row, "drateno_community_topic_detail_button_report").getVisibility());
		assertEquals(View.GONE, find(row, "drateno_community_topicreply_item_delete").getVisibility());
		new ScreenshotReplyItem(null, null, null, null, 1).bindView(row, false);
		assertEquals("", ((TextView) find(row, "drateno_community_topicreply_item_creator_name")).getText().toString());
		assertEquals(View.GONE, find(row, "drateno_community_topic_detail_button_report").getVisibility());
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}
}
