package com.miberen.mapapp;

/**
 * Maps provider ordinals to switch case indices.
 */
public final class ProviderSwitchMap {

    /**
     * Sized by enum count. Providers without an entry stay 0 and match no case.
     */
    public static final int[] SWITCH_MAP = new int[ProviderTypes.Provider.values().length];

    static {
        SWITCH_MAP[ProviderTypes.Provider.GOOGLE.ordinal()] = 1;
        SWITCH_MAP[ProviderTypes.Provider.AMAZON.ordinal()] = 2;
    }
}
