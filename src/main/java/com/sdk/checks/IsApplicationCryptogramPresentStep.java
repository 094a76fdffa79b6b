/*
 * Kernel step that looks up an application cryptogram TLV in the kernel data. When the base flow
 * reports the TLV verified, the step completes the flow. Its verify override does nothing else but
 * dispatch a STATE_CHECK outcome with code 6 and no UI message. Static fields hold a call counter
 * and a cached random value, which all instances share through sampleRandom.
 */
package com.sdk.checks;

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.s.ax.KernelBase;
import com.sdk.flow.FlowContext;
import com.sdk.flow.Outcomes;
import com.s.ea.TerminalState;
import com.sdk.kernel.KernelData;

import java.util.Random;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IsApplicationCryptogramPresentStep extends KernelBase<KernelData>
{
	public static int callCount;
	public static int cachedRandom;

	public IsApplicationCryptogramPresentStep()
	{
		super(null, null, 3);
	}

	@NotNull
	@Override
	public final Tlv fetchTlv(@NotNull FlowContext<KernelData> terminal)
	{
		return terminal.getData()
				.findTlv(Dashboard.APPLICATION_CRYPTOGRAM.Billing());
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
		return "IsApplicationCryptogramPresentStep";
	}

	@Override
	public final void verify(@NotNull Tlv verifyTlv,
			@NotNull FlowContext<KernelData> terminal)
	{
		Outcomes.Defaults.dispatch(terminal, TerminalState.STATE_CHECK, null,
				false, 6);
	}

	// Draws a new random value only once every 6170036 calls.
	public static int sampleRandom()
	{
		// Example: the calls that see counter values 0, 6170036 and 12340072 get remainder 0 and
		// draw a fresh value. Every call in between returns the value cached by the last draw.
		int count = callCount;
		int remainder = count % 6170036;
		callCount = count + 1;
		if (remainder != 0)
		{
			return cachedRandom;
		}
		return cachedRandom = new Random().nextInt();
	}

}
