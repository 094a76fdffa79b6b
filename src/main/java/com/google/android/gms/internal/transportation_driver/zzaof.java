/*
 * Holds one message's fields, mostly optional message-typed values whose presence is recorded as
 * bits in zzb, plus three enum fields stored as ints. Setters are package-private and reached
 * through the zzaoe builder that zzl() returns. Most setters reject null via getClass() and set
 * one bit, while getters fall back to the field type's shared default instance when a field is
 * unset. The static default zzL is registered with zzarc at class initialization, and zzm serves
 * the runtime's numbered requests, building the zzaqx parser once.
 */
package com.google.android.gms.internal.transportation_driver;

public final class zzaof extends zzarc implements zzasp {
    /**
     * Parser cache filled on the first zzm case 6 request; volatile for the double-checked locking
     * there.
     */
    private static volatile zzasw zzM;
    static final zzaof zzL = new zzaof();
    private zzaqb zzA;
    private zzayf zzB;
    private zzats zzC;
    private zzaqb zzD;
    private zzare zzE;
    private zzamr zzF;
    private zzayf zzG;
    private zzats zzH;
    private int zzI;
    private zzaqb zzJ;
    private boolean zzK;
    /**
     * Presence bitmask: each setter sets its own power of two, from 1 for zze up to 0x10000000 for
     * zzJ. The setters for the int enum fields zzs, zzz and zzI leave it unchanged.
     */
    private int zzb;
    private zzayf zze;
    private zzaqb zzf;
    private zzaqb zzg;
    private zzare zzh;
    private zzaqb zzi;
    private zzaqb zzj;
    private zzaqb zzk;
    private zzaqb zzl;
    private zzaqb zzm;
    private zzare zzn;
    private zzaqb zzo;
    private zzaqb zzp;
    private zzats zzq;
    private zzats zzr;
    /**
     * Number of a zzane, written by zzx and decoded by zzd(); zzz and zzI hold the same kind of
     * number.
     */
    private int zzs;
    private zzapd zzt;
    private zzapd zzu;
    private zzare zzv;
    private zzare zzw;
    private zzayf zzx;
    private zzats zzy;
    private int zzz;

    static {
        // Runs once at class initialization after zzL is assigned, since static initializers run
        // in textual order.
        zzarc.zzag(zzaof.class, zzL);
    }

    private zzaof() { }

    public static zzaoe zzl() {
        // zzab() is called on the default instance and its result is cast to zzaoe, the builder
        // type that zzm case 4 creates.
        return (zzaoe) zzL.zzab();
    }

    public final zzayf zza() {
        // An unset zze yields zzayf.zzg() instead of null, so callers need no null checks; the
        // other getters follow the same pattern with their own type's default.
        return this.zze == null ? zzayf.zzg() : this.zze;
    }

    final void zzo(zzayf value) {
        // Throws NullPointerException for null before any field or bit changes.
        value.getClass();
        this.zze = value;
        this.zzb |= 1;
    }

    final void zzp(zzaqb value) {
        value.getClass();
        this.zzg = value;
        this.zzb |= 4;
    }

    final void zzq(zzare value) {
        value.getClass();
        this.zzh = value;
        this.zzb |= 8;
    }

    final void zzr(zzaqb value) {
        value.getClass();
        this.zzj = value;
        this.zzb |= 0x20;
    }

    final void zzs(zzaqb value) {
        value.getClass();
        this.zzk = value;
        this.zzb |= 0x40;
    }

    final void zzt(zzaqb value) {
        value.getClass();
        this.zzm = value;
        this.zzb |= 0x100;
    }

    final void zzu(zzaqb value) {
        value.getClass();
        this.zzo = value;
        this.zzb |= 0x400;
    }

    final void zzv(zzaqb value) {
        value.getClass();
        this.zzp = value;
        this.zzb |= 0x800;
    }

    public final zzats zzb() {
        return this.zzq == null ? zzats.zzg() : this.zzq;
    }

    final void zzw(zzats value) {
        value.getClass();
        this.zzq = value;
        this.zzb |= 0x1000;
    }

    public final zzats zzc() {
        return this.zzr == null ? zzats.zzg() : this.zzr;
    }

    final void zzx(zzane value) {
        // Stores the enum's number only; no bit in zzb records it.
        this.zzs = value.zza();
    }

