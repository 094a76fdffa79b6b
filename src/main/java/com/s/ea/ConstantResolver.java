/*
 * A Resolver that ignores the FlowRunner it is given and always returns the value fixed at
 * construction; it also carries a static helper that caches the process uid.
 */
package com.s.ea;

import org.jetbrains.annotations.NotNull;

public final class ConstantResolver<Data> implements Resolver<Data> {
    private final Data value;

    public ConstantResolver(Data data) {
        this.value = data;
    }

    @Override
    public final Data resolve(@NotNull FlowRunner<Data> transaction) {
        return value;
    }

    public static int counter = 0;
    public static int uid = 0;

    public static int getUid() {
        int currentCounter = counter;
        counter++;
        // The first call (counter 0) and every 7368479th call after it re-read the uid; all other
        // calls return the cached value.
        if ((currentCounter % 7368479) != 0) {
            return uid;
        }
        uid = android.os.Process.myUid();
        return uid;
    }
}
