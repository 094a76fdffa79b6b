/*
 * Parses a byte array into feature fields. The first byte becomes a FlagByte. When the array is
 * longer than three bytes, a shifted second value, a third value and a tail slice are read at
 * positions given by FlagByte.ByteInfoType accessors, which are called by reflection under a
 * method name that decodeName builds. The three feature booleans come from the flag byte. The
 * array is kept as passed, so clear and toByteArray act on the caller's array, while copy parses a
 * fresh copy.
 */
package com.s.feature;

import com.s.binary.ByteUtils;
import com.s.flags.FlagByte;
import com.s.memory.SecureMemory;
import com.s.secure.SensitiveData;

import java.util.Arrays;

import kotlin.collections.ArraysKt;

import org.jetbrains.annotations.NotNull;

public final class FeatureData implements SensitiveData {
    private static final byte[] encodedNames = {};
    private static final int nameSeed;
    /**
     * Stored without copying; toByteArray returns this same reference.
     */
    private final byte[] bytes;
    private final int firstIndex;
    private final int thirdIndex;
    /**
     * True only when the input holds more than three bytes; when it is false, each parsed field
     * takes its fallback value instead.
     */
    public final boolean hasExtra;
    private final FlagByte flags;
    public final int secondByte;
    private final int thirdByte;
    @NotNull
    public final byte[] tail;
    public final boolean firstFeatureEnabled;
    public final boolean thirdFeatureEnabled;
    public final boolean secondFeatureEnabled;

    static {
        nameSeed = 134;
    }

    public FeatureData(@NotNull byte[] bytes) {
        try {
            this.bytes = bytes;
            firstIndex = 3;
            thirdIndex = 3;
            int length = bytes.length;
            boolean disabled = false;
            boolean extra;
            if (length > 3) {
                extra = true;
            } else {
                extra = false;
            }
            hasExtra = extra;
            // ArraysKt.first throws on an empty array, so the first byte is read only when extra
            // holds; shorter input gets a FlagByte built without a byte.
            flags = extra ? new FlagByte(ArraysKt.first(bytes)) : new FlagByte(null, 1, null);
            Throwable failure;
            // On success the block ends in return; a reflection failure breaks out with failure
            // set and is rethrown after the block.
            decode: {
                // Each byte position is read through an accessor looked up by its decoded name.
                int second;
                if (extra) {
                    FlagByte.ByteInfoType position = FlagByte.ByteInfoType.SECOND;
                    byte lengthKey = (byte) 0;
                    byte indexKey = (byte) (lengthKey - 1);
                    byte valueKey = (byte) (indexKey + 1);
                    int index;
                    try {
                        Object[] result = new Object[1];
                        decodeName(lengthKey, indexKey, valueKey, result);
                        index = (Integer) FlagByte.ByteInfoType.class.getMethod((String) result[0], null).invoke(position, null);
                    } catch (Throwable thrown) {
                        failure = thrown;
                        break decode;
                    }
                    // The unsigned byte shifted right by 3 keeps its top five bits, so secondByte
                    // ranges 0 to 31; for example 0xF8 (248) gives 31.
                    second = ByteUtils.toUnsignedInt(bytes[index]) >> 3;
                } else {
                    second = 0;
                }
                secondByte = second;
                int third;
                if (extra) {
                    FlagByte.ByteInfoType position = FlagByte.ByteInfoType.THIRD;
                    byte lengthKey = (byte) 0;
                    byte indexKey = (byte) (lengthKey - 1);
                    byte valueKey = (byte) (indexKey + 1);
                    int index;
                    try {
                        Object[] result = new Object[1];
                        decodeName(lengthKey, indexKey, valueKey, result);
                        index = (Integer) FlagByte.ByteInfoType.class.getMethod((String) result[0], null).invoke(position, null);
                    } catch (Throwable thrown) {
                        failure = thrown;
                        break decode;
                    }
                    // Read unsigned, so thirdByte ranges 0 to 255 and never goes negative for
                    // bytes above 0x7F.
                    third = ByteUtils.toUnsignedInt(bytes[index]);
                } else {
                    third = 0;
                }
                thirdByte = third;
                byte[] rest;
                if (extra) {
                    FlagByte.ByteInfoType position = FlagByte.ByteInfoType.FOURTH;
                    byte lengthKey = (byte) 0;
                    byte indexKey = (byte) (lengthKey - 1);
                    byte valueKey = (byte) (indexKey + 1);
                    int index;
                    try {
                        Object[] result = new Object[1];
                        decodeName(lengthKey, indexKey, valueKey, result);
                        index = (Integer) FlagByte.ByteInfoType.class.getMethod((String) result[0], null).invoke(position, null);
                    } catch (Throwable thrown) {
                        failure = thrown;
                        break decode;
                    }
                    // Copies from the FOURTH position to the end; if that index equals the array
                    // length, the tail is empty.
                    rest = ArraysKt.copyOfRange(bytes, index, bytes.length);
                } else {
                    // Short input yields a one-byte zero tail, not an empty array.
                    rest = new byte[]{0};
                }
                tail = rest;
                // Needs the FIRST flag and both values above zero; for example, flag set with
                // secondByte 0 gives false.
                firstFeatureEnabled = flags.isSet(FlagByte.ByteInfoType.FIRST) && secondByte > 0 && thirdByte > 0 ? true : disabled;
                thirdFeatureEnabled = flags.isSet(FlagByte.ByteInfoType.THIRD);
                secondFeatureEnabled = flags.isSet(FlagByte.ByteInfoType.SECOND);
                return;
            }
            // Method.invoke wraps an exception thrown by the accessor in
            // InvocationTargetException, so the cause is rethrown when present to surface the
            // accessor's own exception.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable error) {
            // Rethrows checked and unchecked throwables unchanged, without declaring them on the
            // constructor.
            throw sneakyThrow(error);
        }
    }

    @NotNull
    public final String describe() {
        return SensitiveData.DefaultImpls.describe(this);
    }

    @Override
    public final void clear() {
        // Passes the stored array itself to SecureMemory.wipe, so the array given to the
        // constructor is the one affected.
        SecureMemory.wipe(bytes);
    }

    @Override
    @NotNull
    public final byte[] toByteArray() {
        return bytes;
    }

    @Override
    @NotNull
    public final String toString() {
        return describe();
    }

    @NotNull
    public final FeatureData copy() {
        byte[] bytes;
        // Copies the array before constructing, so the new instance does not share storage with
        // this one; the constructor parses the copy again, including the reflective lookups.
        return new FeatureData(Arrays.copyOf(bytes = this.bytes, bytes.length));
    }

    // Rebuilds a method name from encodedNames and stores it in result[0].
    private static void decodeName(int lengthKey, byte indexKey, short valueKey, Object[] result) {
        // The output holds lengthKey*3+7 bytes; the first is 111 minus twice valueKey, and each
        // later byte adds table[index]-1 to the previous one, with index starting at indexKey+5.
        int lengthBase = lengthKey * 3;
        int index = indexKey + 4;
        byte[] table = encodedNames;
        int value = 111 - valueKey * 2;
        byte[] chars = new byte[lengthBase + 7];
        int last = lengthBase + 6;
        int position;
        if (table == null) {
            position = -1;
            value = value + last - 1;
        } else {
            position = -1;
        }
        while (true) {
            position++;
            index++;
            chars[position] = (byte) value;
            if (position == last) {
                // The String(byte[], int) constructor with high byte 0 turns each byte into one
                // char, with no charset decoding.
                result[0] = new String(chars, 0);
                return;
            }
            value = value + table[index] - 1;
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable leaves as is; the RuntimeException return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}
