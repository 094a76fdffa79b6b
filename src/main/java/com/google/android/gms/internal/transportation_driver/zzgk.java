/*
 * Declares the calls implemented by zzgm, which zzgq.zzd returns as this type, on top of whatever
 * zzhv declares. The methods fall into plain no-argument calls, setters taking a single boolean,
 * int or long (zzau alone takes two values), and, from zzd through zzx, groups that each take a
 * UUID and a long time. In those groups some calls also take a leading object, string or
 * Exception, and some take a trailing nullable zzats. No method returns a value.
 */
package com.google.android.gms.internal.transportation_driver;

import androidx.annotation.Nullable;

import java.util.UUID;

public interface zzgk extends zzhv {
  void zzA(long startTimeMillis);

  void zzB(int tripStatus);

  void zzC();

  void zzD();

  void zzE();

  void zzF();

  void zzG();

  void zzH();

  void zzI();

  void zzJ();

  void zzK();

  void zzL();

  void zzM();

  void zzN();

  void zzO();

  void zzP();

  void zzQ();

  void zzR();

  void zzS();

  void zzT();

  void zzU();

  void zzV();

  void zzW();

  void zzX();

  void zzY();

  void zzZ();

  void zza();

  void zzaa();

  void zzab();

  void zzac();

  void zzad();

  void zzae();

  void zzaf();

  void zzag();

  void zzah();

  void zzai();

  /**
   * The boolean setters come in two pairs, zzaj/zzak and zzal/zzam, each pair followed by an int
   * setter, zzan and zzao.
   */
  void zzaj(boolean resumeAvailability);

  void zzak(boolean resumeAvailability);

  void zzal(boolean cancelAvailability);

  void zzam(boolean cancelAvailability);

  void zzan(int resumeAttempts);

  void zzao(int cancelAttempts);

  void zzap(int numSubLegs);

  void zzaq(int tripLengthMeters);

  void zzar(int tripStartLatE6);

  void zzas(int tripStartLngE6);

  void zzat(int tripEndLatE6);

  void zzau(long tripEndLngE6, int maxInterval);

  void zzav(int startRemainingDistance);

  void zzaw(int endRemainingDistance);

  void zzax(int fareLeftMeters);

  void zzb();

  void zzc(long tripTimeSeconds);

  /**
   * zzd, zze and zzf form one triple: the first call carries a zzanv, the second a nullable zzats,
   * the third an Exception plus a zzbbz. zzg–zzi, zzj–zzl, zzm–zzo and zzs–zzu follow the same
   * shape, with zzh adding an int reason and zzl adding a zzbbz.
   */
  void zzd(zzanv trip, UUID name, long time);

  void zze(UUID name, long time, @Nullable zzats endTime);

  void zzf(Exception exception, UUID name, long time, zzbbz nameVal);

  void zzg(zzalj trip, UUID name, long time);

  void zzh(
      UUID name,
      long time,
      @Nullable zzats endTime,
      int reason);

  void zzi(
      Exception exception,
  UUID name,
      long time
  );

  void zzj(zzamd trip, UUID name, long time);

  void zzk(
      UUID name,
      long time,
      @Nullable zzats endTime);

  void zzl(
      Exception exception,
  UUID name,
      long time,
  zzbbz nameVal);

  void zzm(
  UUID name,
     long time);

  void zzn(
      UUID name,
      long time,
      @Nullable zzats endTime);

  void zzo(
      Exception exception,
  UUID name,
  long time);

  /**
   * zzp, zzq and zzr repeat the triple shape with a provider string in front of each call.
   */
  void zzp(String provider, UUID name, long time);

  void zzq(
      String provider,
      UUID name,
      long time,
      @Nullable zzats endTime);

  void zzr(
      Exception exception,
  String provider, 
      UUID name,
      long time);

  void zzs(zzamf trip, UUID name, long time);

  void zzt(UUID name, long time, @Nullable zzats endTime);

  void zzu(Exception exception, UUID name, long time);

  void zzv(UUID name, long time);

  void zzw(UUID name, long time);

  void zzx(
      Exception exception,
      UUID name,
      long time);

  void zzy(
      zzanf tripStatus);

  void zzz(long tripStartTime);
}
