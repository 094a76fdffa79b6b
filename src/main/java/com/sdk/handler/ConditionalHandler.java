/*
 * Chain handler that tests each value with a predicate. On true, it runs onMatch and then proceeds
 * down the chain with the same value. On false, it runs onMismatch and then skips. In both cases
 * the callback runs before the chain call.
 */
package com.sdk.handler;

import com.sdk.chain.Chain;
import com.app.chain.Handler2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class ConditionalHandler<K> implements Handler2<K>
{

	@Override
	public final void handle(@NotNull Chain<? super K> chain, K k)
	{
		// booleanValue unboxes the predicate result, so a predicate that returns null throws
		// NullPointerException here.
		if (predicate.invoke(k).booleanValue())
		{
			onMatch.invoke(k);
			chain.proceed(k);
		} else
		{
			onMismatch.invoke(k);
			chain.skip();
		}
	}

	@NotNull
	private final Function1<K, Boolean> predicate;
	@NotNull
	private final Function1<K, Unit> onMatch;
	@NotNull
	private final Function1<K, Unit> onMismatch;

	public ConditionalHandler(@NotNull Function1<? super K, Boolean> predicate,
			@NotNull Function1<? super K, Unit> onMatch,
			@NotNull Function1<? super K, Unit> onMismatch)
	{
		this.predicate = (Function1<K, Boolean>) predicate;
		this.onMatch = (Function1<K, Unit>) onMatch;
		this.onMismatch = (Function1<K, Unit>) onMismatch;
	}

}
