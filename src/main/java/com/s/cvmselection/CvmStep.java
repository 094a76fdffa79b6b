/*
 * Chooses the cardholder verification path from the CVM rule in CvmState. For an online PIN rule
 * that the reader supports, it sets a TVR flag, records ONLINE_PIN in the outcome parameters and
 * continues the outer chain. Otherwise it runs a nested chain over MethodState: a verification
 * step followed by VerificationResultStep.
 */
package com.s.cvmselection;

import com.talrolio.mpos.sdk.transaction.outcome.CardholderVerificationMethod;
import com.talrolio.mpos.sdk.transaction.outcome.OutcomeParameters;
import com.s.bits.ByteInfo;
import com.s.chain.Chain;
import com.s.cvm.CvmState;
import com.s.cvmmethod.MethodState;
import com.s.cvmmethod.MethodStateResolver;
import com.s.ea.Resolver;
import com.s.ea.Step;
import com.s.flow.StepChain;
import com.s.ea.Terminal;
import com.s.verification.DefaultVerificationStep;
import com.s.verification.PinVerificationStep;
import com.s.verificationresult.VerificationResultStep;

import org.jetbrains.annotations.NotNull;

public final class CvmStep
  implements Step
{
  private final Resolver<MethodState> resolver;
  
  private CvmStep(@NotNull Resolver<MethodState> resolver)
  {
    this.resolver = resolver;
  }
  
  @Override
  public final void handle(Chain chain, Object value)
  {
    Step.Runner.run(this, chain, (Terminal)value);
  }
  
  public CvmStep()
  {
    this(new MethodStateResolver());
  }
  
  @Override
  public final void execute(@NotNull Terminal terminal)
  {
    if (((CvmState)terminal.state()).cvmRule.isOnlinePin())
    {
      // Support is read from the reader configuration held in the same CvmState.
      if (((CvmState)terminal.state()).readerConfig.isOnlinePinSupported())
      {
        ((CvmState)terminal.state()).emvData.tvr.set(ByteInfo.ByteInfoType.THIRD, true);
        // Only the verification method is given to OutcomeParameters, and the assignment replaces
        // any parameters already on the outcome.
        terminal.outcome().outcomeParameters = new OutcomeParameters(null, null, CardholderVerificationMethod.ONLINE_PIN, null, null, null, null, null, null, null, 0L, null, 4091, null);
        terminal.proceed();
        return;
      }
      // An online PIN rule the reader does not support goes through PinVerificationStep; both
      // nested variants end with VerificationResultStep.
      StepChain chain = new StepChain<>().add(new PinVerificationStep())
          .add(new VerificationResultStep());
      terminal.runChain(this.resolver, chain);
      return;
    }
    // Any rule that is not online PIN takes DefaultVerificationStep.
    StepChain chain = new StepChain<>().add(new DefaultVerificationStep())
        .add(new VerificationResultStep());
    terminal.runChain(this.resolver, chain);
  }
}
