/*
 * Builds a report dataset that compares summed sjtotal from tctsa_provision_tjsjb with summed
 * bqybtse and sjsj from tctb_tjsjb over a period aligned to whole months. query hands the report
 * filter to selectData, which turns the filter items into one QFilter, runs both queries, groups
 * each result by org, tax type, taxation system and tax area group, and passes the grouped sets to
 * createCol. createCol matches rows on that four-part id key and emits one row per key from either
 * side, converting amounts to a chosen currency when one is set. It then groups rows by the
 * selected dimension, adds a subtotal after each group and a grand total at the end. Each detail
 * row carries, in column 15, a JSON string built from one shared map that is updated and
 * serialized row by row.
 */
package kd.taxc.tctsa.report.jtsbsjcompare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bd.exchangerate.ExchangeRateDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.tctsa.business.taxmain.TctsaTaxOrgBusiness;
import kd.taxc.tctsa.common.entity.RowMetaMsgInfo;
import kd.taxc.tctsa.common.enums.TjSbSjCompareColEnum;
import kd.taxc.tctsa.common.enums.TjSbSjEnum;
import kd.taxc.tctsa.common.json.JsonUtil;
import kd.taxc.tctsa.common.util.BigDecimalUtil;
import kd.taxc.tctsa.common.util.BizCommomUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description : 统计申报金额对比分析报表查询插件
 */
public class TjSbSjCompareRptQueryPlugin extends AbstractReportListDataPlugin {

    // 获取logger
    private static Log logger = LogFactory.getLog(TjSbSjCompareRptQueryPlugin.class);

    private final static String ENDDATE = "endDate";
    private final static String STARTDATE = "startdate";

    /**
     * The second argument is not used; all input comes from the report filter.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        // 从reportQueryParam获取过滤条件，创建过滤Qfilter
        return getFilter(reportQueryParam);

    }

    /**
     * 获取过滤条件
     *
     * @param reportQueryParam
     * @return
     */
    private DataSet getFilter(ReportQueryParam reportQueryParam) {

        // 获取过滤条件
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<FilterItemInfo> filterItemInfos = filterInfo.getFilterItems();
        // Thrown before selectData, so the user sees this message.
        if (CollectionUtils.isEmpty(filterItemInfos)) {
            throw new KDBizException(ResManager.loadKDString("过滤条件不能为空", "TjSbSjCompareRptQueryPlugin_0", "taxc-tctsa-report"));
        }

        return selectData(filterItemInfos);
    }

