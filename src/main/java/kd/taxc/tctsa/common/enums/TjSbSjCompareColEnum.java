/*
 * Declares the columns of the comparison report. createDynamicCol turns each constant into a
 * RowMetaMsgInfo holding the lower-case name, its data type and its ordinal. Reordering the
 * constants therefore changes the column positions.
 */
package kd.taxc.tctsa.common.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataType;
import kd.taxc.tctsa.common.entity.RowMetaMsgInfo;

/**
 * Columns of the provision / declared / paid comparison report, in data set order. The field key
 * is the lower-case constant name.
 */
public enum TjSbSjCompareColEnum {
    /**
     * A constant declared without a type defaults to StringType. ORGCOL, TAXATIONSYSCOL,
     * TAXTYPECOL and TAXAREAGROUPCOL have ordinals 0, 2, 3 and 4, the indexes that TjSbSjEnum
     * gives for these columns.
     */
    ORGCOL, TAXPAYER, TAXATIONSYSCOL, TAXTYPECOL, TAXAREAGROUPCOL, CURRENCYCOL(DataType.LongType),
    JTAMOUNT(DataType.BigDecimalType), SBAMOUNT(DataType.BigDecimalType), SJAMOUNT(DataType.BigDecimalType),
    SBDIFFAMOUNT(DataType.BigDecimalType), SJDIFFAMOUNT(DataType.BigDecimalType),
    CONVERTCURRENCYCOL(DataType.LongType), CONVERTJTAMOUNT(DataType.BigDecimalType),
    CONVERTSBAMOUNT(DataType.BigDecimalType), CONVERTSJAMOUNT(DataType.BigDecimalType), FILTEJSON;

    private final DataType dataType;

    TjSbSjCompareColEnum() {
        this(DataType.StringType);
    }

    TjSbSjCompareColEnum(DataType dataType) {
        this.dataType = dataType;
    }

    /** All columns in order. */
    public static List<RowMetaMsgInfo> createDynamicCol() {
        List<RowMetaMsgInfo> cols = new ArrayList<>(values().length);
        for (TjSbSjCompareColEnum e : values()) {
            // Locale.ROOT keeps the keys independent of the default locale, so "TAXPAYER" always
            // becomes "taxpayer".
            cols.add(new RowMetaMsgInfo(e.name().toLowerCase(Locale.ROOT), e.dataType, e.ordinal()));
        }
        return cols;
    }
}
