/*
 * Builds a report with one row per item and one column per organization. query reads the field and
 * accountsettype filters and calls genDataset, which loads the matching declarations joined to
 * their detail cells, or returns null when none match. From that data query stores an ordered
 * caption-to-field map under COL_MAP in the query's custom params; getColumns reads the same map
 * to build the columns, so column order and row values line up only when both use the same query
 * param. Rows come from handleFixedRow, reading one cell per organization, and handleDynRows,
 * reading one row per fetch item; amounts are formatted, and a missing cell shows "0.00".
 */
package kd.taxc.tctsa.report.sdsjt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;
import kd.taxc.tctsa.common.helper.OrgServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * @Description 递延所得税多组织调整表-报表取数插件
 */
public class SdsjtRptQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Custom-param key shared by query, which writes the column map, and getColumns, which reads
     * it.
     */
    private static final String COL_MAP = "colMap";
    /**
     * accountsettype value that adds the group rows ahead of the local rows.
     */
    private static final String SDSJT_JT = "sdsjt_jt";

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // Incoming columns are discarded; every column is rebuilt from the stored map.
        columns.clear();
        // Insertion order holds: the item column first, then organizations in organization number
        // order, matching the value order of each row.
        Map<String, String> colMap = (LinkedHashMap<String, String>) getQueryParam().getCustomParam().get(COL_MAP);
        if (MapUtils.isEmpty(colMap)) {
            return columns;
        }
        for (Map.Entry<String, String> entry : colMap.entrySet()) {
            //处理列
            ReportColumn column = new ReportColumn();
            column.setCaption(new LocaleString(entry.getKey()));
            column.setFieldKey(entry.getValue());
            column.setFieldType("text");
            //对除了项目列其他的数值进行右对齐
            if (!"item".equals(entry.getValue())) {
                ColumnStyle columnStyle = new ColumnStyle();
                columnStyle.setTextAlign("right");
                column.setStyle(columnStyle);
            }
            columns.add(column);
        }
        return columns;
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        String field = null;
        String accountsettype = null;
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<FilterItemInfo> list = filterInfo.getFilterItems();
        // Only field and accountsettype are read here; genDataset walks the same filter list again
        // for the remaining values.
        for (FilterItemInfo filterItemInfo : list) {
            if (null == filterItemInfo || null == filterItemInfo.getValue()) {
                continue;
            }
            String name = filterItemInfo.getPropName();
            switch (name) {
                case "field":
                    field = (String) filterItemInfo.getValue();
                    break;
                case "accountsettype":
                    accountsettype = (String) filterItemInfo.getValue();
                    break;
                default:
                    break;
            }
        }
        Map<String, String> colMap = new LinkedHashMap<>(8);
        DataSet dataSource = genDataset(reportQueryParam);
        // With no declarations an empty map is stored, so getColumns returns no columns, and an
        // empty one-column dataset is returned.
        if (dataSource == null) {
            getQueryParam().getCustomParam().put(COL_MAP, colMap);
            RowMeta rowMeta = RowMetaFactory.createRowMeta(
                    new String[]{"field"}, new DataType[]{DataType.StringType});
            CollectionInput inputs = new CollectionInput(rowMeta, new ArrayList<>());
            return Algo.create(this.getClass().getName()).createDataSet(inputs);
        }
        Collection<Object[]> result = new ArrayList<>(12);

        //基础列数据
        DataSet orgDataset = dataSource.copy().select(new String[]{"orgid", "orgname", "orgnumber"}).distinct().orderBy(new String[]{"orgnumber asc"});
        String xm = ResManager.loadKDString("项目", "SdsjtRptQueryPlugin_0", "taxc-tctsa-report");
        colMap.put(xm, "item");
        List<String> fields = new ArrayList<>();
        fields.add("item");
        DataSet orgCopy = orgDataset.copy();
        // Iterating a DataSet consumes it, so a copy is read and closed, leaving orgDataset for
        // the orgList loop.
        for (Row row : orgCopy) {
            // Organization names are the map keys, so two organizations sharing a name end up in
            // one entry, the later id replacing the earlier.
            colMap.put(row.getString("orgname"), row.getString("orgid"));
            fields.add(row.getString("orgid"));
        }
        orgCopy.close();
        getQueryParam().getCustomParam().put(COL_MAP, colMap);
        // Every column is typed as a string because the values are already formatted text.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(
                fields.toArray(new String[0]), fields.stream().map(m -> DataType.StringType).toArray(DataType[]::new));

        //按组织和单元格编号取值
        DataSet copy = dataSource.copy();
        Map<String, String> map = new HashMap<>(1024);
        for (Row row : copy) {
            // For example organization 100 and cell number dqsds_sqlr_jt#dqsds_hj give the key
            // 100#dqsds_sqlr_jt#dqsds_hj; a later row with the same key overwrites the earlier
            // value.
            String key = row.getString("orgid") + "#" + row.getString("cellnumber");
            String value = row.getString("value");
            map.put(key, value);
        }
        copy.close();
        DataSet orgDatasetCopy = orgDataset.copy();
        List<String> orgList = new ArrayList<>(8);
        for (Row row : orgDatasetCopy) {
            orgList.add(row.getString("orgid"));
        }
        orgDatasetCopy.close();

        // field "bnbd" selects zcycgl_bnbd_hj; any other value, including null, selects
        // zcycgl_qmye.
        String jeWd = "bnbd".equals(field) ? "zcycgl_bnbd_hj" : "zcycgl_qmye";
        // Rows appear in the order of these calls, each fixed total followed by its dynamic detail
        // rows.
        if (SDSJT_JT.equals(accountsettype)) {
            result.addAll(handleFixedRow(ResManager.loadKDString("税前利润（集团）", "SdsjtRptQueryPlugin_1", "taxc-tctsa-report"), "dqsds_sqlr_jt#dqsds_hj", map, orgList));
            result.addAll(handleFixedRow(ResManager.loadKDString("GAAP永久性差异", "SdsjtRptQueryPlugin_2", "taxc-tctsa-report"), "zcycgl_gaap_yjxcy#" + jeWd, map, orgList));
            result.addAll(handleDynRows("zcycgl_gaap_yjxcy_cyxm", jeWd, dataSource, map, orgList));
            result.addAll(handleFixedRow(ResManager.loadKDString("GAAP暂时性差异", "SdsjtRptQueryPlugin_3", "taxc-tctsa-report"), "zcycgl_gaap_zsxcy#" + jeWd, map, orgList));
            result.addAll(handleDynRows("zcycgl_gaap_zsxcy_cyxm", jeWd, dataSource, map, orgList));
        }
        result.addAll(handleFixedRow(ResManager.loadKDString("税前利润（本地）", "SdsjtRptQueryPlugin_8", "taxc-tctsa-report"), "dqsds_sqlr_bd#dqsds_hj", map, orgList));
        result.addAll(handleFixedRow(ResManager.loadKDString("永久性差异", "SdsjtRptQueryPlugin_4", "taxc-tctsa-report"), "zcycgl_yjxcy#" + jeWd, map, orgList));
        result.addAll(handleDynRows("zcycgl_yjxcy_cyxm", jeWd, dataSource, map, orgList));
        result.addAll(handleFixedRow(ResManager.loadKDString("暂时性差异", "SdsjtRptQueryPlugin_5", "taxc-tctsa-report"), "zcycgl_zsxcy#" + jeWd, map, orgList));
        result.addAll(handleDynRows("zcycgl_zsxcy_cyxm", jeWd, dataSource, map, orgList));
        result.addAll(handleFixedRow(ResManager.loadKDString("应交所得税", "SdsjtRptQueryPlugin_9", "taxc-tctsa-report"), "dqsds_sjynsdse#dqsds_hj", map, orgList));
        // Same choice as jeWd, applied to the deferred tax row.
        String s = "bnbd".equals(field) ? "dysds_bnbd_hj" : "dysds_qmye";
        result.addAll(handleFixedRow(ResManager.loadKDString("递延所得税", "SdsjtRptQueryPlugin_10", "taxc-tctsa-report"), "dysds_dyshj#" + s, map, orgList));
        orgDataset.close();
        dataSource.close();
        // Each result array holds the item name plus one value per organization, matching the
        // length of rowMeta.
        CollectionInput inputs = new CollectionInput(rowMeta, result);
        return Algo.create(this.getClass().getName()).createDataSet(inputs);
    }

    /**
     * 处理动态行数据
     */
    private List<String[]> handleDynRows(String hw, String jelw, DataSet dataSource, Map<String, String> map, List<String> orgIds) {
        // Each dynamic row is one fetch item found under the cell prefix hw; its amount for each
        // organization is looked up in map using the dynamic row index stored with that item.
        List<String[]> calResult = new ArrayList<>(8);
        DataSet sourceCopy = dataSource.copy();
        // Matches cell numbers that start with hw followed by "#" and end with "#zcycgl_bbxm"; the
        // value of such a row holds a fetch item id.
        QFilter qFilter = new QFilter("cellnumber", "like", "%#zcycgl_bbxm").and("cellnumber", "like", hw + "#%");
        DataSet filter = sourceCopy.filter(qFilter.toString());
        sourceCopy.close();
        List<Triple<String, String, Long>> triples = new ArrayList<>();
        for (Row row : filter) {
            String orgid = row.getString("orgid");
            String index = row.getString("index");
            // The value must parse as a long, otherwise parseLong throws and the query fails.
            Triple<String, String, Long> triple = Triple.of(orgid, index, Long.parseLong(row.getString("value")));
            triples.add(triple);
        }
        filter.close();
        // The set removes repeated ids; the fetch items are read ordered by number, which sets the
        // order of the dynamic rows.
        Set<Long> collect = triples.stream().map(Triple::getRight).collect(Collectors.toSet());
        QFilter idFilter = new QFilter("id", "in", collect);
        DynamicObjectCollection fetchItemList = QueryServiceHelper.query("itp_fetchitem", "id,name,number", idFilter.toArray(), "number asc");
        for (DynamicObject dyo : fetchItemList) {
            List<Object> dynRow = new ArrayList<>(8);
            long fetchItemId = dyo.getLong("id");
            //项目列
            dynRow.add("     " + dyo.getString("name"));
            for (String orgId : orgIds) {
                // Only the first match is used, so if one organization lists the same item under
                // two indexes, only the first index's amount is shown.
                Optional<Triple<String, String, Long>> first = triples.stream().filter(m -> m.getRight() == fetchItemId
                        && m.getLeft().equals(orgId)).findFirst();
                String s = "0.00";
                if (first.isPresent()) {
                    Triple<String, String, Long> triple = first.get();
                    String index = triple.getMiddle();
                    // For example organization 100, hw zcycgl_yjxcy_cyxm, index 2 and jelw
                    // zcycgl_qmye build 100#zcycgl_yjxcy_cyxm#2#zcycgl_qmye.
                    String key = orgId + "#" + hw + "#" + index + "#" + jelw;
                    String value = map.get(key);
                    s = value == null ? "0.00" : DataFormatUtils.formatMicrometer(value);
                }
                dynRow.add(s);
            }
            calResult.add(dynRow.toArray(new String[0]));
        }
        return calResult;
    }

    /**
     * 处理固定行数据
     */
    private List<String[]> handleFixedRow(String itemName, String cellNuber, Map<String, String> map, List<String> orgIds) {
        // The row is itemName followed by each organization's formatted value for orgId#cellNuber,
        // or "0.00" when absent; it is returned as a one-element list so callers can addAll it
        // like dynamic rows.
        List<String> row = new ArrayList<>(8);
        row.add(itemName);
        for (String orgId : orgIds) {
            String key = orgId + "#" + cellNuber;
            String value = map.get(key);
            String s = value == null ? "0.00" : DataFormatUtils.formatMicrometer(value);
            row.add(s);
        }
        List<String[]> calResult = new ArrayList<>();
        calResult.add(row.toArray(new String[0]));
        return calResult;
    }

    public DataSet genDataset(ReportQueryParam reportQueryParam) {
        // Stays empty when no usable orgs value is present.
        List<Long> orgIds = new ArrayList<>(8);
        Date startDate = null;
        Date endDate = null;
        Long taxationsys = null;
        String accountsettype = null;
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<FilterItemInfo> list = filterInfo.getFilterItems();
        for (FilterItemInfo filterItemInfo : list) {
            if (null == filterItemInfo || null == filterItemInfo.getValue()) {
                continue;
            }
            String name = filterItemInfo.getPropName();
            switch (name) {
                case "taxationsys":
                    // The taxationsys filter value is a DynamicObject, and its id is used.
                    taxationsys = ((DynamicObject) filterItemInfo.getValue()).getLong("id");
                    break;
                case "orgs":
                    Object value = filterItemInfo.getValue();
                    // orgs may arrive as a picked collection, a single picked object, or the List
                    // of ids the form plugin sets; grouping by id drops repeated picks.
                    if (value instanceof DynamicObjectCollection) {
                        Map<Long, List<DynamicObject>> groups = ((DynamicObjectCollection) value).stream().
                                collect(Collectors.groupingBy(s -> s.getLong("id")));
                        orgIds = new ArrayList<>(groups.keySet());
                    } else if (value instanceof DynamicObject) {
                        orgIds = Collections.singletonList(((DynamicObject) filterItemInfo.getValue()).getLong("id"));
                    } else if (value instanceof List) {
                        List<?> orgs = (List<?>) value;
                        // An empty List leaves orgIds empty.
                        if (CollectionUtils.isNotEmpty(orgs)) {
                            //处理组织过滤个性化权限
                            List<Long> taxOrgIdsWithPerm = OrgServiceHelper.getOrgListHasPermissionAll();
                            // Parses the values to Long, keeps only those found in the
                            // permitted-org list and removes duplicates. An empty result shows
                            // no declaration.
                            orgIds = orgs.stream().filter(Objects::nonNull)
                                    .map(m -> Long.parseLong(m.toString()))
                                    .filter(taxOrgIdsWithPerm::contains)
                                    .distinct().collect(Collectors.toList());
                        }
                    }
                    break;
                case "startdate":
                    startDate = DateUtils.trunc((Date) filterItemInfo.getValue());
                    break;
                case "enddate":
                    endDate = DateUtils.trunc((Date) filterItemInfo.getValue());
                    break;
                case "accountsettype":
                    accountsettype = (String) filterItemInfo.getValue();
                    break;
                default:
                    break;
            }
        }

        // Declarations must match the template type, have status B or C, end on endDate and belong
        // to the taxation system.
        QFilter declareMainFilter = new QFilter("templatetype", "=", accountsettype);
        declareMainFilter.and(new QFilter("billstatus", "in", Arrays.asList("B", "C")));
        declareMainFilter.and(new QFilter("skssqz", "=", endDate));
        declareMainFilter.and(new QFilter("taxsystem", "=", taxationsys));
        String format = DateUtils.format(startDate, "yyyy-MM-dd");
        String endFormat = DateUtils.format(endDate, "yyyy-MM-dd");
        // When start and end are the same 12-31 date, the period start must also equal startDate;
        // for any other range, such as a 12-01 start, adjustment-period declarations are excluded.
        if (StringUtils.isNotEmpty(format) && format.endsWith("12-31") && format.equals(endFormat)) {
            declareMainFilter.and(new QFilter("skssqq", "=", startDate));
        } else {
            QFilter isadjustperiodFilter = new QFilter("isadjustperiod", "!=", true);
            declareMainFilter.and(isadjustperiodFilter);
        }

        declareMainFilter.and("org", "in", orgIds);

        DynamicObjectCollection declareMainTsd = QueryServiceHelper.query("tpo_declare_main_tsd", "id,org.id,org.number,isadjustperiod",
                declareMainFilter.toArray(), "org.number asc");
        if (CollectionUtils.isNotEmpty(declareMainTsd)) {
            // These ids drive both queries below: the main rows for organization columns and the
            // detail rows through entryid.
            List<Long> ids = declareMainTsd.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
            QFilter idFilter = new QFilter("id", "in", ids);
            DataSet mainTsdDataSet = QueryServiceHelper.queryDataSet(String.valueOf(System.currentTimeMillis()),
                    "tpo_declare_main_tsd",
                    "id,org.id orgid,org.name orgname,org.number orgnumber", idFilter.toArray(), null);
            List<Long> entryids = declareMainTsd.stream().map(m -> m.getLong("id")).distinct().collect(Collectors.toList());
            QFilter entryidQ = new QFilter("entryid", "in", entryids);
            DataSet mainTsdDetailSet = QueryServiceHelper.queryDataSet(String.valueOf(System.currentTimeMillis()),
                    "tpo_declare_detail_tsd",
                    "entryid,cellnumber,dynrowno,index,valuetype,value", entryidQ.toArray(), "cellnumber asc");
            // The left join keeps main rows that lack detail; their cellnumber and value are null,
            // so they add organization columns but no map values.
            return mainTsdDataSet.leftJoin(mainTsdDetailSet).on("id", "entryid")
                    .select(new String[]{"id", "orgid", "orgname", "orgnumber"}, new String[]{"cellnumber", "dynrowno", "index", "value"}).finish();
        }

        // A null return tells query that no declarations matched.
        return null;
    }


}
