// Stand-in of the outside tax module (kd.taxc.bdtaxr): declaration lookup of general taxpayers. Not the real API.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Declarations (bdtaxr_declare_main). */
public class YbnsrServiceHelper {

    /**
     * Declarations of the orgs (ids as text) with the given type and tax limit whose period ends
     * in skssqq..skssqz (yyyy-MM-dd; an empty bound is not applied). Rows give id and org (the id).
     */
    public static List<DynamicObject> querySbbs(List<String> orgIds, String type, String taxlimit, String skssqq, String skssqz) {
        List<Long> orgs = new ArrayList<>();
        for (String orgId : orgIds) {
            orgs.add(Long.valueOf(orgId));
        }
        QFilter filter = new QFilter("org", "in", orgs).and("type", "=", type).and("taxlimit", "=", taxlimit);
        if (StringUtils.isNotEmpty(skssqq)) {
            filter.and("skssqz", ">=", DateUtils.stringToDate2(skssqq));
        }
        if (StringUtils.isNotEmpty(skssqz)) {
            filter.and("skssqz", "<=", DateUtils.stringToDate2(skssqz));
        }
        return QueryServiceHelper.query("bdtaxr_declare_main", "id,org", filter.toArray());
    }
}
