package kd.taxc.tctsa.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Tax types of the tax and fee analysis report. The column suffix is the end of the column keys
 * (bq_suffix, sntq_suffix, zzl_suffix) and the three columns of a tax type start at index 3 * id.
 */
public enum TaxTypeReportIdEnum {
    ZZS(1L, "zzs"), XFS(2L, "xfs"), QYSDS(3L, "qysds"), GRSDS(4L, "grsds"), ZYS(5L, "zys"),
    CSWHJSF(6L, "cswhjsf"), FCS(7L, "fcs"), YHS(8L, "yhs"), CZTDSYS(9L, "cztdsys"), TDZZS(10L, "tdzzs"),
    CCSYS(11L, "ccsys"), CPDS(12L, "cpds"), CLGZS(13L, "clgzs"), GS(14L, "gs"), GDZYS(15L, "gdzys"),
    QS(16L, "qs"), YYS(17L, "yys"), HBS(18L, "hbs"), JYFFJ(19L, "jyffj"), DFJYXFFJ(20L, "dfjyxffj"),
    FJSF(21L, "fjsf"), SZYS(22L, "szys"), GFJF(23L, "gfjf"), DFSLJSJJ(24L, "dfsljsjj"),
    ZCLJCLF(25L, "zcljclf"), WHSYJSF(26L, "whsyjsf"), GFCBJ(27L, "gfcbj"), TWFHF(28L, "twfhf");

    private final Long id;
    private final String columnSuffix;
    private final int index;

    TaxTypeReportIdEnum(Long id, String columnSuffix) {
        this.id = id;
        this.columnSuffix = columnSuffix;
        this.index = 3 * id.intValue();
    }

    /** Column index of the current-year amount, 0 for an unknown tax type. */
    public static int getTaxIndexByType(Long id) {
        TaxTypeReportIdEnum e = of(id);
        return e == null ? 0 : e.index;
    }

    /** Column key suffix, "" for an unknown tax type. */
    public static String getTaxNameByType(Long id) {
        TaxTypeReportIdEnum e = of(id);
        return e == null ? "" : e.columnSuffix;
    }

    /** All tax type ids, in column order. */
    public static List<Long> getAllPashTaxTypeIds() {
        List<Long> ids = new ArrayList<>(values().length);
        for (TaxTypeReportIdEnum e : values()) {
            ids.add(e.id);
        }
        return ids;
    }

    private static TaxTypeReportIdEnum of(Long id) {
        for (TaxTypeReportIdEnum e : values()) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }
}
