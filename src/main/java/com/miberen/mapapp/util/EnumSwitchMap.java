/*
 * Holds five lookup tables, each indexed by an enum constant's ordinal, that turn text alignment
 * and label shape constants into small case numbers starting at 1 for use in switch statements.
 * All five tables are filled once, when the class initializes, and any constant without an entry
 * reads 0, which matches no case.
 */
package com.miberen.mapapp.util;

/**
 * Helper class to support <code>switch</code> statements where enum types are used.
 *
 */
public final class EnumSwitchMap {
    /**
     * Sized by the enum's own values() length, so every ordinal is a valid index. It is created in
     * its field initializer, which runs before the static block below writes into it.
     */
    public static final int[] $SwitchMap$com$miberen$mapapp$util$TextDrawer$VerticalAlign = new int[TextDrawer.VerticalAlign.values().length];
    public static final int[] $SwitchMap$com$miberen$mapapp$util$TextDrawer$HorizontalAlign;
    /**
     * Partial table: only BOTTOM and TOP get numbers (1 and 2, the reverse of the full table
     * above), so CENTER reads 0 and falls through every case.
     */
    public static final int[] $SwitchMap$com$miberen$mapapp$util$TextDrawer$VerticalAlign$;
    /**
     * Likewise partial: LEFT is 1 and RIGHT is 2, while CENTER stays 0.
     */
    public static final int[] $SwitchMap$com$miberen$mapapp$util$TextDrawer$HorizontalAlign$;
    public static final int[] $SwitchMap$com$miberen$mapapp$util$TextLabel$Shape;

    static {
        // A switch reads table[value.ordinal()]. BOTTOM, for example, yields 2 here wherever it
        // sits in the enum, so reordering the constants does not change which case runs.
        $SwitchMap$com$miberen$mapapp$util$TextDrawer$VerticalAlign[TextDrawer.VerticalAlign.TOP.ordinal()] = 1;
        $SwitchMap$com$miberen$mapapp$util$TextDrawer$VerticalAlign[TextDrawer.VerticalAlign.BOTTOM.ordinal()] = 2;
        $SwitchMap$com$miberen$mapapp$util$TextDrawer$VerticalAlign[TextDrawer.VerticalAlign.CENTER.ordinal()] = 3;

        $SwitchMap$com$miberen$mapapp$util$TextDrawer$HorizontalAlign = new int[TextDrawer.HorizontalAlign.values().length];
        $SwitchMap$com$miberen$mapapp$util$TextDrawer$HorizontalAlign[TextDrawer.HorizontalAlign.LEFT.ordinal()] = 1;
        $SwitchMap$com$miberen$mapapp$util$TextDrawer$HorizontalAlign[TextDrawer.HorizontalAlign.RIGHT.ordinal()] = 2;
        $SwitchMap$com$miberen$mapapp$util$TextDrawer$HorizontalAlign[TextDrawer.HorizontalAlign.CENTER.ordinal()] = 3;

        $SwitchMap$com$miberen$mapapp$util$TextDrawer$VerticalAlign$ = new int[TextDrawer.VerticalAlign.values().length];
        $SwitchMap$com$miberen$mapapp$util$TextDrawer$VerticalAlign$[TextDrawer.VerticalAlign.BOTTOM.ordinal()] = 1;
        $SwitchMap$com$miberen$mapapp$util$TextDrawer$VerticalAlign$[TextDrawer.VerticalAlign.TOP.ordinal()] = 2;

        $SwitchMap$com$miberen$mapapp$util$TextDrawer$HorizontalAlign$ = new int[TextDrawer.HorizontalAlign.values().length];
        $SwitchMap$com$miberen$mapapp$util$TextDrawer$HorizontalAlign$[TextDrawer.HorizontalAlign.LEFT.ordinal()] = 1;
        $SwitchMap$com$miberen$mapapp$util$TextDrawer$HorizontalAlign$[TextDrawer.HorizontalAlign.RIGHT.ordinal()] = 2;

        $SwitchMap$com$miberen$mapapp$util$TextLabel$Shape = new int[TextLabel.Shape.values().length];
        $SwitchMap$com$miberen$mapapp$util$TextLabel$Shape[TextLabel.Shape.Rect.ordinal()] = 1;
        $SwitchMap$com$miberen$mapapp$util$TextLabel$Shape[TextLabel.Shape.RoundedRect.ordinal()] = 2;
        $SwitchMap$com$miberen$mapapp$util$TextLabel$Shape[TextLabel.Shape.Circle.ordinal()] = 3;
    }
}
