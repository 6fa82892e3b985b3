package com.miberen.mapapp.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that holds each item once, where "the same item" is decided by an ItemComparator (for
 * example by database id) instead of equals().
 */
public class ComparatorList<T> extends ArrayList<T> {

    public interface ItemComparator<T> {
        boolean matches(T item0, T item1);
    }

    private final ItemComparator<T> comparator;

    public ComparatorList(ItemComparator<T> comparator) {
        this.comparator = comparator;
    }

    public ComparatorList(Collection<? extends T> items, ItemComparator<T> comparator) {
        this.comparator = comparator;
        addAll(items);
    }

    /**
     * Adds the item unless the list already holds a matching one.
     */
    @Override
    public boolean add(T item) {
        if (contains(item)) {
            return false;
        }
        return super.add(item);
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
        boolean changed = false;
        for (T item : items) {
            changed |= add(item);
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int indexOf(Object item) {
        for (int i = 0, n = size(); i < n; i++) {
            if (comparator.matches(get(i), (T) item)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean contains(Object item) {
        return indexOf(item) >= 0;
    }

    @Override
    public boolean remove(Object item) {
        int i = indexOf(item);
        if (i < 0) {
            return false;
        }
        super.remove(i);
        return true;
    }
}
