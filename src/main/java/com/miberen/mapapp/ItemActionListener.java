package com.miberen.mapapp;

/**
 * Notified with the ids of one item kind when they are changed or removed.
 */
public interface ItemActionListener {

    enum ItemType {
        WAYPOINT,
        TRACK,
        ROUTE,
        BLK_DOWNLOAD
    }

    void onItemsChanged(ItemType type, long[] ids);
    void onItemsRemoved(ItemType type, long[] ids);
}
