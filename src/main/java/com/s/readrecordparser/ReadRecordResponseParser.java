package com.s.readrecordparser;

import com.talrolio.mpos.sdk.card.apdu.error.ApduError;
import com.talrolio.mpos.sdk.card.apdu.error.ReadRecordError;
import com.s.parser.ApduParser;
import com.s.ad.RecordData;
import com.s.readrecord.RecordTemplateData;
import com.s.tlv.TlvSearch;

import kotlin.collections.ArraysKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ReadRecordResponseParser implements ApduParser {

    public static int cachedThreadId;
    public static int callCount;

    /**
     * Bytes dropped from the end of a response that does not start with templateTag.
     */
    private final int trimLength = 2;
    private final byte templateTag = (byte) 0x70;

    @NotNull
    @Override
    public final ApduError parseError(@Nullable byte[] debitCommand) {
        return new ReadRecordError(debitCommand);
    }

    @NotNull
    @Override
    public final Object parse(@NotNull byte[] transactionResponse) {
        // Empty input short-circuits here, so first() is never called on an empty array.
        if (transactionResponse.length == 0 || ArraysKt.first(transactionResponse) != templateTag) {
            int trim = trimLength;
            // A 5-byte response keeps its first 3 bytes. A 2-byte response becomes empty. A response
            // of fewer than 2 bytes is passed on as the same array, uncopied.
            byte[] realData = transactionResponse.length >= trim
                    ? ArraysKt.copyOfRange(transactionResponse, 0, transactionResponse.length - trim)
                    : transactionResponse;
            return new RecordData(realData);
        } else {
            byte[] result = TlvSearch.findValue(transactionResponse,
                    com.talrolio.mpos.sdk.core.emv.tlv.Dashboard.READ_RECORD_RESPONSE_MESSAGE_TEMPLATE.Billing());
            // A missing template value becomes an empty array, never null.
            return new RecordTemplateData(result == null ? new byte[]{} : result);
        }
    }

    // Returns the calling thread's id; stores it in cachedThreadId on the first call and then once every 8717930 calls.
    public static int currentThreadId() {
        int count = callCount;
        // Calls 0 and 8717930 store the id. Every caller gets its own id.
        int remainder = count % 8717930;
        callCount = count + 1;
        if (remainder != 0) {
            return android.os.Process.myTid();
        }
        return cachedThreadId = android.os.Process.myTid();
    }
}
