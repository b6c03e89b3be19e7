/*
 * A focusable PopupWindow that shows a Menu as a list or grid built from a caller-supplied frame
 * layout and reports the chosen MenuItem to an ItemClickListener. create inflates the frame, then
 * the constructor wires a MenuAdapter, item clicks and key handling into it. List clicks and
 * button clicks inside rows both end in onItemSelected, which dismisses the popup before calling
 * the listener.
 */
package com.drateno.widget.menu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import com.share.android.res.ResourceIds;

public class MenuDialog extends PopupWindow {

    /**
     * receives the MenuItem the user picked, after the popup has been dismissed.
     */
    public static interface ItemClickListener {
        public void onItemClick(MenuItem item);
    }

    private Menu menu;
    private ItemClickListener listener;

    private MenuDialog(Context context, View v, int width, int height, Menu menu, int normalItemResLayout, int cancelItemResLayout, int itemsPerLine, ItemClickListener listener) {
        // the last argument makes the popup focusable, which lets it take key events for the key
        // listener below.
        super(v, width, height, true);
        this.menu = menu;
        this.listener = listener;
        setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        final MenuAdapter adapter = new MenuAdapter(context, menu, normalItemResLayout, cancelItemResLayout, ResourceIds.getIdId(context, "drateno_menu_dialog_item_text"), ResourceIds.getIdId(context, "drateno_menu_dialog_item_icon"), this);
        // The frame layout must contain an AbsListView with this id (a ListView or GridView).
        AbsListView list = (AbsListView) v.findViewById(ResourceIds.getIdId(context, "drateno_menu_dialog_item_list"));
        list.setAdapter(adapter);
        list.setFocusable(true);
        // only a GridView uses itemsPerLine; a ListView ignores it.
        if (list instanceof GridView) {
            ((GridView) list).setNumColumns(itemsPerLine);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the adapter position equals the menu index, so this is the tapped item.
                MenuItem item = (MenuItem) adapter.getItem(position);
                onItemSelected(item);
            }
        });
        v.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // acting only on ACTION_DOWN dismisses once per press instead of again on the
                // matching ACTION_UP.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_MENU:
                        case KeyEvent.KEYCODE_SEARCH:
                            dismiss();
                            break;
                        default:
                            break;
                    }
                }
                // returning false leaves the event unconsumed, so other handlers still see it.
                return false;
            }
        });
    }

    /**
     * width and height go straight to the PopupWindow; frameResLayout must contain the list view
     * with the id looked up in the constructor.
     */
    public static final MenuDialog create(Context context, int width, int height, Menu menu, int frameResLayout, int normalItemResLayout, int cancelItemResLayout, int itemsPerLine, ItemClickListener listener) {
        LayoutInflater li = LayoutInflater.from(context);
        View v = li.inflate(frameResLayout, null);
        return new MenuDialog(context, v, width, height, menu, normalItemResLayout, cancelItemResLayout, itemsPerLine, listener);
    }

    public static final MenuDialog create(Context context, int width, int height, Menu menu, int frameResLayout, int normalItemResLayout, int cancelItemResLayout, ItemClickListener listener) {
        // Without itemsPerLine, a single-column layout.
        return create(context, width, height, menu, frameResLayout, normalItemResLayout, cancelItemResLayout, 1,listener);
    }

    /**
     * package-private so MenuAdapter's row buttons can call it; with a null listener the popup is
     * just dismissed.
     */
    void onItemSelected(MenuItem item) {
        dismiss();
        if (listener != null) {
            listener.onItemClick(item);
        }
    }

}
