/*
 * Selects registry providers by class: any provider that is a CoordinatePlugin, including its
 * subclasses, matches.
 */
package com.miberen.mapapp.registry.coordinate;

import com.miberen.mapapp.registry.Criteria;
import com.miberen.mapapp.registry.Provider;

/**
 * Selects the {@link CoordinatePlugin}s.
 */
public class CoordinatePluginType implements Criteria {

    @Override
    public boolean isMatch(Provider provider) {
        return provider instanceof CoordinatePlugin;
    }
}
