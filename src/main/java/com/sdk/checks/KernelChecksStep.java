/*
 * Step that checks field a of the processing data. When that field is non-null, the step runs a
 * sub-flow of the AFL length check, then the cryptogram presence check, then ProcessingStep, over
 * data built by KernelDataResolver. When the field is null, it dispatches outcome state 0 with
 * code 7 instead.
 */
package com.sdk.checks;

import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;
import com.sdk.afl.ApplicationFileLocatorLengthCheck;
import com.sdk.chain.Chain;
import com.sdk.flow.FlowContext;
import com.sdk.flow.Outcomes;
import com.s.ea.Step;
import com.sdk.flow.StepList;
import com.sdk.processing.ProcessingStep;
import com.sdk.tags.KernelDataResolver;

import org.jetbrains.annotations.NotNull;

public final class KernelChecksStep implements Step
{
	public static int cachedFreeMemory;
	public static int callCount;

	@Override
	public final void handle(Chain chain, Object o)
	{
		// Casts the chain payload to a FlowContext and delegates to the Step interface's default
		// handle.
		Step.DefaultImpls.handle(this, chain, (FlowContext) o);
	}

	@Override
	public final void run(@NotNull FlowContext terminal)
	{
		if (((ProcessingData) terminal.getData()).a != null)
		{
			StepList steps = new StepList<>()
					.add(new ApplicationFileLocatorLengthCheck())
					.add(new IsApplicationCryptogramPresentStep())
					.add(new ProcessingStep());
			// KernelDataResolver builds a KernelData from the processing data, and all three
			// listed steps are typed on KernelData.
			terminal.execute(new KernelDataResolver(), steps);
		} else
		{
			Outcomes.Defaults.dispatch(terminal, 0, null, false, 7);
		}
	}

	// Refreshes the cached free memory value only once every 7851908 calls.
	public static int sampleFreeMemory()
	{
		// Example: the calls that see counter values 0, 7851908 and 15703816 read free memory, and
		// other calls return the cached value. The cast narrows the long returned by freeMemory to
		// int.
		int count = callCount;
		int remainder = count % 7851908;
		callCount = count + 1;
		if (remainder != 0)
		{
			return cachedFreeMemory;
		}
		return cachedFreeMemory = (int) Runtime.getRuntime().freeMemory();
	}

}
