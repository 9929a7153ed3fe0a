package kd.taxc.tctsa.common.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataType;
import kd.taxc.tctsa.common.entity.RowMetaMsgInfo;

/**
 * Columns of the refund analysis report, in data set order. The field key is the lower-case
 * constant name; sntq_ columns hold the same period of the prior year, tbzzl the growth rate.
 */
public enum TaxRefundAnalysisColEnum {
    ID, ORGNAME, DECLARETYPE, TAXCATEGORY, TAXOFFICE, SKSSQQZ,
    REFUNDABLEAMOUNT(DataType.BigDecimalType), ACTUALREFUNDAMOUNT(DataType.BigDecimalType), ACCOUNTDATE,
    SNTQREFUNDABLEAMOUNT(DataType.BigDecimalType), SNTQACTUALREFUNDAMOUNT(DataType.BigDecimalType),
    SNTQACCOUNTDATE, TBZZL;

    private final DataType dataType;

    TaxRefundAnalysisColEnum() {
        this(DataType.StringType);
    }

    TaxRefundAnalysisColEnum(DataType dataType) {
        this.dataType = dataType;
    }

    /** All columns in order. */
    public static List<RowMetaMsgInfo> createDynamicCol() {
        List<RowMetaMsgInfo> cols = new ArrayList<>(values().length);
        for (TaxRefundAnalysisColEnum e : values()) {
            cols.add(new RowMetaMsgInfo(e.name().toLowerCase(Locale.ROOT), e.dataType, e.ordinal()));
        }
        return cols;
    }
}
