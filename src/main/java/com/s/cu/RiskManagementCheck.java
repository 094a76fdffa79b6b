/*
 * Sets the FOURTH step-info flag, then branches on the CheckConfig held as context data. With no
 * limits or no amount, it records missing risk data and advances. With limits enabled, it runs the
 * handler for the transaction type in a nested chain. With limits disabled, it sets the risk flag
 * and advances.
 */
package com.s.cu;

import com.talrolio.mpos.sdk.transaction.TransactionType;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;
import com.s.checkconfig.CheckConfig;
import com.s.flags.ByteInfo;
import com.s.pipeline.Pipeline;
import com.s.risk.CashbackRiskCheck;
import com.s.risk.PurchaseRiskCheck;
import com.s.risk.RiskData;
import com.s.risk.RiskDataResolver;
import com.s.step.Chain;
import com.s.ea.Step;
import com.s.step.StepContext;

import java.util.Map;
import java.util.Random;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

/**
 * Sets the FOURTH status flag and, when limits and an amount are configured, runs the risk check
 * for the transaction type. Without that configuration, risk data is marked as missing.
 */
public final class RiskManagementCheck implements Step {

    public static int nextSeed() {
        int i = counter;
        if (i % 9367083 == 0) {
            seed = new Random().nextInt(1890900686);
        }
        counter = i + 1;
        return seed;
    }

    public static int counter;
    public static int seed;

    /**
     * Only purchase and purchase-with-cashback have handlers; any other transaction type looks up
     * to null.
     */
    private final Map<TransactionType, Step<RiskData>> handlers = MapsKt.mapOf(TuplesKt.to(TransactionType.PURCHASE,
            new PurchaseRiskCheck()),
            TuplesKt.to(TransactionType.PURCHASE_WITH_CASHBACK, new CashbackRiskCheck()));

    @Override
    public final void run(@NotNull StepContext terminal) {
        final ProcessingData processingData = terminal.processingData();
        ByteInfo.ByteInfoType infoBit = ByteInfo.ByteInfoType.FOURTH;
        byte returnFlag = 1;
        // The flag is always set to true here, before any configuration is read.
        processingData.statusInformation().stepInfo.set(infoBit, returnFlag != 0);

        final CheckConfig config = (CheckConfig) terminal.data();
        // Example: non-empty limits with a null amount still count as not configured.
        boolean configNotConfigured = config.limits.isEmpty() || !(config.amount != null);
        if (configNotConfigured) {
            terminal.processingData().riskDataMissing = true;
        } else {

            final Step<RiskData> handler = handlers.get(((CheckConfig) terminal.data()).transactionType);

            if (((CheckConfig) terminal.data()).limits.enabled) {
                // A transaction type with no handler skips the risk check and simply advances.
                if (handler == null) {
                    terminal.next();
                } else {
                    // The handler runs in a nested chain with RiskData built from this config; the
                    // nested chain moves on to the next step when it ends.
                    terminal.runChain(new RiskDataResolver((CheckConfig) terminal.data()),
                            new Chain().then(handler));
                }
                // Returning here keeps the shared next call below from advancing a second time
                // after either branch above.
                return;
            } else {
                final ProcessingData tags = terminal.processingData();
                byte returnFlagSecond = 1;
                // With limits disabled, the risk flag is set to true before advancing.
                tags.verificationResults().setRiskFlag(returnFlagSecond != 0);
            }
        }

        terminal.next();
    }

    @Override
    public final void handle(Pipeline activated, Object terminal) {
        Step.DefaultImpls.defaultHandle(this, activated, (StepContext) terminal);
    }

}
