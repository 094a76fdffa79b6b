/*
 * Step that casts the terminal state to ProcessingState and continues the chain; handle passes the
 * value, cast to Terminal, to Step.Runner.run.
 */
package com.s.selectionread;

import com.s.aa.ApplicationSelection;
import com.s.chain.Chain;
import com.s.ea.Step;
import com.s.ea.Terminal;
import com.s.processing.ProcessingState;

import org.jetbrains.annotations.NotNull;

public final class ApplicationSelectionStep
  implements Step
{
  @Override
  public final void handle(Chain chain, Object value)
  {
    Step.Runner.run(this, chain, (Terminal)value);
  }
  
  @Override
  public final void execute(@NotNull Terminal terminal)
  {
    ApplicationSelection selection = ((ProcessingState)terminal.state()).getProcessingData().applicationSelection;
    // proceed is the only effect on the terminal, so the next step runs once the cast succeeds.
    terminal.proceed();
  }
}
