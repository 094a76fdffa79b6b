/*
 * Wires the dependency graph for one driver-side component from a DriverContext, an
 * ExecutorService, an optional provider id and a zzfg, then serves objects from it through the
 * zzgt accessors. The constructor builds providers in dependency order, each field wrapping fields
 * assigned before it. The exception is zzx, which starts empty so that zzy and zzR can refer to
 * it, and is filled once zzR exists. Accessors resolve their provider on each call; zzd assembles
 * a zzgm directly from the context and reads only zzj_2 from the graph.
 */
package com.google.android.gms.internal.transportation_driver;

import androidx.annotation.Nullable;

import com.google.android.libraries.mapsplatform.transportation.driver.api.base.data.DriverContext;
import com.google.android.libraries.mapsplatform.transportation.driver.api.ridesharing.vehiclereporter.RidesharingVehicleReporter;

import java.util.concurrent.ExecutorService;

final class zzgq implements zzgt {
  /**
   * Held unwrapped so zza() can pass the executor straight to zzf.zza; zzc wraps the same executor
   * for the graph.
   */
  private final ExecutorService zzad;
  /**
   * Held unwrapped for zzd(), which derives its zzgm arguments from the context through the static
   * zzd helpers.
   */
  private final DriverContext zzae;
  final zzaza zza;
  final zzaza zzb;
  final zzaza zzc;
  final zzaza zzd;
  final zzaza zze;
  final zzaza zzf_2;
  final zzaza zzg;
  final zzaza zzh_2;
  final zzaza zzi_2;
  final zzaza zzj_2;
  final zzaza zzk;
  final zzaza zzl;
  final zzaza zzm;
  final zzaza zzn;
  final zzaza zzo;
  final zzaza zzp;
  final zzaza zzq;
  final zzaza zzr;
  final zzaza zzs;
  final zzaza zzt;
  final zzaza zzu;
  final zzaza zzv;
  final zzaza zzw;
  final zzaza zzx;
  final zzaza zzy;
  final zzaza zzz;
  final zzaza zzA;
  final zzaza zzB;
  final zzaza zzC;
  final zzaza zzD;
  final zzaza zzE;
  final zzaza zzF;
  final zzaza zzG;
  final zzaza zzH;
  final zzaza zzI;
  final zzaza zzJ;
  final zzaza zzK;
  final zzaza zzL;
  final zzaza zzM;
  final zzaza zzN;
  final zzaza zzO;
  final zzaza zzP;
  final zzaza zzQ;
  final zzaza zzR;
  final zzaza zzS;
  final zzaza zzT;
  final zzaza zzU;
  final zzaza zzV;
  final zzaza zzW;
  final zzaza zzX;
  final zzaza zzY;
  final zzaza zzZ;
  final zzaza zzaa;
  final zzaza zzab;
  final zzaza zzac;

