package com.miberen.mapapp;

import com.miberen.mapapp.model.BaseEntity;
import com.miberen.mapapp.util.ComparatorList;

/**
 * Treats two entities as equal when they have the same id.
 */
final class ItemIdEquality<T extends BaseEntity> implements ComparatorList.ItemComparator {

    public static final ItemIdEquality INSTANCE = new ItemIdEquality();

    /**
     * Only ids are compared. The unchecked casts in matches throw ClassCastException for
     * non-entity arguments.
     */
    public final boolean sameId(T item0, T item1) {
        return item0.id == item1.id;
    }

    @Override
    public boolean matches(Object item0, Object item1) {
        return this.sameId((T) item0, (T) item1);
    }
}
