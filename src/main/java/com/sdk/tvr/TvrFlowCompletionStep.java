/*
 * Step that clears the KernelData session and then dispatches a STATE_CHECK outcome with code 6
 * and no UI message.
 */
package com.sdk.tvr;

import com.sdk.chain.Chain;
import com.sdk.flow.FlowContext;
import com.sdk.flow.Outcomes;
import com.s.ea.Step;
import com.s.ea.TerminalState;
import com.sdk.kernel.KernelData;

import org.jetbrains.annotations.NotNull;

public final class TvrFlowCompletionStep implements Step
{

	@Override
	public final void handle(Chain chain, Object o)
	{
		Step.DefaultImpls.handle(this, chain, (FlowContext) o);
	}

	@Override
	public final void run(@NotNull FlowContext terminal)
	{
		((KernelData) terminal.getData()).session.clear();
		Outcomes.Defaults.dispatch(terminal,
				TerminalState.STATE_CHECK, null, false, 6);
	}

}
