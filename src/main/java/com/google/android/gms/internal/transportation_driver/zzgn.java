/*
 * Factory for zzgm objects. zzgq builds one through zzc and stores it as zzl. Each zzb call
 * creates a new zzgm from the logger, scheduler, client-id, version and service-key providers,
 * together with a fixed version string and zzbw.zzc().
 */
package com.google.android.gms.internal.transportation_driver;

public final class zzgn implements zzayx {
  private final zzaza zzb;
  private final zzaza zza;
  private final zzaza zzd;
  private final zzaza zzc;
  private final zzaza zze;

  @Override
  public final zzgm zzb() {
    // The casts mean the providers must be the zzgf, zzfm, zzfx and zzfp instances that zzgq
    // passes; any other provider type fails with ClassCastException.
    return new zzgm(
        ((zzgf) this.zza).zzb(),
        zzbw.zzc(),
        (zzca) this.zzb.zzb(),
        "6.99.0",
        ((zzfm) this.zzc).zzb(),
        ((zzfx) this.zzd).zzb(),
        ((zzfp) this.zze).zzb());
  }

  private zzgn(
      zzaza coreLoggerProvider,
      zzaza executorProvider,
      zzaza schedulerProvider,
      zzaza unusedProvider,
      zzaza clientIdProvider,
      zzaza versionProvider,
      zzaza serviceKeyProvider) {
    this.zza = coreLoggerProvider;
    this.zzb = schedulerProvider;
    this.zzc = clientIdProvider;
    this.zzd = versionProvider;
    this.zze = serviceKeyProvider;
  }

  public static zzgn zzc(
      zzaza coreLoggerProvider,
      zzaza executorProvider,
      zzaza schedulerProvider,
      zzaza unusedProvider,
      zzaza clientIdProvider,
      zzaza versionProvider,
      zzaza serviceKeyProvider) {
    return new zzgn(
        coreLoggerProvider, executorProvider, schedulerProvider, unusedProvider, clientIdProvider, versionProvider, serviceKeyProvider);
  }
}
