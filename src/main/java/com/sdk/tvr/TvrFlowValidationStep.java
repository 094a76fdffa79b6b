/*
 * Step that runs a two-step sub-flow over the current context data. The first step is a tag check
 * for the configured Dashboard tag and optional range, and the second is TvrFlowCompletionStep.
 * The tag and range are set at construction and passed unchanged to each new
 * TvrFlowValidationTagStep.
 */
package com.sdk.tvr;

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard;
import com.sdk.chain.Chain;
import com.sdk.flow.DataResolver;
import com.sdk.flow.FlowContext;
import com.s.ea.Step;
import com.sdk.flow.StepList;

import kotlin.ranges.IntRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TvrFlowValidationStep implements Step
{

	@NotNull
	private final Dashboard tag;

	@Override
	public final void handle(Chain chain, Object o)
	{
		Step.DefaultImpls.handle(this, chain, (FlowContext) o);
	}

	@Override
	public final void run(@NotNull FlowContext terminal)
	{
		terminal.execute(new DataResolver(terminal.getData()),
				new StepList()
						.add(new TvrFlowValidationTagStep(tag, range))
						.add(new TvrFlowCompletionStep()));
	}

	@Nullable
	private final IntRange range;

	public TvrFlowValidationStep(@NotNull Dashboard tag,
			@Nullable IntRange range)
	{
		this.tag = tag;
		this.range = range;
	}
}
