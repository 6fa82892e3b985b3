package com.miberen.mapapp.registry;

/**
 * Selects providers from the {@link Registry}.
 */
public interface Criteria {

    boolean isMatch(Provider provider);
}
