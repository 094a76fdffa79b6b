/*
 * Keeps one message's fields for builder code to set. Message-typed setters null-check their
 * argument and record presence in bitmask zzb, and getters fall back to a shared default instance
 * when a field is unset. Enum fields live as plain ints that zzi() maps back to zzanf. Default
 * instance zzC is registered with zzarc at class initialization, zzj() derives a zzany builder
 * from it, and zzm answers the runtime's numbered requests.
 */
package com.google.android.gms.internal.transportation_driver;

import java.util.List;

public final class zzaob extends zzarc implements zzasp {
    /**
     * Filled on the first zzm case 6 request; volatile so the locked re-check there hands every
     * thread one fully built parser.
     */
    private static volatile zzasw zzD;
    static final zzaob zzC = new zzaob();
    private int zzA;
    private zzamx zzB;
    /**
     * Presence bits set by the setters: 1 for zzi, 8 for zzq, 0x20 for zzs, 0x40 for zzt, 0x100
     * for zzv, 0x400 for zzB; zzb() tests only bit 1.
     */
    private int zzb;
    private int zzf;
    private zzaof zzi;
    private int zzk;
    private zzaoa zzm;
    private zzand zzn;
    private zzanr zzq;
    private zzats zzr;
    private zzant zzs;
    private zzare zzt;
    private zzats zzu;
    private zzare zzv;
    private zzats zzx;
    private boolean zzy;
    private boolean zzz;
    private String zze = "";
    private zzarm zzg = zzarc.zzak();
    private zzarq zzh = zzarc.zzal();
    private zzarq zzj = zzarc.zzal();
    private zzarq zzl = zzarc.zzal();
    private zzarq zzo = zzarc.zzal();
    private String zzp = "";
    private zzarq zzw = zzarc.zzal();

    static {
        // Runs once at class initialization, after zzC above is assigned, since static
        // initializers run in textual order.
        zzarc.zzag(zzaob.class, zzC);
    }

    private zzaob() {}

    public static zzany zzj() {
        return (zzany) zzC.zzab();
    }

    public static zzaob zzk() {
        return zzC;
    }

    public final String zza() {
        return this.zze;
    }

    final void zzl(String value) {
        // getClass() throws NullPointerException on null before the field changes; the other
        // null-checking setters use the same step.
        value.getClass();
        this.zze = value;
    }

    public final boolean zzb() {
        return (this.zzb & 1) != 0;
    }

    public final zzaof zzc() {
        return this.zzi == null ? zzaof.zzn() : this.zzi;
    }

    final void zzn(zzaof value) {
        value.getClass();
        this.zzi = value;
        this.zzb |= 1;
    }

    public final int zzd() {
        return this.zzj.size();
    }

    final void zzo(Iterable values) {
        zzarq list = this.zzj;
        // zzj is swapped for zzarc.zzam(list) whenever list.zza() is false, so the list object
        // held before this call may be replaced before zzaov.zzU receives it.
        if (!list.zza()) {
            this.zzj = zzarc.zzam(list);
        }
        zzaov.zzU(values, this.zzj);
    }

    public final zzanr zzf() {
        return this.zzq == null ? zzanr.zzc() : this.zzq;
    }

    final void zzq(zzanr value) {
        value.getClass();
        this.zzq = value;
        this.zzb |= 8;
    }

    public final zzant zzg() {
        return this.zzs == null ? zzant.zzd() : this.zzs;
    }

    final void zzr(zzant value) {
        // No null check here: null is stored, bit 0x20 is still set, and zzg() then returns
        // zzant.zzd().
        this.zzs = value;
        this.zzb |= 0x20;
    }

    final void zzs(zzare value) {
        value.getClass();
        this.zzt = value;
        this.zzb |= 0x40;
    }

    final void zzt(zzare value) {
        value.getClass();
        this.zzv = value;
        this.zzb |= 0x100;
    }

    final void zzu(zzanf value) {
        this.zzA = value.zza();
    }

    public final zzanf zzi() {
        zzanf status;
        // Numbers 0 to 4 map to named constants; any other number, e.g. 7, gives null and so
        // UNRECOGNIZED. zzu writes this number without touching zzb.
        switch (this.zzA) {
            case 0:
                status = zzanf.UNKNOWN_NAVIGATION_STATUS;
                break;
            case 1:
                status = zzanf.NO_GUIDANCE;
                break;
            case 2:
                status = zzanf.ENROUTE_TO_DESTINATION;
                break;
            case 3:
                status = zzanf.OFF_ROUTE;
                break;
            case 4:
                status = zzanf.ARRIVED_AT_DESTINATION;
                break;
            default:
                status = null;
        }
        return status == null ? zzanf.UNRECOGNIZED : status;
    }

    final void zzv(zzamx value) {
        value.getClass();
        this.zzB = value;
        this.zzb |= 0x400;
    }

    final void zzx(int value) {
        // 1 is rejected; other values are stored minus 2, so 4 becomes 2 in zzf.
        if (value == 1) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        } else {
            this.zzf = value - 2;
        }
    }

    public final String zze() {
        return this.zzp;
    }

    final void zzp(String value) {
        this.zzp = value;
    }

    public final List zzh() {
        return this.zzw;
    }

    // Serves the message runtime: initialization, schema info, new instances, builders, default instance and parser.
    @Override
    protected final Object zzm(int method, Object arg, Object extra) {
        // Codes are shifted down by one: 1, 3, 4, 5, 6 and 7 are answered, while 2 or any other
        // code reaches default and throws NullPointerException.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // Passed with zzC to zzarc.zzah; the array mixes strings with the classes zzaod,
                // zzann, zzant and zzaof.
                Object[] objects = {"", "", "", "", "", "", "", "", zzaod.class, "", "", "",
                        zzann.class, "", "", "", "", "", "", "", zzant.class, "zzz", "", "",
                        "", "", "", "", zzaof.class};
                return zzarc.zzah(zzC, "", objects);
            case 3:
                return new zzaob();
            case 4:
                return new zzany(null);
            case 5:
                return zzC;
            case 6:
                zzasw parser = zzD;
                if (parser == null) {
                    synchronized (zzaob.class) {
                        parser = zzD;
                        if (parser == null) {
                            parser = new zzaqx(zzC);
                            zzD = parser;
                        }
                    }
                }
                return parser;
            default:
                throw null;
        }
    }
}
