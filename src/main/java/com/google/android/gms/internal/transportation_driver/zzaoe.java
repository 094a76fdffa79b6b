/*
 * Chainable builder for zzaof messages that starts from the default instance zzaof.zzL. Each
 * method calls the inherited zzG(), casts this.zza to zzaof, invokes one of its package-private
 * setters and returns this. Builder method names do not line up with the setter they reach: zzf,
 * for example, calls zzaof.zzt, which writes zzm under presence bit 0x100.
 */
package com.google.android.gms.internal.transportation_driver;

public final class zzaoe extends zzaqw implements zzasp {
    zzaoe(byte[] data) {
        // The byte[] argument is ignored; zzaof.zzm creates builders by passing null.
        super(zzaof.zzL);
    }

    public final zzaoe zza(zzayf value) {
        // zzG() runs before this.zza is cast and mutated, so the setter acts on whatever this.zza
        // holds after that call; new methods should keep this order.
        zzG();
        ((zzaof) this.zza).zzo(value);
        return this;
    }

    public final zzaoe zzb(zzaqb value) {
        zzG();
        ((zzaof) this.zza).zzp(value);
        return this;
    }

    public final zzaoe zzc(zzare value) {
        zzG();
        ((zzaof) this.zza).zzq(value);
        return this;
    }

    public final zzaoe zzd(zzaqb value) {
        zzG();
        ((zzaof) this.zza).zzr(value);
        return this;
    }

    public final zzaoe zze(zzaqb value) {
        zzG();
        ((zzaof) this.zza).zzs(value);
        return this;
    }

    public final zzaoe zzf(zzaqb value) {
        zzG();
        ((zzaof) this.zza).zzt(value);
        return this;
    }

    public final zzaoe zzg(zzaqb value) {
        zzG();
        ((zzaof) this.zza).zzu(value);
        return this;
    }

    public final zzaoe zzh(zzaqb value) {
        zzG();
        ((zzaof) this.zza).zzv(value);
        return this;
    }

    public final zzaoe zzi(zzats value) {
        zzG();
        ((zzaof) this.zza).zzw(value);
        return this;
    }

    public final zzaoe zzj(zzane value) {
        // Forwards only the enum's number to zzaof.zzx; no presence bit is set.
        zzG();
        ((zzaof) this.zza).zzx(value);
        return this;
    }

    public final zzaoe zzk(zzapd value) {
        zzG();
        ((zzaof) this.zza).zzy(value);
        return this;
    }

    public final zzaoe zzl(zzapd value) {
        zzG();
        ((zzaof) this.zza).zzz(value);
        return this;
    }

    public final zzaoe zzm(zzare value) {
        zzG();
        ((zzaof) this.zza).zzA(value);
        return this;
    }

    @Deprecated
    public final zzaoe zzn(zzare value) {
        zzG();
        ((zzaof) this.zza).zzB(value);
        return this;
    }

    public final zzaoe zzo(zzayf value) {
        zzG();
        ((zzaof) this.zza).zzC(value);
        return this;
    }

    public final zzaoe zzp(zzats value) {
        zzG();
        ((zzaof) this.zza).zzD(value);
        return this;
    }

    public final zzaoe zzq(zzane value) {
        zzG();
        ((zzaof) this.zza).zzE(value);
        return this;
    }

    public final zzaoe zzr(zzaqb value) {
        zzG();
        ((zzaof) this.zza).zzF(value);
        return this;
    }

    public final zzaoe zzs(zzayf value) {
        // zzaof.zzG does no null check, so null passes through here and still marks bit 0x200000;
        // zzt and zzw behave the same way.
        zzG();
        ((zzaof) this.zza).zzG(value);
        return this;
    }

    public final zzaoe zzt(zzats value) {
        zzG();
        ((zzaof) this.zza).zzH(value);
        return this;
    }

    public final zzaoe zzu(zzaqb value) {
        zzG();
        ((zzaof) this.zza).zzI(value);
        return this;
    }

    public final zzaoe zzv(zzare value) {
        zzG();
        ((zzaof) this.zza).zzJ(value);
        return this;
    }

    public final zzaoe zzw(zzamr value) {
        zzG();
        ((zzaof) this.zza).zzK(value);
        return this;
    }

    public final zzaoe zzx(zzayf value) {
        zzG();
        ((zzaof) this.zza).zzL(value);
        return this;
    }

    public final zzaoe zzy(zzats value) {
        zzG();
        ((zzaof) this.zza).zzM(value);
        return this;
    }

    public final zzaoe zzz(zzane value) {
        zzG();
        ((zzaof) this.zza).zzN(value);
        return this;
    }

    public final zzaoe zzA(zzaqb value) {
        zzG();
        ((zzaof) this.zza).zzO(value);
        return this;
    }

    // Not used; instances come from the byte[] constructor.
    private zzaoe() {
        // Calls super(null) and then always raises NullPointerException through throw null.
        super(null);
        throw null;
    }
}
