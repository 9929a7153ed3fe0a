/*
 * Builds a tax and fee statistics report. query reads the filter panel and turns its items into
 * query filters. It then fetches statistic records for the selected organizations, and the same
 * window one year earlier when asked, and pivots them into one row per organization and tax
 * authority plus a total row. initData must run before the filters are built, because the period
 * type it stores decides which date fields the filters and amounts use. getDataResult reads the
 * org filter to load tax-main records before getStatisticTaxTableData replaces that filter in the
 * shared list. The three fields hold per-query state that initData fills and the later steps read.
 */
package kd.taxc.tctsa.report.taxanalysis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tctsa.business.taxmain.TctsaTaxMainBusiness;
import kd.taxc.tctsa.business.taxmain.TctsaTaxOrgBusiness;
import kd.taxc.tctsa.business.tjsjb.TjsjbBusiness;
import kd.taxc.tctsa.common.entity.RowMetaMsgInfo;
import kd.taxc.tctsa.common.enums.FilterItemEnum;
import kd.taxc.tctsa.common.enums.TaxTypeReportIdEnum;
import kd.taxc.tctsa.common.enums.TaxanalysisColEnum;
import kd.taxc.tctsa.common.helper.OrgTreeReportDataHelper;
import kd.taxc.tctsa.common.util.BigDecimalUtil;
import kd.taxc.tctsa.common.util.BizCommomUtil;
import kd.taxc.tctsa.common.util.EmptyCheckUtils;

import org.apache.commons.lang3.StringUtils;

public class TaxAndFeeStatisticsRptQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Period type from the filter, with commas removed. The value "2" moves the date filters to
     * skssqq/skssqz and takes amounts from bqybtse; any other value uses entryentity.djtjkdate and
     * sjsj.
     */
    private String periodType;
    /**
     * When true, prior-year data is queried and each tax type also gets a prior-year amount and a
     * growth rate. It is false when the isshow item is absent.
     */
    private Boolean isShowLastYear;
    /**
     * Tax type ids picked in the filter. setDataSetRowValue fills only the columns of types in
     * this list, so an empty list leaves every amount cell blank and every detail subtotal at
     * 0.00.
     */
    private List<Long> taxTypeIds;

    /**
     * Returns a DataSet with the full column layout but no rows when the first orgs item holds no
     * organizations. Otherwise it builds the report rows and passes them to the org-tree helper.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) {
        //获取核算组织树过滤
        reportQueryParam = OrgTreeReportDataHelper.queryOrgTree(reportQueryParam);

        List<FilterItemInfo> itemInfos = reportQueryParam.getFilter().getFilterItems();
        List<FilterItemInfo> orgs = itemInfos.stream().filter(item -> item.getPropName().equals("orgs")).collect(Collectors.toList());
        List<RowMetaMsgInfo> rowMetaMsgInfoList = getRowMetaMsgInfoList();

        // The orgs value is cast to a List; when nothing is selected, no statistics are queried at
        // all.
        if (CollectionUtils.isEmpty((List) orgs.get(0).getValue())) {
            Collection<Object[]> coll = new ArrayList<>();
            RowMeta rowMeta = BizCommomUtil.createRowMeta(rowMetaMsgInfoList);
            CollectionInput inputs = new CollectionInput(rowMeta, coll);
            return Algo.create(this.getClass().getName()).createDataSet(inputs);
        }

        //报表当前过滤条件
        final FilterInfo filterInfo = reportQueryParam.getFilter();
        // Must come before filterInfoTransToQFilter, since the date filter fields depend on the
        // periodType set here.
        initData(filterInfo);
        final List<QFilter> filters = filterInfoTransToQFilter(filterInfo);
        //是否显示空列
        setReportEmptyColumnHide(reportQueryParam);
        // This call changes the filters list in place by replacing its org filter.
        DataSet dataset = getDataResult(rowMetaMsgInfoList, filters);

        List<FilterItemInfo> showtype = itemInfos.stream().filter(item -> item.getPropName().equals("showtype")).collect(Collectors.toList());
        Map<String, Object> colorTotal = new HashMap<>();
        // "1" is the same flag initDataSetRowData writes into the second-to-last column of the
        // total row.
        colorTotal.put("issumline", "1");
        List<FilterItemInfo> showFlagList = itemInfos.stream().filter(item -> item.getPropName().equals("showFlag")).collect(Collectors.toList());
        // showFlag stays false when the filter has no showFlag item; showtype, by contrast, is
        // read from its first item unconditionally.
        Boolean showFlag = false;
        if (!CollectionUtils.isEmpty(showFlagList)) {
            showFlag = (Boolean) showFlagList.get(0).getValue();
        }
        // Column names come as a bq_/sntq_ pair per tax and end with subtotalcol. The helper gets
        // them with the selected org ids, the show type and the built DataSet.
        return OrgTreeReportDataHelper
                .getOrgDateSet(showFlag,colorTotal, Arrays.asList("bq_zzs,sntq_zzs,bq_xfs,sntq_xfs,bq_qysds,sntq_qysds,bq_grsds,sntq_grsds,bq_zys,sntq_zys,bq_cswhjsf,sntq_cswhjsf,bq_fcs,sntq_fcs,bq_yhs,sntq_yhs,bq_cztdsys,sntq_cztdsys,bq_tdzzs,sntq_tdzzs,bq_ccsys,sntq_ccsys,bq_cpds,sntq_cpds,bq_clgzs,sntq_clgzs,bq_gs,sntq_gs,bq_gdzys,sntq_gdzys,bq_qs,sntq_qs,bq_yys,sntq_yys,bq_hbs,sntq_hbs,bq_jyffj,sntq_jyffj,bq_dfjyxffj,sntq_dfjyxffj,bq_fjsf,sntq_fjsf,bq_szys,sntq_szys,bq_gfjf,sntq_gfjf,bq_dfsljsjj,sntq_dfsljsjj,bq_zcljclf,sntq_zcljclf,bq_whsyjsf,sntq_whsyjsf,bq_gfcbj,sntq_gfcbj,bq_twfhf,sntq_twfhf,subtotalcol".split(",")), (List) orgs.get(0).getValue(), showtype.get(0).getValue().toString(), this.getClass().getName(), dataset);

    }


    /**
     * 参数初始化
     *
     * @param filterInfo 报表过滤条件
     */
    public void initData(FilterInfo filterInfo) {
        // Each lookup matches the property name case-insensitively and uses only the first match.
        FilterItemInfo periodTypeFilterItem = filterInfo.getFilterItems().stream().filter(p -> "periodtype".equalsIgnoreCase(p.getPropName())).findFirst().orElse(null);
        if (periodTypeFilterItem == null) {
            this.periodType = "";
        } else {
            // Commas are stripped, so a value such as ",2," becomes "2".
            this.periodType = periodTypeFilterItem.getValue().toString().replaceAll(",", "").trim();
        }
        FilterItemInfo isShowFilterItem = filterInfo.getFilterItems().stream().filter(p -> "isshow".equalsIgnoreCase(p.getPropName())).findFirst().orElse(null);
        if (isShowFilterItem == null) {
            this.isShowLastYear = false;
        } else {
            this.isShowLastYear = (Boolean) isShowFilterItem.getValue();
        }
        FilterItemInfo taxTypeFilterItem = filterInfo.getFilterItems().stream().filter(p -> "taxtype".equalsIgnoreCase(p.getPropName())).findFirst().orElse(null);
        if (taxTypeFilterItem == null) {
            this.taxTypeIds = new ArrayList<>(0);
        } else if (taxTypeFilterItem.getValue() instanceof DynamicObjectCollection) {
            // A base-data collection yields the id of each selected record. A plain List is used
            // as it is and is cast to Long ids.
            this.taxTypeIds = ((DynamicObjectCollection) taxTypeFilterItem.getValue())
                    .stream().map(p -> p.getLong("id")).collect(Collectors.toList());
        } else if (taxTypeFilterItem.getValue() instanceof List<?>) {
            this.taxTypeIds = ((List<Long>) taxTypeFilterItem.getValue());
        } else {
            // Any other value type means no tax type is selected.
            this.taxTypeIds = new ArrayList<>(0);
        }

    }

    /**
     * 根据添加列信息枚举对象 生成 列Rowmeta
     *
     * @return 按排序号排列的列信息
     */
    public List<RowMetaMsgInfo> getRowMetaMsgInfoList() {
        // Each TaxanalysisColEnum constant adds one column, ordered by its sort value; the list
        // size sets the length of every row array.
        return Arrays.stream(TaxanalysisColEnum.values()).map(TaxanalysisColEnum::getRowMetaMsgInfo).
                sorted(Comparator.comparing(RowMetaMsgInfo::getSort)).collect(Collectors.toList());
    }

    /**
     * 将报表页面的过滤条件转化为过滤filter，供后续查询调用
     *
     * @param filterInfo 报表前台页面过滤条件
     * @return 过滤条件
     */
    public List<QFilter> filterInfoTransToQFilter(FilterInfo filterInfo) {
        // Only the item names in the switch become filters and all others are ignored. The orgs
        // and ids items are mapped onto the org and id fields.
        final List<QFilter> filters = new ArrayList<>(5);
        for (final FilterItemInfo filterItem : filterInfo.getFilterItems()) {
            switch (filterItem.getPropName()) {
                case "orgs":
                    filters.add(FilterItemEnum.collectionValueToQFilter(filterItem, "org"));
                    break;
                case "taxtype":
                    filters.add(FilterItemEnum.collectionValueToQFilter(filterItem, filterItem.getPropName()));
                    break;
                case "ids":
                    filters.add(FilterItemEnum.collectionValueToQFilter(filterItem, "id"));
                    break;
                // The start date becomes a >= filter on the period-start field and the end date a
                // <= filter on the period-end field. getPreYearData later recognises date filters
                // by this field/operator pairing.
                case "startdate":
                    String dateQFilterProperty = getDateQFilterProperty(">=");
                    filters.add(FilterItemEnum.startDateValueToQFilter(filterItem, ">=", dateQFilterProperty));
                    break;
                case "enddate":
                    String dateQFilterProperty2 = getDateQFilterProperty("<=");
                    filters.add(FilterItemEnum.endDateValueToQFilter(filterItem, "<=", dateQFilterProperty2));
                    break;
                case "levytype":
                    final String value = (String) filterItem.getValue();
                    if (StringUtils.isNotEmpty(value)) {
                        // Empty parts are dropped, so ",1,2," yields the list [1, 2].
                        final List<String> collect = Arrays.stream(value.split(",")).filter(v -> StringUtils.isNotEmpty(v)).collect(Collectors.toList());
                        filters.add(new QFilter("levytype", "in", collect));
                    }
                    break;
                default:
                    break;
            }
        }
        return filters;
    }

    /**
     * Only organizations with tax-main records take part: their ids become the org filter for the
     * statistics query. A statistics row whose org has no tax-main record is dropped in
     * getMapListData. When the current-period query returns nothing, the DataSet has no rows, not
     * even the total.
     */
    public DataSet getDataResult(List<RowMetaMsgInfo> rowMetaMsgInfoList, List<QFilter> filters) {
        //组织下 税金信息纳税主体实体
        DynamicObjectCollection taxMainCollection = this.getTaxMainCollection(filters);
        // Grouped by the numeric org id; the key set becomes the narrowed org list.
        Map<Long, List<DynamicObject>> orgIdTaxMainMap = taxMainCollection.stream().collect(Collectors.groupingBy(p -> p.getLong("orgid")));
        //添加KEY ORGID
        List<Long> orgIds = orgIdTaxMainMap.keySet().stream().collect(Collectors.toList());
        //税费统计表数据
        List<DynamicObject> curYearDataCollection = this.getStatisticTaxTableData(filters, orgIds);
        if (CollectionUtils.isEmpty(curYearDataCollection)) {
            return getDataSet(rowMetaMsgInfoList, new ArrayList<>(0));
        }
        // Runs after the current-year query, so it copies filters that already carry the narrowed
        // org list. When prior year is hidden, the null becomes an empty list in getMapListData.
        List<DynamicObject> preYearDataCollection = this.isShowLastYear ? getPreYearData(filters, orgIds) : null;
        List<Map<String, Object>> curYearDataMapList = getMapListData(curYearDataCollection, orgIdTaxMainMap);
        List<Map<String, Object>> preYearDataMapList = getMapListData(preYearDataCollection, orgIdTaxMainMap);
        //返回报表数据 行数据
        List<Object[]> dataSetRows = new ArrayList<>(16);
        Object[] dataSetTotalRow = initDataSetRowData(null, null, null, null, null, true, rowMetaMsgInfoList.size());
        //报表数据根据组织分组
        Map<Object, List<Map<String, Object>>> curYearOrgKeyMapData = curYearDataMapList.stream().collect(Collectors.groupingBy(k -> k.get("orgidnew")));
        // Both groupings use orgidnew, the numeric org id.
        Map<Object, List<Map<String, Object>>> preYearOrgKeyMapData = preYearDataMapList.stream().collect(Collectors.groupingBy(k -> k.get("orgidnew")));
        //组织纳税人身份
        Map<String, String> taxOrgTaxpayerChina = TctsaTaxOrgBusiness.getTaxOrgTaxpayerChina(orgIds);
        // One row per organization and non-blank authority name; records with a blank authority
        // appear in no row and add nothing to the total. Taxpayer identity is looked up with the
        // key orgId + "_1", for example 1001_1. The org name comes from the first record's orgid
        // entry, which holds the organization name.
        for (Map.Entry<Object, List<Map<String, Object>>> curYearOrgKeyEntryData : curYearOrgKeyMapData.entrySet()) {
            Map<Object, List<Map<String, Object>>> curYearAuthorityKeyMapData = curYearOrgKeyEntryData.getValue().stream().filter(p -> EmptyCheckUtils.isNotEmpty(p.get("authority"))).collect(Collectors.groupingBy(p -> p.get("authority")));
            Map<Object, List<Map<String, Object>>> preYearAuthorityKeyMapData = preYearOrgKeyMapData.getOrDefault(curYearOrgKeyEntryData.getKey(), new ArrayList<>(0)).stream().filter(p -> EmptyCheckUtils.isNotEmpty(p.get("authority"))).collect(Collectors.groupingBy(p -> p.get("authority")));
            for (Map.Entry<Object, List<Map<String, Object>>> curYearAuthorityKeyEntryData : curYearAuthorityKeyMapData.entrySet()) {
                //获取行数据
                Object[] dataSetRow = initDataSetRowData(taxOrgTaxpayerChina.get(curYearOrgKeyEntryData.getKey() + "_1"), (Long) curYearOrgKeyEntryData.getKey(), curYearOrgKeyEntryData.getValue().get(0).get("orgid").toString(), curYearAuthorityKeyEntryData.getKey().toString(), curYearAuthorityKeyEntryData.getValue(), false, rowMetaMsgInfoList.size());
                // An authority absent from the prior year yields an empty list, so its prior
                // amounts become 0.00.
                List<Map<String, Object>> preYearAuthorityKeyEntryDataValue = preYearAuthorityKeyMapData.getOrDefault(curYearAuthorityKeyEntryData.getKey(), new ArrayList<>(0));
                //设置行数据
                setDataSetRowValue(curYearAuthorityKeyEntryData.getValue(), preYearAuthorityKeyEntryDataValue, dataSetRow, dataSetTotalRow, rowMetaMsgInfoList.size());
                dataSetRows.add(dataSetRow);
            }
        }
        // The total row is appended last, after all detail rows.
        dataSetRows.add(dataSetTotalRow);
        //设置报表数据
        return getDataSet(rowMetaMsgInfoList, dataSetRows);
    }

    /**
     * Reads the org ids from the org filter made from the orgs item, so it must run before
     * getStatisticTaxTableData removes that filter. With no org filter the id list is empty.
     */
    public DynamicObjectCollection getTaxMainCollection(List<QFilter> filters) {
        List<Long> orgIds = filters.stream().filter(p -> "org".equalsIgnoreCase(p.getProperty())).map(p -> (List<Long>) p.getValue()).findFirst().orElseGet(() -> new ArrayList<>(0));
        return TctsaTaxMainBusiness.getTaxMainCollection(orgIds, new ArrayList<>(0));
    }

    /**
     * Changes the given list in place: it removes any org filter and adds one limited to orgIds,
     * and the caller's list keeps that change.
     */
    public List<DynamicObject> getStatisticTaxTableData(List<QFilter> filters, List<Long> orgIds) {
        filters.removeIf(p -> p.getProperty().equalsIgnoreCase("org"));
        filters.add(new QFilter("org", "in", orgIds));
        return TjsjbBusiness.getTaxesAndFeesStatistics(filters);
    }

    /**
     * Builds a new filter list in which each date filter is moved back one year; the other filter
     * objects are reused as they are.
     */
    private List<DynamicObject> getPreYearData(List<QFilter> filters, List<Long> orgIds) {
        final List<QFilter> preYearQFilters = new ArrayList<>(filters.size());
        for (QFilter filter : filters) {
            // For period type "2", the >= filter sits on skssqq and the <= filter on skssqz;
            // otherwise both sit on entryentity.djtjkdate. Filters on other fields, such as org
            // with in, never match and are copied unchanged.
            String dateQFilterProperty = getDateQFilterProperty(filter.getCP());
            if (filter.getProperty().equalsIgnoreCase(dateQFilterProperty)) {
                // The filter value is cast to Date and shifted by minus one year, keeping the
                // field and operator.
                preYearQFilters.add(new QFilter(dateQFilterProperty, filter.getCP(), DateUtils.addYear((Date) filter.getValue(), -1)));
            } else {
                preYearQFilters.add(filter);
            }
        }
        return getStatisticTaxTableData(preYearQFilters, orgIds);
    }

    /**
     * 根据组织id 获取数据
     * 返回行数据动态数据 Map形式
     *
     * @param collectionData 统计数据
     * @param orgIdTaxMainMap key orgid,value 税金信息纳税主体
     * @return 行数据
     */
    private List<Map<String, Object>> getMapListData(List<DynamicObject> collectionData, Map<Long, List<DynamicObject>> orgIdTaxMainMap) {
        // Null or empty input, such as the hidden prior year, gives an empty list.
        if (collectionData == null || collectionData.size() == 0) {
            return new ArrayList<>(0);
        } else {
            List<Map<String, Object>> result = new ArrayList<>(collectionData.size());
            for (DynamicObject rowObject : collectionData) {
                Map<String, Object> rowMap = new HashMap<>(16);
                // orgid holds the organization name used for display, while orgidnew holds the
                // numeric org id used for grouping.
                rowMap.put("orgid", rowObject.getString("orgname"));
                rowMap.put("orgidnew", rowObject.getLong("org"));
                rowMap.put("authority", rowObject.getString("taxofficename"));
                rowMap.put("taxtype", rowObject.getLong("taxtype"));
                // Period type "2" takes the amount from bqybtse; any other value takes it from
                // sjsj.
                rowMap.put("bqje", "2".equals(this.periodType) ? rowObject.getBigDecimal("bqybtse") : rowObject.getBigDecimal("sjsj"));
                List<DynamicObject> taxMains = orgIdTaxMainMap.get(rowObject.getLong("org"));
                // Rows whose org has no tax-main record are left out of the result.
                if (CollectionUtils.isEmpty(taxMains)) {
                    continue;
                }
                // Industry comes from the first tax-main record. Management area and segment come
                // from records whose number matches, and a later match overwrites an earlier one.
                rowMap.put("industryname", taxMains.get(0).getString("codename"));
                for (DynamicObject taxMain : taxMains) {
                    if ("regulated_areas".equalsIgnoreCase(taxMain.getString("number"))) {
                        rowMap.put("managareas", taxMain.getString("name"));
                    } else if ("biz-segment001".equalsIgnoreCase(taxMain.getString("number"))) {
                        rowMap.put("segment", taxMain.getString("name"));
                    }
                }
                result.add(rowMap);
            }
            return result;
        }
    }


    /**
     * Operators > and >= select the period-start field and any other operator the period-end
     * field. Outside period type "2", both resolve to entryentity.djtjkdate.
     */
    private String getDateQFilterProperty(String cp) {
        if (Stream.of(">", ">=").anyMatch(p -> p.equals(cp))) {
            return "2".equals(this.periodType) ? "skssqq" : "entryentity.djtjkdate";
        }
        return "2".equals(this.periodType) ? "skssqz" : "entryentity.djtjkdate";
    }

    /**
     * 初始化行数据
     *
     * @param taxOrgTaxpayer                  纳税人身份
     * @param orgId                           组织id
     * @param orgName                         组织名称
     * @param authority                       税务机构
     * @param curYearAuthorityKeyEntryDataValue 数据
     * @param isTotalRow                      是否合计行
     * @param rowDataSize                     行数据长度
     * @return 行数据
     */
    private Object[] initDataSetRowData(String taxOrgTaxpayer, Long orgId, String orgName, String authority,
                                        List<Map<String, Object>> curYearAuthorityKeyEntryDataValue, Boolean isTotalRow, int rowDataSize) {
        // Cells start as empty strings, so any column never written later shows blank.
        Object[] rowData = new Object[rowDataSize];
        String defaultValue = StringUtils.EMPTY;
        for (int i = 0; i < rowDataSize; i++) {
            rowData[i] = defaultValue;
        }
        // The total row gets only its label in column 0 and the flag "1" in the second-to-last
        // column. setDataSetRowValue accumulates its amount cells.
        if (isTotalRow) {
            rowData[0] = ResManager.loadKDString("合计", "TaxAndFeeStatisticsRptQueryPlugin_0",
                    "taxc-tctsa-report");
            //合计行
            rowData[rowDataSize - 2] = "1";
            return rowData;
        }
        rowData[0] = orgName;
        rowData[1] = taxOrgTaxpayer;
        rowData[2] = authority;
        // Management area, industry and segment come from the group's first record. getMapListData
        // sets them per organization, so every record of one organization carries the same values.
        Map<String, Object> mapValue = !CollectionUtils.isEmpty(curYearAuthorityKeyEntryDataValue) ? curYearAuthorityKeyEntryDataValue.get(0) : new HashMap<>(0);
        //末尾5列数据
        //管理区域、产业、业务板块、合计行标记、及组织ID
        rowData[rowDataSize - 5] = mapValue.get("managareas");
        // The last five columns are fixed. With 20 columns, indexes 15 to 19 hold management area,
        // industry, segment, the total-row flag "0" and the org id.
        rowData[rowDataSize - 4] = mapValue.get("industryname");
        rowData[rowDataSize - 3] = mapValue.get("segment");
        //合计行
        rowData[rowDataSize - 2] = "0";
        rowData[rowDataSize - 1] = orgId;
        return rowData;
    }


    /**
     * Fills one detail row and adds the same amounts into the total row. A tax type is skipped
     * unless it is in taxTypeIds and TaxTypeReportIdEnum gives it a non-zero index. Its current
     * amount goes to index; when prior year is shown, the prior amount goes to index + 1 and the
     * growth rate to index + 2.
     */
    private void setDataSetRowValue(List<Map<String, Object>> curYearAuthorityKeyEntryDataValue, List<Map<String, Object>> preYearAuthorityKeyEntryDataValue, Object[] dataSetRowData, Object[] dataSetTotalRowData, int rowDataSize) {
        Map<Long, List<Map<String, Object>>> curYearTaxTypeKeyMapDataValue = curYearAuthorityKeyEntryDataValue.stream().collect(Collectors.groupingBy(k -> (Long) k.get("taxtype")));
        Map<Long, List<Map<String, Object>>> preYearTaxTypeKeyMapDataValue = preYearAuthorityKeyEntryDataValue.stream().collect(Collectors.groupingBy(k -> (Long) k.get("taxtype")));
        BigDecimal subTotal = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        BigDecimal zero = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        for (Map.Entry<Long, List<Map<String, Object>>> curYearTaxTypeKeyEntryData : curYearTaxTypeKeyMapDataValue.entrySet()) {
            Long taxTypeId = curYearTaxTypeKeyEntryData.getKey();
            if (!this.taxTypeIds.contains(taxTypeId)) {
                continue;
            }
            int index = TaxTypeReportIdEnum.getTaxIndexByType(taxTypeId);
            if (index == 0) {
                continue;
            }
            //当年本期
            BigDecimal curYearAmount = curYearTaxTypeKeyEntryData
                    .getValue()
                    .stream()
                    .map(s -> (BigDecimal) s.get("bqje"))
                    .reduce(zero, BigDecimal::add);

            dataSetRowData[index] = curYearAmount.setScale(2, RoundingMode.HALF_UP).toString();
            // The subtotal adds the unrounded sums and is rounded once at the end, so per-column
            // roundings do not build up.
            subTotal = subTotal.add(curYearAmount);
            // Total-row cells hold BigDecimal values, unlike the string cells of detail rows.
            // addObject combines the running cell with this amount.
            dataSetTotalRowData[index] = BigDecimalUtil.addObject(dataSetTotalRowData[index], curYearAmount).setScale(2, RoundingMode.HALF_UP);
            if (this.isShowLastYear) {
                List<Map<String, Object>> preYearTaxTypeKeyEntryDataValue = preYearTaxTypeKeyMapDataValue.getOrDefault(taxTypeId, new ArrayList<>(0));
                //上年本期
                BigDecimal preYearAmount = preYearTaxTypeKeyEntryDataValue.stream().map(s -> (BigDecimal) s.get("bqje")).reduce(zero, BigDecimal::add);
                // When the prior amount is zero, the growth cell below stays an empty string.
                dataSetRowData[index + 1] = preYearAmount.setScale(2, RoundingMode.HALF_UP).toString();
                dataSetTotalRowData[index + 1] = BigDecimalUtil.addObject(dataSetTotalRowData[index + 1], preYearAmount).setScale(2, RoundingMode.HALF_UP);
                //上年本期不为零时计算增长率
                if (preYearAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // Growth rate in percent. With a current amount of 150 and a prior amount of
                    // 120: (150 - 120) / 120 = 0.25, shown as "25.00%".
                    dataSetRowData[index + 2] = BigDecimalUtil.divideObject(
                            BigDecimalUtil.subtractObject(curYearAmount, preYearAmount, 4),
                            preYearAmount, 4).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%";
                }
            }
        }
        // The subtotal of the listed current-year amounts goes to the sixth column from the end;
        // this method writes no subtotal into the total row.
        dataSetRowData[rowDataSize - 6] = subTotal.setScale(2, RoundingMode.HALF_UP).toString();
    }

    /**
     * The Algo instance is named after this class, as in the empty-org path of query.
     */
    private DataSet getDataSet(List<RowMetaMsgInfo> rowMetaMsgInfoList, Collection<Object[]> rowValues) {
        RowMeta rowMeta = BizCommomUtil.createRowMeta(rowMetaMsgInfoList);
        CollectionInput inputs = new CollectionInput(rowMeta, rowValues);
        return Algo.create(this.getClass().getName()).createDataSet(inputs);
    }

    /**
     * Passes a one-entry custom parameter map with isVisble set to "0".
     */
    private static void setReportEmptyColumnHide(ReportQueryParam reportQueryParam) {
        Map<String, Object> isVisible = new HashMap<>(1);
        isVisible.put("isVisble", "0");
        reportQueryParam.setCustomParam(isVisible);
    }
}
