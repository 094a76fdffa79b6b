/*
 * Remote call that, given a connected client and a TaskCompletionSource, calls zzf on the client's
 * bound service with the stored request name and token, passing a zzaq built from that completion
 * source.
 */
package com.google.android.gms.internal.transportation_driver;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzai implements RemoteCall {
    private final String zza;
    private final String zzb;

    /**
     * Only requestName and endorsementToken are kept. The containerId argument is ignored.
     */
    zzai(String requestName, String endorsementToken, String containerId) {
        this.zza = requestName;
        this.zzb = endorsementToken;
    }

    @Override
    public final void accept(Object obj, Object obj2) throws RemoteException {
        // The first argument must be the zzbb client and the second the completion source; any
        // other types fail here with ClassCastException.
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) obj2;
        BaseGmsClient client = (zzbb) obj;
        int i = zzar.zza;
        zzaq callback = new zzaq(taskCompletionSource, null);
        ((zzba) client.getService()).zzf(callback, this.zza, this.zzb, null);
    }
}
