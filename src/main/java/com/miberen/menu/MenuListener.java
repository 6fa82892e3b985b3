/*
 * Callbacks a menu reports to: item clicks, long clicks, selection, entry clicks and dismissal.
 */
package com.miberen.menu;

public interface MenuListener {

    void onItemClick(int menuItemId);

    void onEntryClick(MenuEntry menuEntry);

    void onItemLongClick(int menuItemId);

    void onItemSelected(int menuItemId);

    void onDismiss();
}
