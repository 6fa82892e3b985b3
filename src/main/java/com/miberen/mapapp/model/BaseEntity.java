/*
 * Common base for stored records: an id, a trimmed name, a temporary flag, and parent and source
 * ids that start at -1. Extra values live in a map that is created on the first putExtra, so
 * hasExtra and getExtra treat a missing map as empty.
 */
package com.miberen.mapapp.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BaseEntity {

    public long id;
    public String name;
    public boolean temporary;
    public long parentId = -1;
    public long sourceId = -1;
    protected Map<String, Object> extras;

    public BaseEntity(long id, String name, boolean temporary) {
        this.id = id;
        // A null name becomes an empty string, and any other name loses its leading and trailing
        // whitespace.
        this.name = (name != null) ? name.trim() : "";
        this.temporary = temporary;
    }

    public static long[] toIds(ArrayList<? extends BaseEntity> list) {
        // A null or empty list gives null, not an empty array.
        if (list == null || list.size() == 0) return null;

        final int count = list.size();
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = list.get(i).id;
        }

        return ids;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public void putExtra(String key, Object value) {
        if (extras == null) extras = new HashMap<String, Object>();
        extras.put(key, value);
    }

    public boolean hasExtra(String key) {
        return extras != null && extras.containsKey(key);
    }

    public Object getExtra(String key) {
        return (extras == null) ? null : extras.get(key);
    }

    @Override
    public String toString() {
        return name;
    }
}
