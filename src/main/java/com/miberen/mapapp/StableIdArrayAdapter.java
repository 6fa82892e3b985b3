/*
 * A list adapter whose row ids are the ids of its BaseEntity items. That lets hasStableIds report
 * true. Its lookup helpers scan the items in order, so their cost grows with the item count.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.miberen.mapapp.model.BaseEntity;
import com.miberen.mapapp.util.AppLog;

import java.util.ArrayList;

/**
 * ArrayAdapter with stable ids, based on the ids of the items contained.
 */
public class StableIdArrayAdapter<T extends BaseEntity> extends ArrayAdapter<T> {

    private ResultCallback<T> listener;
    private final LayoutInflater inflater;

    public StableIdArrayAdapter(Context ctx, LayoutInflater inflater) {
        super(ctx, -1);
        this.inflater = inflater;
    }

    public StableIdArrayAdapter(Context ctx, LayoutInflater inflater, ArrayList<T> items) {
        super(ctx, -1, items);
        this.inflater = inflater;
    }

    /**
     * Returns the position of the first item with this id, or -1 if no item matches. With
     * duplicate ids, the lowest position wins.
     */
    public final int indexOfItemId(long id) {
        for(int i = 0, max = getCount(); i < max; i++) {
            T item = getItem(i);
            if(item.id == id) {
                return i;
            }
        }
        return -1;
    }

    public final LayoutInflater getInflater() {
        return inflater;
    }

    public final void setListener(ResultCallback<T> l) {
        this.listener = l;
    }

    protected final ResultCallback<T> getListener() {
        return this.listener;
    }

    /**
     * Same scan as indexOfItemId, but it returns the item itself, or null when nothing matches.
     */
    public final T findItemById(long id) {
        for(int i = 0, max = getCount(); i < max; i++) {
            T item = getItem(i);
            if(item.id == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // A null item or a position out of range yields -1. The range error is logged instead of
        // thrown.
        try {
            T item = getItem(position);
            return (item != null ? item.id : -1);
        } catch (IndexOutOfBoundsException e) {
            AppLog.logException(e);
        }
        return -1;
    }

    @Override
    public boolean hasStableIds() {
        // This is true only as long as each item keeps the same id and no two items share one.
        return true;
    }
}
