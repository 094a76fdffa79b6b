package com.google.android.gms.internal.transportation_driver;

public final class zzaoc extends zzaqw implements zzasp {
    zzaoc(byte[] data) {
        super(zzaod.zzh);
    }

    // Not used; instances come from the byte[] constructor.
    private zzaoc() {
        super(null);
        throw null;
    }
}
