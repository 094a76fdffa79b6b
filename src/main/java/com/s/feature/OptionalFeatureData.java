/*
 * Immutable holder of three support flags, copied from a FeatureSupport or all false by default,
 * with equals, hashCode and toString built from the three flag values.
 */
package com.s.feature;

import com.talrolio.mpos.sdk.cardreader.entrypoint.model.FeatureSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OptionalFeatureData {
    public final boolean dataStorageSupported;
    public final boolean extendedLoggingSupported;
    public final boolean tearingRecoverySupported;

    private OptionalFeatureData(boolean dataStorageSupported, boolean extendedLoggingSupported, boolean tearingRecoverySupported) {
        this.dataStorageSupported = dataStorageSupported;
        this.extendedLoggingSupported = extendedLoggingSupported;
        this.tearingRecoverySupported = tearingRecoverySupported;
    }

    /**
     * Sets all three flags to false.
     */
    public OptionalFeatureData() {
        this(false, false, false);
    }

    public OptionalFeatureData(@NotNull FeatureSupport featureSupport) {
        this(featureSupport.isDataStorageSupported(), featureSupport.isExtendedLoggingSupported(), featureSupport.isTearingRecoverySupported());
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (this != object) {
            if (object instanceof OptionalFeatureData) {
                OptionalFeatureData c = (OptionalFeatureData) object;
                // Equal only when all three flags match; null or any other type is unequal.
                if ((dataStorageSupported == c.dataStorageSupported) && (extendedLoggingSupported == c.extendedLoggingSupported) && (tearingRecoverySupported == c.tearingRecoverySupported)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Each flag counts as 1 or 0 in a base-31 sum: data storage times 961, extended logging
        // times 31, tearing recovery times 1. For example, true, false, true gives 961 + 0 + 1 =
        // 962. The local named dataStorageSupported holds the first two terms combined, not the
        // flag.
        final int dataStorageSupported = ((this.dataStorageSupported ? 1 : 0) * 31 + (this.extendedLoggingSupported ? 1 : 0)) * 31;

        return (this.tearingRecoverySupported ? 1 : 0) + dataStorageSupported;
    }

    @Override
    @NotNull
    public String toString() {
        return "OptionalFeatureData(dataStorageSupported=" + this.dataStorageSupported + ", extendedLoggingSupported=" + this.extendedLoggingSupported + ", tearingRecoverySupported=" + this.tearingRecoverySupported + ")";
    }
}