    public final zzane zzd() {
        zzane provider;
        // Numbers 0 to 6, 100 and 200 map to named providers, e.g. 100 gives
        // FUSED_LOCATION_PROVIDER; gaps such as 7 or 50 yield null and then UNRECOGNIZED.
        switch (this.zzs) {
            case 0:
                provider = zzane.UNKNOWN_SENSOR;
                break;
            case 1:
                provider = zzane.GPS;
                break;
            case 2:
                provider = zzane.NETWORK;
                break;
            case 3:
                provider = zzane.PASSIVE;
                break;
            case 4:
                provider = zzane.ROAD_SNAPPED_LOCATION_PROVIDER;
                break;
            case 5:
                provider = zzane.CUSTOMER_SUPPLIED_LOCATION;
                break;
            case 6:
                provider = zzane.FLEET_ENGINE_LOCATION;
                break;
            case 100:
                provider = zzane.FUSED_LOCATION_PROVIDER;
                break;
            case 200:
                provider = zzane.CORE_LOCATION;
                break;
            default:
                provider = null;
        }
        return provider == null ? zzane.UNRECOGNIZED : provider;
    }

    final void zzy(zzapd value) {
        value.getClass();
        this.zzt = value;
        this.zzb |= 0x4000;
    }

    /**
     * Returns zzt, written by zzy under bit 0x4000, or zzapd.zzc() when it is unset.
     */
    public final zzapd zze() {
        return this.zzt == null ? zzapd.zzc() : this.zzt;
    }

    final void zzz(zzapd value) {
        value.getClass();
        this.zzu = value;
        this.zzb |= 0x8000;
    }

    final void zzA(zzare value) {
        value.getClass();
        this.zzv = value;
        this.zzb |= 0x10000;
    }

    final void zzB(zzare value) {
        value.getClass();
        this.zzw = value;
        this.zzb |= 0x20000;
    }

    public final zzayf zzf() {
        return this.zzx == null ? zzayf.zzg() : this.zzx;
    }

    final void zzC(zzayf value) {
        value.getClass();
        this.zzx = value;
        this.zzb |= 0x40000;
    }

    public final zzats zzg() {
        return this.zzy == null ? zzats.zzg() : this.zzy;
    }

    final void zzD(zzats value) {
        value.getClass();
        this.zzy = value;
        this.zzb |= 0x80000;
    }

    final void zzE(zzane value) {
        this.zzz = value.zza();
    }

    public final zzaqb zzh() {
        return this.zzA == null ? zzaqb.zzf() : this.zzA;
    }

    final void zzF(zzaqb value) {
        value.getClass();
        this.zzA = value;
        this.zzb |= 0x100000;
    }

    final void zzG(zzayf value) {
        // No null check: null clears zzB yet bit 0x200000 stays set; zzH and zzK behave the same
        // way.
        this.zzB = value;
        this.zzb |= 0x200000;
    }

    final void zzH(zzats value) {
        this.zzC = value;
        this.zzb |= 0x400000;
    }

    final void zzK(zzamr value) {
        this.zzF = value;
        this.zzb |= 0x2000000;
    }

    final void zzI(zzaqb value) {
        value.getClass();
        this.zzD = value;
        this.zzb |= 0x800000;
    }

    final void zzJ(zzare value) {
        value.getClass();
        this.zzE = value;
        this.zzb |= 0x1000000;
    }

    public final zzayf zzi() {
        return this.zzG == null ? zzayf.zzg() : this.zzG;
    }

    final void zzL(zzayf value) {
        value.getClass();
        this.zzG = value;
        this.zzb |= 0x4000000;
    }

    public final zzats zzj() {
        return this.zzH == null ? zzats.zzg() : this.zzH;
    }

    final void zzM(zzats value) {
        value.getClass();
        this.zzH = value;
        this.zzb |= 0x8000000;
    }

    final void zzN(zzane value) {
        this.zzI = value.zza();
    }

    public final zzaqb zzk() {
        return this.zzJ == null ? zzaqb.zzf() : this.zzJ;
    }

    final void zzO(zzaqb value) {
        value.getClass();
        this.zzJ = value;
        this.zzb |= 0x10000000;
    }

    public static zzaof zzn() {
        return zzL;
    }

    // Serves the message runtime: initialization, schema info, new instances, builders, default instance and parser.
    @Override
    protected final Object zzm(int method, Object arg, Object extra) {
        // Request codes are shifted down by one; 2 and codes outside 1 to 7 reach default, where
        // throw null raises NullPointerException.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = {"", "", "", "", "", "", "", "", "", "", "", "", "",
                        "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                        "", "", "", "", "", "", ""};
                // The schema answer comes from zzarc.zzah, built from zzL, an empty string and the
                // array above.
                return zzarc.zzah(zzL, "", objects);
            case 3:
                return new zzaof();
            case 4:
                // New builders are created with a null byte array, which the zzaoe constructor
                // ignores.
                return new zzaoe(null);
            case 5:
                return zzL;
            case 6:
                zzasw parser = zzM;
                // Re-checking zzM under the class lock ensures only one zzaqx is built even when
                // threads race here.
                if (parser == null) {
                    synchronized (zzaof.class) {
                        parser = zzM;
                        if (parser == null) {
                            parser = new zzaqx(zzL);
                            zzM = parser;
                        }
                    }
                }
                return parser;
            default:
                throw null;
        }
    }
}
