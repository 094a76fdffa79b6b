/*
 * Builds two static int lookup tables during class initialization, each sized by the number of
 * Build constants. Each slot index is the Integer returned by invoking a no-argument method on a
 * Build constant; the method's name is produced at run time by decodeMethodName from keyBytes,
 * which initKeys must fill first. The first table maps N's index to 1 and CN's index to 2, and the
 * second maps only N's index to 1. A lookup failure aborts initialization and surfaces through
 * rethrow.
 */
package com.sdk.mapping;

public final class FormatSwitchMap {
    /**
     * Read only by decodeMethodName, and null until initKeys runs at the start of the static
     * block.
     */
    private static byte[] keyBytes = null;
    private static int keyOffset = 0;
    public static final int[] $SwitchMap$com$discover$mpos$sdk$core$emv$tlv$Build;
    public static final int[] $SwitchMap$com$discover$mpos$sdk$core$emv$tlv$Build$;

    static {
        try {
            // This must run before any decodeMethodName call, since the decoder reads keyBytes.
            initKeys();
            $SwitchMap$com$discover$mpos$sdk$core$emv$tlv$Build = new int[com.talrolio.mpos.sdk.core.emv.tlv.Build.values().length];
            com.talrolio.mpos.sdk.core.emv.tlv.Build nFormat = com.talrolio.mpos.sdk.core.emv.tlv.Build.N;
            // All three seeds are zero, so every lookup decodes with the same arguments and
            // therefore asks for the same method name.
            byte lengthSeed = (byte) 0;
            byte keyStart = (byte) lengthSeed;
            byte valueSeed = (byte) keyStart;
            switchMaps: {
                Throwable failure;
                lookup: {
                    // Each array index comes from a method looked up by its decoded name
                    int nIndex;
                    try {
                        Object[] out = new Object[1];
                        decodeMethodName(lengthSeed, keyStart, valueSeed, out);
                        // Passing null for the parameter and argument arrays looks up and calls a
                        // method that takes no parameters.
                        nIndex = (Integer) com.talrolio.mpos.sdk.core.emv.tlv.Build.class
                                .getMethod((String) out[0], null).invoke(nFormat, null);
                    } catch (Throwable thrown) {
                        failure = thrown;
                        break lookup;
                    }
                    // Slots for constants that are not looked up keep Java's default value of 0.
                    $SwitchMap$com$discover$mpos$sdk$core$emv$tlv$Build[nIndex] = 1;
                    com.talrolio.mpos.sdk.core.emv.tlv.Build cnFormat = com.talrolio.mpos.sdk.core.emv.tlv.Build.CN;
                    int cnIndex;
                    try {
                        Object[] out = new Object[1];
                        decodeMethodName(lengthSeed, keyStart, valueSeed, out);
                        cnIndex = (Integer) com.talrolio.mpos.sdk.core.emv.tlv.Build.class
                                .getMethod((String) out[0], null).invoke(cnFormat, null);
                    } catch (Throwable thrown) {
                        failure = thrown;
                        break lookup;
                    }
                    $SwitchMap$com$discover$mpos$sdk$core$emv$tlv$Build[cnIndex] = 2;
                    // The second table is sized the same way and repeats N's lookup, but it holds
                    // only the 1 entry.
                    $SwitchMap$com$discover$mpos$sdk$core$emv$tlv$Build$ = new int[com.talrolio.mpos.sdk.core.emv.tlv.Build.values().length];
                    int nIndexAgain;
                    try {
                        Object[] out = new Object[1];
                        decodeMethodName(lengthSeed, keyStart, valueSeed, out);
                        nIndexAgain = (Integer) com.talrolio.mpos.sdk.core.emv.tlv.Build.class
                                .getMethod((String) out[0], null).invoke(nFormat, null);
                    } catch (Throwable thrown) {
                        failure = thrown;
                        break lookup;
                    }
                    FormatSwitchMap.$SwitchMap$com$discover$mpos$sdk$core$emv$tlv$Build$[nIndexAgain] = 1;
                    break switchMaps;
                }
                // An exception thrown inside the invoked method arrives wrapped in an
                // InvocationTargetException, so its cause is thrown in place of the wrapper.
                // Reflection errors that have no cause are thrown as they are.
                Throwable cause = failure.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw failure;
            }
        } catch (Throwable throwable) {
            // rethrow lets a checked Throwable leave the static block without a throws clause.
            throw rethrow(throwable);
        }
    }

    // Decodes a string from the key bytes into out[0]
    private static void decodeMethodName(byte lengthSeed, int keyStart, int valueSeed, Object[] out) {
        int keyIndex = 4 - keyStart * 4;
        int doubledLength = lengthSeed * 2;
        byte[] key = keyBytes;
        int value = valueSeed * 3 + 111;
        byte[] decoded = new byte[doubledLength + 7];
        int lastIndex = doubledLength + 6;
        decode: {
            int step;
            int position;
            if (key == null) {
                step = lastIndex;
                position = 0;
            } else {
                position = 0;
                decoded[position] = (byte) value;
                if (position == lastIndex) {
                    break decode;
                }
                position++;
                step = key[keyIndex];
            }
            while (true) {
                // Each byte is the previous running value minus the current key byte minus one, so
                // every output byte depends on all earlier key bytes.
                value = value + -step - 1;
                keyIndex++;
                decoded[position] = (byte) value;
                if (position == lastIndex) {
                    break;
                }
                position++;
                step = key[keyIndex];
            }
        }
        // The String(byte[], int) constructor puts 0 in the high byte of each char, so each
        // decoded byte becomes exactly one char.
        out[0] = new String(decoded, 0);
    }

    static void initKeys() {
        keyBytes = new byte[]{};
        keyOffset = 211;
    }

    /**
     * The cast to T is erased, so the original Throwable is thrown unchanged. The RuntimeException
     * return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
