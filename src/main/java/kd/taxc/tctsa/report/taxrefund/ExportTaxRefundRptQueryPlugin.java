/*
 * Builds the rows of an export tax refund comparison report. query reads the orgs and month-range
 * filters and loads the declared main records. handleData turns each distinct org, period and type
 * into one detail row, with amounts for the period and for the same period a year earlier taken
 * from queryWmqy or queryScqy. handleSum then adds a subtotal row after each org's rows and a
 * grand total row at the end. FIELDS, TYPES and the Object[] rows share one column order, so
 * column positions such as index 14 (org id) are used by position throughout.
 */
package kd.taxc.tctsa.report.taxrefund;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tctsa.common.constant.TctsaConstant;
import kd.taxc.tctsa.common.helper.OrgServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ExportTaxRefundRptQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Column names of each result row; the position of each name is the index used when rows are
     * built in handleData and handleSum, e.g. 3 to 8, 10 and 11 for amounts and 14 for the org id.
     */
    private static final String[] FIELDS = new String[]{
            "taxorg",          //纳税组织
            "taxoffice",       //主管税务机关
            "skssqqz",         //所属期
            "bqmdtse",         //本期免抵退税额
            "bqytse",          //本期应退税额
            "bqmdse",          //本期免抵税额
            "sntqmdtse",       //上年同期免抵退税额
            "sntqytse",        //上年同期应退税额
            "sntqmdse",        //上年同期免抵税额
            "ytsebds",         //应退税额变动幅度
            "ckxsemybq",       //出口销售额（美元）本期
            "ckxsemysntq",     //出口销售额（美元）上年同期
            "ckxsemybds",      //出口销售额（美元）变动幅度
            "type",            //申报类型
            "org"              //组织id
    };

    /**
     * Parallel to FIELDS and the same length: taxoffice and org are Long, which is why handleData
     * stores a long tax office id and Long.parseLong(orgId), and the change columns are Strings
     * because getRate returns text such as "25.00%".
     */
    private static final DataType[] TYPES = new DataType[]{
            DataType.StringType,
            DataType.LongType,
            DataType.StringType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.StringType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.StringType,
            DataType.StringType,
            DataType.LongType
    };

    /**
     * Property names of the report filter items that query reacts to; any other filter item is
     * ignored by the switch.
     */
    private static final String ORGS = "orgs";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";

    /**
     * Built once from the two parallel arrays and shared by every query call as the schema of the
     * returned CollectionInput.
     */
    private static final RowMeta ROW_META = RowMetaFactory.createRowMeta(FIELDS, TYPES);

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        // Stays an empty list when no orgs item has a value; queryWmqy and queryScqy then return
        // empty maps, so those amounts come out null.
        List<Long> orgIds = new ArrayList<>(8);
        Date startDate = null;
        Date endDate = null;
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<FilterItemInfo> list = filterInfo.getFilterItems();
        for (FilterItemInfo filterItemInfo : list) {
            // Items without a value are skipped, so startDate or endDate stays null when the user
            // leaves it blank.
            if (null == filterItemInfo || null == filterItemInfo.getValue()) {
                continue;
            }
            String s = filterItemInfo.getPropName();
            switch (s) {
                case ORGS:
                    Object value = filterItemInfo.getValue();
                    if (value instanceof DynamicObjectCollection) {
                        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) value;
                        // Grouping by id drops duplicate org entries, and only the distinct keys
                        // are kept as orgIds.
                        Map<Long, List<DynamicObject>> orgMap = dynamicObjectCollection.stream().collect(Collectors.groupingBy(s1 -> s1.getLong("id")));
                        orgIds = new ArrayList<>(orgMap.keySet());
                    } else if (value instanceof DynamicObject) {
                        // A single selected org becomes a one-element list.
                        orgIds = Collections.singletonList(((DynamicObject) filterItemInfo.getValue()).getLong("id"));
                    } else if (value instanceof List) {
                        List<?> orgs = (List<?>) value;
                        if (CollectionUtils.isNotEmpty(orgs)) {
                            // Elements are parsed to Long, then kept only if they are among the
                            // permitted ids.
                            List<Long> taxOrgIdsWithPerm = OrgServiceHelper.getOrgListHasPermissionAll();
                            // Repeated ids are dropped, and an element whose text is not a number
                            // makes Long.parseLong throw NumberFormatException.
                            orgIds = orgs.stream()
                                    .filter(Objects::nonNull)
                                    .map(m -> Long.parseLong(m.toString()))
                                    .filter(taxOrgIdsWithPerm::contains)
                                    .distinct()
                                    .collect(Collectors.toList());
                        }
                    }
                    break;
                case START_DATE:
                    // A start date in the middle of a month is moved back to the first day of that
                    // month.
                    startDate = DateUtils.getFirstDateOfMonth((Date) filterItemInfo.getValue());
                    break;
                case END_DATE:
                    // The end date is moved to the last day of its month and then through
                    // DateUtils.getDayLast, so a declaration whose period ends on that day still
                    // passes the "<=" check in getFilter.
                    endDate = DateUtils.getDayLast(DateUtils.getLastDateOfMonth2((Date) filterItemInfo.getValue()));
                    break;
            }
        }
        // 查询并处理
        QFilter mainFilter = getFilter(orgIds, startDate, endDate);
        // The sort on org number, then period start, then period end sets the final row order,
        // because handleData and handleSum keep first-seen order through LinkedHashSets.
        DynamicObjectCollection declareMainList = QueryServiceHelper.query("tcetr_declare_main", "id,billno,org.name,org.number,org.id as orgid,skssqq,skssqz,zzsamount,type", new QFilter[]{mainFilter}, "org.number asc,skssqq asc,skssqz asc");
        // Detail rows only, one per distinct org, period and type, with no subtotals yet.
        List<Object[]> resultNuSum = handleData(orgIds, startDate, endDate, declareMainList);
        // 按组织处理，分别插入小计 再按合计
        List<Object[]> resultAfterSum = handleSum(resultNuSum);
        //数据集合数据返回
        CollectionInput inputs = new CollectionInput(ROW_META, resultAfterSum);
        // The DataSet is created under this class's name from the rows already held in memory.
        return Algo.create(this.getClass().getName()).createDataSet(inputs);
    }

    /**
     * 处理合计数据
     *
     * @param resultNuSum 无合计数据
     * @return List<Object [ ]> 带合计数据
     */
    private List<Object[]> handleSum(List<Object[]> resultNuSum) {
        if (CollectionUtils.isEmpty(resultNuSum)) {
            return new ArrayList<>(8);
        }
        // Keeps org ids in the order they first appear, which is the org number order set by the
        // main query's sort.
        LinkedHashSet<Long> orgSet = new LinkedHashSet<>();
        resultNuSum.forEach(m -> orgSet.add(Long.parseLong(String.valueOf(m[14]))));
        List<Object[]> sumList = new ArrayList<>();
        for (Long orgId : orgSet) {
            List<Object[]> collect = resultNuSum.stream().filter(m -> orgId.equals(Long.parseLong(String.valueOf(m[14])))).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(collect)) {
                continue;
            }
            Object[] rowFirst = collect.get(0);
            // The subtotal row takes the org name from the first detail row of that org.
            String orgName = String.valueOf(rowFirst[0]);
            BigDecimal bqmdtse = sum(collect, 3);
            BigDecimal bqytse = sum(collect, 4);
            BigDecimal bqmdse = sum(collect, 5);
            BigDecimal sntqmdtse = sum(collect, 6);
            BigDecimal sntqytse = sum(collect, 7);
            BigDecimal sntqmdse = sum(collect, 8);
            BigDecimal ckxsemybq = sum(collect, 10);
            BigDecimal ckxsemysntq = sum(collect, 11);
            // Change rates are worked out from the summed amounts, not averaged from row rates:
            // rows with 100 and 50 this period and 120 last year give 150 against 120, which is
            // "25.00%".
            String ytsebds = getRate(bqytse, sntqytse);
            String ckxsemybds = getRate(ckxsemybq, ckxsemysntq);
            // Tax office, period and type are null on a subtotal row, while the org id is kept so
            // the loop below can place the row after that org's detail rows.
            sumList.add(new Object[]{
                    orgName,
                    null,
                    null,
                    bqmdtse,
                    bqytse,
                    bqmdse,
                    sntqmdtse,
                    sntqytse,
                    sntqmdse,
                    ytsebds,
                    ckxsemybq,
                    ckxsemysntq,
                    ckxsemybds,
                    null,
                    orgId
            });
        }
        // The grand total sums only the detail rows in resultNuSum; subtotals live in sumList, so
        // nothing is counted twice.
        BigDecimal bqmdtse = sum(resultNuSum, 3);
        BigDecimal bqytse = sum(resultNuSum, 4);
        BigDecimal bqmdse = sum(resultNuSum, 5);
        BigDecimal sntqmdtse = sum(resultNuSum, 6);
        BigDecimal sntqytse = sum(resultNuSum, 7);
        BigDecimal sntqmdse = sum(resultNuSum, 8);
        BigDecimal ckxsemybq = sum(resultNuSum, 10);
        BigDecimal ckxsemysntq = sum(resultNuSum, 11);
        String ytsebds = getRate(bqytse, sntqytse);
        String ckxsemybds = getRate(ckxsemybq, ckxsemysntq);
        // The label is loaded through ResManager under the given resource key; the org id column
        // is null so this row matches no org filter below.
        Object[] total = new Object[]{
                ResManager.loadKDString("合计", "ExportTaxRefundRptQueryPlugin_0", "taxc-tctsa-report"),
                null,
                null,
                bqmdtse,
                bqytse,
                bqmdse,
                sntqmdtse,
                sntqytse,
                sntqmdse,
                ytsebds,
                ckxsemybq,
                ckxsemysntq,
                ckxsemybds,
                null,
                null
        };
        List<Object[]> resultList = new ArrayList<>(8);
        // Rebuilds the list as: each org's detail rows in their original order, then that org's
        // subtotal.
        for (Long orgId : orgSet) {
            List<Object[]> collect = resultNuSum.stream().filter(m -> orgId.equals(Long.parseLong(String.valueOf(m[14])))).collect(Collectors.toList());
            resultList.addAll(collect);
            resultList.addAll(sumList.stream().filter(m -> orgId.equals(Long.parseLong(String.valueOf(m[14])))).collect(Collectors.toList()));
        }
        // The grand total is appended once, as the last row.
        resultList.add(total);
        return resultList;
    }

    /**
     * 处理百分比
     *
     * @param numNow       本期
     * @param numLastYear 上年度
     * @return String 结果
     */
    private String getRate(BigDecimal numNow, BigDecimal numLastYear) {
        // Returns null instead of dividing when either value is missing or last year's value is
        // zero, so those cells show empty.
        if (numNow == null || numLastYear == null || (numLastYear.compareTo(BigDecimal.ZERO) == 0)) {
            return null;
        }
        BigDecimal subtract = numNow.subtract(numLastYear);
        return subtract.divide(numLastYear, 8, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP) + "%";
    }

    /**
     * 求和
     *
     * @param collect 集合
     * @param index   索引
     * @return BigDecimal 和
     */
    private BigDecimal sum(List<Object[]> collect, Integer index) {
        BigDecimal result = BigDecimal.ZERO;
        for (Object[] objects : collect) {
            BigDecimal object = (BigDecimal) objects[index];
            if (object == null) {
                continue;
            }
            result = result.add(object);
        }
        return result;
    }

    /**
     * 构建申报主表filter
     *
     * @param orgIds   组织ids
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return QFilter 过滤条件
     */
    private QFilter getFilter(List<Long> orgIds, Date startDate, Date endDate) {
        QFilter mainFilter = new QFilter("org", "in", orgIds);
        mainFilter.and("skssqq", ">=", startDate);
        mainFilter.and("skssqz", "<=", endDate);
        mainFilter.and("billstatus", "=", "C");
        mainFilter.and("declarestatus", "=", "declared");
        return mainFilter;
    }

    /**
     * 处理数据
     *
     * @param orgIds             组织
     * @param startDate          开始时间
     * @param endDate            结束时间
     * @param declareMainList    申报数据
     * @return  处理结果
     */
    private List<Object[]> handleData(List<Long> orgIds, Date startDate, Date endDate, DynamicObjectCollection declareMainList) {
        List<Object[]> resultNuSum = new ArrayList<>(12);
        if (CollectionUtils.isEmpty(declareMainList)) {
            return new ArrayList<>();
        }
        // Maps each tax org id, as a String, to its tax office id; Collectors.toMap throws
        // IllegalStateException if two main data records share the same tax org id.
        TaxResult<List<DynamicObject>> mainByOrgResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(orgIds);
        Map<String, Long> taxOfficeMap = new HashMap<>(8);
        if (mainByOrgResult.isSuccess() && EmptyCheckUtils.isNotEmpty(mainByOrgResult.getData())) {
            taxOfficeMap = mainByOrgResult.getData().stream().collect(Collectors.toMap(k -> k.getString("taxorg.id"), v -> v.getLong("taxoffice.id")));
        }
        //外贸查询
        Map<String, Map<String, Object>> wmqyMap = queryWmqy(orgIds, startDate, endDate);
        //外贸查询 上一年度
        Map<String, Map<String, Object>> wmqyMapLastYear = queryWmqy(orgIds, DateUtils.addYear(startDate, -1), DateUtils.addYear(endDate, -1));
        //生产企业查询
        Map<String, Map<String, Object>> scqyMap = queryScqy(orgIds, startDate, endDate);
        //生产企业查询 上一年度
        Map<String, Map<String, Object>> scqyMapLastYear = queryScqy(orgIds, DateUtils.addYear(startDate, -1), DateUtils.addYear(endDate, -1));
        //整列表数据
        //"组织id#组织#所属期起#所属期止#申报类型"
        LinkedHashSet<String> linkedHashSet = new LinkedHashSet<>();
        // Several declarations with the same org, period and type collapse into one row here;
        // their amounts were already added together by queryWmqy or queryScqy.
        declareMainList.forEach(declareMain -> {
            String key = declareMain.getString("orgid")
                    .concat("#")
                    .concat(declareMain.getString("org.name"))
                    .concat("#")
                    .concat(DateUtils.format(declareMain.getDate("skssqq")))
                    .concat("#")
                    .concat(DateUtils.format(declareMain.getDate("skssqz")))
                    .concat("#")
                    .concat(declareMain.getString("type"));
            linkedHashSet.add(key);
        });
        for (String itemKey : linkedHashSet) {
            // The composite key is split on "#" back into org id, org name, period start, period
            // end and type.
            String[] split = itemKey.split("#");
            String orgId = split[0];
            String orgName = split[1];
            Date skssqq = DateUtils.stringToDate2(split[2]);
            Date skssqz = DateUtils.stringToDate2(split[3]);
            String type = split[4];
            // Uses the same "orgid#start#end" layout as getKey, so lookups hit the maps built by
            // queryWmqy and queryScqy.
            String key = orgId.concat("#").concat(split[2]).concat("#").concat(split[3]);
            // The last-year key moves both period bounds back one year, e.g. a March period maps
            // to March of the year before, matching the keys of the maps queried with the shifted
            // range.
            String keyLastYear = orgId.concat("#")
                    .concat(DateUtils.format(DateUtils.addYear(skssqq, -1)))
                    .concat("#")
                    .concat(DateUtils.format(DateUtils.addYear(skssqz, -1)));
            // An org with no tax main data gets tax office 0.
            long taxOffice = taxOfficeMap.get(orgId) == null ? 0 : taxOfficeMap.get(orgId);
            String timeStr = DateUtils.format(skssqq, TctsaConstant.FORMAT) + "~" + DateUtils.format(skssqz, TctsaConstant.FORMAT);
            //本期
            BigDecimal bqmdtse = null, bqytse, bqmdse = null;
            BigDecimal sntqmdtse = null, sntqytse, sntqmdse = null;
            BigDecimal ckxsemybq, ckxsemysntq;
            //外贸
            if ("drawback".equals(type)) {
                // A missing key gives an empty map, so the amounts become null and getRate returns
                // null for that row.
                Map<String, Object> wmqyData = wmqyMap.getOrDefault(key, new HashMap<>(8));
                Map<String, Object> wmqyListYearData = wmqyMapLastYear.getOrDefault(keyLastYear, new HashMap<>(8));
                bqytse = (BigDecimal) wmqyData.get("zzsamount");
                sntqytse = (BigDecimal) wmqyListYearData.get("zzsamount");
                ckxsemybq = (BigDecimal) wmqyData.get("fobusd");
                ckxsemysntq = (BigDecimal) wmqyListYearData.get("fobusd");
            } else {
                //非外贸
                Map<String, Object> scqyData = scqyMap.getOrDefault(key, new HashMap<>(8));
                Map<String, Object> scqyDataLastYear = scqyMapLastYear.getOrDefault(keyLastYear, new HashMap<>(8));
                bqmdtse = (BigDecimal) scqyData.get("mdtse");
                bqytse = (BigDecimal) scqyData.get("ytse");
                bqmdse = (BigDecimal) scqyData.get("mdse");
                ckxsemybq = (BigDecimal) scqyData.get("ckxsemy");
                sntqmdtse = (BigDecimal) scqyDataLastYear.get("mdtse");
                sntqytse = (BigDecimal) scqyDataLastYear.get("ytse");
                sntqmdse = (BigDecimal) scqyDataLastYear.get("mdse");
                ckxsemysntq = (BigDecimal) scqyDataLastYear.get("ckxsemy");
            }
            String ytsebds = getRate(bqytse, sntqytse);
            String ckxsemybds = getRate(ckxsemybq, ckxsemysntq);
            resultNuSum.add(new Object[]{
                    orgName,                //纳税组织
                    taxOffice,              //主管税务机关
                    timeStr,                //所属期
                    bqmdtse,                //本期免抵退税额
                    bqytse,                 //本期应退税额
                    bqmdse,                 //本期免抵税额
                    sntqmdtse,              //上年同期免抵退税额
                    sntqytse,               //上年同期应退税额
                    sntqmdse,               //上年同期免抵税额
                    ytsebds,                //应退税额变动幅度
                    ckxsemybq,              //出口销售额（美元）本期
                    ckxsemysntq,            //出口销售额（美元）上年同期
                    ckxsemybds,             //出口销售额（美元）变动幅度
                    type,                   //申报类型
                    Long.parseLong(orgId)   //组织id
            });
        }
        return resultNuSum;
    }

    /**
     * 外贸企业查询
     *
     * @param orgIds    组织ids
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return Map<String, Map < String, Object>> key:组织+申报时间; value: map:数据
     */
    private Map<String, Map<String, Object>> queryWmqy(List<Long> orgIds, Date startDate, Date endDate) {
        // With no orgs or either date missing, no query runs; this covers a blank date filter in
        // query.
        if (CollectionUtils.isEmpty(orgIds) || startDate == null || endDate == null) {
            return new HashMap<>(8);
        }
        //构建申报主表过滤条件
        QFilter mainFilter = getFilter(orgIds, startDate, endDate);
        // 类型
        mainFilter.and("type", "=", "drawback");
        DynamicObjectCollection declareMainList = QueryServiceHelper.query("tcetr_declare_main", "id,billno,org.name,org.number,org.id as orgid,skssqq,skssqz,zzsamount,type", new QFilter[]{mainFilter});
        if (CollectionUtils.isEmpty(declareMainList)) {
            return new HashMap<>(8);
        }
        // 去重申报id
        List<String> sbbIds = declareMainList.stream().map(m -> m.getString("id")).distinct().collect(Collectors.toList());
        DynamicObjectCollection detailList = QueryServiceHelper.query("tcetr_drawback_out_detail", "id,sbbid,fobusd", new QFilter("sbbid", "in", sbbIds).toArray());
        // 取申报id分组 再求和
        Map<String, BigDecimal> fobusdMap = detailList.stream().collect(Collectors.groupingBy(m -> m.getString("sbbid")))
                .entrySet().stream()
                .collect(
                        Collectors.toMap(
                                Map.Entry::getKey,
                                v -> v.getValue().stream()
                                        .map(m -> m.getBigDecimal("fobusd"))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add)
                        )
                );
        Map<String, Map<String, Object>> result = new HashMap<>(8);
        for (DynamicObject declareMain : declareMainList) {
            String key = getKey(declareMain);
            // A second declaration for the same org and period adds to the stored totals; a
            // missing zzsamount counts as zero here.
            if (result.containsKey(key)) {
                BigDecimal fobusd = fobusdMap.getOrDefault(declareMain.getString("id"), BigDecimal.ZERO);
                BigDecimal zzsamount = declareMain.getBigDecimal("zzsamount") == null ? BigDecimal.ZERO : declareMain.getBigDecimal("zzsamount");
                BigDecimal newFobusd = fobusd.add((BigDecimal) result.get(key).getOrDefault("fobusd", BigDecimal.ZERO));
                BigDecimal newzzsamount = zzsamount.add((BigDecimal) result.get(key).getOrDefault("zzsamount", BigDecimal.ZERO));
                result.get(key).put("fobusd", newFobusd);
                result.get(key).put("zzsamount", newzzsamount);
            } else {
                // The first declaration for a key stores its own zzsamount as read, and a
                // declaration with no detail lines gets fobusd ZERO.
                Map<String, Object> map = new HashMap<>(8);
                map.put("zzsamount", declareMain.getBigDecimal("zzsamount"));
                map.put("fobusd", fobusdMap.getOrDefault(declareMain.getString("id"), BigDecimal.ZERO));
                result.put(key, map);
            }
        }
        return result;
    }

    /**
     * 取key
     *
     * @param declareMain 数据
     * @return String 自定义key
     */
    private String getKey(DynamicObject declareMain) {
        return declareMain.getString("orgid")
                .concat("#")
                .concat(DateUtils.format(declareMain.getDate("skssqq")))
                .concat("#")
                .concat(DateUtils.format(declareMain.getDate("skssqz")));
    }

    /**
     * 生产企业查询
     *
     * @param orgIds    组织ids
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return Map<String, Map < String, Object>> key:组织+申报时间;value: 对应map数据
     */
    private Map<String, Map<String, Object>> queryScqy(List<Long> orgIds, Date startDate, Date endDate) {
        // With no orgs or either date missing, an empty map is returned and no query runs.
        if (CollectionUtils.isEmpty(orgIds) || startDate == null || endDate == null) {
            return new HashMap<>(8);
        }
        //构建申报主表过滤条件
        QFilter mainFilter = getFilter(orgIds, startDate, endDate);
        // 类型
        mainFilter.and("type", "=", "etrscsum");
        DynamicObjectCollection declareMainList = QueryServiceHelper.query("tcetr_declare_main", "id,billno,org.name,org.number,org.id as orgid,skssqq,skssqz,type", new QFilter[]{mainFilter});
        if (CollectionUtils.isEmpty(declareMainList)) {
            return new HashMap<>(8);
        }
        //取申报数据中的ids。去重用
        List<String> sbbIds = declareMainList.stream().map(m -> m.getString("id")).distinct().collect(Collectors.toList());
        // Only detail lines whose ewblxh is one of the four read below are loaded.
        QFilter detailFliter = new QFilter("sbbid", "in", sbbIds).and("ewblxh", "in", Arrays.asList("1", "15", "18", "19"));
        DynamicObjectCollection detailList = QueryServiceHelper.query("tcetr_etrsc_out_sum", "id,sbbid,ewblxh,current", detailFliter.toArray());
        Map<String, Map<String, Object>> result = new HashMap<>(8);
        for (DynamicObject declareMain : declareMainList) {
            String key = getKey(declareMain);
            // Each declaration starts from zero, so a line missing from its detail leaves that
            // amount at ZERO, not null.
            BigDecimal mdtse = BigDecimal.ZERO, ytse = BigDecimal.ZERO, mdse = BigDecimal.ZERO, ckxsemy = BigDecimal.ZERO;
            // Both branches scan detailList for this declaration's lines; the existing-key branch
            // adds the values to the stored ones, and the other branch stores them as they are.
            if (result.containsKey(key)) {
                List<DynamicObject> objects = detailList.stream()
                        .filter(m -> declareMain.getString("id").equals(m.getString("sbbid")))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(objects)) {
                    // If a declaration has more than one line with the same ewblxh, the last one
                    // read replaces the earlier ones rather than being added.
                    for (DynamicObject dyo : objects) {
                        if ("15".equals(dyo.getString("ewblxh"))) {
                            mdtse = dyo.getBigDecimal("current");
                        } else if ("18".equals(dyo.getString("ewblxh"))) {
                            ytse = dyo.getBigDecimal("current");
                        } else if ("19".equals(dyo.getString("ewblxh"))) {
                            mdse = dyo.getBigDecimal("current");
                        } else if ("1".equals(dyo.getString("ewblxh"))) {
                            ckxsemy = dyo.getBigDecimal("current");
                        }
                    }
                }
                BigDecimal newmdtse = mdtse.add((BigDecimal) result.get(key).getOrDefault("mdtse", BigDecimal.ZERO));
                BigDecimal newytse = ytse.add((BigDecimal) result.get(key).getOrDefault("ytse", BigDecimal.ZERO));
                BigDecimal newmdse = mdse.add((BigDecimal) result.get(key).getOrDefault("mdse", BigDecimal.ZERO));
                BigDecimal newckxsemy = ckxsemy.add((BigDecimal) result.get(key).getOrDefault("ckxsemy", BigDecimal.ZERO));
                result.get(key).put("mdtse", newmdtse);
                result.get(key).put("ytse", newytse);
                result.get(key).put("mdse", newmdse);
                result.get(key).put("ckxsemy", newckxsemy);
            } else {
                // First declaration for this org and period: its four values are stored directly
                // as a new entry.
                Map<String, Object> map = new HashMap<>(8);
                List<DynamicObject> objects = detailList.stream()
                        .filter(m -> declareMain.getString("id").equals(m.getString("sbbid")))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(objects)) {
                    for (DynamicObject dyo : objects) {
                        if ("15".equals(dyo.getString("ewblxh"))) {
                            mdtse = dyo.getBigDecimal("current");
                        } else if ("18".equals(dyo.getString("ewblxh"))) {
                            ytse = dyo.getBigDecimal("current");
                        } else if ("19".equals(dyo.getString("ewblxh"))) {
                            mdse = dyo.getBigDecimal("current");
                        } else if ("1".equals(dyo.getString("ewblxh"))) {
                            ckxsemy = dyo.getBigDecimal("current");
                        }
                    }
                }
                map.put("mdtse", mdtse);
                map.put("ytse", ytse);
                map.put("mdse", mdse);
                map.put("ckxsemy", ckxsemy);
                result.put(key, map);
            }
        }
        return result;
    }
}
