/*
 * Kernel step that looks up signed dynamic application data in the kernel data. Its verify
 * dispatches a STATE_CHECK outcome with code 4 and the insert, swipe or try another card UI
 * message. Its onVerified completes the flow.
 */
package com.sdk.checks;

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest;
import com.s.ax.KernelBase;
import com.sdk.flow.FlowContext;
import com.sdk.flow.Outcomes;
import com.s.ea.TerminalState;
import com.sdk.kernel.KernelData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SignedDataCheckStep extends KernelBase<KernelData>
{

	public SignedDataCheckStep()
	{
		super(null, null, 3);
	}

	@NotNull
	@Override
	public final Tlv fetchTlv(@NotNull FlowContext<KernelData> terminal)
	{
		return terminal.getData()
				.findTlv(Dashboard.SIGNED_DYNAMIC_APPLICATION_DATA.Billing());
	}

	@Override
	public final void verify(@NotNull Tlv verifyTlv,
			@NotNull FlowContext<KernelData> terminal)
	{
		Outcomes.Defaults.dispatch(terminal, TerminalState.STATE_CHECK,
				UiRequest.MessageIdentifier.INSERT_SWIPE_OR_TRY_ANOTHER_CARD, false, 4);
	}

	@Override
	public final void onVerified(@Nullable Tlv onVerifiedTlv,
			@NotNull FlowContext<KernelData> terminal)
	{
		terminal.complete();
	}

	@NotNull
	@Override
	public final String getName()
	{
		// This reported name differs from the class name, so any code that matches on the step
		// name must use this string.
		return "SignedDynamicApplicationDataCheck";
	}

}
