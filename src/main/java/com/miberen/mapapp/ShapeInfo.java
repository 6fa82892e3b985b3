/*
 * Entity for a stored shape, adding a settable Location and a fixed shape id and code to the id,
 * name and temporary flag passed to BaseEntity.
 */
package com.miberen.mapapp;

import android.location.Location;

import com.miberen.mapapp.model.BaseEntity;

import kotlin.jvm.internal.Intrinsics;

public final class ShapeInfo extends BaseEntity {

    /**
     * Not set by the constructor, so it stays null until setLocation runs.
     */
    private Location location;
    private final long shapeId;
    private final String shapeCode;

    public final Location getLocation() {
        return this.location;
    }

    public final void setLocation(final Location value) {
        this.location = value;
    }

    public final long getShapeId() {
        return this.shapeId;
    }

    public final String getShapeCode() {
        return this.shapeCode;
    }

    public ShapeInfo(final long id, final String name, final long shapeId, final String shapeCode, final boolean temporary) {
        super(id, name, temporary);
        Intrinsics.checkParameterIsNotNull(name, "name");
        this.shapeId = shapeId;
        this.shapeCode = shapeCode;
    }
}
