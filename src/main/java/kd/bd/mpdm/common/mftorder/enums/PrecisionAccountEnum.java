/*
 * Translates the numeric rounding setting of a unit into a java.math.RoundingMode.
 */
package kd.bd.mpdm.common.mftorder.enums;

import java.math.RoundingMode;

/**
 * 计量单位精度舍入方式：1 四舍五入，2 舍位，3 进位
 */
public enum PrecisionAccountEnum {
    HALF_UP(1, RoundingMode.HALF_UP),
    DOWN(2, RoundingMode.DOWN),
    UP(3, RoundingMode.UP);

    private final int value;
    private final RoundingMode roundingMode;

    PrecisionAccountEnum(int value, RoundingMode roundingMode) {
        this.value = value;
        this.roundingMode = roundingMode;
    }

    /**
     * 舍入方式，未知的值按四舍五入
     */
    public static RoundingMode getEnumByVal(int value) {
        // Scans the three constants by code; any other number, such as 0 or 4, falls back to
        // HALF_UP.
        for (PrecisionAccountEnum e : values()) {
            if (e.value == value) {
                return e.roundingMode;
            }
        }
        return RoundingMode.HALF_UP;
    }
}