    /**
     * 根据过滤条件，获取查询结果集
     *
     * @param filterItemInfos
     * @return
     */
    public DataSet selectData(List<FilterItemInfo> filterItemInfos) {
        // 获取过滤条件列表
        FilterItemInfo orgsItemInfo = null;
        FilterItemInfo startdateInfo = null;
        FilterItemInfo enddateInfo = null;
        FilterItemInfo taxtypeInfo = null;
        FilterItemInfo taxationsysInfo = null;
        FilterItemInfo taxareaInfo = null;
        FilterItemInfo convertcurrencyInfo = null;
        FilterItemInfo exratetableInfo = null;
        // Starts as an empty item, so the variable is never null. createCol still calls toString
        // on its value, so the dimension filter must supply one.
        FilterItemInfo dimensionInfo = new FilterItemInfo();

        // Holds the levy type codes for the statistics-table query. It stays empty when no
        // levytype item is present or its value is empty.
        List<String> collect = new ArrayList<>(2);

        // 遍历过滤条件列表，获取过滤条件
        for (FilterItemInfo itemInfo : filterItemInfos) {

            if ("orgs".equalsIgnoreCase(itemInfo.getPropName())) {
                orgsItemInfo = itemInfo;
            } else if ("taxtype".equalsIgnoreCase(itemInfo.getPropName())) {
                taxtypeInfo = itemInfo;
            } else if ("startdate".equalsIgnoreCase(itemInfo.getPropName())) {
                startdateInfo = itemInfo;
            } else if (ENDDATE.equalsIgnoreCase(itemInfo.getPropName())) {
                enddateInfo = itemInfo;
            } else if("taxationsys".equalsIgnoreCase(itemInfo.getPropName())){
                taxationsysInfo = itemInfo;
            } else if("taxarea".equalsIgnoreCase(itemInfo.getPropName())){
                taxareaInfo = itemInfo;
            } else if ("convertcurrency".equalsIgnoreCase(itemInfo.getPropName())){
                convertcurrencyInfo = itemInfo;
            } else if ("exratetable".equalsIgnoreCase(itemInfo.getPropName())){
                exratetableInfo = itemInfo;
            } else if("dimension".equalsIgnoreCase(itemInfo.getPropName())){
                dimensionInfo = itemInfo;
            } else if ("levytype".equalsIgnoreCase(itemInfo.getPropName())){
                // The value is a comma-separated string and empty pieces are dropped, so "a,,b"
                // gives [a, b].
                String value = (String)itemInfo.getValue();
                if (StringUtils.isNotEmpty(value)){
                    collect = Arrays.stream(value.split(",")).filter(v->StringUtils.isNotEmpty(v)).collect(Collectors.toList());
                }
            }
        }

        // A missing start date falls back to now. The start bound is moved to the first day of its
        // month and the end bound below to the last day of its month, so a mid-month choice covers
        // whole months.
        Date startDate = DateUtils.getFirstDateOfMonth(startdateInfo != null && startdateInfo.getValue() != null ? (Date) startdateInfo.getValue()
                : new Date());

        // 查询拨入数据-筹划方税金表  根据qfilte过滤条件,查询拨入数据-筹划方税金表数据
        QFilter qfilter = new QFilter("skssqq", ">=", startDate);
        Date endDate = DateUtils.getLastDateOfMonth(enddateInfo != null && enddateInfo.getValue() != null ? (Date) enddateInfo.getValue()
                : new Date());
        // The result of and() is not used, so the rest of the method relies on and() extending
        // this same QFilter object.
        qfilter.and(new QFilter("skssqz", "<=", endDate));

        //机构过滤条件
        getQFilter(orgsItemInfo, "org", qfilter);

        //税种大类
        getQFilter(taxtypeInfo, "taxtype", qfilter);

        // 征收品目
        getQFilter(taxationsysInfo, "taxationsys", qfilter);

        // 税区分组
        getQFilter(taxareaInfo, "taxareagroup", qfilter);
        try {
            // This query runs before the levy-type condition is added, so levy type narrows only
            // the statistics-table query below.
            DataSet provisiondataSet = QueryServiceHelper
                    .queryDataSet(TjSbSjCompareRptQueryPlugin.class.getName(), "tctsa_provision_tjsjb",
                            "skssqq,skssqz,org.id,taxtype.id,taxationsys.id,taxareagroup.id,org.name,taxtype.name,taxationsys.name,taxareagroup.name," + "currency,sjtotal",
                            new QFilter[]{qfilter}, null);

            //征收类型过滤条件
            qfilter.and(new QFilter("levytype", "in", collect));
            // 查询统计税金表数据
            DataSet sjbdataSet = QueryServiceHelper
                    .queryDataSet(TjSbSjCompareRptQueryPlugin.class.getName(), "tctb_tjsjb",
                            "skssqq,skssqz,org.id,taxtype.id,taxationsys.id,taxareagroup.id,org.name,taxtype.name,taxationsys.name,taxareagroup.name," + "bqybtse,sjsj",
                            new QFilter[]{qfilter}, null);

            // This map is shared for building jump links. The period bounds are set once here, and
            // createRow overwrites the ids and currency for each row before serializing it.
            Map<String, Object> jsonmap = new HashMap<>();
            jsonmap.put("skssqq", startDate);
            jsonmap.put("skssqz", endDate);

            // Grouped by the four ids and names plus currency, so one key can give several rows
            // here if it appears in more than one currency.
            DataSet provisiondataSumSet = provisiondataSet
                    .groupBy("org.id,taxtype.id,taxationsys.id,taxareagroup.id,org.name,taxtype.name,taxationsys.name,taxareagroup.name,currency".split(",")).sum("sjtotal")
                    .finish();
            // Grouped without currency, which gives at most one row per id key; createCol relies
            // on this when it keys its map.
            DataSet sjSumDataset = sjbdataSet
                    .groupBy("org.id,taxtype.id,taxationsys.id,taxareagroup.id,org.name,taxtype.name,taxationsys.name,taxareagroup.name".split(","))
                    .sum("bqybtse").sum("sjsj").finish();

            // The grouped sets are closed at the end of createCol.
            provisiondataSet.close();
            sjbdataSet.close();

            // 返回对比结果
            return createCol(provisiondataSumSet, sjSumDataset, convertcurrencyInfo,  exratetableInfo,dimensionInfo, jsonmap);
        } catch (Exception e) {
            // Any failure is logged as an error and handed on, so the user sees it instead of an
            // empty report.
            logger.error("TjSbSjCompareRptQueryPlugin.selectData=", e);
            throw e;
        }

    }

