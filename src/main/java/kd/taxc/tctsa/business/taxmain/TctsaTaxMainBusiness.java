package kd.taxc.tctsa.business.taxmain;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tctsa.common.helper.TaxcMainServiceHelper;

/**
 * Tax main records of orgs (industry and labels).
 */
public class TctsaTaxMainBusiness {

    /**
     * One row per label of each org's tax main record, with orgid, codename (industry name),
     * number (label type) and name (label value); an org without labels gives one row with null
     * number and name. An empty numbers list means all labels.
     */
    public static DynamicObjectCollection getTaxMainCollection(List<Long> orgIds, List<String> numbers) {
        return TaxcMainServiceHelper.getTaxcMain(orgIds, numbers);
    }
}
