/*
 * Turns the directory entries of a select response into entry point models. It sorts the entries
 * by priority, pairs them with each candidate combination whose As has Build() false, and runs
 * every combination and entry pair through a handler chain that appends Dashboard models to one
 * shared list. The models are wrapped in a Build, stored as the session's entryPoints, and the
 * terminal advances. It stops with SELECTION_FAILED when the response has an error, lists no
 * entries, or yields no models.
 */
package com.zalratec.entrypoint;

import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration;
import com.talrolio.mpos.sdk.cardreader.entrypoint.model.Build;
import com.talrolio.mpos.sdk.cardreader.entrypoint.model.Dashboard;
import com.talrolio.mpos.sdk.transaction.processing.As;
import com.zalratec.candidate.CandidateRequest;
import com.zalratec.chain.Chain;
import com.zalratec.chain.ChainBuilder;
import com.s.ea.Step;
import com.s.ea.Terminal;
import com.zalratec.engine.TerminalControl;
import com.s.ea.TerminalState;
import com.zalratec.fci.DirectoryEntry;
import com.zalratec.fci.FciProprietaryTemplate;
import com.zalratec.fci.FciTemplate;
import com.sdk.emv.PpseFciIssuerData;
import com.s.candidate.ApplicationIdHandler;
import com.zalratec.handlers.CandidateListHandler;
import com.zalratec.handlers.ExtendedSelectionHandler;
import com.zalratec.handlers.KernelIdHandler;
import com.zalratec.handlers.KernelSupportHandler;
import com.zalratec.state.SelectionState;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

import org.jetbrains.annotations.NotNull;

public final class EntryPointModelStep implements Step {
    @Override
    public void handle(Chain chain, Object input) {
        Step.DefaultImpls.handle(this, chain, (Terminal) input);
    }

    @Override
    public void execute(@NotNull Terminal terminal) {
        SelectionState terminalState = (SelectionState) terminal.getState();
        // The error is checked first because the typed content is read right after.
        if(terminalState.getSelectResponse().getError() != null) {
            // The return keeps this step from touching the content after stopping.
            TerminalControl.DefaultImpls.stop(terminal, TerminalState.SELECTION_FAILED,null,false,6);
            return;
        }
        FciTemplate selectTerminal = terminalState.getSelectResponse().getTypedContent().fciTemplate;
        // Any missing level of the template yields null down the chain and ends in an empty list,
        // which stops selection below.
        FciProprietaryTemplate proprietaryTemplate = selectTerminal != null ? selectTerminal.proprietaryTemplate : null;
        PpseFciIssuerData fciIssuerData = proprietaryTemplate != null ? proprietaryTemplate.issuerData : null;
        List<DirectoryEntry>  applications = fciIssuerData != null ? fciIssuerData.applications : null;
        // Sorts ascending by priority with Kotlin's stable sortedWith. Equal priorities keep their
        // listed order, and compareValues orders a null priority before any non-null one. Example:
        // priorities 2, 1, 2 become 1, 2, 2.
        List<DirectoryEntry>  selectAppResponses = applications!=null? CollectionsKt.sortedWith(applications,
                (DirectoryEntry a, DirectoryEntry b) -> ComparisonsKt.compareValues(a.getPriority(), b.getPriority()))
                :CollectionsKt.emptyList();
                    if (selectAppResponses.isEmpty()) {
                        TerminalControl.DefaultImpls.stop(terminal, TerminalState.SELECTION_FAILED,null,false,6);
                        return;
                    }
                    Iterable<Pair<CombinationConfiguration, As>> app = terminalState.candidates;
                    ArrayList<Pair<CombinationConfiguration, As>> pendingPairs = new ArrayList<>();
                    for (Pair<CombinationConfiguration, As> pair : app) {
                        // Only pairs whose As reports Build() false are kept, which is the same
                        // test PendingCheckStep uses.
                        if (!pair.getSecond().Build())
                            pendingPairs.add(pair);
                    }

                    // Presizes the list to the number of pending pairs.
                    ArrayList<CombinationConfiguration> combinations = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pendingPairs, 10));
                    for (Pair<CombinationConfiguration, As> pair : pendingPairs) {
                        combinations.add(pair.getFirst());
                    }
                    List<DirectoryEntry> aidsList  = selectAppResponses;
                    List<Dashboard>  entryPointModels = buildModels(aidsList, combinations);
                    Build build = new Build(entryPointModels);

        // No pending combination or no accepted entry leaves this empty, which also counts as a
        // selection failure.
        if (build.Build_3.isEmpty()) {
                        TerminalControl.DefaultImpls.stop(terminal, TerminalState.SELECTION_FAILED,null,false,6);
                        return;
                    }
                    terminal.getSession().entryPoints = build;
                    terminal.next();
    }

    // Runs every directory entry against every still pending combination; the handlers fill the result list.
    private static List<Dashboard> buildModels(List<DirectoryEntry> aidsList, List<CombinationConfiguration> app) {
        // The result list is shared by every CandidateRequest, so each chain run can append to it.
        ArrayList<Dashboard> railEntryPoints  = new ArrayList<>();
        for (CombinationConfiguration combinationConfiguration : app) {
            // The caller passes a non-empty sorted list, so this guard only matters for other
            // callers.
            if (aidsList != null) {
                for (DirectoryEntry entry : aidsList) {
                    // A new chain is built for each combination and entry pair, with handlers in
                    // the listed order. Example: 2 combinations and 3 entries give 6 chains and 6
                    // requests, grouped by combination.
                    new ChainBuilder<>().add(new ApplicationIdHandler())
                            .add(new KernelIdHandler())
                            .add(new KernelSupportHandler())
                            .add(new ExtendedSelectionHandler())
                            .add(new CandidateListHandler())
                            .build()
                            .handle(new CandidateRequest(railEntryPoints, combinationConfiguration, entry));
                }
            }
        }

        return railEntryPoints;
    }

}
