package kd.taxc.tctsa.common.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Levy types (征收方式) of the reports' levytype combo.
 */
public class LevytypeHelper {

    /** All levy type codes, in combo order: zxsb 自行申报, dkdj 代扣代缴, hdzs 核定征收. */
    public static final List<String> LEVY_TYPES = Collections.unmodifiableList(Arrays.asList("zxsb", "dkdj", "hdzs"));

    /** levytype in (all levy types). */
    public static QFilter getLevytype() {
        return new QFilter("levytype", "in", LEVY_TYPES);
    }
}
