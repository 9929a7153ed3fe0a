package kd.taxc.tctsa.common.rpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctsa.common.helper.TaxcMainServiceHelper;
import kd.taxc.tctsa.common.util.DateUtils;

/**
 * Value rows of the third-party (overseas) declarations, configured in tctsa_rpt_data.
 */
public class RptDataSetFacility {

    /** The columns of a value row, all text; dates are yyyy-MM-dd. */
    private static final String[] FIELDS = {"id", "billno", "org", "orgname", "taxsystem", "taxtype", "taxareagroup",
            "skssqq", "skssqz", "templatetype", "ynse", "ynsr", "glqy", "sshy"};

    /**
     * One row per declaration (tpo_declare_main_tsd) passing the filters. taxtype, taxareagroup,
     * ynse and ynsr are the values (tpo_declare_detail_tsd) of the cells that the report config's
     * entries map them to; glqy and sshy come from the org's tax main labels.
     */
    public static DataSet getValueRows(Long rptConfigId, List<QFilter> filters) {
        Map<String, String> cellOfField = new HashMap<>();
        for (DynamicObject entry : QueryServiceHelper.query("tctsa_rpt_data", "entryentity.fieldkey fieldkey,entryentity.cellnumber cellnumber",
                new QFilter("id", "=", rptConfigId).toArray())) {
            cellOfField.put(entry.getString("fieldkey"), entry.getString("cellnumber"));
        }
        DynamicObjectCollection mains = QueryServiceHelper.query("tpo_declare_main_tsd",
                "id,billno,org,org.name orgname,taxsystem,templatetype,skssqq,skssqz", filters.toArray(new QFilter[0]));
        List<Object[]> rows = new ArrayList<>(mains.size());
        if (!mains.isEmpty()) {
            List<Long> ids = mains.stream().map(main -> main.getLong("id")).collect(Collectors.toList());
            Map<Long, Map<String, String>> cells = new HashMap<>();
            for (DynamicObject detail : QueryServiceHelper.query("tpo_declare_detail_tsd", "entryid,cellnumber,value",
                    new QFilter("entryid", "in", ids).and("cellnumber", "in", new ArrayList<>(cellOfField.values())).toArray())) {
                cells.computeIfAbsent(detail.getLong("entryid"), k -> new HashMap<>()).put(detail.getString("cellnumber"), detail.getString("value"));
            }
            List<Long> orgIds = mains.stream().map(main -> main.getLong("org")).distinct().collect(Collectors.toList());
            Map<Long, List<DynamicObject>> taxinfos = TaxcMainServiceHelper.getTaxcMain(orgIds, null).stream()
                    .collect(Collectors.groupingBy(info -> info.getLong("orgid.id")));
            for (DynamicObject main : mains) {
                Map<String, String> values = cells.getOrDefault(main.getLong("id"), Collections.emptyMap());
                List<DynamicObject> info = taxinfos.getOrDefault(main.getLong("org"), Collections.emptyList());
                rows.add(new Object[]{main.getString("id"), main.getString("billno"), main.getString("org"), main.getString("orgname"),
                        main.getString("taxsystem"), values.get(cellOfField.get("taxtype")), values.get(cellOfField.get("taxareagroup")),
                        DateUtils.format(main.getDate("skssqq"), "yyyy-MM-dd"), DateUtils.format(main.getDate("skssqz"), "yyyy-MM-dd"),
                        main.getString("templatetype"), values.get(cellOfField.get("ynse")), values.get(cellOfField.get("ynsr")), getGlqy(info), getSshyName(info)});
            }
        }
        DataType[] types = new DataType[FIELDS.length];
        Arrays.fill(types, DataType.StringType);
        CollectionInput input = new CollectionInput(RowMetaFactory.createRowMeta(FIELDS, types), rows);
        return Algo.create(RptDataSetFacility.class.getName()).createDataSet(input);
    }

    /** The managed area: the name of the "regulated_areas" label; null if there is none. */
    public static String getGlqy(List<DynamicObject> taxinfos) {
        return taxinfos.stream().filter(info -> "regulated_areas".equalsIgnoreCase(info.getString("number")))
                .map(info -> info.getString("name")).findFirst().orElse(null);
    }

    /** The industry name (tpo_tcvat_industrycode.name) of the first row; null if there is none. */
    public static String getSshyName(List<DynamicObject> taxinfos) {
        return taxinfos.isEmpty() ? null : taxinfos.get(0).getString("industrycode.name");
    }

    /** The industry id of the first row; null if there is none. */
    public static Long getSshyId(List<DynamicObject> taxinfos) {
        return taxinfos.isEmpty() || taxinfos.get(0).get("industrycode.id") == null ? null : taxinfos.get(0).getLong("industrycode.id");
    }
}
