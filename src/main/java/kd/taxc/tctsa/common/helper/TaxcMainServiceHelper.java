package kd.taxc.tctsa.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the tax main records (tctb_taxmain) of orgs: industry and labels.
 */
public class TaxcMainServiceHelper {

    /**
     * One row per label of each org's tax main record (one row with null number and name when it
     * has no matching label). Row properties: orgid and orgid.id (org id), industrycode.id,
     * industrycode.name and codename (industry name), number (label type) and name (label value).
     * Null or empty orgIds / numbers mean no restriction.
     */
    public static DynamicObjectCollection getTaxcMain(List<Long> orgIds, List<String> numbers) {
        QFilter[] filters = orgIds == null || orgIds.isEmpty() ? new QFilter[0] : new QFilter("orgid", "in", orgIds).toArray();
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject taxMain : BusinessDataServiceHelper.load("tctb_taxmain", "orgid,industrycode,entryentity", filters)) {
            DynamicObjectCollection entries = taxMain.getDynamicObjectCollection("entryentity");
            List<DynamicObject> labels = entries == null ? new ArrayList<>() : new ArrayList<>(entries);
            if (numbers != null && !numbers.isEmpty()) {
                labels.removeIf(label -> !numbers.contains(label.getString("number")));
            }
            if (labels.isEmpty()) {
                labels.add(new DynamicObject());
            }
            DynamicObject industry = taxMain.getDynamicObject("industrycode");
            for (DynamicObject label : labels) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("orgid", taxMain.getLong("orgid"));
                row.put("orgid.id", taxMain.getLong("orgid"));
                row.put("industrycode.id", industry == null ? null : industry.getLong("id"));
                row.put("industrycode.name", industry == null ? null : industry.getString("name"));
                row.put("codename", industry == null ? null : industry.getString("name"));
                row.put("number", label.getString("number"));
                row.put("name", label.getString("name"));
                rows.add(new DynamicObject(row));
            }
        }
        return rows;
    }
}
