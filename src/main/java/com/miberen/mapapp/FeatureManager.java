package com.miberen.mapapp;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * Base class for features.
 */
public class FeatureManager {

    /** Feature bits, as the add-map entries and the pro checks pass them. */
    static final int FEATURE_ONLINE_TILESERVER = 1;
    static final int FEATURE_MIBEREN_OM = 2;
    static final int FEATURE_LOCAL_CACHE = 4;
    static final int FEATURE_WMS = 8;
    static final int FEATURE_GARMIN = 16;
    static final int FEATURE_MAPSFORGE = 32;
    static final int FEATURE_OZI = 64;
    static final int FEATURE_PRO = 256;
    static final int FEATURE_LOCAL_RASTER_MAP = 1024;

    /**
     * Flags of the features that are enabled.
     */
    private final int flags;

    /**
     * Flags of the features that are supported.
     */
    private final int primaryFlags;

    /**
     * Optionally provide flags for features that provide a fall-back.
     */
    protected final int fallbackFlags;

    FeatureManager(int flags, int primaryFlags, int fallbackFlags) {
        this.flags = flags;
        this.primaryFlags = primaryFlags;
        this.fallbackFlags = fallbackFlags;
    }

    void onReset() {
    }

    void showNotImplemented(FragmentActivity host) {
        Toast.makeText(host, "NOT IMPLEMENTED!!!", Toast.LENGTH_LONG).show();
    }

    void showNotImplemented(FragmentActivity host, String tag) {
        Toast.makeText(host, "NOT IMPLEMENTED!!!", Toast.LENGTH_LONG).show();
    }

    void reportOk(LicenseCallback cb) {
        if (cb != null) {
            cb.onResult(new LicenseResult(LicenseResult.Status.OK));
        }
    }

    /**
     * True when any bit of flag is set in flagsSum. Because the test is > 0, a flag in the sign
     * bit never counts. Example: hasFlag(257, 1) is true, hasFlag(257, 2) is false.
     */
    boolean hasFlag(int flagsSum, int flag) {
        return (flagsSum & flag) > 0;
    }

    boolean isAvailable(Context ctx, int featureFlag) {
        return hasFlag(flags, featureFlag);
    }

    /**
     * When the feature is not enabled, the free-version dialog is shown before false is returned.
     */
    boolean isAllowed(FragmentActivity host, int feature) {
        boolean result = isAvailable(host, feature);

        if (!result) {
            AppUtils.showFreeVersionFeatureDialog(host, feature);
        }

        return result;
    }

    void showUnsupported(FragmentActivity host, int feature) {
        Toast.makeText(host, "NOT IMPLEMENTED!!!", Toast.LENGTH_LONG).show();
    }

    /**
     * A feature counts as supported if either the primary or the fallback mask has it.
     */
    boolean isSupported(Context ctx, int featureId) {
        return hasFlag(primaryFlags, featureId) || hasFlag(fallbackFlags, featureId);
    }

    /**
     * One line for the debug info: whether the feature is enabled, supported or neither.
     */
    String describeFeature(Context ctx, int feature) {
        if (isAvailable(ctx, feature)) {
            return "available";
        }
        return isSupported(ctx, feature) ? "supported, not available" : "not supported";
    }

    /**
     * This base offers no in-app purchase: each request only says so, nothing is bought.
     */
    void requestPurchase(FragmentActivity host) {
        showNotImplemented(host);
    }

    void requestPurchaseWithError(FragmentActivity host, String error) {
        showNotImplemented(host, error);
    }

    void requestPurchaseForFeature(FragmentActivity host, int feature) {
        showUnsupported(host, feature);
    }

    /**
     * Checks the licence with the {@link LicenseChecker}; the result goes to cb.
     */
    void checkLicense(LicenseCallback cb) {
        new LicenseChecker(cb).start(null);
    }

    /**
     * A simple default implementation with no special/additional functionality.
     */
    static class BasicFeature extends FeatureManager {
        BasicFeature() {
            // Nothing is enabled, so checkAvailable always fails. 257 marks bits 1 and 256 as
            // supported.
            super(0, 257, 0);
        }
    }

    public static class LicenseResult {
        public enum Status {
            OK, FALLBACK, ERROR;
        }

        public final Status status;

        LicenseResult(Status status) {
            this.status = status;
        }
    }

    public interface LicenseCallback {
        void onResult(LicenseResult result);
    }
}
