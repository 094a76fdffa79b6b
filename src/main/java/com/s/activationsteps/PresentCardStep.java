/*
 * Shows a UI request to the cardholder and continues the chain. After a restart it reuses the
 * stored restart request; otherwise it builds a fresh present-card request.
 */
package com.s.activationsteps;

import com.talrolio.mpos.sdk.transaction.outcome.UiRequest;
import com.s.activation.ActivationState;
import com.s.chain.Chain;
import com.s.ea.Step;
import com.s.ea.Terminal;

import org.jetbrains.annotations.NotNull;

public final class PresentCardStep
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
    ActivationState state = (ActivationState)terminal.state();
    UiRequest request = state.restartUiRequest;
    // Without a pending restart request, ask the cardholder to present the card.
    if ((!state.restarted) || (request == null)) {
      // Only the message identifier and the READY_TO_READ status are given; the other arguments
      // are passed as null.
      request = new UiRequest(UiRequest.MessageIdentifier.PRESENT_CARD, UiRequest.Status.READY_TO_READ, null, null, null, null, null, 124, null);
    }
    // The request is shown before proceed, so the next step runs after the prompt has been issued.
    terminal.showUiRequest(request);
    terminal.proceed();
  }
}
