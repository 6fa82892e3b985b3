/*
 * Maps each BulkDownloadFragment.ActionState ordinal to a case number (DOWNLOAD 1, RUN_IN_BG 2) so
 * switches can branch on it; other states stay 0.
 */
package com.miberen.mapapp;

public final class ActionSwitchMap {
    public static final int[] $SwitchMap$com$miberen$mapapp$DownloadActions$Action = new int[BulkDownloadFragment.ActionState.values().length];

    static {
        $SwitchMap$com$miberen$mapapp$DownloadActions$Action[BulkDownloadFragment.ActionState.DOWNLOAD.ordinal()] = 1;
        $SwitchMap$com$miberen$mapapp$DownloadActions$Action[BulkDownloadFragment.ActionState.RUN_IN_BG.ordinal()] = 2;
    }
}
