package kd.taxc.tctsa.business.taxmain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Taxpayer types of tax orgs (bastax_taxorg), per taxation system.
 */
public class TctsaTaxOrgBusiness {

    /** "&lt;orgId&gt;_1" -> taxpayer type of the org in the Chinese taxation system (id 1). */
    public static Map<String, String> getTaxOrgTaxpayerChina(List<Long> orgIds) {
        Map<String, String> taxpayers = getTaxpayers(orgIds);
        taxpayers.keySet().removeIf(key -> !key.endsWith("_1"));
        return taxpayers;
    }

    /**
     * "&lt;org&gt;_&lt;taxation system&gt;" -> taxpayer type, for the orgs in the orgField column of the
     * rows (ids as decimal text). The data set is read through a copy.
     */
    public static Map<String, String> getTaxpayerMap(DataSet ds, String orgField, String taxsystemField) {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (Row row : ds.copy()) {
            if (row.getString(orgField) != null) {
                orgIds.add(Long.valueOf(row.getString(orgField)));
            }
        }
        return getTaxpayers(orgIds);
    }

    /** "&lt;org&gt;_&lt;taxation system&gt;" -> taxpayer type, from the entries of the orgs' tax org records. */
    private static Map<String, String> getTaxpayers(Collection<Long> orgIds) {
        Map<String, String> taxpayers = new HashMap<>();
        if (orgIds.isEmpty()) {
            return taxpayers;
        }
        QFilter filter = new QFilter("org", "in", new ArrayList<>(orgIds));
        for (DynamicObject taxOrg : BusinessDataServiceHelper.load("bastax_taxorg", "org,entryentity", filter.toArray())) {
            for (DynamicObject entry : taxOrg.getDynamicObjectCollection("entryentity")) {
                taxpayers.putIfAbsent(taxOrg.getLong("org") + "_" + entry.getLong("entry_taxationsys.id"), entry.getString("entry_taxpayertype"));
            }
        }
        return taxpayers;
    }
}
