/*
 * Keeps a process-wide bitmask of disabled features. disableFeatures ORs new bits in, and
 * hasFeature reports a feature available only when none of its bits are disabled.
 */
package com.drateno.kryptanium;

import com.drateno.util.Logger;

public class KryptaniumFeatureManager {

    private static final String TAG = "KryptaniumFeatureManager";

    private static long sDisabledFeatures;

    /**
     * For example, with 8 disabled, hasFeature(8) and hasFeature(24) are both false, because any
     * overlapping bit counts.
     */
    public static final boolean hasFeature(long feature) {
        return (sDisabledFeatures & feature) == 0;
    }

    static final void disableFeatures(long feature) {
        sDisabledFeatures = sDisabledFeatures | feature;
        Logger.debug(TAG, "feature = " + feature + "; sDisabledFeatures = " + sDisabledFeatures);
    }

    public static long getSDisabledFeatures() {
        return sDisabledFeatures;
    }

}
