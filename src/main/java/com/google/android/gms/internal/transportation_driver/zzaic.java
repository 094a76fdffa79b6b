/*
 * Listener in front of a delegate that holds back headers, messages and close while it walks the
 * message groups in zza. Messages queue in zzc in arrival order and each starts with a countdown
 * equal to the group count. zzg does nothing until headers have been forwarded, and zzh forwards
 * the stored close only once that queue is empty.
 */
package com.google.android.gms.internal.transportation_driver;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;

final class zzaic extends zzbcr {
    private zzbgl zzj;
    private zzbfc zzk;
    private boolean zzh;
    private zzbfc zzi;
    private final ImmutableList<List<zzahc>> zza;
    /**
     * Groups not yet walked by zza; it starts at the group count and drops by one per group, so a
     * later call resumes where an early return stopped.
     */
    private int zzf;
    private final Set zze;
    private boolean zzg;
    private final LinkedHashMap zzb = new LinkedHashMap();
    private final Queue<zzaib> zzc = new ArrayDeque<>();
    private final LinkedHashMap zzd = new LinkedHashMap();

    zzaic(zzbbi delegate, ImmutableList messageGroups, Set expectedItems, Executor executor) {
        super(delegate);
        this.zza = messageGroups;
        this.zzf = messageGroups.size();
        this.zze = expectedItems;
    }

    private boolean zzf() {
        return !this.zzb.isEmpty();
    }

    // Forwards queued messages in arrival order once each one is complete.
    private void zzg() {
        if (!this.zzg) {
            return;
        }
        Queue<zzaib> queue = this.zzc;
        for (zzaib pendingMessage : queue) {
            // Walks groups from the last toward the first, lowering the message's countdown once
            // per group; with 2 groups it goes 2 to 1 to 0 and the message becomes ready.
            Iterator<List<zzahc>> it = Lists.reverse(this.zza.subList(0, pendingMessage.zzd())).iterator();
            while (it.hasNext()) {
                for (zzahc item : Lists.reverse(it.next())) {
                    if (this.zze.contains(item)) {
                        Object message = pendingMessage.zzc();
                        Preconditions.checkNotNull(message, "Response message cannot be null");
                    }
                }
                if (!pendingMessage.zza()) {
                    return;
                }
                pendingMessage.zze(pendingMessage.zzd() - 1);
            }
        }
        // Only the head is checked, so a ready message behind an unready one waits and arrival
        // order is kept.
        while (!queue.isEmpty() && queue.peek().zzb()) {
            zze().zzb(queue.poll().zzc());
        }
        zzh();
    }

    private void zzh() {
        if (zzf()) {
            return;
        }
        // Close is held while any message is still queued or before zzc has stored the status and
        // trailers.
        if (!this.zzc.isEmpty() || !this.zzh) {
            return;
        }
        for (List<zzahc> list : Lists.reverse(this.zza)) {
            for (zzahc item : Lists.reverse(list)) {
                zzbgl status = this.zzj;
                zzbfc trailers = this.zzk;
                Preconditions.checkNotNull(status);
                Preconditions.checkNotNull(trailers);
                this.zze.contains(item);
            }
        }
        if (this.zzd.isEmpty()) {
            zze().zzc(this.zzj, this.zzk);
        }
    }

    @Override
    public final void zza(zzbfc headers) {
        this.zzi = headers;
        Preconditions.checkNotNull(headers);
        for (List<zzahc> list : Lists.reverse(this.zza.subList(0, this.zzf))) {
            this.zzf--;
            for (zzahc item : Lists.reverse(list)) {
                this.zze.contains(item);
            }
            if (zzf()) {
                return;
            }
        }
        zze().zza(this.zzi);
        // The flag is set only after the delegate has the headers, so queued messages cannot be
        // forwarded ahead of them.
        this.zzg = true;
        zzg();
    }

    @Override
    public final void zzb(Object message) {
        AbstractCollection collection = this.zza;
        // Each new message starts with the full group count as its countdown.
        zzaib pendingMessage = new zzaib(this, message, collection.size());
        this.zzc.add(pendingMessage);
        zzg();
    }

    @Override
    public final void zzc(zzbgl status, zzbfc trailers) {
        // Status and trailers are kept so zzh can forward them later if messages are still queued
        // at this point.
        this.zzj = status;
        this.zzk = trailers;
        this.zzh = true;
        zzh();
    }
}
