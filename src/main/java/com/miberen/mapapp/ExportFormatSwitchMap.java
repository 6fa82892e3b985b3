/*
 * Holds two int tables indexed by ShareHelper.ExportFormat ordinal that map GPX, KML, KMZ and TEXT
 * to the case numbers 1, 2, 3 and 4. Both tables get identical contents when the class loads. Any
 * ordinal not set here stays 0, so a switch reading these tables would find no matching case for
 * that value.
 */
package com.miberen.mapapp;

/**
 * Ordinal lookup tables for switches over {@link ShareHelper.ExportFormat}.
 */
public final class ExportFormatSwitchMap {
    public static final int[] $SwitchMap$com$miberen$mapapp$Exporter$Format = new int[ShareHelper.ExportFormat.values().length];
    public static final int[] $SwitchMap$com$miberen$mapapp$Exporter$Format$;

    static {
        $SwitchMap$com$miberen$mapapp$Exporter$Format[ShareHelper.ExportFormat.GPX.ordinal()] = 1;
        $SwitchMap$com$miberen$mapapp$Exporter$Format[ShareHelper.ExportFormat.KML.ordinal()] = 2;
        $SwitchMap$com$miberen$mapapp$Exporter$Format[ShareHelper.ExportFormat.KMZ.ordinal()] = 3;
        $SwitchMap$com$miberen$mapapp$Exporter$Format[ShareHelper.ExportFormat.TEXT.ordinal()] = 4;
        // The second table is sized and filled inside the static block because its declaration has
        // no initializer.
        $SwitchMap$com$miberen$mapapp$Exporter$Format$ = new int[ShareHelper.ExportFormat.values().length];
        $SwitchMap$com$miberen$mapapp$Exporter$Format$[ShareHelper.ExportFormat.GPX.ordinal()] = 1;
        $SwitchMap$com$miberen$mapapp$Exporter$Format$[ShareHelper.ExportFormat.KML.ordinal()] = 2;
        $SwitchMap$com$miberen$mapapp$Exporter$Format$[ShareHelper.ExportFormat.KMZ.ordinal()] = 3;
        $SwitchMap$com$miberen$mapapp$Exporter$Format$[ShareHelper.ExportFormat.TEXT.ordinal()] = 4;
    }
}
