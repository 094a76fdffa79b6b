/*
 * Types a CVM code as a HexValue; both constructors only delegate to HexValue.
 */
package com.lorlatec.cvm;

import com.lorlatec.value.HexValue;

import org.jetbrains.annotations.Nullable;

public final class CvmCode extends HexValue {
    public CvmCode() {
    }

    public CvmCode(@Nullable String cvmCodeHex) {
        super(cvmCodeHex);
    }
}
