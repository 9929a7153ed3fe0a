package kd.taxc.tctsa.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Arithmetic on cell values. Null, "" and text that is not a number count as 0.
 */
public final class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toDecimal(a).add(toDecimal(b));
    }

    public static BigDecimal subtractObject(Object a, Object b, int scale) {
        return toDecimal(a).subtract(toDecimal(b)).setScale(scale, RoundingMode.HALF_UP);
    }

    /** a / b rounded half up to scale; 0 when b is 0. */
    public static BigDecimal divideObject(Object a, Object b, int scale) {
        BigDecimal divisor = toDecimal(b);
        if (divisor.signum() == 0) {
            return BigDecimal.ZERO.setScale(scale);
        }
        return toDecimal(a).divide(divisor, scale, RoundingMode.HALF_UP);
    }

    /** A cell as a number. */
    public static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