    /**
     * Adds an "in" condition on property when the filter item holds a list of DynamicObjects,
     * using each object's id. The caller sees the condition only through and() on the object it
     * passed in, because assigning the parameter does not change the caller's variable. Nothing is
     * added when the item, its value or the id list is empty.
     */
    private void getQFilter(FilterItemInfo iteminfo,String property,QFilter qfilter){

        List<Long> iteminfoIds =(iteminfo != null && iteminfo.getValue() != null) ? ((List<DynamicObject>)iteminfo.getValue()).stream().map(v->v.getLong("id")).collect(Collectors.toList()):new ArrayList<>();
        if(!CollectionUtils.isEmpty(iteminfoIds)){
            if (ObjectUtils.isEmpty(qfilter)){
                qfilter = new QFilter(property, "in", iteminfoIds);
            } else {
                qfilter = qfilter.and(new QFilter(property, "in", iteminfoIds));
            }
        }

    }

    /**
     * 创建查询的动态列
     * @param provisiondataSumSet
     * @param sjSumDataset
     */
    private DataSet createCol(DataSet provisiondataSumSet, DataSet sjSumDataset,FilterItemInfo convertcurrencyInfo,
                              FilterItemInfo exratetableInfo,FilterItemInfo dimensionInfo, Map<String, Object> jsonmap) {
        // This is the row column that the chosen dimension groups by. createTotalRow compares that
        // column with each group key and writes the subtotal or total label into it.
        int index = TjSbSjEnum.getindexFiledByCode(dimensionInfo.getValue().toString());
        //创建动态报表列
        List<RowMetaMsgInfo> cols = TjSbSjCompareColEnum.createDynamicCol();
        // Every row array is sized to cols.size(), and both createRow and createTotalRow write to
        // position 15, so the column enum must define at least 16 columns.
        RowMeta rowMeta = BizCommomUtil.createRowMeta(cols);

        List<Object[]> coll = new ArrayList<>(10);
        //1、先遍历统计数据
        Map<String,TJSbSJCompareBean> sjsumMap = new HashMap<>();
        // The loop reads the copy; the original set is the one passed to getTaxpayerMap and closed
        // later.
        DataSet sjSumDatasetnew = sjSumDataset.copy();
        // The taxpayer lookup is keyed by org id and taxation system id joined with an underscore,
        // matching how the bean construction below reads it.
        Map<String, String> taxpayerMap = TctsaTaxOrgBusiness.getTaxpayerMap(sjSumDataset,"org.id","taxationsys.id");
        for (Row sjSumRow : sjSumDatasetnew){
            //统计数据按组织、税种、征收品目、税区分组
            TJSbSJCompareBean bean = new TJSbSJCompareBean(sjSumRow.getString("org.id"),
                    taxpayerMap.get(sjSumRow.getString("org.id") + "_" + sjSumRow.getString("taxationsys.id")),
                    sjSumRow.getString("taxationsys.id"),
                    sjSumRow.getString("taxtype.id"),
                    sjSumRow.getString("taxareagroup.id"),
                    sjSumRow.getString("org.name"),
                    sjSumRow.getString("taxtype.name"),
                    sjSumRow.getString("taxationsys.name"),
                    sjSumRow.getString("taxareagroup.name"),
                    "0",
                    BigDecimal.ZERO,sjSumRow.getBigDecimal("bqybtse"),sjSumRow.getBigDecimal("sjsj"), new Object[0]);

            // The map key is the org, tax type, taxation system and tax area group ids joined by
            // underscores, e.g. 11_22_33_44. The provision loop builds the same key to find its
            // match.
            sjsumMap.put(sjSumRow.getString("org.id") + "_" + sjSumRow.getString("taxtype.id") + "_" + sjSumRow.getString("taxationsys.id")
                    + "_" + sjSumRow.getString("taxareagroup.id"), bean);
        }

        //2、遍历拨入数据-筹划方税金表统计数据
        DataSet provisiondataSumSetnew = provisiondataSumSet.copy();
        Map<String, String> jttaxpayerMap = TctsaTaxOrgBusiness.getTaxpayerMap(provisiondataSumSet,"org.id","taxationsys.id");
        // Each provision row becomes one output row. It is paired with the statistics bean of the
        // same key, or with an empty bean when there is none.
        for (Row provisiondatanodes : provisiondataSumSetnew){
            //拨入数据-筹划方税金表   根据组织、税种、征收品目、税区分组
            Object[] resRow;
            String key = provisiondatanodes.getString("org.id") + "_" + provisiondatanodes.getString("taxtype.id") + "_"
                    + provisiondatanodes.getString("taxationsys.id") + "_" + provisiondatanodes.getString("taxareagroup.id");
            if (sjsumMap.containsKey(key)){
                resRow = createRow(jttaxpayerMap,provisiondatanodes, sjsumMap.get(key), cols.size(), convertcurrencyInfo,  exratetableInfo,jsonmap);
            } else{
                resRow = createRow(jttaxpayerMap,provisiondatanodes, new TJSbSJCompareBean(), cols.size(), convertcurrencyInfo,  exratetableInfo,jsonmap);
            }
            coll.add(resRow);
            // Removing the key means a second provision row for the same key, such as one in
            // another currency, is paired with an empty bean, so the statistics amounts appear
            // only once. It also leaves in the map only the keys that have no provision row.
            sjsumMap.remove(key);
        }

        //3、遍历统计申报金额-统计数据做数据差集
        for (Map.Entry<String, TJSbSJCompareBean> map : sjsumMap.entrySet()) {
            Object[] resRow;
            // These keys exist only in the statistics data. createRow gets no provision row and
            // takes names and amounts from the bean, with sjtotal as zero; the taxpayer map passed
            // in is not read in that case.
            resRow = createRow(jttaxpayerMap,null, map.getValue(), cols.size(), convertcurrencyInfo,  exratetableInfo,jsonmap);
            coll.add(resRow);
        }
        provisiondataSumSet.close();
        sjSumDataset.close();

        // With no rows at all, the dataset is built from the empty list, without subtotal or total
        // rows.
        if (CollectionUtils.isNotEmpty(coll)){
            // Groups the rows by the selected dimension. Each group's rows are then copied out in
            // map iteration order.
            Map<String,List<TJSbSJCompareBean>> tjsbsjmap = TJSbSJCompareBean.changeToTJSbSJCompareBean(coll,dimensionInfo.getValue().toString());
            // 该分组的小计
            List<Object[]> collnew = new ArrayList<>();
            // collnew grows across groups, so each subtotal call scans every row added so far and
            // keeps those whose dimension column equals this group's key, or is null when the key
            // is empty. Earlier subtotal rows hold the subtotal label in that column, so they are
            // left out unless a key equals that label.
            for(Map.Entry<String,List<TJSbSJCompareBean>> map : tjsbsjmap.entrySet()){
                List<TJSbSJCompareBean> maplist = map.getValue();
                for (TJSbSJCompareBean tjSbSJCompareBean : maplist){
                    collnew.add(tjSbSJCompareBean.getObj());
                }
                //按维度分组计算小计
                collnew.add(createTotalRow(cols.size(), collnew, convertcurrencyInfo, index, "1" ,map.getKey()));
            }
            //所有数据的合计
            collnew.add(createTotalRow(cols.size(), collnew, convertcurrencyInfo, index ,"2",""));
            // collnew now ends with the grand total, which sums only the rows labelled as
            // subtotals, so it equals the sum of the group subtotals.
            CollectionInput inputs = new CollectionInput(rowMeta, collnew);
            return Algo.create(this.getClass().getName() + "refundanalysisrptqueryplugin").createDataSet(inputs);
        } else {
            CollectionInput inputs = new CollectionInput(rowMeta, coll);
            return Algo.create(this.getClass().getName() + "refundanalysisrptqueryplugin").createDataSet(inputs);
        }
    }

