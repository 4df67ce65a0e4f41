package com.velvano.core;

import com.velvano.jdbc.YasType;

/**
 * Questions on type codes. The codes themselves are listed once, in com.velvano.jdbc.YasType.
 */
public final class DataType {

    /**
     * Only static questions; never instantiated.
     */
    private DataType() {
    }

    /** Object (36) and collection (37, 38) types. */
    public static boolean isUdtType(int code) {
        // Inclusive range. Any other code, negative ones too, gives false.
        return code >= 36 && code <= 38;
    }

    /** The type's name, e.g. "TIMESTAMP WITH TIME ZONE"; null for an unknown code. */
    public static String getTypeName(int code) {
        YasType t = YasType.of(code);
        return t == null ? null : t.getName();
    }
}
