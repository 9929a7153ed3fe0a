// Stand-in of the outside tax module (kd.taxc.bdtaxr): the permitted (tax) orgs of a user. Not the real API.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Org permissions, read from perm_userorg (user, org) and bastax_taxorg. */
public class TaxcCombineDataServiceHelper {

    /**
     * The orgs the user is permitted, in data order, as a mutable list. The stand-in has one org
     * view, so viewType and the flag do not change the answer.
     */
    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(long userId, String viewType, boolean includeSelf) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userorg", "org", new QFilter("user", "=", userId).toArray())) {
            orgIds.add(row.getLong("org"));
        }
        return TaxResult.success(orgIds);
    }

    /** The permitted orgs whose tax org has an entry of the given taxation system, in permission order. */
    public static TaxResult<List<Long>> queryTaxcOrgIdWithPerm(long userId, long taxationSysId) {
        List<Long> orgIds = queryOrgIdByViewWithPerm(userId, null, true).getData();
        Set<Long> taxOrgIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bastax_taxorg", "org",
                new QFilter("entryentity.entry_taxationsys", "=", taxationSysId).toArray())) {
            taxOrgIds.add(row.getLong("org"));
        }
        orgIds.retainAll(taxOrgIds);
        return TaxResult.success(orgIds);
    }
}
