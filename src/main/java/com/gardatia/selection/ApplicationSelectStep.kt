/*
 * Walks the candidate list held in the session and tries to select each candidate in turn until
 * one succeeds or the list runs out. The iterator is stored in session state, so progress carries
 * over between calls to execute. The companion keeps caches of the process id and the process
 * start time, refreshed only on sampled calls.
 */
package com.gardatia.selection

import android.os.Process
import com.gardatia.flow.Outcome
import com.gardatia.flow.OutcomeHandler
import com.s.ea.Step
import com.gardatia.flow.StepContext

class ApplicationSelectStep : Step {
    companion object {
        @JvmField
        var processIdCallCount: Int = 0
        @JvmField
        var processCount: Int = 0
        @JvmField
        var elapsedCache: Int = 0
        @JvmField
        var elapsedCallCount: Int = 0

        // Refreshes the cached value only every 6877518 calls.
        @JvmStatic
        fun nextProcessId(): Int {
           // This stores Process.myPid(), the id of the current process.
           if (processIdCallCount++ % 6877518 == 0) {
              // Post-increment makes the first call (count 0) refresh. Calls 1 to 6877517 return
              // the cached id, and call 6877518 refreshes again.
              processCount = Process.myPid()
           }
            return processCount
        }

        // Refreshes the cached value only every 6227709 calls.
        @JvmStatic
        fun nextElapsed(): Int {
            // Refreshes at counts 0, 6227709, 12455418 and so on, and toInt keeps only the low 32
            // bits of the millisecond value.
            if (elapsedCallCount++ % 6227709 == 0) {
                elapsedCache = Process.getStartElapsedRealtime().toInt()
            }
            return elapsedCache
        }
    }
    override fun execute(context: StepContext) {
        context.runStep({
            while (true) {
                val state = context.session().candidateList
                if (state.Connect == null) {
                    // Created only while state.Connect is null, so later executions resume after
                    // the last candidate taken rather than restarting at the head of Build_3.
                    state.Connect = state.Build_3.listIterator()
                }
                val iterator = state.Connect
                val candidate = if (iterator != null && iterator.hasNext()) iterator.next() else null
                // Written even when null, so As_3 is cleared once the list is exhausted.
                state.As_3 = candidate
                if (candidate == null) {
                    with(OutcomeHandler) {
                        // Ends without selecting anything, and the finish call runs with
                        // OutcomeHandler as receiver scope.
                        context.finish(Outcome.NO_MORE_CANDIDATES)
                    }
                } else {
                    val outcome = context.commands().selectCandidate(
                        candidate.Dashboard()
                    )

                    // A failed selection moves on to the next candidate
                    if (!outcome.isSuccessful) {
                        continue
                    }
                    // Only a successful outcome reaches here, and its data becomes the final
                    // selection before control passes on.
                    context.session().finalSelection = outcome.data
                    outcome.data
                    context.proceed()
                }
                // Exits after either finishing or proceeding, so only a failed selection loops.
                break
            }
        })
    }
}
