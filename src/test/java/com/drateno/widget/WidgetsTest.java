/*
 * Exercises the SDK's own widgets in a Robolectric activity: CustomDialog buttons and CustomToast
 * text, a MenuDialog built from a menu XML, and PullRefreshView's pull gesture and its
 * refresh-complete labels. Every view is found by resource name through ResourceIds, so each check
 * depends on the named ids and layouts existing in the SDK's resources. A fresh activity is set up
 * before each test and serves as the context and window for the widgets.
 */
package com.drateno.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drateno.common.unity.Yodo1UnitySupportActivity;
import com.drateno.widget.menu.DialogMenu;
import com.drateno.widget.menu.MenuDialog;
import com.share.android.res.ResourceIds;
import com.share.android.widget.PullRefreshView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private Yodo1UnitySupportActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Yodo1UnitySupportActivity.class).setup().get();
	}

	/**
	 * The id is resolved by name at run time, and findViewById then searches below root and gives
	 * null if no such view is there.
	 */
	private View find(View root, String idName) {
		return root.findViewById(ResourceIds.getIdId(activity, idName));
	}

	@Test
	public void dialogButtonsCallTheirListenerAndToastShowsItsText() {
		final List<Integer> clicks = new ArrayList<Integer>();
		DialogInterface.OnClickListener listener = (d, which) -> clicks.add(which);
		CustomDialog dialog = new CustomDialog(activity, ResourceIds.getLayoutId(activity, "drateno_community_dialog"));
		dialog.setMessage("Delete this topic?");
		dialog.setPositiveButton("Delete", listener);
		// The negative listener records -100, so a click that reached the wrong button would show
		// up as a different entry in clicks.
		dialog.setNegativeButton("Keep", (d, which) -> clicks.add(-100));
		dialog.show();

		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		// The window background must be transparent, so that only the dialog layout's own
		// background shows.
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) shown.getWindow().getDecorView().getBackground()).getColor());
		TextView message = (TextView) find(shown.getWindow().getDecorView(), "drateno_customdialog_message");
		assertEquals("Delete this topic?", message.getText().toString());
		TextView positive = (TextView) find(shown.getWindow().getDecorView(), "drateno_customdialog_positive_button");
		assertEquals("Delete", positive.getText().toString());
		// The click must pass BUTTON_POSITIVE to the listener once and then dismiss the dialog.
		positive.performClick();
		assertEquals(1, clicks.size());
		assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
		assertFalse(shown.isShowing());

		CustomToast.makeText(activity, "Topic deleted", Toast.LENGTH_SHORT).show();
		// The toast's view comes from the SDK's layout, so its text is read from the named message
		// view.
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals("Topic deleted", ((TextView) find(toast, "drateno_commons_toast_message")).getText().toString());
	}

	@Test
	public void menuFromXmlHandsTheTappedItemToTheListener() {
		DialogMenu menu = new DialogMenu(activity);
		// Inflating into a DialogMenu gives three items, which become the list's three rows, the
		// last one being the cancel row.
		activity.getMenuInflater().inflate(ResourceIds.getMenuId(activity, "drateno_community_menu_screenshot"), menu);
		final MenuItem[] tapped = new MenuItem[1];
		// Width 300 and height WRAP_CONTENT; the layouts are for the popup, a normal row and the
		// cancel row, and the lambda stores whichever item is tapped.
		MenuDialog dialog = MenuDialog.create(activity, 300, ViewGroup.LayoutParams.WRAP_CONTENT, menu,
				ResourceIds.getLayoutId(activity, "drateno_community_menudialog"),
				ResourceIds.getLayoutId(activity, "drateno_community_dialogitem_normal"),
				ResourceIds.getLayoutId(activity, "drateno_community_dialogitem_cancel"), item -> tapped[0] = item);
		View root = activity.getWindow().getDecorView();
		dialog.showAtLocation(root, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
		// Idling the main looper lets the popup finish showing before its list adapter is read.
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) find(dialog.getContentView(), "drateno_menu_dialog_item_list");
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Choose a picture", ((TextView) find(row, "drateno_menu_dialog_item_text")).getText().toString());
		// a normal row recycled for the last position gives way to the cancel layout
		View last = list.getAdapter().getView(2, list.getAdapter().getView(0, null, list), list);
		// The cancel layout's background colour shows that the adapter did not reuse the normal
		// row it was offered.
		assertEquals(0xffdddddd, ((ColorDrawable) last.getBackground()).getColor());
		// The tap must pass the row's MenuItem to the listener and close the popup.
		row.performClick();
		assertEquals(ResourceIds.getIdId(activity, "drateno_community_menu_openfile"), tapped[0].getItemId());
		assertFalse(dialog.isShowing());
		// a second button tap reaches the dialog too
		dialog.showAtLocation(root, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
		last.performClick();
		assertEquals(ResourceIds.getIdId(activity, "drateno_community_menu_cancel"), tapped[0].getItemId());
	}

	@Test
	public void pullingPastTheHeaderRefreshesAndShowsTheArrowAndUpdateTime() {
		PullRefreshView pull = new PullRefreshView(activity, null);
		ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] {"first", "second"}));
		pull.addView(list);
		activity.setContentView(pull);
		// Idling lays out the header and list before any touches are sent.
		shadowOf(Looper.getMainLooper()).idle();
		final int[] refreshes = new int[1];
		pull.setOnRefreshListener(() -> refreshes[0]++);

		ImageView arrow = (ImageView) find(pull, "drateno_pull_refreshview_image");
		assertNotNull(arrow.getDrawable());
		assertEquals(View.VISIBLE, arrow.getVisibility());
		long t = SystemClock.uptimeMillis();
		// A drag of 40 pixels, from y 20 to 60, does not go past the header, so releasing it must
		// not refresh.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 60, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 60, 0));
		assertEquals(0, refreshes[0]);
		// The later timestamps keep the second gesture separate from the first.
		t += 200;
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		// The second drag moves to 300 and then 600 pixels before release, far enough to fire
		// exactly one refresh.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 300, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 600, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 600, 0));
		assertEquals(1, refreshes[0]);

		long now = System.currentTimeMillis();
		// Completing with true and the current time sets the time label to Updated at followed by
		// MM/dd HH:mm, and the text returns to Pull to refresh.
		pull.onRefreshComplete(true, now, null);
		assertEquals("Updated at " + new SimpleDateFormat("MM/dd HH:mm").format(new Date(now)),
				((TextView) find(pull, "drateno_pull_refreshview_time")).getText().toString());
		assertEquals("Pull to refresh", ((TextView) find(pull, "drateno_pull_refreshview_text")).getText().toString());
		assertNotNull(arrow.getDrawable());
	}
}
