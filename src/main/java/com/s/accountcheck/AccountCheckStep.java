/*
 * Step that, when the outcome already holds a selected application, runs PreparationStep and then
 * CvmStep as a nested chain over CvmState. Without a selected application it stops early through
 * Termination.Defaults.end. handle passes this step and the chain value, cast to Terminal, to
 * Step.Runner.run.
 */
package com.s.accountcheck;

import com.s.chain.Chain;
import com.s.cvm.CvmState;
import com.s.cvm.CvmStateResolver;
import com.s.cvmselection.CvmStep;
import com.s.ea.Resolver;
import com.s.ea.Step;
import com.s.flow.StepChain;
import com.s.ea.Terminal;
import com.s.flow.Termination;
import com.s.preparation.PreparationStep;

import org.jetbrains.annotations.NotNull;

public final class AccountCheckStep
  implements Step
{
  private final Resolver<CvmState> resolver;
  
  private AccountCheckStep(@NotNull Resolver<CvmState> resolver)
  {
    this.resolver = resolver;
  }
  
  @Override
  public final void handle(Chain chain, Object value)
  {
    Step.Runner.run(this, chain, (Terminal)value);
  }
  
  public AccountCheckStep()
  {
    this(new CvmStateResolver());
  }
  
  @Override
  public final void execute(@NotNull Terminal terminal)
  {
    // With no selected application the nested chain is skipped, and the terminal is handed to
    // Termination.Defaults.end instead.
    if (terminal.outcome().selectedApplication == null)
    {
      Termination.Defaults.end(terminal, 0, null, false, 7);
      return;
    }
    StepChain chain = new StepChain<>().add(new PreparationStep()).add(new CvmStep());
    // CvmStep casts terminal.state() to CvmState, which is the type this resolver is declared to
    // produce; the steps run in the order added.
    terminal.runChain(this.resolver, chain);
  }
}
