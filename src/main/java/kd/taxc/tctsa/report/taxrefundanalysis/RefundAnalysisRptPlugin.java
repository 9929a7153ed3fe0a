/*
 * Fills in blank filter items with defaults before the refund analysis report query runs, then
 * hands the updated parameters to the base class's beforeQuery. A blank tax type item gets the
 * result of a tax category lookup made with an empty id list. A blank declare type item gets a
 * comma-delimited list of three declare-type codes.
 */
package kd.taxc.tctsa.report.taxrefundanalysis;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.taxc.tctsa.common.enums.TaxrateQueryContainerEnum;
import kd.taxc.tctsa.common.helper.TctsaTaxCategoryServiceHelper;
import kd.taxc.tctsa.common.util.EmptyCheckUtils;
import kd.taxc.tctsa.report.abstractrpt.AbstractTctsaRptPlugin;

public class RefundAnalysisRptPlugin extends AbstractTctsaRptPlugin {

    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The defaults are written into the filter before the base class runs, so it sees the
        // filled values.
        createTrueQFilterList(queryParam);
        super.beforeQuery(queryParam);
    }

    public void createTrueQFilterList(ReportQueryParam queryParam){
        List<FilterItemInfo> itemInfos = queryParam.getFilter().getFilterItems();
        for (FilterItemInfo items : itemInfos){
            Object value = items.getValue();
            if (EmptyCheckUtils.isEmpty(value)){
                // 税种
                if (TaxrateQueryContainerEnum.TAX_TYPE.getCode().equals(items.getPropName())){
                    items.setValue(TctsaTaxCategoryServiceHelper.queryTaxCategoryByIds(new ArrayList<>()));
                    // The continue skips the declare type check for this item.
                    continue;
                }
                if ("declaretype".equals(items.getPropName())){
                    // Leading and trailing commas are expected: the query plugin strips the first
                    // comma and String.split drops the trailing empty piece, which leaves three
                    // codes.
                    items.setValue(",drawback,etrscsum,jzjt_tssqb,");
                }
            }
        }
    }


}
