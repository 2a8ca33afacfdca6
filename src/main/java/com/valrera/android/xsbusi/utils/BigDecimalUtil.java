package com.valrera.android.xsbusi.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

    /**
     * Exact decimal subtraction, so 300 - 120.1 gives 179.9 and not 179.89999999999998.
     */
    public static double sub(double v1, double v2) {
        // valueOf goes through each double's shortest decimal string, which is what keeps the
        // result exact.
        return BigDecimal.valueOf(v1).subtract(BigDecimal.valueOf(v2)).doubleValue();
    }
}
