/*
 * Builds the processing input for a transaction. It keeps the transaction type configurations
 * whose type equals the current transaction's type, and flattens their combination configurations
 * into one list. It then wraps that list with the transaction data in a Connect object.
 */
package com.s.start;

import com.talrolio.mpos.sdk.cardreader.config.TransactionTypeConfiguration;
import com.talrolio.mpos.sdk.transaction.TransactionData;
import com.s.ea.Resolver;
import com.s.ea.Terminal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ProcessingResolver
  implements Resolver
{
  @Override
  public final Object resolve(Terminal terminal)
  {
    TransactionData transactionData = terminal.getTransactionData();
    Iterable<TransactionTypeConfiguration> typeConfigurations = (Iterable)terminal.getConfig().getTransactionTypeConfigurations();
    List matchingConfigurations = new ArrayList<>();
    // Each configuration is compared with == against the type read again from the terminal. With
    // no match, the combination list stays empty, but a Connect is still returned.
    for (Object configuration : typeConfigurations) {
      if (((TransactionTypeConfiguration)configuration).getTransactionType() == terminal.getTransactionData().getType()) {
        matchingConfigurations.add(configuration);
      }
    }
    List combinations = new ArrayList<>();
    Iterator iterator = matchingConfigurations.iterator();
    while (iterator.hasNext())
    {
      // Combinations keep the order of their configurations and their order within each one;
      // duplicates across configurations are kept.
      CollectionsKt.addAll(combinations, (Iterable)((TransactionTypeConfiguration)iterator.next()).getCombinationConfigurations());
    }
    return new com.talrolio.mpos.sdk.transaction.processing.Connect(transactionData, combinations);
  }
}
