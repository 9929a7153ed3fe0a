// Stand-in of the outside tax module (kd.taxc.bdtaxr): tax main data lookup. Not the real API.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Tax main data (tctb_taxmain, one row per tax org). */
public class TaxcMainDataServiceHelper {

    /** The tax main rows of the given orgs; rows give id, taxorg.id and taxoffice.id. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        List<DynamicObject> rows = QueryServiceHelper.query("tctb_taxmain", "id,taxorg.id,taxoffice.id",
                new QFilter("taxorg", "in", orgIds).toArray());
        return TaxResult.success(rows);
    }
}
