/*
 * A BaseEntity with a second name, a description, a sort order, view-state flags and fixed scale,
 * icon size and color values. Both strings are trimmed in the constructor, and a null becomes an
 * empty string. The setters store values as given. The nested TimedPlace adds start and end times
 * to an entry built by the short constructor.
 */
package com.miberen.mapapp.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class NamedPlace extends BaseEntity {

    private long sortOrder;

    private String name2;
    private String description;

    private boolean highlighted;

    private boolean visible;

    private boolean editable;
    private boolean tracked;
    private boolean hidden;

    private boolean expanded;

    /**
     * Scale, iconSize and color are final, so they are set only in the constructor and no setter
     * can change them.
     */
    private final double scale;

    private final int iconSize;

    private final int color;

    private long timestamp;

    /**
     * Passes -1 as id, scale, sort order, icon size and color, and 0 as timestamp, for places not
     * yet stored.
     */
    public NamedPlace(String name, String name2, String desc) {
        this(-1L, name, name2, desc, -1.0, -1, -1, -1, 0L);
    }

    public NamedPlace(long id, String name, String name2, String desc, double scale, int sortOrder, int iconSize, int color, long timestamp) {
        super(id, name, false);
        this.scale = scale;
        this.iconSize = iconSize;
        this.color = color;
        this.timestamp = timestamp;

        // Trimming and the null-to-empty rule apply only here, so getName and getDescription never
        // return null unless a setter stores null later.
        if (name2 != null) {
            this.name2 = name2.trim();
        } else this.name2 = "";

        if (desc != null) {
            this.description = desc.trim();
        } else this.description = "";

        // The int parameter is widened to the long field. setSortOrder accepts the full long
        // range.
        this.sortOrder = sortOrder;
    }

    /**
     * Returns name2, not the name passed to BaseEntity. toString returns that base name instead.
     */
    public final String getName() {
        return name2;
    }

    public final void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public final String getDescription() {
        return description;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final long getSortOrder() {
        return sortOrder;
    }

    /**
     * Writes name2, which getActivity also reads, so setting a name also changes the activity and
     * the reverse.
     */
    public final void setName(String name) {
        this.name2 = name;
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setTracked(boolean tracked) {
        this.tracked = tracked;
    }

    public final boolean isHighlighted() {
        return highlighted;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public final boolean isEditable() {
        return editable;
    }

    public final boolean isTracked() {
        return tracked;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    public final double getScale() {
        return scale;
    }

    public final int getIconSize() {
        return iconSize;
    }

    public final int getColor() {
        return color;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    /**
     * Tracks keep their activity in name2 and their segment count in color (see TrackManager).
     */
    public final String getActivity() {
        return name2;
    }

    public final void setActivity(String activity) {
        this.name2 = activity;
    }

    public final int getSegmentCount() {
        return color;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Extends NamedPlace with start and end times, which stay 0 until their setters are called.
     */
    public static final class TimedPlace extends NamedPlace {

        private long startTime;
        private long endTime;

        /**
         * Builds through the short constructor and then overwrites the -1 id and sets the parent
         * id directly on the inherited fields.
         */
        public TimedPlace(long id, String name, long parentId) {
            super(name, null, null);
            this.id = id;
            this.parentId = parentId;
        }

        public final void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public final void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public final long getStartTime() {
            return startTime;
        }

        public final long getEndTime() {
            return endTime;
        }
    }

    /**
     * The companion object holds no state. Its public constructor only delegates to the private
     * one.
     */
    public static final Companion companion = new Companion(null);

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }
}
