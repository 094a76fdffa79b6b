/*
 * Entry points that run transaction step chains on a session. register maps a Billing to the
 * ApplicationHandler that dispatch picks when that Billing matches.
 */
package com.galvevik.flow;

import com.talrolio.mpos.sdk.cardreader.entrypoint.model.Billing;
import com.galvevik.handler.ApplicationHandler;
import com.galvevik.session.TransactionSession;

import org.jetbrains.annotations.NotNull;

public interface TransactionFlow {
    void showHome(@NotNull TransactionSession session);

    void showCheckout(@NotNull TransactionSession session);

    void register(@NotNull Billing billing, @NotNull ApplicationHandler handler);

    void showBilling(@NotNull TransactionSession session);

    void showConnect(@NotNull TransactionSession session);
}
