/*
 * Supplies a kernel whose apply method builds one StepChain of fifteen steps through chained add
 * calls and installs it with setup.setSteps. Its toString returns a fixed label.
 */
package com.s.ax;

import com.s.ed.KernelSetup;

import org.jetbrains.annotations.NotNull;

public final class DpasClKernel implements Kernel {

    @Override
    public final void apply(@NotNull KernelSetup setup) {
        // A fresh chain and fresh step instances are created on every apply call, so no step
        // object is shared between setups; the steps are added in the listed order.
        setup.setSteps(new com.s.ea.StepChain().add(
            new com.s.av.InitiateApplicationStep()).add(
            new com.s.bh.ReadApplicationDataStep()).add(
            new com.s.cq.DataCheckStep()).add(
            new com.s.cn.ProcessingRestrictionsStep()).add(
            new com.s.cl.OfflineAuthenticationStep()).add(
            new com.s.cj.CardholderVerificationStep()).add(
            new com.s.cx.TerminalRiskManagementStep()).add(
            new com.pay.readflow.ExpandableBillingFlow()).add(
            new com.s.bm.TerminalActionAnalysisStep()).add(
            new com.s.ct.GenerateAcStep()).add(
            new com.s.bx.CardActionAnalysisStep()).add(
            new com.s.accountcheck.AccountCheckStep()).add(
            new com.melnonex.setup.CheckChainSetup()).add(
            new com.lorlatec.actionanalysis.ActionFlowHandler()).add(
            new com.pay.flow.PaymentFlow()
        ));
    }

    @NotNull
    @Override
    public final String toString() {
        return "DPasClKernel";
    }

}
