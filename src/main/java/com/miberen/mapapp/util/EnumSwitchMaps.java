/*
 * Maps each constant of TextDrawer's vertical and horizontal alignment enums, by ordinal, to a
 * small case number, so a switch can branch on the int read from these arrays.
 */
package com.miberen.mapapp.util;

/**
 * Ordinal lookup tables for switch statements over the alignment enums.
 */
public final class EnumSwitchMaps {
	public static final int[] $SwitchMap$com$miberen$mapapp$util$Alignment$Vertical = new int[TextDrawer.VerticalAlign.values().length];
	public static final int[] $SwitchMap$com$miberen$mapapp$util$Alignment$Horizontal;

	static {
		// Ordinals not set here keep the array default 0 and so match no numbered case.
		$SwitchMap$com$miberen$mapapp$util$Alignment$Vertical[TextDrawer.VerticalAlign.BOTTOM.ordinal()] = 1;
		$SwitchMap$com$miberen$mapapp$util$Alignment$Vertical[TextDrawer.VerticalAlign.TOP.ordinal()] = 2;
		$SwitchMap$com$miberen$mapapp$util$Alignment$Horizontal = new int[TextDrawer.HorizontalAlign.values().length];
		$SwitchMap$com$miberen$mapapp$util$Alignment$Horizontal[TextDrawer.HorizontalAlign.LEFT.ordinal()] = 1;
		$SwitchMap$com$miberen$mapapp$util$Alignment$Horizontal[TextDrawer.HorizontalAlign.RIGHT.ordinal()] = 2;
	}
}
