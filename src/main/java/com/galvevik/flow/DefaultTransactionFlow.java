/*
 * Builds step chains for each entry point and runs them on a TransactionSession. register fills a
 * map from Billing to ApplicationHandler, and DispatchStep reads that map when it runs. Every
 * chain built here ends in DispatchStep, so handlers must be registered before a chain reaches
 * dispatch. showHome, showConnect and showCheckout run with an OutcomeRouter around the session
 * callbacks, which can restart part of the flow. showBilling runs with no callbacks.
 */
package com.galvevik.flow;

import com.talrolio.mpos.sdk.cardreader.entrypoint.model.Billing;
import com.talrolio.mpos.sdk.data.external.TerminalCAPublicKey;
import com.talrolio.mpos.sdk.data.external.initiateapplicationprocessingconnect.ExtendedLoggingDataRequest;
import com.talrolio.mpos.sdk.data.external.initiateapplicationprocessingconnect.ExtendedLoggingDataResponse;
import com.talrolio.mpos.sdk.data.external.readdatarecord.DataStorageRequest;
import com.talrolio.mpos.sdk.data.external.readdatarecord.DataStorageResponse;
import com.talrolio.mpos.sdk.transaction.outcome.OutcomeType;
import com.talrolio.mpos.sdk.transaction.outcome.TransactionOutcome;
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;
import com.galvevik.activation.ActivationStep;
import com.galvevik.candidates.CandidateStep;
import com.galvevik.handler.ApplicationHandler;
import com.galvevik.pipeline.Pipeline;
import com.galvevik.selection.SelectionStep;
import com.galvevik.session.SessionCallbacks;
import com.galvevik.session.TransactionSession;
import com.galvevik.setup.SetupStep;
import com.s.start.TransactionStarter;
import com.s.ea.Step;
import com.galvevik.step.StepChain;
import com.galvevik.step.StepFailure;
import com.s.ea.Terminal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DefaultTransactionFlow implements TransactionFlow {

    /**
     * Shared by register and DispatchStep. As a HashMap, a repeated Billing key replaces its
     * earlier handler, and iteration order does not follow registration order.
     */
    final HashMap<Billing, ApplicationHandler> handlers = new HashMap<>();

    @Override // com.galvevik.flow.TransactionFlow
    public final void register(@NotNull Billing billing, @NotNull ApplicationHandler handler) {
        this.handlers.put(billing, handler);
    }

    @Override // com.galvevik.flow.TransactionFlow
    public final void showHome(@NotNull TransactionSession session) {
        // This is the longest chain. Outcomes that FlowOutcomeMappings maps to 1 or 2 are caught
        // by OutcomeRouter and restart part of the flow instead of being reported.
        session.run(new StepChain().then(new SetupStep()).then(new PrepareStep()).then(new TransactionStarter()).then(new ActivationStep()).then(new CandidateStep()).then(new SelectionStep()).then(new DispatchStep()), new OutcomeRouter(session.getCallbacks()));
    }

    @Override // com.galvevik.flow.TransactionFlow
    public final void showConnect(@NotNull TransactionSession session) {
        // Skips the setup, starter, activation and candidate steps, so it works on whatever
        // processing data the session already holds. OutcomeRouter also calls this for case 2.
        session.run(new StepChain().then(new PrepareStep()).then(new SelectionStep()).then(new DispatchStep()), new OutcomeRouter(session.getCallbacks()));
    }

    @Override // com.galvevik.flow.TransactionFlow
    public final void showBilling(@NotNull TransactionSession session) {
        // No OutcomeRouter is involved, so no outcome restarts this chain. LengthCheckStep stands
        // between setup and dispatch and fails the chain unless its length check passes.
        session.runWithoutCallbacks(new StepChain().then(new SetupStep()).then(new LengthCheckStep()).then(new DispatchStep()));
    }

    @Override // com.galvevik.flow.TransactionFlow
    public final void showCheckout(@NotNull TransactionSession session) {
        StepChain chain = new StepChain<>().then(new PrepareStep()).then(new ActivationStep()).then(new SelectionStep()).then(new DispatchStep());
        // Set before the chain runs, so every step in it sees the flag from the start. Case 1 of
        // OutcomeRouter sets the same flag before its rerun.
        session.getProcessingData().Billing_3 = true;
        session.run(chain, new OutcomeRouter(session.getCallbacks()));
    }

    /**
     * It is an inner class so that it can read DefaultTransactionFlow.this.handlers. The static
     * fields below are shared by every instance.
     */
    public final class DispatchStep implements Step {
        /**
         * Number of getUid calls so far; decides when the cached uid is read again.
         */
        public static int counter;
        /**
         * Value last read from Process.myUid; getUid returns it between refreshes.
         */
        public static int uid;

        @Override // com.s.ea.Step
        public final void handleAction(Pipeline pipeline, Object action) {
            // Casts the action to Terminal and uses the Step interface's default handling. An
            // action of any other type throws ClassCastException here.
            Step.DefaultImpls.handleAction(this, pipeline, (Terminal) action);
        }

        // Hands the terminal to the first registered handler whose application matches.
        @Override // com.s.ea.Step
        public final void execute(@NotNull Terminal terminal) {
            HashMap<Billing, ApplicationHandler> registered = DefaultTransactionFlow.this.handlers;
            // A LinkedHashMap keeps matches in the order the HashMap yields them, so "first" below
            // means first in HashMap iteration, not first registered.
            Map<Billing, ApplicationHandler> matching = new LinkedHashMap<>();
            for (Map.Entry<Billing, ApplicationHandler> entry : registered.entrySet()) {
                // An entry matches when SaaS.As returns true for the As value of that entry's
                // Billing key.
                if (terminal.getProcessingData().SaaS.As(entry.getKey().As)) {
                    matching.put(entry.getKey(), entry.getValue());
                }
            }
            ApplicationHandler handler = null;
            if (!matching.keySet().isEmpty()) {
                String name = CollectionsKt.first(matching.keySet()).Dashboard_2;
                handler = matching.get(CollectionsKt.first(matching.keySet()));
            }
            // This covers an empty handler map as well as no match. The step fails through
            // StepFailure and returns, so handle is never called with null.
            if (handler == null) {
                StepFailure.Companion.fail(terminal, 0, null, false, 7);
                return;
            }
            // The handler takes over the terminal; this step does not call proceed itself.
            handler.handle(terminal);
        }

        // Refreshes the cached uid once every 9470486 calls.
        public static int getUid() {
            // Example: with counter 0 the remainder is 0, so the first call reads myUid. Calls
            // with counter 1 through 9470485 return the cached value, and the call with counter
            // 9470486 reads myUid again.
            int calls = counter;
            int remainder = calls % 9470486;
            counter = calls + 1;
            if (remainder != 0) {
                return uid;
            }
            return uid = android.os.Process.myUid();
        }
    }

    /**
     * Stores the result of the configuration's snapshot call on the processing data, then
     * proceeds. It has no failure path.
     */
    final class PrepareStep implements Step {
        public PrepareStep() {
        }

        @Override // com.s.ea.Step
        public final void handleAction(Pipeline pipeline, Object action) {
            Step.DefaultImpls.handleAction(this, pipeline, (Terminal) action);
        }

        @Override // com.s.ea.Step
        public final void execute(@NotNull Terminal test) {
            test.getProcessingData().Build = test.getConfiguration().snapshot();
            test.proceed();
        }
    }

    /**
     * Proceeds only when Billing().length equals expectedLength, 4. Example: a length of 5 fails
     * the chain through StepFailure with the same arguments DispatchStep uses.
     */
    final class LengthCheckStep implements Step {

        private final int expectedLength = 4;

        @Override // com.s.ea.Step
        public final void handleAction(Pipeline pipeline, Object action) {
            Step.DefaultImpls.handleAction(this, pipeline, (Terminal) action);
        }

        @Override // com.s.ea.Step
        public final void execute(@NotNull Terminal terminal) {
            ProcessingData processingData = terminal.getProcessingData();
            if (this.expectedLength == com.talrolio.mpos.sdk.cardreader.entrypoint.model.Billing().length) {
                terminal.proceed();
                return;
            }
            int length = com.talrolio.mpos.sdk.cardreader.entrypoint.model.Billing().length;
            StepFailure.Companion.fail(terminal, 0, null, false, 7);
        }
    }

    /**
     * Every callback except onOutcome is forwarded unchanged to delegate. onOutcome may rerun a
     * chain or call showConnect instead of reporting, and it reports the rest to
     * session.getCallbacks().
     */
    final class OutcomeRouter implements SessionCallbacks {
        private static final byte[] ENCODED = {};
        private static final int SEED;

        private final SessionCallbacks delegate;

        static {
            SEED = 75;
        }

        public OutcomeRouter(@NotNull SessionCallbacks tuple) {
            this.delegate = tuple;
        }

        @Override // com.galvevik.session.SessionCallbacks
        public final void onOutcome(@NotNull TransactionSession session, @NotNull TransactionOutcome routerModel) {
            try {
                OutcomeType type = routerModel.getType();
                int[] switchMap = FlowOutcomeMappings.$SwitchMap$com$discover$mpos$sdk$transaction$outcome$OutcomeType;
                int index;
                try {
                    byte base = (byte) 0;
                    byte offset = (byte) (base - 1);
                    Object[] decoded = new Object[1];
                    decode(base, offset, (byte) (offset + 1), decoded);
                    // The case index comes from a no-argument OutcomeType method, invoked by
                    // reflection under the name that decode writes into decoded[0]. The result
                    // must be an Integer inside switchMap's bounds.
                    index = (Integer) OutcomeType.class.getMethod((String) decoded[0], null).invoke(type, null);
                } catch (Throwable e) {
                    // Reflection wraps exceptions thrown by the invoked method. Rethrowing the
                    // cause surfaces the real exception; otherwise the reflection error itself is
                    // thrown.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // switchMap holds 1, 2 or 3 only for the three types FlowOutcomeMappings fills.
                // Every other type reads 0 and falls to default.
                switch (switchMap[index]) {
                    case 1: {
                        routerModel.getParams().getStart();
                        // Before the rerun, the session is checkpointed, the flag is set, and
                        // SaaS.Billing and choice are called. The outcome's params are then stored
                        // in Stripe so the new chain starts with them.
                        session.markCheckpoint();
                        ProcessingData processingData = session.getProcessingData();
                        processingData.Billing_3 = true;
                        processingData.SaaS.Billing();
                        processingData.choice();
                        session.getProcessingData().Stripe = routerModel.getParams();
                        // The rerun skips setup and starter steps and gets a fresh OutcomeRouter,
                        // so another case-1 outcome restarts it again.
                        session.run(new StepChain().then(new PrepareStep()).then(new ActivationStep()).then(new CandidateStep()).then(new SelectionStep()).then(new DispatchStep()), new OutcomeRouter(session.getCallbacks()));
                        return;
                    }
                    case 2: {
                        routerModel.getParams().getStart();
                        // Case 2 never reports the outcome. It calls choice and then hands control
                        // to showConnect's shorter chain.
                        session.getProcessingData().choice();
                        DefaultTransactionFlow.this.showConnect(session);
                        return;
                    }
                    case 3: {
                        routerModel.getParams().getStart();
                        // Case 3 and every unmapped type fall through and report the outcome
                        // unchanged.
                        break;
                    }
                    default:
                        break;
                }
                // Sent to session.getCallbacks() rather than to delegate. In this class the router
                // is always built from session.getCallbacks().
                session.getCallbacks().onOutcome(session, routerModel);
            } catch (Throwable thrown) {
                // Any Throwable, checked ones included, leaves onOutcome unchanged and unwrapped.
                throw rethrow(thrown);
            }
        }

        @Override // com.galvevik.session.SessionCallbacks
        public final void onUiRequest(@NotNull TransactionSession session, @NotNull UiRequest uiRequestListener) {
            this.delegate.onUiRequest(session, uiRequestListener);
        }

        @Override // com.galvevik.session.SessionCallbacks
        public final void onExtendedLoggingData(@NotNull ExtendedLoggingDataRequest request, @NotNull Function1<? super ExtendedLoggingDataResponse, Unit> function1) {
            this.delegate.onExtendedLoggingData(request, function1);
        }

        @Override // com.galvevik.session.SessionCallbacks
        public final void onDataStorage(@NotNull DataStorageRequest dataStorageRequest, @NotNull Function1<? super DataStorageResponse, Unit> function1) {
            this.delegate.onDataStorage(dataStorageRequest, function1);
        }

        @Override // com.galvevik.session.SessionCallbacks
        @Nullable
        public final TerminalCAPublicKey getCaPublicKey(@NotNull TransactionSession session, @NotNull String maybeSha1, @NotNull String rid) {
            return this.delegate.getCaPublicKey(session, maybeSha1, rid);
        }

        // Decodes the name of the reflectively invoked method.
        private static void decode(int base, int offset, short size, Object[] out) {
            int index = offset + 4;
            int value = base * 3 + 111;
            int shift = size * 4;
            byte[] data = ENCODED;
            byte[] chars = new byte[7 - shift];
            int last = 6 - shift;
            int position;
            if (data == null) {
                position = 0;
                value = value + last - 1;
            } else {
                position = 0;
            }
            while (true) {
                chars[position] = (byte) value;
                if (position == last) {
                    // The String(byte[], int) constructor with high byte 0 turns each byte into
                    // one char holding that byte's low eight bits.
                    out[0] = new String(chars, 0);
                    return;
                }
                index++;
                position++;
                value = value + data[index] - 1;
            }
        }

        /**
         * The unchecked generic cast lets a checked Throwable escape without a throws clause.
         * Callers write "throw rethrow(...)" so the compiler sees their path end, although this
         * call never returns.
         */
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
