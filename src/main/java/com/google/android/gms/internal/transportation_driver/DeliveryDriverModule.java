/*
 * Starts component construction through newBuilder and holds two static providers, one of an empty
 * java.util.Optional and one of an absent Guava Optional, that every component reuses.
 */
package com.google.android.gms.internal.transportation_driver;

import java.util.Optional;

public final class DeliveryDriverModule {
    public static ComponentBuilder newBuilder() {
        return new ComponentBuilderImpl(null);
    }

    static final Provider2 emptyOptionalProvider = Providers2.create(Optional.empty());
    static final Provider2 absentGuavaOptionalProvider =
            Providers2.create(
                    com.google.common.base.Optional.absent());

}
