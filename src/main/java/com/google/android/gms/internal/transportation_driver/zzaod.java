/*
 * Defines a message class with a static default instance zzh and a zzm dispatcher. zzm answers the
 * runtime's numbered requests with the init flag, schema data, fresh instances, zzaoc builders,
 * the default, or a zzaqx parser built once.
 */
package com.google.android.gms.internal.transportation_driver;

public final class zzaod extends zzarc implements zzasp {
    static final zzaod zzh = new zzaod();
    private static volatile zzasw zzi;
    private Object zze;
    private String zzf = "";
    private String zzg = "";
    private int zzb = 0;

    static {
        // Registers zzh with zzarc once the static field above is assigned, as static initializers
        // run in textual order.
        zzarc.zzag(zzaod.class, zzh);
    }

    private zzaod() {}

    // Serves the message runtime: initialization, schema info, new instances, builders, default instance and parser.
    @Override
    protected final Object zzm(int method, Object arg, Object extra) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = {"", "", "", ""};
                return zzarc.zzah(zzh, "", objects);
            case 3:
                return new zzaod();
            case 4:
                return new zzaoc(null);
            case 5:
                return zzh;
            case 6:
                // Lazily created; volatile plus the locked re-check keeps every thread on a single
                // parser.
                zzasw parser = zzi;
                if (parser == null) {
                    synchronized (zzaod.class) {
                        parser = zzi;
                        if (parser == null) {
                            parser = new zzaqx(zzh);
                            zzi = parser;
                        }
                    }
                }
                return parser;
            default:
                throw null;
        }
    }
}
