/*
 * Keeps the current selection and several working lists for the app in static fields. Because of
 * that, every caller that goes through INSTANCE sees and changes the same values. Lists are stored
 * by reference as passed, not copied. Nothing here is saved, so values last only as long as the
 * process. Before any setter runs, selectedId is -1, selectedIndex is 0 and the rest are null.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.Route;

import java.util.ArrayList;

/**
 * Global singleton holding actual/temp results/settings.
 * Do not persit here.
 */
public final class MapState {

    private static ArrayList<AGeoPoint> pointList;
    private static Route selectedItem;
    private static ArrayList<Long> idList;
    private static ArrayList<Long> secondIdList;
    /**
     * Starts at -1, apart from any id actually chosen.
     */
    private static long selectedId = -1L;
    private static int selectedIndex;

    public static final MapState INSTANCE = new MapState();

    private MapState() {
    }

    public final void setSelectedIndex(int i) {
        selectedIndex = i;
    }

    public final void setSelectedId(long selectedId) {
        MapState.selectedId = selectedId;
    }

    public final void setSelectedItem(Route item) {
        selectedItem = item;
    }

    public final void setIdList(ArrayList<Long> list) {
        idList = list;
    }

    public final ArrayList<Long> getIdList() {
        return idList;
    }

    public final void setSecondIdList(ArrayList<Long> list) {
        secondIdList = list;
    }

    public final ArrayList<Long> getSecondIdList() {
        return secondIdList;
    }

    public final void setPointList(ArrayList<AGeoPoint> list) {
        pointList = list;
    }

    public final ArrayList<AGeoPoint> getPointList() {
        return pointList;
    }

    public final long getSelectedId() {
        return selectedId;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final Route getSelectedItem() {
        return selectedItem;
    }
}
