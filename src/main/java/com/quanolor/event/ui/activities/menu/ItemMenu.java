/*
 * Holds the label and icon of one menu row; MenuView fills it through the setters and its adapter
 * reads the values back when drawing the row.
 */
package com.quanolor.event.ui.activities.menu;

import android.graphics.drawable.Drawable;

/**
 * Class for build a menu.
 */
public class ItemMenu {

    /**
     * Shown as the row text, except for the user row, where the adapter shows the stored user name
     * instead.
     */
    private String menuItemName;
    private Drawable icon;

    public ItemMenu() {
        super();
    }

    public ItemMenu(String fileName, String fileExtension, Drawable icon) {
        this.menuItemName = fileName;
        this.icon = icon;
    }

    public String getMenuItemName() {
        return menuItemName;
    }

    public void setMenuItemName(String menuItemName) {
        this.menuItemName = menuItemName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

}