    /**
     * 数据差集需要对数据重新组装
     * @param nodes
     * @param size
     * @return
     */
    private Object[] createRow(Map<String, String> jttaxpayerMap, Row nodes, TJSbSJCompareBean sjBean,
                               int size, FilterItemInfo convertcurrencyInfo,  FilterItemInfo exratetableInfo, Map<String, Object> jsonmap) {
        // Currency comes from the provision row. Without one it is 0 unless the taxation-system
        // rule below sets it to 1. This value feeds both the exchange-rate lookup and the jump
        // JSON.
        Long currency = nodes != null && nodes.get("currency") != null ? nodes.getLong("currency") : 0L;
        Object[] row = new Object[size];

        int index = 0;
        //组织、纳税人、征收品目、税种、税区、币种
        if (nodes != null && nodes.get("org.name") != null){
            row[index++] = nodes.get("org.name");
            row[index++] = jttaxpayerMap.get(nodes.getString("org.id") + "_" + nodes.getString("taxationsys.id"));
            row[index++] = nodes.get("taxationsys.name");
            row[index++] = nodes.get("taxtype.name");
            row[index++] = nodes.get("taxareagroup.name");
            row[index++] = nodes.get("currency");
        } else {
            row[index++] = sjBean.getOrgName();
            row[index++] = sjBean.getTaxpayer();
            row[index++] = sjBean.getTaxationsysName();
            row[index++] = sjBean.getTaxtypeName();
            row[index++] = sjBean.getTaxareagroupName();
            //无拨入数据时，征收品目id为1的币种取1，否则取0
            if (sjBean.getTaxationsysId()!= null && Long.parseLong(sjBean.getTaxationsysId()) == 1 ) {
                row[index++] = 1L;
                currency = 1L;
            } else {
                row[index++] = 0L;
            }
        }
        //并由筹划方确认申报总额
        BigDecimal sjtotalAmount = BigDecimal.ZERO;
        if (nodes != null && nodes.get("sjtotal") != null) {
            sjtotalAmount = nodes.getBigDecimal("sjtotal");
        }
        // This is column 6. Rounding applies only to the stored value; the unrounded amount is
        // used in the differences below.
        row[index++] = sjtotalAmount.setScale(2, BigDecimal.ROUND_HALF_UP);

        //由集团确认申报金额
        //在该年月所得税年度内筹划方已申报额（含本期）
        BigDecimal sbAmount = BigDecimal.ZERO;
        //在该年所得税年度内筹划方实际申报额（含本期）
        BigDecimal sjAmount = BigDecimal.ZERO;
        if (sjBean.getBqybtse() != null ) {
            sbAmount =sjBean.getBqybtse();
        }
        if (sjBean.getSjsj() != null ) {
            sjAmount = sjBean.getSjsj();
        }

        //申报差额 = 筹划方已申报额减去筹划方确认申报总额
        //差异 = 筹划方实际申报额减去筹划方已申报额
        row[index++] = sbAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
        row[index++] = sjAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
        // The differences use the unrounded amounts. For example, sjtotal 100.005, bqybtse 120 and
        // sjsj 110 give columns 6-8 as 100.01, 120.00 and 110.00, column 9 as 19.995 rounded to
        // 20.00, and column 10 as -10.00.
        row[index++] = sbAmount.subtract(sjtotalAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
        row[index++] = sjAmount.subtract(sbAmount).setScale(2, BigDecimal.ROUND_HALF_UP);

        //设置币种换算
        if (!ObjectUtils.isEmpty(convertcurrencyInfo.getValue())){
            DynamicObject obj = (DynamicObject) convertcurrencyInfo.getValue();
            row[index++] = obj.getLong("id");
            DynamicObject exobj = (DynamicObject) exratetableInfo.getValue();
            TaxResult<BigDecimal>result = ExchangeRateDataServiceHelper.getExchangeRate(exobj.getLong("id"), currency, obj.getLong("id"), DateUtils.trunc(new Date(), "yyyy-MM-dd"));
            if(result.isSuccess() && result.getData() != null) {
                BigDecimal indirectexrate = result.getData();
                // Each amount is multiplied by the rate and rounded half up; for example, a rate
                // of 0.5 turns 100.005 into 50.0025, stored as 50.00.
                row[index++] = indirectexrate.multiply(sjtotalAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
                row[index++] = indirectexrate.multiply(sbAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
                row[index++] = indirectexrate.multiply(sjAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
        }

        //设置转跳信息
        if (nodes != null){
            jsonmap.put("org", nodes.get("org.id"));
            jsonmap.put("taxtype", nodes.get("taxtype.id"));
            jsonmap.put("taxationsys", nodes.get("taxationsys.id"));
            jsonmap.put("taxareagroup", nodes.get("taxareagroup.id"));
        } else {
            jsonmap.put("org", (StringUtils.isNotEmpty(sjBean.getOrgId())) ? Long.parseLong(sjBean.getOrgId()) : 0L );
            jsonmap.put("taxtype", (StringUtils.isNotEmpty(sjBean.getTaxtypeId())) ? Long.parseLong(sjBean.getTaxtypeId()) : 0L );
            jsonmap.put("taxationsys", (StringUtils.isNotEmpty(sjBean.getTaxationsysId())) ? Long.parseLong(sjBean.getTaxationsysId()) : 0L);
            jsonmap.put("taxareagroup", (StringUtils.isNotEmpty(sjBean.getTaxareagroupId())) ? Long.parseLong(sjBean.getTaxareagroupId()) : 0L);
        }
        jsonmap.put("currency", currency);
        // The map is serialized at once because it is shared and the next row overwrites its
        // entries.
        row[15] = JsonUtil.toJson(jsonmap);

        return row;
    }


    /**
     * Adds up column i of every row with BigDecimalUtil.addObject, starting from zero, so an empty
     * list gives zero.
     */
    public BigDecimal getTotal(List<Object[]> coll, int i) {
        BigDecimal total = BigDecimal.ZERO;
        List<Object> values = coll.stream().map(v -> v[i]).collect(Collectors.toList());
        for (Object value : values) {
            total = BigDecimalUtil.addObject(value, total);
        }
        return total;
    }

    /**
     * 创建合计总计行
     *
     * @param size
     * @param coll
     * @return
     */
    private Object[] createTotalRow(int size, List<Object[]> coll, FilterItemInfo convertcurrencyInfo, int indexSize, String totalName, String chinesscolname) {
        // Mode "1" (subtotal) keeps rows whose dimension column equals chinesscolname, ignoring
        // case, or whose column is null when that name is empty. Any other mode (grand total)
        // keeps only the rows whose dimension column holds the localized subtotal label.
        List<Object[]> insertcoll = new ArrayList<>();
        for (Object[] objects : coll) {
            if(StringUtils.equalsIgnoreCase("1",totalName)){
                if((StringUtils.isEmpty(chinesscolname) && objects[indexSize] == null) || (objects[indexSize] != null && StringUtils.equalsIgnoreCase(objects[indexSize].toString(), chinesscolname))){
                    insertcoll.add(objects);
                }
            } else{
                if ((objects[indexSize] != null && StringUtils.equalsIgnoreCase(objects[indexSize].toString(), ResManager.loadKDString("小计", "TjSbSjCompareRptQueryPlugin_1", "taxc-tctsa-report")))) {
                    insertcoll.add(objects);
                }
            }
        }

        Object[] row = new Object[size];
        // Columns 0-4 are blank except the dimension column, which gets the subtotal or total
        // label. A dimension index outside 0-4 leaves the row without a label.
        for (int i = 0; i < 5; i++) {
            if (indexSize == i) {
                row[i] = StringUtils.equalsIgnoreCase("1",totalName) ? ResManager.loadKDString("小计", "TjSbSjCompareRptQueryPlugin_1", "taxc-tctsa-report")
                        : ResManager.loadKDString("合计", "TjSbSjCompareRptQueryPlugin_2", "taxc-tctsa-report");
            } else {
                row[i] = "";
            }
        }
        int index = 5;
        row[index++] = null;

        // Columns 6-10 are summed over the selected rows, while the currency column 5 above stays
        // null.
        row[index++] = getTotal(insertcoll, 6);
        row[index++] = getTotal(insertcoll, 7);
        row[index++] = getTotal(insertcoll, 8);
        row[index++] = getTotal(insertcoll, 9);
        row[index++] = getTotal(insertcoll, 10);

        //设置币种换算
        if (!ObjectUtils.isEmpty(convertcurrencyInfo.getValue())){
            DynamicObject obj = (DynamicObject) convertcurrencyInfo.getValue();
            row[index++] = obj.getLong("id");
            row[index++] = getTotal(insertcoll, 12);
            row[index++] = getTotal(insertcoll, 13);
            row[index] = getTotal(insertcoll, 14);
        }
        // Total rows get the constant "0" in the jump column instead of a JSON string.
        row[15] = "0";

        return row;
    }

}
