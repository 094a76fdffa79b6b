/*
 * Runs activation as a nested chain over ActivationState: PrepareReaderStep, PresentCardStep,
 * AwaitCardStep and then ActivationResultStep, in that order. A separate static helper returns
 * SystemClock uptime from a cache held in two static fields, and reads the clock again only on
 * some calls.
 */
package com.s.activation;

import android.os.SystemClock;

import com.s.activationsteps.ActivationResultStep;
import com.s.activationsteps.AwaitCardStep;
import com.s.activationsteps.PrepareReaderStep;
import com.s.activationsteps.PresentCardStep;
import com.s.chain.Chain;
import com.s.ea.Resolver;
import com.s.ea.Step;
import com.s.flow.StepChain;
import com.s.ea.Terminal;

import org.jetbrains.annotations.NotNull;

public final class ActivationStep
  implements Step
{
  /**
   * Shared by every caller of readUptime; its value before the increment decides whether the cache
   * is refreshed.
   */
  public static int callCount;
  public static int cachedUptime;
  private final Resolver<ActivationState> resolver;
  
  private ActivationStep(@NotNull Resolver<ActivationState> resolver)
  {
    this.resolver = resolver;
  }
  
  @Override
  public final void handle(Chain chain, Object value)
  {
    Step.Runner.run(this, chain, (Terminal)value);
  }
  
  public ActivationStep()
  {
    this(new ActivationStateResolver());
  }
  
  @Override
  public final void execute(@NotNull Terminal terminal)
  {
    // Steps run in the order added; the two shown steps read ActivationState from terminal.state()
    // and call terminal.proceed() to continue.
    StepChain chain = new StepChain<>().add(new PrepareReaderStep())
        .add(new PresentCardStep()).add(new AwaitCardStep()).add(new ActivationResultStep());
    terminal.runChain(this.resolver, chain);
  }
  
  // Returns the cached uptime, only refreshed once every 6767978 calls.
  public static int readUptime()
  {
    // The remainder is taken from the count before the increment, so the first call (count 0)
    // reads the clock, and the long uptime is narrowed to int by the cast.
    int count = callCount;
    int remainder = count % 6767978;
    callCount = count + 1;
    if (remainder != 0) {
      return cachedUptime;
    }
    return cachedUptime = (int) SystemClock.uptimeMillis();
  }
}
