package com.miberen.mapapp;

/**
 * Checks the app licence with the store's licence server and hands the result to its callback.
 * This build names no licence server, so no check can be confirmed: every check is refused
 * ({@link FeatureManager.LicenseResult.Status#ERROR}).
 */
class LicenseChecker extends StateWorker {

    private FeatureManager.LicenseCallback callback;

    LicenseChecker(FeatureManager.LicenseCallback callback) {
        this.callback = callback;
    }

    @Override
    void start(MapBase cmp) {
        FeatureManager.LicenseCallback cb = callback;
        if (cb != null) {
            cb.onResult(new FeatureManager.LicenseResult(FeatureManager.LicenseResult.Status.ERROR));
        }
    }

    /**
     * After this no result is handed on.
     */
    @Override
    void stop() {
        callback = null;
    }
}
