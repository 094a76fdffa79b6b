/*
 * Builds the KernelData for a kernel sub-flow from the TLV list of the card response in the
 * processing data. It keeps only the TLVs whose tag is in a fixed list of ten, and wraps them
 * together with the processing data. A missing card response, TLV response or TLV list yields an
 * empty filtered list instead of an error.
 */
package com.sdk.tags;

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;
import com.sdk.flow.FlowContext;
import com.s.ea.Resolver;
import com.sdk.kernel.KernelData;
import com.sdk.response.CardResponse;
import com.sdk.response.TlvResponse;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class KernelDataResolver implements Resolver
{

	/**
	 * Each tag string is the Billing() value of a Dashboard entry. Filtering checks every TLV
	 * against these ten entries with a linear contains.
	 */
	private final List<String> supportedTags =
			CollectionsKt.listOf(Dashboard.CRYPTOGRAM_INFORMATION_DATA.Billing(),
					Dashboard.APPLICATION_CRYPTOGRAM.Billing(),
					Dashboard.APPLICATION_FILE_LOCATOR_AFL.Billing(),
					Dashboard.SIGNED_DYNAMIC_APPLICATION_DATA.Billing(),
					Dashboard.OFFLINE_BALANCE_FOR_D_PAS.Billing(),
					Dashboard.TRACK_2_EQUIVALENT_DATA.Billing(),
					Dashboard.APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN_SEQUENCE_NUMBER.Billing(),
					Dashboard.APPLICATION_EFFECTIVE_DATE.Billing(),
					Dashboard.APPLICATION_VERSION_NUMBER_CARD.Billing(),
					Dashboard.PAYMENT_ACCOUNT_REFERENCE.Billing());

	/**
	 * Returns a new list that keeps input order and any duplicate TLVs with a listed tag. An empty
	 * input gives an empty list.
	 */
	private static List<Tlv> filterByTags(List<Tlv> fetchedTlvList,
			List<String> predefinedTags)
	{
		final ArrayList<Tlv> destination = new ArrayList<>();

		for (Tlv element : fetchedTlvList)
		{
			if (predefinedTags.contains(element.getTag()))
			{
				destination.add(element);
			}
		}

		return destination;
	}

	@Override
	public final Object resolve(FlowContext terminal)
	{
		final CardResponse cardResponse = terminal.getProcessingData().a;
		TlvResponse tlvResponse;
		List<Tlv> tlvs;

		// The assignments inside the condition short-circuit, so tlvs is set from the response
		// only when every link in the chain is non-null.
		if (cardResponse == null
				|| (tlvResponse = cardResponse.getTlvResponse()) == null
				|| (tlvs = tlvResponse.tlvs) == null)
		{
			tlvs = CollectionsKt.emptyList();
		}

		List<Tlv> supportedTagsTlv = filterByTags(tlvs, supportedTags);

		ProcessingData data = terminal.getProcessingData();
		return new KernelData(
				data,
				supportedTagsTlv);
	}
}
