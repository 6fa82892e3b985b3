package com.miberen.mapapp;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * Base class for features.
 */
public class FeatureBase {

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

    FeatureBase(int flags, int primaryFlags, int fallbackFlags) {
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

    void reportOk(ResultCallback cb) {
        if (cb != null) {
            cb.onResult(new Result(Result.Status.OK));
        }
    }

    /**
     * True when any bit of flag is set in flagsSum. Because the test is > 0, a flag in the sign
     * bit never counts. Example: hasFlag(257, 1) is true, hasFlag(257, 2) is false.
     */
    boolean hasFlag(int flagsSum, int flag) {
        return (flagsSum & flag) > 0;
    }

    boolean isEnabledFor(Context ctx, int featureFlag) {
        return hasFlag(flags, featureFlag);
    }

    /**
     * When the feature is not enabled, the free-version dialog is shown before false is returned.
     */
    boolean checkAvailable(FragmentActivity host, int feature) {
        boolean result = isEnabledFor(host, feature);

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
     * A simple default implementation with no special/additional functionality.
     */
    static class DefaultFeature extends FeatureBase {
        DefaultFeature() {
            // Nothing is enabled, so checkAvailable always fails. 257 marks bits 1 and 256 as
            // supported.
            super(0, 257, 0);
        }
    }

    static class Result {
        enum Status {
            OK, FALLBACK, ERROR;
        }

        final Status status;

        Result(Status status) {
            this.status = status;
        }
    }

    interface ResultCallback {
        void onResult(Result result);
    }
}
