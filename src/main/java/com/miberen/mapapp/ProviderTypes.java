/*
 * Declares the Provider enum with its two values, GOOGLE and AMAZON.
 */
package com.miberen.mapapp;

interface ProviderTypes {

    /**
     * Providers.
     */
    enum Provider {
        GOOGLE,
        AMAZON,
    }
}
