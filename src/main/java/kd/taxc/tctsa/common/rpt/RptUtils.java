package kd.taxc.tctsa.common.rpt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Filter values and rates of the report queries.
 */
public class RptUtils {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** The distinct ids of all filter items named propName, in order; never null. */
    public static List<Long> getFilterValueIds(List<FilterItemInfo> items, String propName) {
        Set<Long> ids = new LinkedHashSet<>();
        if (items != null) {
            items.stream().filter(item -> propName.equals(item.getPropName())).forEach(item -> ids.addAll(getFilterValueIds(item)));
        }
        return new ArrayList<>(ids);
    }

    /**
     * The distinct ids of a filter value, in order; never null. The value may be basedata
     * (a DynamicObject or a collection of them, giving their "id"), a collection or array of ids
     * (numbers or text), or text such as "1,2".
     */
    public static List<Long> getFilterValueIds(FilterItemInfo item) {
        Object value = item == null ? null : item.getValue();
        Collection<?> values = value == null ? Collections.emptyList()
                : value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof String ? Arrays.asList(((String) value).split(","))
                : Collections.singletonList(value);
        Set<Long> ids = new LinkedHashSet<>();
        for (Object v : values) {
            if (v instanceof DynamicObject) {
                ids.add(((DynamicObject) v).getLong("id"));
            } else if (v instanceof Number) {
                ids.add(((Number) v).longValue());
            } else if (v != null && StringUtils.isNotBlank(v.toString())) {
                ids.add(Long.valueOf(v.toString().trim()));
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * Tax burden rate in percent: (ynse - jmse) / ynsr * 100, divided at divScale and set to scale
     * (HALF_UP); 35 / 1000 gives 3.50. A null jmse counts as 0. Null when ynse or ynsr is null or
     * ynsr is 0.
     */
    public static BigDecimal getSflRate(BigDecimal ynse, BigDecimal ynsr, BigDecimal jmse, int divScale, int scale) {
        if (ynse == null || ynsr == null || ynsr.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        BigDecimal tax = jmse == null ? ynse : ynse.subtract(jmse);
        return tax.divide(ynsr, divScale, RoundingMode.HALF_UP).multiply(HUNDRED).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * Year-on-year change of the burden rate in percent: (cur - pre) / pre * 100 at scale 2, with
     * both rates from getSflRate(.., 4, 2). Null when a rate is null or the prior rate is 0.
     */
    public static BigDecimal getTbbdl(BigDecimal ynse, BigDecimal ynsr, BigDecimal jmse,
                                      BigDecimal sntqynse, BigDecimal sntqynsr, BigDecimal sntqjmse) {
        BigDecimal cur = getSflRate(ynse, ynsr, jmse, 4, 2);
        BigDecimal pre = getSflRate(sntqynse, sntqynsr, sntqjmse, 4, 2);
        if (cur == null || pre == null || pre.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        return cur.subtract(pre).divide(pre, 4, RoundingMode.HALF_UP).multiply(HUNDRED).setScale(2, RoundingMode.HALF_UP);
    }
}
