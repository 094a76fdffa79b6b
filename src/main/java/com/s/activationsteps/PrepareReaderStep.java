/*
 * First activation step: on an attempt that is not a restart, it calls Billing on the reader held
 * in ActivationState, then continues the chain either way. A static helper caches
 * SystemClock.elapsedRealtime in the same way as ActivationStep.readUptime, with its own counter.
 */
package com.s.activationsteps;

import android.os.SystemClock;

import com.s.activation.ActivationState;
import com.s.chain.Chain;
import com.s.ea.Step;
import com.s.ea.Terminal;

import org.jetbrains.annotations.NotNull;

public final class PrepareReaderStep
  implements Step
{
  public static int cachedElapsed;
  public static int callCount;
  
  @Override
  public final void handle(Chain chain, Object value)
  {
    Step.Runner.run(this, chain, (Terminal)value);
  }
  
  @Override
  public final void execute(@NotNull Terminal terminal)
  {
    ActivationState state = (ActivationState)terminal.state();
    // A restarted activation skips the reader call, and so does a null reader; both paths still
    // reach proceed.
    if (!state.restarted)
    {
      com.talrolio.mpos.sdk.cardreader.entrypoint.model.Build reader = state.reader;
      if (reader != null) {
        reader.Billing();
      }
    }
    terminal.proceed();
  }
  
  // Returns the cached elapsed realtime, only refreshed once every 5304412 calls.
  public static int readElapsed()
  {
    // Count 0 gives remainder 0, so the first call samples the clock; later calls return
    // cachedElapsed until the count is again a multiple of the modulus.
    int count = callCount;
    int remainder = count % 5304412;
    callCount = count + 1;
    if (remainder != 0) {
      return cachedElapsed;
    }
    return cachedElapsed = (int) SystemClock.elapsedRealtime();
  }
}
