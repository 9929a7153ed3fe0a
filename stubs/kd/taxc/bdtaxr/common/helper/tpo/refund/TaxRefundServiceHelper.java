// Stand-in of the outside tax module (kd.taxc.bdtaxr): tax refund records. Not the real API.
package kd.taxc.bdtaxr.common.helper.tpo.refund;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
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
     * any), lying within one of the periods (start -> end), period after period; a record in two
     * periods comes once.
     */
    public static TaxResult<DynamicObjectCollection> getTaxRefundInfo(List<Long> orgIds, List<String> declareTypes,
                                                                      List<Long> taxTypes, Map<Date, Date> periods) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        Set<Object> ids = new HashSet<>();
        for (Map.Entry<Date, Date> period : periods.entrySet()) {
            QFilter filter = new QFilter("org", "in", orgIds).and("declaretype", "in", declareTypes)
                    .and("startdate", ">=", period.getKey()).and("endDate", "<=", period.getValue());
            if (!taxTypes.isEmpty()) {
                filter.and("taxcategory", "in", taxTypes);
            }
            for (DynamicObject row : QueryServiceHelper.query("tpo_taxrefund_info", FIELDS, filter.toArray())) {
                if (ids.add(row.get("id"))) {
                    rows.add(row);
                }
            }
        }
        return TaxResult.success(rows);
    }
}