  // Constructor to set dependencies and create providers.
  zzgq(
      zzfg sessionModule,
      DriverContext driverContext,
      String providerId,
      ExecutorService executor,
      zzbbk unused) {

    this.zzad = executor;

    this.zzae = driverContext;
    this.zza = zzayy.zza(driverContext);
    this.zzb = zzfk.zzc(zza);
    this.zzc = zzayy.zza(executor);
    this.zzd = zzfm.zzc(zza);
    this.zze = zzfi.zzc(sessionModule, zza);
    this.zzf_2 = zzfp.zzc(zza);
    this.zzg = zzfj.zzc(zza);
    this.zzh_2 = zzgj.zzc(zzg);
    this.zzi_2 = zzgf.zzc(zzh_2);
    this.zzj_2 = zzayw.zza(zzga.zza(zzg, zzbw.zza()));
    this.zzk = zzfx.zzc(zzg);

    // Each zzl.zzb() creates a new zzgm. zzgn casts zzi_2, zzd, zzk and zzf_2 to zzgf, zzfm, zzfx
    // and zzfp, so those fields must keep the factories used above.
    this.zzl = zzgn.zzc(
        zzi_2,
        zzbw.zza(),
        zzj_2,
        zzfz.zza(),
        zzd,
        zzk,
        zzf_2);

    this.zzm =
        zzft.zzc(
            zze,
            zzf_2,
            zzl);

    this.zzn = zzce.zza(zzj_2);
    // Each zzazd.zzc(1, 0) builder receives exactly one provider before zzb: here zzn, later zzD,
    // zzF and zzI.
    zzazc loggerSet = zzazd.zzc(1, 0);
    loggerSet.zza(zzn);
    this.zzo = loggerSet.zzb();
    this.zzp = zzcd.zzc(zzo);
    this.zzq = zzcc.zzc(zzp);

    // zzayy.zzc accepts null, giving a provider whose value is null; zzN uses the same call for
    // the optional provider id.
    this.zzr = zzayy.zzc(null);

    this.zzs = zzayw.zza(zzer.zza());
    this.zzt = zzayw.zza(zzeo.zza());
    this.zzu = zzayw.zza(zzet.zza());
    this.zzv = zzayw.zza(zzem.zza(zzg, zzs, zzt, zzu, zzl));
    this.zzw = zzayw.zza(zzep.zza(zzs, zzv));
    // Created empty here and filled in once zzR exists.
    this.zzx = new zzayv();
    // zzy receives zzx before zzx is filled; zzgu does not resolve zzx itself and only passes it
    // through zzayw.zzc when its own zzb runs.
    this.zzy = zzayw.zza(zzgu.zza(zza, zzx, zzl));
    // zzgp wraps zzy's value in Optional.of, so zzy must not yield null.
    this.zzz = zzgp.access$6900(zzy);
    this.zzA = zzfq.zzc(zzw, zzz);

    this.zzB = zzfh.zzc(zza);
    this.zzC = zzayw.zza(zzjh.zza());
    this.zzD = zzayw.zza(zzqx.zza(zzB));

    zzazc querySet = zzazd.zzc(1, 0);
    querySet.zza(zzD);
    this.zzE = querySet.zzb();
    this.zzF = zzayw.zza(zzqz.zza());
    zzazc eventSet = zzazd.zzc(1, 0);
    eventSet.zza(zzF);
    this.zzG = eventSet.zzb();

    this.zzH =
        zzayw.zza(
            zzra.zza(
                zzE,
                zzG,
                zzazd.zza()));


    this.zzI = zzayw.zza(zztr.zza());
    zzazc timerSet = zzazd.zzc(1, 0);
    timerSet.zza(zzI);
    this.zzJ = timerSet.zzb();

    // zzK and zzL share zzgr.zza, one static provider of Guava's Optional.absent().
    this.zzK = zzgr.zza;

    this.zzL = zzgr.zza;

    this.zzM = zzayw.zza(
            zzts.zza(
                zzC,
                zzH,
                zzJ,
                zzK,
                zzL));

    this.zzN = zzayy.zzc(providerId);
    this.zzO = zzayw.zza(zzji.zza(zzB, zzM, zzN));
    this.zzP =  zzfu.zzc(zzfw.zza(), zzO);
    this.zzQ = zzayw.zza(zzbr.zza());
    this.zzR = zzayw.zza(zzfr.zza(zzb, zzc, zzd,
        zzm, zzq, zzr, zzA, zzP, zzQ, zzg));
    // Closes the cycle from zzx through zzR, zzA, zzz and zzy back to zzx. It must run after zzR
    // is assigned and before any accessor resolves zzx, including zze().
    zzayv.zza(zzx, zzaze.zza(zzfs.zza(zzR)));
    this.zzS = zzfl.zzc(sessionModule, zza);
    this.zzT = zzgy.zzc(zzS);
    this.zzU = zzaze.zza(
        zzhb.zza(
                zzx,
                zzd,
                zzf_2,
                zzT,
                zzl));

    this.zzV = zzfn.zzc(zza);
    this.zzW = zzfo.zzc(zza);
    this.zzX =
        zzayw.zza(com.google.android.libraries.mapsplatform.transportation.driver.internal.route.zzj.zza(zzg, zzW));
    this.zzY =
        zzayw.zza(com.google.android.libraries.mapsplatform.transportation.driver.internal.route.zzi.zza(zzX, zzl));
    this.zzZ =
        zzayw.zza(com.google.android.libraries.mapsplatform.transportation.driver.internal.route.zzh.zza(zzY, zzg, zzS, zzl, zzW));
    this.zzaa =
        zzayw.zza(zzey.zza(zzg, zzl, zzf_2));

    this.zzab =
        zzayw.zza(
            zzgx.zza(
            zzU,
            zzd,
            zzf_2,
            zzS,
            zzV,

 zzW,
                zzg,
                zzl,
                zzZ,

                zzaa));

    this.zzac =
        zzayw.zza(
            zzgv.zza(zzab, zzV, zzl, zzZ));
  }

  /**
   * Resolves zzU on every call and pairs it with the raw executor.
   */
  @Override
  public final com.google.android.libraries.mapsplatform.transportation.driver.api.ridesharing.zze zza() {
    return com.google.android.libraries.mapsplatform.transportation.driver.api.ridesharing.zzf.zza(
        (zzha) zzU.zzb(),
        zzad);
  }

  @Override
  public final zzgw zzc() {
    return (zzgw) zzab.zzb();
  }

  @Override
  public final RidesharingVehicleReporter zzb() {
    return (RidesharingVehicleReporter) zzac.zzb();
  }

  @Override
  public final zzcz zze() {
    return (zzcz) zzx.zzb();
  }

  @Override
  @Nullable
  public final zzsa zzf() {
    return (zzsa) zzO.zzb();
  }

  /**
   * Builds a new zzgm on each call in the argument order of zzgn.zzb, but computes each argument
   * directly from zzae; only zzj_2 is read from the graph.
   */
  @Override
  public final zzgk zzd() {
    return new zzgm(
        new zzge(
            new zzgi(zzfj.zzd(zzae))),
        zzbw.zzc(),
        (zzca) zzj_2.zzb(),
        "6.99.0",
            zzfm.zzd(zzae),
            zzfx.zzd(zzfj.zzd(zzae)),
            zzfp.zzd(zzae));
  }
}
