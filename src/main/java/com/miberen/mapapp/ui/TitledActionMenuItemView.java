package com.miberen.mapapp.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.view.menu.MenuItemImpl;
import android.util.AttributeSet;

/**
 * A toolbar or action-mode button (res/layout/abc_action_menu_item_layout.xml stands in for the
 * support library's) that shows its item's title under its icon: the library drops the title of an
 * item with an icon on a narrow screen.
 */
public class TitledActionMenuItemView extends ActionMenuItemView {

    public TitledActionMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        MenuItemImpl item = getItemData();
        super.setText(text == null && item != null ? item.getTitleCondensed() : text, type);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(null, left != null ? left : top, right, bottom);
    }
}
