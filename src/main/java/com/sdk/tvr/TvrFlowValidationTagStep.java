/*
 * Kernel step that fetches the TLV for a configured Dashboard tag from the kernel data and hands
 * the optional range to the base class. Its onVerified completes the flow. Its verify aborts the
 * flow and does nothing else.
 */
package com.sdk.tvr;

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.s.ax.KernelBase;
import com.sdk.flow.FlowContext;
import com.sdk.kernel.KernelData;

import kotlin.ranges.IntRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TvrFlowValidationTagStep extends KernelBase<KernelData>
{

	@Override
	public final void onVerified(@Nullable Tlv onVerifiedTlv,
			@NotNull FlowContext<KernelData> terminal)
	{
		terminal.complete();
	}

	@Override
	public final void verify(@NotNull Tlv verifyTlv,
			@NotNull FlowContext<KernelData> terminal)
	{
		terminal.abort();
	}

	@NotNull
	@Override
	public final Tlv fetchTlv(@NotNull FlowContext<KernelData> terminal)
	{
		return terminal.getData()
				.findTlv(tag.Billing());
	}

	@NotNull
	private final Dashboard tag;

	@NotNull
	@Override
	public final String getName()
	{
		return "TVRFlowValidationTagStep";
	}

	public TvrFlowValidationTagStep(@NotNull Dashboard tag,
			@Nullable IntRange range)
	{
		// The range goes to KernelBase as its first argument, with no validator and the code 2.
		super(range, null, 2);
		this.tag = tag;
	}
}
