// Stand-in of the outside tax module (kd.taxc.bdtaxr): number formatting. Not the real API.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/** Number formatting. */
public class DataFormatUtils {

    /** A numeric text with thousands separators and two decimals ("#,##0.00"); other text unchanged. */
    public static String formatMicrometer(String text) {
        if (text == null) {
            return null;
        }
        try {
            DecimalFormat format = new DecimalFormat("#,##0.00");
            format.setRoundingMode(RoundingMode.HALF_UP);
            return format.format(new BigDecimal(text.trim()));
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
