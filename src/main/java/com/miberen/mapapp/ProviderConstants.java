/*
 * Shared constant naming GOOGLE as the default provider.
 */
package com.miberen.mapapp;

interface ProviderConstants extends ProviderTypes {

    ProviderTypes.Provider defaultProvider = ProviderTypes.Provider.GOOGLE;
}
