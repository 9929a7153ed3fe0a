package kd.taxc.tctsa.common.enums;

import java.util.Locale;

import kd.bos.algo.DataType;
import kd.taxc.tctsa.common.entity.RowMetaMsgInfo;

/**
 * Columns of the tax and fee analysis report, in data set order. The field key is the lower-case
 * constant name. Per tax type (see TaxTypeReportIdEnum) there are three columns: current year
 * (bq_), same period of the prior year (sntq_) and growth rate (zzl_).
 */
public enum TaxanalysisColEnum {
    ORGCOL, TAXPAYER, AUTHORITY,
    BQ_ZZS, SNTQ_ZZS, ZZL_ZZS,
    BQ_XFS, SNTQ_XFS, ZZL_XFS,
    BQ_QYSDS, SNTQ_QYSDS, ZZL_QYSDS,
    BQ_GRSDS, SNTQ_GRSDS, ZZL_GRSDS,
    BQ_ZYS, SNTQ_ZYS, ZZL_ZYS,
    BQ_CSWHJSF, SNTQ_CSWHJSF, ZZL_CSWHJSF,
    BQ_FCS, SNTQ_FCS, ZZL_FCS,
    BQ_YHS, SNTQ_YHS, ZZL_YHS,
    BQ_CZTDSYS, SNTQ_CZTDSYS, ZZL_CZTDSYS,
    BQ_TDZZS, SNTQ_TDZZS, ZZL_TDZZS,
    BQ_CCSYS, SNTQ_CCSYS, ZZL_CCSYS,
    BQ_CPDS, SNTQ_CPDS, ZZL_CPDS,
    BQ_CLGZS, SNTQ_CLGZS, ZZL_CLGZS,
    BQ_GS, SNTQ_GS, ZZL_GS,
    BQ_GDZYS, SNTQ_GDZYS, ZZL_GDZYS,
    BQ_QS, SNTQ_QS, ZZL_QS,
    BQ_YYS, SNTQ_YYS, ZZL_YYS,
    BQ_HBS, SNTQ_HBS, ZZL_HBS,
    BQ_JYFFJ, SNTQ_JYFFJ, ZZL_JYFFJ,
    BQ_DFJYXFFJ, SNTQ_DFJYXFFJ, ZZL_DFJYXFFJ,
    BQ_FJSF, SNTQ_FJSF, ZZL_FJSF,
    BQ_SZYS, SNTQ_SZYS, ZZL_SZYS,
    BQ_GFJF, SNTQ_GFJF, ZZL_GFJF,
    BQ_DFSLJSJJ, SNTQ_DFSLJSJJ, ZZL_DFSLJSJJ,
    BQ_ZCLJCLF, SNTQ_ZCLJCLF, ZZL_ZCLJCLF,
    BQ_WHSYJSF, SNTQ_WHSYJSF, ZZL_WHSYJSF,
    BQ_GFCBJ, SNTQ_GFCBJ, ZZL_GFCBJ,
    BQ_TWFHF, SNTQ_TWFHF, ZZL_TWFHF,
    SUBTOTALCOL, MANAGAREAS, INDUSTRYNAME, SEGMENT, ISSUMLINE, ORGID(DataType.LongType);

    private final DataType dataType;

    TaxanalysisColEnum() {
        this(DataType.StringType);
    }

    TaxanalysisColEnum(DataType dataType) {
        this.dataType = dataType;
    }

    public RowMetaMsgInfo getRowMetaMsgInfo() {
        return new RowMetaMsgInfo(name().toLowerCase(Locale.ROOT), dataType, ordinal());
    }
}
