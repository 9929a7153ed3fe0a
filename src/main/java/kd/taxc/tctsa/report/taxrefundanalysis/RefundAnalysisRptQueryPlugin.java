/*
 * Builds the refund analysis report dataset. It reads the filter items and asks
 * TaxRefundServiceHelper for refund records covering the chosen month range and the same range one
 * year earlier. The current-period records are sorted by org, tax category and start date, and
 * each is paired with a matching prior-year record. Each current record becomes a row, a subtotal
 * row follows each org's run and a grand total row ends the set. An empty filter list throws, and
 * an empty current period gives an empty dataset with the report columns.
 */
package kd.taxc.tctsa.report.taxrefundanalysis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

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
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.refund.TaxRefundServiceHelper;
import kd.taxc.tctsa.common.constant.TctsaConstant;
import kd.taxc.tctsa.common.entity.RowMetaMsgInfo;
import kd.taxc.tctsa.common.enums.DeclareTypeEnum;
import kd.taxc.tctsa.common.enums.TaxRefundAnalysisColEnum;
import kd.taxc.tctsa.common.util.BizCommomUtil;
import kd.taxc.tctsa.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class RefundAnalysisRptQueryPlugin extends AbstractReportListDataPlugin {

    private static final String ORGID = "org.id";
    private static final String REFUNDABLEAMOUNT = "refundableamount";
    private static final String ACTUALREFUNDAMOUNT = "actualrefundamount";
    private static final String ENDDATE = "endDate";
    private static final String DECLARETYPE = "declaretype";
    private static final String STARTDATE = "startdate";

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        return getFilter(reportQueryParam);
    }

    /**
     * 获取过滤条件值
     */
    private DataSet getFilter(ReportQueryParam reportQueryParam) {
        //过滤条件
        FilterInfo filterInfo = reportQueryParam.getFilter();
        //所有的过滤条件项
        List<FilterItemInfo> filterItemInfos = filterInfo.getFilterItems();
        if (CollectionUtils.isEmpty(filterItemInfos)) {
            throw new KDBizException(ResManager.loadKDString("过滤条件不能为空", "RefundAnalysisRptQueryPlugin_2", "taxc-tctsa-report"));
        }
        // The "thisYearlist" entry holds only the sorted current-period records, while
        // "collection" holds every returned record from both periods and is searched for
        // prior-year matches.
        Map<String, DynamicObjectCollection> map = selectData(filterItemInfos);
        DynamicObjectCollection thisYearlist = map.get("thisYearlist");
        DynamicObjectCollection collection = map.get("collection");
        List<RowMetaMsgInfo> cols = TaxRefundAnalysisColEnum.createDynamicCol();
        // With no current records, no subtotal or total rows are produced, only the column layout.
        if (CollectionUtils.isEmpty(thisYearlist)) {
            return emptyResultDataSet(cols);
        }
        return createCol(cols, thisYearlist, collection);
    }

    public Map<String, DynamicObjectCollection> selectData(List<FilterItemInfo> filterItemInfos) {

        Map<String, DynamicObjectCollection> map = new HashMap<>();
        FilterItemInfo orgsItemInfo = null;
        FilterItemInfo declaretypeInfo = null;
        FilterItemInfo startdateInfo = null;
        FilterItemInfo enddateInfo = null;
        FilterItemInfo taxtypeInfo = null;
        // Property names match case-insensitively, so "endDate" also matches "enddate", and if a
        // name repeats the last item wins.
        for (FilterItemInfo itemInfo : filterItemInfos) {
            if ("orgs".equalsIgnoreCase(itemInfo.getPropName())) {
                orgsItemInfo = itemInfo;
            } else if ("taxtype".equalsIgnoreCase(itemInfo.getPropName())) {
                taxtypeInfo = itemInfo;
            } else if ("declaretype".equalsIgnoreCase(itemInfo.getPropName())) {
                declaretypeInfo = itemInfo;
            } else if (STARTDATE.equalsIgnoreCase(itemInfo.getPropName())) {
                startdateInfo = itemInfo;
            } else if (ENDDATE.equalsIgnoreCase(itemInfo.getPropName())) {
                enddateInfo = itemInfo;
            }
        }
        // A missing date falls back to today, and both ends are widened to whole months, e.g. a
        // start in mid-month moves to that month's first day.
        Date startDate = DateUtils.getFirstDateOfMonth(startdateInfo != null && startdateInfo.getValue() != null ? ((Date) startdateInfo.getValue()) : new Date());
        Date endDate = DateUtils.getLastDateOfMonth(enddateInfo != null && enddateInfo.getValue() != null ? ((Date) enddateInfo.getValue()) : new Date());
        // Two entries keyed by start date: the current range and the same range shifted back one
        // year.
        Map<Date, Date> periods = new HashMap<>();
        periods.put(startDate, endDate);//当期起止时间
        periods.put(DateUtils.addYear(startDate, -1), DateUtils.addYear(endDate, -1));//同比期起止时间
        // The org and tax type filters are read as lists of records and reduced to their ids, and
        // a missing filter gives an empty list.
        List<Long> orgIds = orgsItemInfo != null && orgsItemInfo.getValue() != null ? ((List<DynamicObject>) orgsItemInfo.getValue()).stream().map(v -> v.getLong("id")).collect(Collectors.toList()) : new ArrayList<>();
        // Removes the leading comma, then splits the rest into declare-type codes.
        List<String> declareTypes = declaretypeInfo != null && declaretypeInfo.getValue() != null ? Arrays.asList(declaretypeInfo.getValue().toString().replaceFirst(",", "").split(",")) : new ArrayList<>();
        List<Long> taxTypes = taxtypeInfo != null && taxtypeInfo.getValue() != null ? ((List<DynamicObject>) taxtypeInfo.getValue()).stream().map(v -> v.getLong("id")).collect(Collectors.toList()) : new ArrayList<>();
        TaxResult<DynamicObjectCollection> listTaxResult = TaxRefundServiceHelper.getTaxRefundInfo(orgIds, declareTypes, taxTypes, periods);
        // A failed or null service result yields two empty collections, which getFilter turns into
        // an empty dataset.
        if (listTaxResult == null || !listTaxResult.isSuccess() || listTaxResult.getData() == null) {
            map.put("collection", new DynamicObjectCollection());
            map.put("thisYearlist", new DynamicObjectCollection());
        } else {
            List<DynamicObject> resultList = listTaxResult.getData();
            DynamicObjectCollection all = new DynamicObjectCollection();
            for (DynamicObject dynamicObject : resultList) {
                all.add(dynamicObject);
            }
            // Keeps only records whose start and end both fall inside the current range, so
            // prior-year records stay only in "collection".
            DynamicObjectCollection thisYearlist = all.stream().filter(v -> v.getDate(STARTDATE).getTime() >= startDate.getTime()
                    && v.getDate(ENDDATE).getTime() <= endDate.getTime()).collect(Collectors.toCollection(DynamicObjectCollection::new));
            // Sorting puts each org's records next to one another, which createCol relies on to
            // emit one subtotal per run of an org.
            thisYearlist = thisYearlist.stream().sorted(Comparator.comparing(x -> ((DynamicObject) x).getString("org.name"))
                    .thenComparing(x -> ((DynamicObject) x).getString("taxcategory.name"))
                    .thenComparing(x -> ((DynamicObject) x).getDate(STARTDATE))
            ).collect(Collectors.toCollection(DynamicObjectCollection::new));
            map.put("collection", all);
            map.put("thisYearlist", thisYearlist);
        }
        return map;
    }

    private DataSet createCol(List<RowMetaMsgInfo> cols, DynamicObjectCollection thisYearlist, DynamicObjectCollection collection) {
        RowMeta rowMeta = BizCommomUtil.createRowMeta(cols);
        Collection<Object[]> coll = new ArrayList<>();
        // An org id of 0 marks that no org has been seen yet, so the first row sets it without
        // emitting a subtotal.
        Long orgid = 0L;
        int size = cols.size();
        // Collects the matched prior-year records, so that totals sum only prior-year amounts that
        // were paired with a current row.
        DynamicObjectCollection lastyearAllList = new DynamicObjectCollection();
        for (int i = 0; i < thisYearlist.size(); i++) {
            DynamicObject row = thisYearlist.get(i);
            Long nowOrgId = row.getLong(ORGID);
            if (orgid == 0L) {
                orgid = nowOrgId;
            }
            // When the org changes, the subtotal for the previous org is emitted before the new
            // org's first row.
            if (nowOrgId != null && !nowOrgId.equals(orgid)) {
                coll.add(createTotalRow(thisYearlist, lastyearAllList, size, orgid));
                orgid = nowOrgId;
            }
            // A prior-year match has its start and end exactly one year earlier and the same org,
            // declare type, tax category name and tax office name; only the first match is used.
            Date lastStartDate = DateUtils.addYear(row.getDate(STARTDATE), -1);
            Date lastEndDate = DateUtils.addYear(row.getDate(ENDDATE), -1);
            Optional<DynamicObject> lastYearlist = collection.stream().filter(v -> v.getDate(STARTDATE).compareTo(lastStartDate) == 0
                    && v.getDate(ENDDATE).compareTo(lastEndDate) == 0 && v.getLong(ORGID) == row.getLong(ORGID)
                    && StringUtils.equals(v.getString(DECLARETYPE), row.getString(DECLARETYPE))
                    && StringUtils.equals(v.getString("taxcategory.name"), row.getString("taxcategory.name"))
                    && StringUtils.equals(v.getString("taxoffice.name"), row.getString("taxoffice.name")))
                    .findFirst();
            Object[] resRow;
            if (lastYearlist.isPresent()) {
                lastyearAllList.add(lastYearlist.get());
                resRow = createRow(row, lastYearlist.get(), cols.size());
            } else {
                // Without a match the prior-year cells and the growth cell stay null.
                resRow = createRow(row, null, cols.size());
            }

            coll.add(resRow);
            // After the last row, the final org's subtotal is added; the grand total then follows.
            if (i == thisYearlist.size() - 1) {
                coll.add(createTotalRow(thisYearlist, lastyearAllList, size, orgid));
            }
        }
        //求和
        coll.add(createTotalRow(thisYearlist, lastyearAllList, size, null));
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(this.getClass().getName() + "refundanalysisrptqueryplugin").createDataSet(inputs);

    }

    //查询为空 数据集
    private DataSet emptyResultDataSet(List<RowMetaMsgInfo> cols) {
        RowMeta rowMeta = BizCommomUtil.createRowMeta(cols);
        CollectionInput inputs = new CollectionInput(rowMeta, new ArrayList<>());
        return Algo.create(this.getClass().getName() + "refundanalysisrptqueryplugin").createDataSet(inputs);
    }

    //当前行
    private Object[] createRow(DynamicObject thisyear, DynamicObject lastyear, int size) {
        // Columns in order: id, org name, declare type label, tax category, tax office,
        // "start~end" period, refundable amount, actual refund and account date, then the
        // prior-year refundable amount, actual refund, account date and growth.
        Object[] row = new Object[size];
        int index = 0;
        row[index++] = thisyear.get("id");
        row[index++] = thisyear.get("org.name");
        row[index++] = DeclareTypeEnum.gettaxtypeByCode(thisyear.getString(DECLARETYPE));
        row[index++] = thisyear.get("taxcategory.name");
        row[index++] = thisyear.get("taxoffice.name");
        row[index++] = DateUtils.format(thisyear.getDate(STARTDATE), TctsaConstant.FORMAT) + "~" + DateUtils.format(thisyear.getDate(ENDDATE), TctsaConstant.FORMAT);
        BigDecimal thisyearref = thisyear.getBigDecimal(REFUNDABLEAMOUNT);
        row[index++] = thisyearref.setScale(2, BigDecimal.ROUND_HALF_UP);
        row[index++] = thisyear.getBigDecimal(ACTUALREFUNDAMOUNT).setScale(2, BigDecimal.ROUND_HALF_UP);
        row[index++] = DateUtils.format(thisyear.getDate("accountdate"), "yyyy-MM-dd");
        if (lastyear == null) {
            return row;
        }
        BigDecimal lastyearref = lastyear.getBigDecimal(REFUNDABLEAMOUNT);
        row[index++] = lastyearref.setScale(2, BigDecimal.ROUND_HALF_UP);
        row[index++] = lastyear.getBigDecimal(ACTUALREFUNDAMOUNT).setScale(2, BigDecimal.ROUND_HALF_UP);
        row[index++] = DateUtils.format(lastyear.getDate("accountdate"), "yyyy-MM-dd");
        if (lastyearref.compareTo(BigDecimal.ZERO) != 0) {
            // Growth is (this - last) × 100 / last, rounded half-up to two places, e.g. 150
            // against 120 gives "25.00%". A zero prior-year amount leaves the cell null.
            row[index] = thisyearref.subtract(lastyearref).multiply(new BigDecimal("100")).divide(lastyearref, 2, BigDecimal.ROUND_HALF_UP) + "%";
        }
        return row;
    }

    //合计行
    private Object[] createTotalRow(DynamicObjectCollection thisYearlist, DynamicObjectCollection allList, int size, Long orgid) {
        // A non-null orgid makes this an org subtotal over that org's current and matched
        // prior-year records, and null makes it the grand total over all of them.
        DynamicObjectCollection thisyear = thisYearlist;
        DynamicObjectCollection allyear = allList;
        if (orgid != null) {
            thisyear = thisYearlist.stream().filter(v -> orgid.equals(v.getLong(ORGID)))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            allyear = allList.stream().filter(v -> orgid.equals(v.getLong(ORGID)))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
        }
        BigDecimal refundableamount = thisyear.stream().map(s -> s.getBigDecimal(REFUNDABLEAMOUNT)).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal actualrefundamount = thisyear.stream().map(s -> s.getBigDecimal(ACTUALREFUNDAMOUNT)).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal refundableaallmount = allyear.stream().map(s -> s.getBigDecimal(REFUNDABLEAMOUNT)).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal actualrefundallamount = allyear.stream().map(s -> s.getBigDecimal(ACTUALREFUNDAMOUNT)).reduce(BigDecimal.ZERO, BigDecimal::add);
        Object[] row = new Object[size];
        int index = 0;
        // The id is "0" and the second column reads subtotal or total, so these rows can be told
        // apart from data rows.
        row[index++] = "0";
        row[index++] = orgid != null ? ResManager.loadKDString("小计", "RefundAnalysisRptQueryPlugin_0", "taxc-tctsa-report") : ResManager.loadKDString("合计", "RefundAnalysisRptQueryPlugin_1", "taxc-tctsa-report");
        row[index++] = "";
        row[index++] = "";
        row[index++] = "";
        row[index++] = "";
        row[index++] = refundableamount.setScale(2, BigDecimal.ROUND_HALF_UP);
        row[index++] = actualrefundamount.setScale(2, BigDecimal.ROUND_HALF_UP);
        row[index++] = "";
        // This checks the unfiltered prior-year list, so an org with no matches of its own still
        // shows 0.00 prior-year sums when another org had matches.
        if (CollectionUtils.isEmpty(allList)) {
            return row;
        }
        row[index++] = refundableaallmount.setScale(2, BigDecimal.ROUND_HALF_UP);
        row[index++] = actualrefundallamount.setScale(2, BigDecimal.ROUND_HALF_UP);
        // The growth column of total rows is left blank.
        row[index] = "";
        return row;
    }
}
