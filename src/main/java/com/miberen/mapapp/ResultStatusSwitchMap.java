/*
 * Lookup table turning each license result status ordinal into a case number: ERROR 1, FALLBACK 2,
 * OK 3; any other status keeps the array default 0.
 */
package com.miberen.mapapp;

/**
 * Maps result status ordinals to switch case indices.
 */
public final class ResultStatusSwitchMap {

    public static final int[] SWITCH_MAP = new int[FeatureManager.LicenseResult.Status.values().length];

    static {
        SWITCH_MAP[FeatureManager.LicenseResult.Status.ERROR.ordinal()] = 1;
        SWITCH_MAP[FeatureManager.LicenseResult.Status.FALLBACK.ordinal()] = 2;
        SWITCH_MAP[FeatureManager.LicenseResult.Status.OK.ordinal()] = 3;
    }
}
