/*
 * Fills a table, indexed by OutcomeType, with the case number that OutcomeRouter.onOutcome
 * switches on. TRY_AGAIN gets 1, SELECT_NEXT gets 2, END_APPLICATION gets 3, and every other type
 * keeps 0. Each index comes from a reflective no-argument call on the enum constant, using a
 * method name produced by decode. The static block calls init first because decode reads the array
 * that init sets. Any failure aborts class initialization.
 */
package com.galvevik.flow;

import com.talrolio.mpos.sdk.transaction.outcome.OutcomeType;

public final class FlowOutcomeMappings {
    private static byte[] encoded = null;
    private static int seed = 0;
    /**
     * Sized to OutcomeType.values().length, so each index the reflective call returns must be
     * below that count, or the store throws.
     */
    public static final int[] $SwitchMap$com$discover$mpos$sdk$transaction$outcome$OutcomeType;

    static {
        try {
            init();
            $SwitchMap$com$discover$mpos$sdk$transaction$outcome$OutcomeType = new int[OutcomeType.values().length];
            OutcomeType tryAgain = OutcomeType.TRY_AGAIN;
            byte offset = (byte) -1;
            byte base = (byte) (offset + 1);
            byte size = (byte) base;
            // The first failed lookup breaks out of the labelled block and skips the remaining
            // entries. Its cause is unwrapped and rethrown, so the class fails to initialize
            // instead of keeping a partial table.
            mapping: {
                Throwable failure;
                failed: {
                    int tryAgainIndex;
                    try {
                        Object[] decoded = new Object[1];
                        decode(offset, base, size, decoded);
                        tryAgainIndex = (Integer) OutcomeType.class.getMethod((String) decoded[0], null).invoke(tryAgain, null);
                    } catch (Throwable caught) {
                        failure = caught;
                        break failed;
                    }
                    $SwitchMap$com$discover$mpos$sdk$transaction$outcome$OutcomeType[tryAgainIndex] = 1;
                    OutcomeType selectNext = OutcomeType.SELECT_NEXT;
                    int selectNextIndex;
                    try {
                        Object[] decoded = new Object[1];
                        decode(offset, base, size, decoded);
                        selectNextIndex = (Integer) OutcomeType.class.getMethod((String) decoded[0], null).invoke(selectNext, null);
                    } catch (Throwable caught) {
                        failure = caught;
                        break failed;
                    }
                    $SwitchMap$com$discover$mpos$sdk$transaction$outcome$OutcomeType[selectNextIndex] = 2;
                    OutcomeType endApplication = OutcomeType.END_APPLICATION;
                    int endApplicationIndex;
                    try {
                        Object[] decoded = new Object[1];
                        decode(offset, base, size, decoded);
                        endApplicationIndex = (Integer) OutcomeType.class.getMethod((String) decoded[0], null).invoke(endApplication, null);
                    } catch (Throwable caught) {
                        failure = caught;
                        break failed;
                    }
                    $SwitchMap$com$discover$mpos$sdk$transaction$outcome$OutcomeType[endApplicationIndex] = 3;
                    break mapping;
                }
                Throwable cause = failure.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw failure;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decodes the name of the reflectively invoked method.
    private static void decode(int offset, byte base, int size, Object[] out) {
        int index = offset + 4;
        int length = size * 3 + 7;
        byte[] data = encoded;
        int value = 111 - base * 2;
        byte[] chars = new byte[length];
        int position;
        if (data == null) {
            value = index + -length - 1;
            position = 0;
        } else {
            position = 0;
        }
        while (true) {
            int next = position + 1;
            chars[position] = (byte) value;
            if (next == length) {
                out[0] = new String(chars, 0);
                return;
            }
            index++;
            value = value + -data[index] - 1;
            position = next;
        }
    }

    /**
     * Must run before any decode call, because decode reads encoded; the static block calls it
     * first.
     */
    static void init() {
        encoded = new byte[]{};
        seed = 68;
    }

    /**
     * Throws any Throwable unwrapped through an unchecked cast, as OutcomeRouter's rethrow does.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
