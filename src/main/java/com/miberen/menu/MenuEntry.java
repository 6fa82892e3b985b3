package com.miberen.menu;

/**
 * The menu entry class. An entry has an id, label, subtitle and an icon.
 * To act on an entry a number of action definitions may be applied.
 */
public class MenuEntry {
    public int id;
    public String label;
    public String subtitle;
    public int iconResId;
    /**
     * Sort position among entries; uniqueness is not checked here.
     */
    public int order;
    /**
     * Holds the varargs array as passed; empty when the constructor gets no actions.
     */
    public MenuAction[] actions;

    public MenuEntry(int id, String label, String subtitle, int iconResId, int order, MenuAction... actions) {
        this.id = id;
        this.label = label;
        this.subtitle = subtitle;
        this.iconResId = iconResId;
        this.order = order;
        this.actions = actions;
    }
}
