// Stand-in of the outside tax module (kd.taxc.bdtaxr): tax refund records. Not the real API.
package kd.taxc.bdtaxr.common.helper.tpo.refund;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Tax refund records (tpo_taxrefund_info). */
public class TaxRefundServiceHelper {

    private static final String FIELDS = "id,org.id,org.name,declaretype,taxcategory.name,taxoffice.name,"
            + "startdate,endDate,refundableamount,actualrefundamount,accountdate";

    /**
     * Refund records of the orgs and declare types, of the tax categories (an empty list means
     * any), lying within one of the periods (start -> end), period after period.
     */
    public static TaxResult<DynamicObjectCollection> getTaxRefundInfo(List<Long> orgIds, List<String> declareTypes,
                                                                      List<Long> taxTypes, Map<Date, Date> periods) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map.Entry<Date, Date> period : periods.entrySet()) {
            QFilter filter = new QFilter("org", "in", orgIds).and("declaretype", "in", declareTypes)
                    .and("startdate", ">=", period.getKey()).and("endDate", "<=", period.getValue());
            if (!taxTypes.isEmpty()) {
                filter.and("taxcategory", "in", taxTypes);
            }
            rows.addAll(QueryServiceHelper.query("tpo_taxrefund_info", FIELDS, filter.toArray()));
        }
        return TaxResult.success(rows);
    }
}
