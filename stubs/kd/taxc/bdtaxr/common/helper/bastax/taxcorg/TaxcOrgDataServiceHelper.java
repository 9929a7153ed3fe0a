// Stand-in of the outside tax module (kd.taxc.bdtaxr): tax org lookup. Not the real API.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Tax orgs (bastax_taxorg, whose id is the org id). */
public class TaxcOrgDataServiceHelper {

    /** The tax orgs with the given ids; rows give id and org.name. The callers pass null as second argument. */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByIds(List<Long> orgIds, String unused) {
        List<DynamicObject> rows = QueryServiceHelper.query("bastax_taxorg", "id,org.name", new QFilter("id", "in", orgIds).toArray());
        return TaxResult.success(rows);
    }
}
