package com.miberen.mapapp;

public final class ActionSwitchMap {
    /**
     * Maps each action's ordinal to a switch case number. Unlisted actions map to 0.
     */
    public static final int[] $SwitchMap$com$miberen$mapapp$DownloadActions$Action = new int[DownloadActions.Action.values().length];

    static {
        $SwitchMap$com$miberen$mapapp$DownloadActions$Action[DownloadActions.Action.DOWNLOAD.ordinal()] = 1;
        $SwitchMap$com$miberen$mapapp$DownloadActions$Action[DownloadActions.Action.RUN_IN_BG.ordinal()] = 2;
    }
}
