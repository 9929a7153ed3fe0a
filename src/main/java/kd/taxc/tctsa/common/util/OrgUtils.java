package kd.taxc.tctsa.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Org helpers.
 */
public final class OrgUtils {

    private OrgUtils() {
    }

    /**
     * The given orgs that are tax orgs (bastax_taxorg), as rows with "orgid"; with taxation
     * system ids, only tax orgs registered in one of them. Null ids mean any taxation system.
     */
    public static DynamicObjectCollection filterNonTaxPayerOrg(List<Long> orgIds, List<Long> taxationsysIds) {
        QFilter filter = new QFilter("org", "in", orgIds);
        if (taxationsysIds != null) {
            filter.and(new QFilter("entryentity.entry_taxationsys", "in", taxationsysIds));
        }
        return QueryServiceHelper.query("bastax_taxorg", "org.id as orgid", filter.toArray());
    }
}
