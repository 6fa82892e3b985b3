package com.miberen.menu;

/**
 * A menu action with its title and action.
 */
public class MenuAction {
    public String title;
    public String actionUrl;

    /**
     * Package-visible key names that go with title and actionUrl.
     */
    String titleKey = "title";
    String actionKey = "action";
}
