/*
 * Final handler of a selection chain. It builds a Dashboard candidate from the selection context's
 * ADF name and label, the configured combination's flags, and the directory entry, then appends it
 * to context.candidates and completes the chain without forwarding. A static helper caches Runtime
 * maxMemory behind a call counter.
 */
package com.s.candidate;

import com.s.chain.Chain;
import com.s.chain.Handler;
import com.s.directory.DirectoryEntry;
import com.s.selection.SelectionContext;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CandidateHandler
  implements Handler
{
  public static int cachedSize;
  public static int callCount;
  
  @Override
  public final void handle(Chain chain, Object value)
  {
    SelectionContext context = (SelectionContext)value;
    DirectoryEntry entry;
    byte[] content;
    List dataContainerReadList;
    // The extended-selection flag is true only when the entry's extended selection content is
    // non-null and non-empty and the context supports extended selection. A null data container
    // read list is replaced by an empty list, so the candidate never holds null there.
    com.talrolio.mpos.sdk.cardreader.entrypoint.model.Dashboard candidate = new com.talrolio.mpos.sdk.cardreader.entrypoint.model.Dashboard(context.adfName(),
        context.combination.getApplicationIdentifier(), context.label(), (entry = context.directoryEntry).cardApplication.priority,
        Boolean.valueOf((content = entry.extendedSelection.getContent()) != null && content.length != 0 && context.isExtendedSelectionSupported()),
        context.directoryEntry.extendedSelection, context.combination.getDeferredAuthorizationSupported(),
        context.combination.getDataStorageSupported(), context.combination.getExtendedLoggingSupported(),
        context.combination.getTearingRecoverySupported(),
        (dataContainerReadList = context.combination.getDataContainerReadList()) == null ? CollectionsKt.emptyList()
        : dataContainerReadList);
    // Completing rather than forwarding makes this the last handler for the context; each call
    // adds one candidate, even when an equal one is already listed.
    context.candidates.add(candidate);
    chain.complete();
  }
  
  // Returns the cached maximum heap size, only refreshed once every 9948699 calls.
  public static int readMaxMemory()
  {
    // Call 0 samples maxMemory; the long result is narrowed to int by the cast.
    int count = callCount;
    int remainder = count % 9948699;
    callCount = count + 1;
    if (remainder != 0) {
      return cachedSize;
    }
    return cachedSize = (int) Runtime.getRuntime().maxMemory();
  }
}
