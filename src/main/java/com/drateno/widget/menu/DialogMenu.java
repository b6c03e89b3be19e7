/*
 * Implements Menu over a plain list of MenuItemImpl objects kept in insertion order, so a
 * MenuInflater can fill it and a dialog can read it back through size and getItem. Group
 * operations loop over the list and change items with a matching group id; sub menus, intent
 * options and shortcuts are answered with null, 0 or false, and close and setQwertyMode do
 * nothing.
 */
package com.drateno.widget.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * A Menu of MenuItemImpl items, in the order they are added, for a MenuInflater to fill and a
 * MenuDialog to show. It has no sub menus, shortcuts or intent options.
 */
public class DialogMenu implements Menu {

    private Context context;
    private List<MenuItemImpl> items = new ArrayList<MenuItemImpl>();

    public DialogMenu(Context context) {
        this.context = context;
    }

    public MenuItem add(CharSequence title) {
        // The short forms pass NONE for group, id and order, so all such items share id NONE and
        // findItem on it returns the first of them.
        return add(NONE, NONE, NONE, title);
    }

    public MenuItem add(int titleRes) {
        return add(NONE, NONE, NONE, titleRes);
    }

    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        MenuItemImpl item = new MenuItemImpl(context);
        item.setGroupId(groupId);
        item.setItemId(itemId);
        // The order value is stored on the item but the list is never sorted by it; getItem
        // follows insertion order.
        item.setOrder(order);
        item.setTitle(title);
        items.add(item);
        return item;
    }

    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, context.getString(titleRes));
    }

    public SubMenu addSubMenu(CharSequence title) {
        return null;
    }

    public SubMenu addSubMenu(int titleRes) {
        return null;
    }

    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return null;
    }

    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return null;
    }

    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
            Intent intent, int flags, MenuItem[] outSpecificItems) {
        return 0;
    }

    public void removeItem(int id) {
        // Only the first item with that id is removed; with no match findItem gives null and
        // List.remove(Object) leaves the list unchanged.
        items.remove(findItem(id));
    }

    public void removeGroup(int groupId) {
        // Walking backwards means a removal never shifts an index still to be visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getGroupId() == groupId) {
                items.remove(i);
            }
        }
    }

    public void clear() {
        items.clear();
    }

    /**
     * exclusive is not used; only checkable is set on the group's items.
     */
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        for (MenuItemImpl item : items) {
            if (item.getGroupId() == group) {
                item.setCheckable(checkable);
            }
        }
    }

    public void setGroupVisible(int group, boolean visible) {
        for (MenuItemImpl item : items) {
            if (item.getGroupId() == group) {
                item.setVisible(visible);
            }
        }
    }

    public void setGroupEnabled(int group, boolean enabled) {
        for (MenuItemImpl item : items) {
            if (item.getGroupId() == group) {
                item.setEnabled(enabled);
            }
        }
    }

    public boolean hasVisibleItems() {
        for (MenuItemImpl item : items) {
            if (item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    public MenuItem findItem(int id) {
        for (MenuItemImpl item : items) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    public int size() {
        return items.size();
    }

    public MenuItem getItem(int index) {
        // An index outside 0..size()-1 throws IndexOutOfBoundsException from the list.
        return items.get(index);
    }

    public void close() {
    }

    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return false;
    }

    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean performIdentifierAction(int id, int flags) {
        return false;
    }

    public void setQwertyMode(boolean isQwerty) {
    }
}
