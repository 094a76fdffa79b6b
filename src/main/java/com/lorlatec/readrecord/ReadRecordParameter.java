/*
 * Immutable value holding five int parameters for a record read: reference control parameter,
 * start and end record, short file indicator and ODA record count. It has value-based equals,
 * hashCode and toString. The constructor stores the values as given without range or ordering
 * checks, so a startRecord greater than endRecord is accepted.
 */
package com.lorlatec.readrecord;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ReadRecordParameter {
    public final int referenceControlParameter;
    public final int startRecord;
    public final int endRecord;
    public final int shortFileIndicator;
    public final int odaRecordsCount;

    public ReadRecordParameter(int referenceControlParameter, int startRecord, int endRecord, int shortFileIndicator, int odaRecordsCount) {
        this.referenceControlParameter = referenceControlParameter;
        this.startRecord = startRecord;
        this.endRecord = endRecord;
        this.shortFileIndicator = shortFileIndicator;
        this.odaRecordsCount = odaRecordsCount;
    }

    @Override
    public final boolean equals(@Nullable Object other) {
        // The same reference is equal at once. Null or a different type returns false. Otherwise
        // all five ints must match.
        if (this != other) {
            if (other instanceof ReadRecordParameter) {
                ReadRecordParameter parameter = (ReadRecordParameter) other;
                if (this.referenceControlParameter == parameter.referenceControlParameter && this.startRecord == parameter.startRecord && this.endRecord == parameter.endRecord && this.shortFileIndicator == parameter.shortFileIndicator && this.odaRecordsCount == parameter.odaRecordsCount) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the value itself, so this is a base-31 fold in field order. For
        // example, (1, 1, 3, 1, 0) gives 1*31+1=32, 32*31+3=995, 995*31+1=30846, 30846*31=956226,
        // and adding 0 gives 956226.
        return ((((Integer.hashCode(this.referenceControlParameter) * 31 + Integer.hashCode(this.startRecord)) * 31 + Integer.hashCode(this.endRecord)) * 31 + Integer.hashCode(this.shortFileIndicator)) * 31) + Integer.hashCode(this.odaRecordsCount);
    }

    @Override
    @NotNull
    public final String toString() {
        return "ReadRecordParameter(referenceControlParameter=" + this.referenceControlParameter + ", startRecord=" + this.startRecord + ", endRecord=" + this.endRecord + ", shortFileIndicator=" + this.shortFileIndicator + ", odaRecordsCount=" + this.odaRecordsCount + ")";
    }
}
