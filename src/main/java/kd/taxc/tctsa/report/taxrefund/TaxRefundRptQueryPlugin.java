/*
 * Builds the rows of the tax refund report from tcvat_tax_refund_manage_a records. query reads the
 * organisation ids and a month-aligned date range from the filter items. It loads the records for
 * that range and for the same range one year earlier, and looks up each organisation's tax office
 * through TaxcMainDataServiceHelper. handleTaxRefundManage then turns each current record into one
 * row, matching it to last year's amount by an orgid#start#end key and computing a percentage
 * change. Rows keep the query's order by organisation number and period, and an empty data set
 * with the same row meta is returned when no current records exist.
 */
package kd.taxc.tctsa.report.taxrefund;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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

/**
 * @desc 退税管理报表-查询
 */
public class TaxRefundRptQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Column keys of the report rows; TaxRefundRptPlugin hides qmldse2019n3y and zlldse by these
     * keys.
     */
    private static final String[] FIELDS = {
            "taxorg"
            , "taxoffice"
            , "skssqqz"
            //本期应退试点建筑服务预缴留抵税额-期末留抵税额(元)
            , "qmldse"
            //本期应退试点建筑服务预缴留抵税额-上年同期留抵税额(元)
            , "sntqqmldse"
            , "radio"
            //本期应退试点建筑服务预缴留抵税额-2019年3月31日起期初留抵税额(元)
            , "qmldse2019n3y"
            //本期应退试点建筑服务预缴留抵税额-增量留抵退税额(元)
            , "zlldse"
    };
    private static final DataType[] TYPES = {
            DataType.StringType
            , DataType.LongType
            , DataType.StringType
            , DataType.BigDecimalType
            , DataType.BigDecimalType
            , DataType.StringType
            , DataType.BigDecimalType
            , DataType.BigDecimalType
    };
    private static final String ORGS = "orgs";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    /**
     * The same row meta is used for the empty and the filled data set, so the column layout is
     * identical either way.
     */
    private static final RowMeta ROW_META = RowMetaFactory.createRowMeta(FIELDS, TYPES);

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object param) {
        Collection<Object[]> result = new ArrayList<>(12);
        List<Long> orgIds = new ArrayList<>(2 << 2);
        Date startDate = null;
        Date endDate = null;

        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<FilterItemInfo> list = filterInfo.getFilterItems();
        for (FilterItemInfo filterItemInfo : list) {
            // Items with no value are skipped. An unset organisation filter therefore leaves
            // orgIds empty, and an unset date leaves that side of the range open.
            if (null == filterItemInfo || null == filterItemInfo.getValue()) {
                continue;
            }
            String name = filterItemInfo.getPropName();
            switch (name) {
                case ORGS:
                    Object value = filterItemInfo.getValue();
                    // The organisation value can arrive as a collection of base data objects, a
                    // single object, or a list of ids. Grouping by id drops duplicates in the
                    // collection case.
                    if (value instanceof DynamicObjectCollection) {
                        Map<Long, List<DynamicObject>> groups = ((DynamicObjectCollection) value).stream().collect(Collectors.groupingBy(s -> s.getLong("id")));
                        orgIds = new ArrayList<>(groups.keySet());
                    } else if (value instanceof DynamicObject) {
                        orgIds = Collections.singletonList(((DynamicObject) filterItemInfo.getValue()).getLong("id"));
                    } else if (value instanceof List) {
                        List<?> orgs = (List<?>) value;
                        // A plain list, as set by TaxRefundRptPlugin.beforeQuery, is parsed entry
                        // by entry from its string form and kept only where the id is permitted,
                        // then deduplicated. For example, [101, null, 101, 202] with only 101
                        // permitted gives [101]. An empty list leaves orgIds empty.
                        if (CollectionUtils.isNotEmpty(orgs)) {
                            // 获取当前用户有税务机关查询权限的组织列表
                            List<Long> taxOrgIdsWithPerm = OrgServiceHelper.getOrgListHasPermissionAll();
                            orgIds = orgs.stream().filter(Objects::nonNull)
                                    .map(m -> Long.parseLong(m.toString()))
                                    .filter(taxOrgIdsWithPerm::contains)
                                    .distinct().collect(Collectors.toList());
                        }
                    }
                    break;
                case START_DATE:
                    // The start moves to the first day of its month and the end to the last day of
                    // its month, then to that day's end via getDayLast, so partial months widen to
                    // whole months.
                    startDate = DateUtils.getFirstDateOfMonth((Date) filterItemInfo.getValue());
                    break;
                case END_DATE:
                    endDate = DateUtils.getDayLast(DateUtils.getLastDateOfMonth2((Date) filterItemInfo.getValue()));
                    break;
                default:
                    break;
            }
        }

        //查询退税管理数据
        DynamicObjectCollection taxRefundManageColl = queryTaxRefundManage(orgIds, startDate, endDate);

        // With no current records, the previous-year query and the tax office lookup are skipped.
        if (CollectionUtils.isEmpty(taxRefundManageColl)) {
            CollectionInput inputs = new CollectionInput(ROW_META, result);
            return Algo.create(this.getClass().getName()).createDataSet(inputs);
        }

        //查询上年退税管理数据
        DynamicObjectCollection preYearTaxRefundManageColl = queryTaxRefundManage(orgIds, DateUtils.addYear(startDate, -1), DateUtils.addYear(endDate, -1));
        // The key is orgid#start#end with both dates in TctsaConstant.FORMAT. When two prior-year
        // records share a key, the first one wins.
        Map<String, BigDecimal> preYearValueMap = preYearTaxRefundManageColl.stream().collect(Collectors.toMap(
                k -> k.getString("orgid").concat("#").concat(DateUtils.format(k.getDate("skssqq"), TctsaConstant.FORMAT)).concat("#").concat(DateUtils.format(k.getDate("skssqz"), TctsaConstant.FORMAT)),
                v -> v.getBigDecimal("amount"),
                (k1, k2) -> k1));
        // Tax office ids are keyed by taxorg.id as a string, to match the orgid string read from
        // each record. A failed or empty result leaves the map empty, so every row gets tax office
        // 0.
        TaxResult<List<DynamicObject>> mainByOrgResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(orgIds);
        Map<String, Long> taxOfficeMap = new HashMap<>(2 << 2);
        if(mainByOrgResult.isSuccess() && EmptyCheckUtils.isNotEmpty(mainByOrgResult.getData())){
            taxOfficeMap = mainByOrgResult.getData().stream().collect(Collectors.toMap(k -> k.getString("taxorg.id"), v -> v.getLong("taxoffice.id")));
        }

        for (DynamicObject taxRefundManage : taxRefundManageColl) {
            Object[] rowData = handleTaxRefundManage(preYearValueMap,taxOfficeMap,taxRefundManage);
            result.add(rowData);
        }
        CollectionInput inputs = new CollectionInput(ROW_META, result);
        return Algo.create(this.getClass().getName()).createDataSet(inputs);
    }


    /**
     * 处理退税管理数据，转换为报表数据
     */
    private Object[] handleTaxRefundManage(Map<String, BigDecimal> preYearValueMap,Map<String, Long> taxOfficeMap,DynamicObject taxRefundManage) {
        String orgName = taxRefundManage.getString("org.name");
        BigDecimal amount = taxRefundManage.getBigDecimal("amount");
        BigDecimal bqksqthzlldse = taxRefundManage.getBigDecimal("bqksqthzlldse");

        // An organisation with no tax office mapping gets 0L, because the value is unboxed into a
        // primitive long.
        long taxOffice = taxOfficeMap.get(taxRefundManage.getString("orgid"))==null?0L:taxOfficeMap.get(taxRefundManage.getString("orgid"));

        Date skssqq = taxRefundManage.getDate("skssqq");
        Date skssqz = taxRefundManage.getDate("skssqz");
        //拼接时间
        String timeStr = DateUtils.format(skssqq, TctsaConstant.FORMAT)
                + "~"
                + DateUtils.format(skssqz, TctsaConstant.FORMAT);
        //上年同期
        String key = taxRefundManage.getString("orgid").concat("#").concat(DateUtils.format(DateUtils.addYear(taxRefundManage.getDate("skssqq"), -1), TctsaConstant.FORMAT)).concat("#").concat(DateUtils.format(DateUtils.addYear(taxRefundManage.getDate("skssqz"), -1), TctsaConstant.FORMAT));
        // The lookup key shifts this record's own period back one year and formats it like the
        // keys of preYearValueMap. A record therefore matches a prior-year record with the same
        // orgid whose start and end days are each exactly one year earlier.
        BigDecimal preYearAmount = preYearValueMap.get(key);//上年同比
        String radio = null;
        //变动率
        if (preYearAmount != null && preYearAmount.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal subtract = amount.subtract(preYearAmount);
            radio = subtract.divide(preYearAmount, 8, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP) + "%";
        }

        //2019年3月31日起期初留抵税额
        BigDecimal startqmldse = taxRefundManage.getBigDecimal("startqmldse");

        // preYearAmount and radio stay null in the row when no prior-year match exists.
        return new Object[]{orgName, taxOffice, timeStr, amount, preYearAmount, radio, startqmldse, bqksqthzlldse};
    }


    //查询退税管理数据
    private DynamicObjectCollection queryTaxRefundManage(Collection<Long> orgIds, Date startDate, Date endDate) {
        // Records are selected by org in the given ids, with the period starting on or after
        // startDate and ending on or before endDate; a null bound drops that condition.
        QFilter mainFilter = new QFilter("org", "in", orgIds);
        if (startDate != null) {
            mainFilter.and("skssqq", ">=", startDate);
        }
        if (endDate != null) {
            mainFilter.and("skssqz", "<=", endDate);
        }
        // org.id is aliased as orgid so query and handleTaxRefundManage can key their maps by it.
        // The sort by organisation number, then period start and end, sets the row order.
        return QueryServiceHelper.query("tcvat_tax_refund_manage_a",
                "id,billno,org.name,org.number,org.id as orgid,skssqq,skssqz,amount,bqksqthzlldse,startqmldse",
                new QFilter[]{mainFilter},
                "org.number asc,skssqq asc,skssqz asc");
    }


}
