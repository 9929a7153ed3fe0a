/*
 * Builds the rows of the tax-year loss report for the selected organizations and year.
 * filterInfoTransToQFilter reads the orgs, period and year-limit items, finds the annual
 * declaration sheets of those organizations for that year, and stores sheet-to-organization and
 * organization-to-name lookups in instance fields. getDataResult then reads the line entries of
 * those sheets from tccit_qysds_a106000, groups them by sheet and line number in detailDatas, and
 * turns each sheet into one row in getResultCollection, plus a total row. query calls these in
 * that order and passes the data set to OrgTreeReportDataHelper for tree shaping. getColumns uses
 * the year and year limit stored by the same instance to caption the eleven year columns and to
 * hide five of them.
 */
package kd.taxc.tctsa.report.taxyearlossanalysis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tctsa.common.helper.OrgTreeReportDataHelper;

import org.apache.commons.lang3.ObjectUtils;

public class TaxYearLossAnalysisRptQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * 申报表 组织
     */
    private Map<String, String> sbbToOrgMap = new HashMap<>(512);
    /**
     * 组织id关联组织名称
     */
    private Map<String, String> orgIdToOrgNameMap = new HashMap<>(512);
    private static final String YEARLIMIT = "yearlimit";

    /**
     * Entity whose line entries are read; each row belongs to a declaration sheet through sbbid
     * and a line number through ewblxh.
     */
    private static final String ENTITYNAME = "tccit_qysds_a106000";

    /**
     * Of these columns, ewblxh keys the row, kjz becomes the year column value, and qyndynbe, hj
     * and sjnbe feed calCurrentYearLossAmount.
     */
    private static final String QUERYFIELD = "sbbid,ewblxh,qyndynbe,hj,sjnbe,kjz";


    /**
     * year and yearlimit are set by filterInfoTransToQFilter and read by getColumns and
     * getResultCollection. They and the two maps above belong to this instance's query, and year
     * is 0 until a query runs.
     */
    private int year = 0;

    private String yearlimit = "";


    /**
     * Column order of every result row. getResultCollection appends its values in exactly this
     * order, and TYPES must stay index-aligned with it. Index 14 (issumline) and index 15 (orgid)
     * are the last two, which the total-row loop relies on by using FIELDS.length - 2.
     */
    private static final String[] FIELDS = {
            "orgcol",
            "pretenyear",
            "prenineyear",
            "preeightyear",
            "presevenyear",
            "presixyear",
            "prefiveyear",
            "prefouryear",
            "prethreeyear",
            "pretwoyear",
            "preoneyear",
            "thisyear",
            "nextyearloss",
            "currentyearloss",
            "issumline",
            "orgid"};
    /**
     * Line numbers read for each sheet, in column order: "1" fills pretenyear (year - 10) and "11"
     * fills thisyear (year).
     */
    private static String[] pretenyear = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"};

    /**
     * Line numbers that still count toward the totals when the year limit is "1". They are the
     * last six, matching the columns prefiveyear through thisyear that getColumns leaves visible.
     */
    private static List<String> prefiveyear = new ArrayList<>(12);

    static {
        prefiveyear.add("6");
        prefiveyear.add("7");
        prefiveyear.add("8");
        prefiveyear.add("9");
        prefiveyear.add("10");
        prefiveyear.add("11");
    }

    private static final String NEXTYEARLOSS = "nextyearloss";
    private static final String CURRENTYEARLOSS = "currentyearloss";

    /**
     * Index-aligned with FIELDS; ROW_META is built from the pair, and both the real data set and
     * the empty one use it.
     */
    private static final DataType[] TYPES = {
            DataType.StringType,//税务组织
            DataType.BigDecimalType,//存续期十年前
            DataType.BigDecimalType,//存续期九年前
            DataType.BigDecimalType,//存续期八年前
            DataType.BigDecimalType,//存续期七年前
            DataType.BigDecimalType,//存续期六年前
            DataType.BigDecimalType,//存续期五年前
            DataType.BigDecimalType,//存续期四年前
            DataType.BigDecimalType,//存续期三年前
            DataType.BigDecimalType,//存续期两年前
            DataType.BigDecimalType,//存续期一年前
            DataType.BigDecimalType,//存续期当年
            DataType.BigDecimalType,//合计清单年末可结转以后年度弥补的亏损额
            DataType.BigDecimalType,//合计清单当年可弥补的亏损额
            DataType.StringType,//是否合计行
            DataType.LongType //组织id
    };

    private static final RowMeta ROW_META = RowMetaFactory.createRowMeta(FIELDS, TYPES);

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Every incoming column is returned in its original order. Only the eleven year columns
        // are changed, and they get captions counted back from year; if no query has run, year is
        // still 0.
        List<AbstractReportColumn> tempList = new ArrayList<>(12);
        String yearSuffix = ResManager.loadKDString("年", "TaxYearLossAnalysisRptQueryPlugin_1", "taxc-tctsa-report");
        for (AbstractReportColumn column : columns) {
            String fieldKey = ((ReportColumn) column).getFieldKey();
            switch (fieldKey) {
                case "pretenyear":
                    // The subtraction happens before the year suffix is appended because + and -
                    // evaluate left to right. With year = Y, the caption is Y-10 followed by the
                    // suffix.
                    column.setCaption(new LocaleString(year - 10 + yearSuffix));
                    // With a year limit of "1", the five oldest year columns (year - 10 to year -
                    // 6) are hidden, and their values are also left out of the row totals.
                    if ("1".equalsIgnoreCase(yearlimit)) {
                        ((ReportColumn) column).setHide(true);
                    }
                    break;
                case "prenineyear":
                    column.setCaption(new LocaleString(year - 9 + yearSuffix));
                    if ("1".equalsIgnoreCase(yearlimit)) {
                        ((ReportColumn) column).setHide(true);
                    }
                    break;
                case "preeightyear":
                    column.setCaption(new LocaleString(year - 8 + yearSuffix));
                    if ("1".equalsIgnoreCase(yearlimit)) {
                        ((ReportColumn) column).setHide(true);
                    }
                    break;
                case "presevenyear":
                    column.setCaption(new LocaleString(year - 7 + yearSuffix));
                    if ("1".equalsIgnoreCase(yearlimit)) {
                        ((ReportColumn) column).setHide(true);
                    }
                    break;
                case "presixyear":
                    column.setCaption(new LocaleString(year - 6 + yearSuffix));
                    if ("1".equalsIgnoreCase(yearlimit)) {
                        ((ReportColumn) column).setHide(true);
                    }
                    break;
                case "prefiveyear":
                    column.setCaption(new LocaleString(year - 5 + yearSuffix));
                    break;
                case "prefouryear":
                    column.setCaption(new LocaleString(year - 4 + yearSuffix));
                    break;
                case "prethreeyear":
                    column.setCaption(new LocaleString(year - 3 + yearSuffix));
                    break;
                case "pretwoyear":
                    column.setCaption(new LocaleString(year - 2 + yearSuffix));
                    break;
                case "preoneyear":
                    column.setCaption(new LocaleString(year - 1 + yearSuffix));
                    break;
                case "thisyear":
                    column.setCaption(new LocaleString(year + yearSuffix));
                    break;
                default:
                    break;
            }
            tempList.add(column);
        }
        return tempList;
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extra) throws Throwable {
        //查询组织的树形结构
        reportQueryParam = OrgTreeReportDataHelper.queryOrgTree(reportQueryParam);
        //条件
        List<FilterItemInfo> itemInfos = reportQueryParam.getFilter().getFilterItems();
        // beforeQuery always adds exactly one orgs item, so get(0) finds the id list it built.
        List<FilterItemInfo> orgs = itemInfos.stream().filter(item -> (item.getPropName().equals("orgs"))).collect(Collectors.toList());
        //条件组織为空返回空数据集
        if (CollectionUtils.isEmpty((List) orgs.get(0).getValue())) {
            // An empty organization list returns a data set with ROW_META and no rows, so no sheet
            // lookup takes place.
            return emptyResultDataSet();
        }
        //查询范围
        FilterInfo filterInfo = reportQueryParam.getFilter();
        //转成查询
        List<QFilter> qFilters = filterInfoTransToQFilter(filterInfo);
        //报表隐藏为空的列
        setReportEmptyColumnHide(reportQueryParam);
        //获取数据集
        DataSet dataset = this.getDataResult(qFilters);
        //展示方式
        List<FilterItemInfo> showtype = itemInfos.stream().filter(item -> (item.getPropName().equals("showtype"))).collect(Collectors.toList());
        //是否合计行
        Map<String, Object> colorTotal = new HashMap<>();
        // The tree helper receives issumline = "1", the value that getResultCollection writes on
        // the total row.
        colorTotal.put("issumline", "1");
        List<FilterItemInfo> showFlagList = itemInfos.stream().filter(item -> (item.getPropName().equals("showFlag"))).collect(Collectors.toList());
        // Defaults to false when no showFlag item is present; beforeQuery normally supplies one.
        Boolean showFlag = false;
        if (!CollectionUtils.isEmpty(showFlagList)) {
            showFlag = (Boolean) showFlagList.get(0).getValue();
        }

        // The listed fields are the thirteen numeric columns; the helper also receives the
        // organization ids, the show type and the data set built above.
        return OrgTreeReportDataHelper.getOrgDateSet(showFlag, colorTotal,
                Arrays.asList(("pretenyear,prenineyear,preeightyear,presevenyear,presixyear,prefiveyear,prefouryear,prethreeyear,pretwoyear,preoneyear,thisyear,nextyearloss,currentyearloss").split(",")),
                (List) orgs.get(0).getValue(), showtype.get(0).getValue().toString(), this.getClass().getName(), dataset);
    }

    /**
     * 过滤条件->组成一个具体的QFilter条件
     */
    public List<QFilter> filterInfoTransToQFilter(FilterInfo filterInfo) {
        // Besides building the filter, this fills sbbToOrgMap and orgIdToOrgNameMap and sets year
        // and yearlimit. It must therefore run before getDataResult, and before captions can
        // reflect this query.
        List<QFilter> filters = new ArrayList<>(12);
        List<String> orgIdStrings = new ArrayList<>();
        List<Long> orgs = new ArrayList<>();
        String skssqq = "";
        String skssqz = "";
        String taxlimit = "year";//汇算
        String type = "qysdsnb";


        for (FilterItemInfo filterItem : filterInfo.getFilterItems()) {
            switch (filterItem.getPropName()) {
                case "orgs":
                    Object value = filterItem.getValue();
                    // beforeQuery supplies a list of Long ids, so orgIdStrings ends up holding their
                    // decimal strings.
                    orgs = (List<Long>) value;
                    // With a DynamicObjectCollection, the ids come from each object's id field;
                    // with any other List, they come from toString of each element.
                    if (value instanceof DynamicObjectCollection) {
                        orgIdStrings = ((DynamicObjectCollection) value).stream().map(p -> p.getString("id")).collect(Collectors.toList());
                    }
                    if (value instanceof List) {
                        orgIdStrings = ((List<?>) value).stream().map(Object::toString).collect(Collectors.toList());
                    }
                    break;
                case "startdate":
                    //填写查询选择的是哪一年的数据,通过传递的时间,获取开始时间和结束时间,并且获取当年的年限
                    Date startdate = (Date) filterItem.getValue();
                    // The sheet search covers the whole calendar year of the chosen start date.
                    // For example, a start date of March 15 gives skssqq as that date and skssqz
                    // as December 31 of the same year, as yyyy-MM-dd strings.
                    Date enddate = DateUtils.getLastDateOfYear(startdate);

                    year = DateUtils.getYearOfDate(startdate);
                    skssqq = DateUtils.format(startdate, "yyyy-MM-dd");
                    skssqz = DateUtils.format(enddate, "yyyy-MM-dd");
                    break;
                case YEARLIMIT:
                    //统计年限 1-是现五年
                    yearlimit = (String) filterItem.getValue();
                    break;
                default:
                    break;
            }
        }
        // Looks up the sheets of type qysdsnb with period type year for these organizations and
        // dates. Each sheet id goes into the in-filter and is mapped to its organization, so rows
        // can be named later.
        List<DynamicObject> sbbDyos = YbnsrServiceHelper.querySbbs(orgIdStrings, type, taxlimit, skssqq, skssqz);
        List<String> sbbids = new ArrayList<>(12);
        for (DynamicObject sbbDyo : sbbDyos) {
            //申报表 关联 组织
            sbbToOrgMap.put(sbbDyo.getString("id"), sbbDyo.getString("org"));
            //申报表key
            sbbids.add(sbbDyo.getString("id"));
        }
        // If no sheet is found, sbbids is empty and the filter is an in over an empty list.
        filters.add(new QFilter("sbbid", "in", sbbids));

        TaxResult<List<DynamicObject>> listTaxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByIds(orgs, null);
        if (!ObjectUtils.isEmpty(listTaxResult) && !ObjectUtils.isEmpty(listTaxResult.getData())) {
            for (DynamicObject dyo : listTaxResult.getData()) {
                // Names are keyed by the organization id as a string, the same form in which
                // sheets record their org, so getResultCollection can chain the two lookups.
                orgIdToOrgNameMap.put(dyo.getString("id"), dyo.getString("org.name"));
            }
        }
        return filters;
    }

    private static void setReportEmptyColumnHide(ReportQueryParam reportQueryParam) {
        // The report query parameter gets a single-entry map with isVisble set to "0" as its
        // custom parameter.
        Map<String, Object> isVisible = new HashMap<>(16);
        isVisible.put("isVisble", "0");
        reportQueryParam.setCustomParam(isVisible);
    }

    private DataSet emptyResultDataSet() {
        CollectionInput inputs = new CollectionInput(ROW_META, new ArrayList<>());
        // The Algo name differs from the one in getDataResult by the suffix, so the two data sets
        // are created under separate names.
        return Algo.create(this.getClass().getName() + "emptyResultDataSet").createDataSet(inputs);
    }

    public DataSet getDataResult(List<QFilter> qFilters) {
        DynamicObjectCollection datas = QueryServiceHelper.query(ENTITYNAME, QUERYFIELD, qFilters.toArray(new QFilter[0]));
        //申报表分录详情集合
        Map<String, Map<String, Map<String, BigDecimal>>> detailMap = detailDatas(datas);
        //根据分录详情集合组装最终上送报表的数据集合
        Collection<Object[]> result = getResultCollection(detailMap, sbbToOrgMap);
        CollectionInput inputs = new CollectionInput(ROW_META, result);
        return Algo.create(this.getClass().getName()).createDataSet(inputs);
    }


    /**
     * 获取申报表分录详情
     */
    public Map<String, Map<String, Map<String, BigDecimal>>> detailDatas(DynamicObjectCollection datas) {
        //申报表id 归类
        Map<String, Map<String, Map<String, BigDecimal>>> sbbidToDetailMessageMap = new HashMap<>();
        for (DynamicObject data : datas) {
            String sbbid = data.getString("sbbid");
            String ewblxh = data.getString("ewblxh");
            BigDecimal qyndynbe = data.getBigDecimal("qyndynbe");
            BigDecimal hj = data.getBigDecimal("hj");
            BigDecimal sjnbe = data.getBigDecimal("sjnbe");
            BigDecimal kjz = data.getBigDecimal("kjz");
            //当年可弥补的亏损额
            BigDecimal currentyearloss = calCurrentYearLossAmount(qyndynbe, hj, sjnbe, kjz);

            // Both branches store the same values; the first one reuses the sheet's existing inner
            // map, and the second one creates it.
            if (sbbidToDetailMessageMap.containsKey(sbbid)) {
                //存在,追加分录行
                Map<String, Map<String, BigDecimal>> ewblxhDetailMap = sbbidToDetailMessageMap.get(sbbid);
                Map<String, BigDecimal> detailValues = new HashMap<>();
                detailValues.put(NEXTYEARLOSS, kjz);
                detailValues.put(CURRENTYEARLOSS, currentyearloss);
                //存续行,各属性值
                ewblxhDetailMap.put(ewblxh, detailValues);
                sbbidToDetailMessageMap.put(sbbid, ewblxhDetailMap);
            } else {
                //不存在
                Map<String, BigDecimal> detailValues = new HashMap<>();
                Map<String, Map<String, BigDecimal>> ewblxhDetailMap = new HashMap<>();
                detailValues.put(NEXTYEARLOSS, kjz);
                detailValues.put(CURRENTYEARLOSS, currentyearloss);
                ewblxhDetailMap.put(ewblxh, detailValues);
                sbbidToDetailMessageMap.put(sbbid, ewblxhDetailMap);
            }
        }
        return sbbidToDetailMessageMap;
    }

    /**
     * Gives zero whenever kjz is non-zero, or whenever qyndynbe is zero. Otherwise the result is
     * |qyndynbe| - hj - sjnbe; for example, qyndynbe = -500, hj = 200, sjnbe = 100 and kjz = 0
     * give 200.
     */
    public BigDecimal calCurrentYearLossAmount(BigDecimal qyndynbe, BigDecimal hj, BigDecimal sjnbe, BigDecimal kjz) {
        //若kjz（结转至下年可弥补）不等于0
        if (kjz.compareTo(BigDecimal.ZERO) != 0) {
            return BigDecimal.ZERO;
        } else {
            if (kjz.compareTo(BigDecimal.ZERO) == 0 && qyndynbe.compareTo(BigDecimal.ZERO) != 0) {
                return qyndynbe.abs().subtract(hj).subtract(sjnbe);
            } else {
                return BigDecimal.ZERO;
            }
        }
    }


    /**
     * Builds one row per sheet. The organization name is found through sheet → org → name, so the
     * name is null if either lookup misses. Each row holds the eleven kjz values in line order,
     * then the two totals, issumline "0", and the organization id.
     */
    public Collection<Object[]> getResultCollection(Map<String, Map<String, Map<String, BigDecimal>>> map, Map<String, String> sbbToOrgMap) {
        Collection<Object[]> result = new ArrayList<>(12);
        for (Map.Entry<String, Map<String, Map<String, BigDecimal>>> entry : map.entrySet()) {
            List<Object> dyoRow = new ArrayList<>(12);
            String sbbid = entry.getKey();
            String org = sbbToOrgMap.get(sbbid);
            String orgName = orgIdToOrgNameMap.get(org);
            Map<String, Map<String, BigDecimal>> value = entry.getValue();
            BigDecimal sumnextyearloss = BigDecimal.ZERO;
            BigDecimal sumcurrentyearloss = BigDecimal.ZERO;
            dyoRow.add(orgName);
            // Every line "1" to "11" is looked up, so each sheet is expected to carry all eleven
            // line numbers.
            for (String s : pretenyear) {
                Map<String, BigDecimal> yearValues = value.get(s);
                BigDecimal nextyearloss = yearValues.get(NEXTYEARLOSS);
                BigDecimal currentyearloss = yearValues.get(CURRENTYEARLOSS);

                dyoRow.add(nextyearloss);
                // 1-是现五年: 只合计近五年及当年的行
                if ("1".equalsIgnoreCase(yearlimit) && !prefiveyear.contains(s)) {
                    sumnextyearloss = sumnextyearloss.add(BigDecimal.ZERO);
                    sumcurrentyearloss = sumcurrentyearloss.add(BigDecimal.ZERO);
                } else {
                    sumnextyearloss = sumnextyearloss.add(nextyearloss);
                    sumcurrentyearloss = sumcurrentyearloss.add(currentyearloss);
                }
            }

            dyoRow.add(sumnextyearloss);
            dyoRow.add(sumcurrentyearloss);
            dyoRow.add("0");
            dyoRow.add(org);
            result.add(dyoRow.toArray());
        }

        //新增一行合计行
        List<Object> sumline = new ArrayList<>(12);
        //初始化数组
        for (int i = 0; i < FIELDS.length; i++) {
            sumline.add(null);
        }
        sumline.set(0, ResManager.loadKDString("合计", "TaxYearLossAnalysisRptQueryPlugin_2", "taxc-tctsa-report"));
        // FIELDS.length - 2 is index 14, issumline, which marks this row as the total; orgid at
        // index 15 stays null.
        sumline.set(FIELDS.length - 2, "1");
        // Sums indices 1 to 13 (the eleven year columns and both totals) down all sheet rows. Each
        // value goes through String.valueOf, so it is parsed from its text form before being
        // added.
        for (int i = 1; i < FIELDS.length - 2; i++) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Object[] objects : result) {

                sum = sum.add(new BigDecimal(String.valueOf(objects[i])));
            }
            sumline.set(i, sum);
        }
        // The total row is added only when at least one sheet row exists, so an empty result stays
        // empty instead of holding a total row of zeros.
        if (!result.isEmpty()) {
            result.add(sumline.toArray());
        }
        return result;

    }


}
