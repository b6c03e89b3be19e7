/*
 * Adapts an android Menu into rows for the list or grid inside a MenuDialog, inflating each row
 * from a layout resource and filling it with the item's title and icon. Positions map straight to
 * menu indices, so the count, item and id all come from the Menu. A selection goes back to the
 * owning dialog either through a button inside the row or through the list's item-click listener
 * that the dialog sets.
 */
package com.drateno.widget.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.share.android.res.ResourceIds;
import com.drateno.widget.TouchFeedbackListener;

public class MenuAdapter extends BaseAdapter {

    /**
     * layout resource for every row, and also for the last row when cancelLayout is 0.
     */
    private int normalLayout;
    /**
     * 0 means the last row uses normalLayout like the others.
     */
    private int cancelLayout;
    /**
     * view id of the title inside both row layouts; getView casts and uses it with no null check,
     * so both layouts must contain it.
     */
    private int titleId;
    /**
     * 0 skips icon binding entirely.
     */
    private int iconId;
    private Context context;
    private Menu menu;
    private MenuDialog dialog;

    public MenuAdapter(Context context, Menu menu, int normalItemlayout, int cancelItemLayout, int titleResId, int iconResId, MenuDialog dialog) {
        this.context = context;
        this.menu = menu;
        this.normalLayout = normalItemlayout;
        this.cancelLayout = cancelItemLayout;
        this.titleId = titleResId;
        this.iconId = iconResId;
        this.dialog = dialog;
    }

    @Override
    public int getCount() {
        return menu.size();
    }

    @Override
    public Object getItem(int position) {
        return menu.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // the position doubles as the id, so ids follow menu order rather than staying with an
        // item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int layout = normalLayout;
        // the last item uses the cancel layout when one is given
        if (position == getCount() - 1) {
            if (cancelLayout != 0) {
                layout = cancelLayout;
            }
        }
        View v;
        // A recycled view is reused only when it was inflated from this position's layout.
        if (convertView == null || !Integer.valueOf(layout).equals(convertView.getTag())) {
            LayoutInflater li = LayoutInflater.from(context);
            v = li.inflate(layout, null);
            // the layout id stored as an Integer tag is what the reuse check above compares.
            v.setTag(layout);
        } else {
            v = convertView;
        }
        final MenuItem menuItem = menu.getItem(position);
        final CharSequence title = menuItem.getTitle();
        final Drawable icon = menuItem.getIcon();
        View btn = v.findViewById(ResourceIds.getIdId(context, "drateno_menu_dialog_item_button"));
        if (btn != null) {
            // items with their own button handle clicks themselves instead of the list
            AbsListView listView = (AbsListView) parent;
            if (listView != null) {
                // clearing the list's listener means that once any row has a button, the dialog's
                // item-click routing is off for every row, and selection comes only from buttons.
                listView.setOnItemClickListener(null);
            }
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // goes through the dialog, which dismisses itself and then notifies its
                    // listener.
                    dialog.onItemSelected(menuItem);
                }
            });
            btn.setOnTouchListener(new TouchFeedbackListener());
        }
        TextView titleView = (TextView) v.findViewById(titleId);
        titleView.setText(title);
        if (iconId != 0) {
            ImageView iconView = (ImageView) v.findViewById(iconId);

            boolean enabled = menuItem.isEnabled();
            // disabled items show their icon at 128 of 255 alpha, about half opacity; the title is
            // not dimmed.
            iconView.setAlpha(enabled ? 255 : 128);

            iconView.setImageDrawable(icon);
        }
        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        // disabled items are not clickable in the list.
        return menu.getItem(position).isEnabled();
    }

}
