/*
 * Kernel step that looks up the application file locator TLV in the kernel data. When the base
 * class reports the TLV verified, the step clears the KernelData session and then passes control
 * to the base handler.
 */
package com.sdk.afl;

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.s.ax.KernelBase;
import com.sdk.flow.FlowContext;
import com.sdk.kernel.KernelData;
import com.sdk.validation.TlvValidator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ApplicationFileLocatorLengthCheck extends KernelBase<KernelData>
{

	public ApplicationFileLocatorLengthCheck()
	{
		super(null, new TlvValidator(), 1);
	}

	@NotNull
	@Override
	public final Tlv fetchTlv(@NotNull FlowContext<KernelData> terminal)
	{
		return terminal.getData()
				.findTlv(Dashboard.APPLICATION_FILE_LOCATOR_AFL.Billing());
	}

	@Override
	public final void onVerified(@Nullable Tlv onVerifiedTlv,
			@NotNull FlowContext<KernelData> terminal)
	{
		// The session is cleared before the base handler runs, so the base handling always sees an
		// emptied session.
		terminal.getData().session.clear();
		super.onVerified(onVerifiedTlv, terminal);
	}

	@NotNull
	@Override
	public final String getName()
	{
		return "ApplicationFileLocatorLengthCheck";
	}

}
