/*
 * Runs six checks in a nested chain whose context data is a CheckConfig from the resolver: risk
 * management, expiry date, RID, required tags, application version, then certificate issue date.
 * Order matters: the required-tags check finishes the chain when either tag lacks content, and
 * then the last two checks never run.
 */
package com.melnonex.setup;

import com.s.checkconfig.CheckConfig;
import com.s.checkconfig.CheckConfigResolver;
import com.s.checks.ApplicationVersionCheck;
import com.s.cu.CertificateIssueDateCheck;
import com.s.cu.ExpiryDateCheck;
import com.s.cu.RequiredTagsCheck;
import com.s.cu.RidCheck;
import com.s.cu.RiskManagementCheck;
import com.s.pipeline.Pipeline;
import com.s.step.Chain;
import com.s.ea.Resolver;
import com.s.ea.Step;
import com.s.step.StepContext;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the application check chain with the configuration resolved by the given resolver.
 */
public final class CheckChainSetup implements Step {

    @NotNull
    private final Resolver<CheckConfig> checks;

    private CheckChainSetup(@NotNull Resolver<CheckConfig> checks) {
        this.checks = checks;
    }

    @Override
    public final void run(@NotNull StepContext terminal) {
        // A new Chain and new check instances are built on each run, so runs share no check
        // objects.
        terminal.runChain(checks, new Chain().then(new RiskManagementCheck()).then(new ExpiryDateCheck())
                .then(new RidCheck()).then(new RequiredTagsCheck()).then(new ApplicationVersionCheck()).then(new CertificateIssueDateCheck()));
    }

    /**
     * The only public constructor; it supplies a new CheckConfigResolver.
     */
    public CheckChainSetup() {
        this(new CheckConfigResolver());
    }

    @Override
    public final void handle(Pipeline activated, Object terminal) {
        Step.DefaultImpls.defaultHandle(this, activated, (StepContext) terminal);
    }
}
