/*
 * Resolves a flow context into an AccountContext. The AccountContext pairs the card response given
 * at construction with the accounts from the context's processing data.
 */
package com.sdk.account;

import com.sdk.flow.FlowContext;
import com.s.ea.Resolver;
import com.sdk.response.CardResponse;

import org.jetbrains.annotations.NotNull;

public final class AccountContextResolver implements Resolver
{
	private final CardResponse cardResponse;

	public AccountContextResolver(@NotNull CardResponse cardResponse)
	{
		this.cardResponse = cardResponse;
	}

	@Override
	public final Object resolve(FlowContext terminal)
	{
		return new AccountContext(cardResponse, terminal.getProcessingData().accounts());
	}

}
