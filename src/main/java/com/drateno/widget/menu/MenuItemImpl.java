/*
 * A plain data holder implementing MenuItem, so items can be built by hand and shown by
 * MenuAdapter inside a MenuDialog. Most setters store their value and return this for chaining,
 * and getters return what was stored. visible and enabled start as true, and the other fields
 * start at zero, false or null. The resource-id setters resolve through the Context given to the
 * constructor.
 */
package com.drateno.widget.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * 菜单项
 *
 */
public class MenuItemImpl implements MenuItem {

    /**
     * used only to resolve title strings and icon drawables from resource ids.
     */
    private Context context;

    public MenuItemImpl(Context context) {
        this.context = context;
    }

    /**
     * itemId, groupId and order are kept as given; nothing in this class sorts or groups by them.
     */
    private int itemId;
    private int groupId;
    private int order;

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int id) {
        this.itemId = id;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    private CharSequence title;
    private CharSequence titleCondensed;

    /**
     * this is the text MenuAdapter puts in each row.
     */
    public MenuItem setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    @Override
    public MenuItem setTitle(int title) {
        // the string is resolved once, when this is called, and stored as plain text.
        this.title = context.getString(title);
        return this;
    }

    public CharSequence getTitle() {
        return title;
    }

    /**
     * MenuAdapter reads only getTitle, so the condensed title is kept but not displayed there.
     */
    public MenuItem setTitleCondensed(CharSequence title) {
        this.titleCondensed = title;
        return this;
    }

    public CharSequence getTitleCondensed() {
        return titleCondensed;
    }

    private Drawable icon;

    public MenuItem setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        // an id of 0 leaves the current icon unchanged rather than clearing it; setIcon(null)
        // clears it.
        if (iconRes != 0) {
            icon = context.getResources().getDrawable(iconRes);
        }
        return this;
    }

    public Drawable getIcon() {
        return icon;
    }

    private Intent intent;

    public MenuItem setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    public Intent getIntent() {
        return intent;
    }

    private char numericShortcut;
    private char alphabeticShortcut;

    /**
     * sets both shortcuts at once; they are only stored, and nothing here reacts to key presses.
     */
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        this.numericShortcut = numericChar;
        this.alphabeticShortcut = alphaChar;
        return this;
    }

    public MenuItem setNumericShortcut(char numericChar) {
        this.numericShortcut = numericChar;
        return this;
    }

    public char getNumericShortcut() {
        return numericShortcut;
    }

    public MenuItem setAlphabeticShortcut(char alphaChar) {
        this.alphabeticShortcut = alphaChar;
        return this;
    }

    public char getAlphabeticShortcut() {
        return alphabeticShortcut;
    }

    private boolean checkable;

    public MenuItem setCheckable(boolean checkable) {
        this.checkable = checkable;
        return this;
    }

    public boolean isCheckable() {
        return checkable;
    }

    private boolean checked;

    public MenuItem setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * MenuAdapter does not read isVisible, so this flag alone does not hide a row there.
     */
    private boolean visible = true;

    public MenuItem setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * MenuAdapter reads this both to block list clicks and to dim the icon of a disabled item.
     */
    private boolean enabled = true;

    public MenuItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private boolean hasSubMenu;

    public boolean hasSubMenu() {
        return hasSubMenu;
    }

    public SubMenu getSubMenu() {
        return null;
    }

    private OnMenuItemClickListener clickListener;

    /**
     * the listener is only stored; MenuDialog reports selections through its own ItemClickListener
     * instead.
     */
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
        this.clickListener = menuItemClickListener;
        return this;
    }

    /**
     * these items carry no context menu info, so this is always null.
     */
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return null;
    }

    // The action-bar members of MenuItem: these items are shown only in a MenuDialog, which has
    // no action bar, so they keep nothing.
    public void setShowAsAction(int actionEnum) {
    }

    public MenuItem setShowAsActionFlags(int actionEnum) {
        return this;
    }

    public MenuItem setActionView(android.view.View view) {
        return this;
    }

    public MenuItem setActionView(int resId) {
        return this;
    }

    public android.view.View getActionView() {
        return null;
    }

    public MenuItem setActionProvider(android.view.ActionProvider actionProvider) {
        return this;
    }

    public android.view.ActionProvider getActionProvider() {
        return null;
    }

    public boolean expandActionView() {
        return false;
    }

    public boolean collapseActionView() {
        return false;
    }

    public boolean isActionViewExpanded() {
        return false;
    }

    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        return this;
    }

}
