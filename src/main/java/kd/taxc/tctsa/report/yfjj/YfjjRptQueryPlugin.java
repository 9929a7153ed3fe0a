/*
 * Builds a preview report that lays out tax-declaration cell values for the chosen organizations
 * and period as a grid. There is one row per line item listed in `totalmap` and one text column
 * per organization. `query` drives the flow: `genDataset` joins the matching declaration headers
 * in `tpo_declare_main_tsd` to their detail cells in `tpo_declare_detail_tsd`. The result is then
 * pivoted into a value lookup keyed by organization id and cell number, and `getFilterRowMap`
 * decides which line items become rows. `query` also stores the column layout under "colMap" in
 * the query parameter's custom params, which `getColumns` later reads to build headers.
 */
package kd.taxc.tctsa.report.yfjj;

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
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.datatype.StringType;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;
import kd.taxc.tctsa.common.helper.OrgServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 研发加计统计预览报表
 */
public class YfjjRptQueryPlugin extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(YfjjRptQueryPlugin.class);
    /**
     * Filter property name whose value carries the selected organizations; `genDataset` accepts it
     * as a collection, a single object or a list of ids.
     */
    private static final String ORGS = "orgs";
    /**
     * Maps each line item's cell number to its localized caption. Insertion order fixes the
     * top-to-bottom row order of the report, so a new line item must be put at the position where
     * it should appear.
     */
    private static final Map<String, String> totalmap = new LinkedHashMap<>();

    static {
        totalmap.put("yhmxb_bnkxsyffyjjkcxmsl#yhmxb_xmsl", ResManager.loadKDString("本年可享受研发费用加计扣除项目数量", "YfjjRptQueryPlugin_0", "taxc-tctsa-report"));
        totalmap.put("yhmxb_zzyfhzyfjzyf#yhmxb_je", ResManager.loadKDString("一、自主研发、合作研发、集中研发（3+7+16+19+23+34）", "YfjjRptQueryPlugin_1", "taxc-tctsa-report"));

        totalmap.put("yhmxb_yrrgfy#yhmxb_je", ResManager.loadKDString("（一）人员人工费用（4+5+6）", "YfjjRptQueryPlugin_2", "taxc-tctsa-report"));
        totalmap.put("yhmxb_zjcsyfhdrygzxj#yhmxb_je", ResManager.loadKDString("1.直接从事研发活动人员工资薪金", "YfjjRptQueryPlugin_3", "taxc-tctsa-report"));
        totalmap.put("yhmxb_zjcsyfhdrywxyj#yhmxb_je", ResManager.loadKDString("2.直接从事研发活动人员五险一金", "YfjjRptQueryPlugin_4", "taxc-tctsa-report"));
        totalmap.put("yhmxb_wpyfrydlwfy#yhmxb_je", ResManager.loadKDString("3.外聘研发人员的劳务费用", "YfjjRptQueryPlugin_5", "taxc-tctsa-report"));
        totalmap.put("yhmxb_zjtrfy#yhmxb_je", ResManager.loadKDString("（二）直接投入费用（8+9+10+11+12+13+14+15）", "YfjjRptQueryPlugin_6", "taxc-tctsa-report"));
        totalmap.put("yhmxb_yfhdzjxhclfy#yhmxb_je", ResManager.loadKDString("1.研发活动直接消耗材料费用", "YfjjRptQueryPlugin_7", "taxc-tctsa-report"));
        totalmap.put("yhmxb_yfhdzjxhrlfy#yhmxb_je", ResManager.loadKDString("2.研发活动直接消耗燃料费用", "YfjjRptQueryPlugin_8", "taxc-tctsa-report"));
        totalmap.put("yhmxb_yfhdzjxhdlfy#yhmxb_je", ResManager.loadKDString("3.研发活动直接消耗动力费用", "YfjjRptQueryPlugin_9", "taxc-tctsa-report"));
        totalmap.put("yhmxb_yyzjsyhcpszdmjgyzb#yhmxb_je", ResManager.loadKDString("4.用于中间试验和产品试制的模具、工艺装备开发及制造费", "YfjjRptQueryPlugin_10", "taxc-tctsa-report"));
        totalmap.put("yhmxb_yybgcgdzcdypyj#yhmxb_je", ResManager.loadKDString("5.用于不构成固定资产的样品、样机及一般测试手段购置费", "YfjjRptQueryPlugin_11", "taxc-tctsa-report"));
        totalmap.put("yhmxb_yyszcpdjyf#yhmxb_je", ResManager.loadKDString("6.用于试制产品的检验费", "YfjjRptQueryPlugin_12", "taxc-tctsa-report"));
        totalmap.put("yhmxb_yyyfhddyqsbdyxwh#yhmxb_je", ResManager.loadKDString("7.用于研发活动的仪器、设备的运行维护、调整、检验、维修等费用", "YfjjRptQueryPlugin_13", "taxc-tctsa-report"));
        totalmap.put("yhmxb_tgjyzlfszrdyyyfhddyq#yhmxb_je", ResManager.loadKDString("8.通过经营租赁方式租入的用于研发活动的仪器、设备租赁费", "YfjjRptQueryPlugin_14", "taxc-tctsa-report"));
        totalmap.put("yhmxb_zzfy#yhmxb_je", ResManager.loadKDString("（三）折旧费用（17+18）", "YfjjRptQueryPlugin_15", "taxc-tctsa-report"));
        totalmap.put("yhmxb_yyyfhddyqdzjf#yhmxb_je", ResManager.loadKDString("1.用于研发活动的仪器的折旧费", "YfjjRptQueryPlugin_16", "taxc-tctsa-report"));
        totalmap.put("yhmxb_yyyfhddsbdzjf#yhmxb_je", ResManager.loadKDString("2.用于研发活动的设备的折旧费", "YfjjRptQueryPlugin_17", "taxc-tctsa-report"));
        totalmap.put("yhmxb_wxzccx#yhmxb_je", ResManager.loadKDString("（四）无形资产摊销（20+21+22）", "YfjjRptQueryPlugin_18", "taxc-tctsa-report"));
        totalmap.put("yhmxb_yyyfhddrjdtxfy#yhmxb_je", ResManager.loadKDString("1.用于研发活动的软件的摊销费用", "YfjjRptQueryPlugin_19", "taxc-tctsa-report"));
        totalmap.put("yhmxb_yyyfhddzlqdtxfy#yhmxb_je", ResManager.loadKDString("2.用于研发活动的专利权的摊销费用", "YfjjRptQueryPlugin_20", "taxc-tctsa-report"));
        totalmap.put("yhmxb_yyyfhddfzljs#yhmxb_je", ResManager.loadKDString("3.用于研发活动的非专利技术（包括许可证、专有技术、设计和计算方法等）的摊销费用", "YfjjRptQueryPlugin_21", "taxc-tctsa-report"));
        totalmap.put("yhmxb_xcpsjfd#yhmxb_je", ResManager.loadKDString("（五）新产品设计费等（24+25+26+27）", "YfjjRptQueryPlugin_22", "taxc-tctsa-report"));
        totalmap.put("yhmxb_xcpsjf#yhmxb_je", ResManager.loadKDString("1.新产品设计费", "YfjjRptQueryPlugin_23", "taxc-tctsa-report"));
        totalmap.put("yhmxb_xgygczdf#yhmxb_je", ResManager.loadKDString("2.新工艺规程制定费", "YfjjRptQueryPlugin_24", "taxc-tctsa-report"));
        totalmap.put("yhmxb_xyyzdlcsyf#yhmxb_je", ResManager.loadKDString("3.新药研制的临床试验费", "YfjjRptQueryPlugin_25", "taxc-tctsa-report"));
        totalmap.put("yhmxb_ktkfjsdxcsyf#yhmxb_je", ResManager.loadKDString("4.勘探开发技术的现场试验费", "YfjjRptQueryPlugin_26", "taxc-tctsa-report"));
        totalmap.put("yhmxb_qtxgfy#yhmxb_je", ResManager.loadKDString("（六）其他相关费用(29+30+31+32+33)", "YfjjRptQueryPlugin_27", "taxc-tctsa-report"));
        totalmap.put("yhmxb_jstszlfzlfyfgxkjyff#yhmxb_je", ResManager.loadKDString("1.技术图书资料费、资料翻译费、专家咨询费、高新科技研发保险费", "YfjjRptQueryPlugin_28", "taxc-tctsa-report"));
        totalmap.put("yhmxb_yfcgdjsfxpylz#yhmxb_je", ResManager.loadKDString("2.研发成果的检索、分析、评议、论证、鉴定、评审、评估、验收费用", "YfjjRptQueryPlugin_29", "taxc-tctsa-report"));
        totalmap.put("yhmxb_zscqdsqfzcfdlf#yhmxb_je", ResManager.loadKDString("3.知识产权的申请费、注册费、代理费", "YfjjRptQueryPlugin_30", "taxc-tctsa-report"));
        totalmap.put("yhmxb_zgflfbcylbxfbcylbxf#yhmxb_je", ResManager.loadKDString("4.职工福利费、补充养老保险费、补充医疗保险费", "YfjjRptQueryPlugin_31", "taxc-tctsa-report"));
        totalmap.put("yhmxb_clfhyf#yhmxb_je", ResManager.loadKDString("5.差旅费、会议费", "YfjjRptQueryPlugin_32", "taxc-tctsa-report"));
        totalmap.put("yhmxb_jxetzhdqtxgfy#yhmxb_je", ResManager.loadKDString("（七）经限额调整后的其他相关费用", "YfjjRptQueryPlugin_33", "taxc-tctsa-report"));
        totalmap.put("yhmxb_wtyf#yhmxb_je", ResManager.loadKDString("二、委托研发（36+37+39）", "YfjjRptQueryPlugin_34", "taxc-tctsa-report"));
        totalmap.put("yhmxb_wtjnjghgrjxyfhdsfsdfy#yhmxb_je", ResManager.loadKDString("（一）委托境内机构或个人进行研发活动所发生的费用", "YfjjRptQueryPlugin_35", "taxc-tctsa-report"));
        totalmap.put("yhmxb_wtjwjgjxyfhdfsdfy#yhmxb_je", ResManager.loadKDString("（二）委托境外进行研发活动所发生的费用", "YfjjRptQueryPlugin_36", "taxc-tctsa-report"));
        totalmap.put("yhmxb_qzyxjjkcdwtjwjg#yhmxb_je", ResManager.loadKDString("    其中：允许加计扣除的委托境外机构进行研发活动发生的费用", "YfjjRptQueryPlugin_37", "taxc-tctsa-report"));
        totalmap.put("yhmxb_wtjwgrjxyfhdfsdfy#yhmxb_je", ResManager.loadKDString("（三）委托境外个人进行研发活动发生的费用", "YfjjRptQueryPlugin_38", "taxc-tctsa-report"));
        totalmap.put("yhmxb_ndyffyxj#yhmxb_je", ResManager.loadKDString("三、年度研发费用小计(2+36×80%+38)", "YfjjRptQueryPlugin_39", "taxc-tctsa-report"));
        totalmap.put("yhmxb_bnfyhje#yhmxb_je", ResManager.loadKDString("（一）本年费用化金额", "YfjjRptQueryPlugin_40", "taxc-tctsa-report"));
        totalmap.put("yhmxb_bnzbhje#yhmxb_je", ResManager.loadKDString("（二）本年资本化金额", "YfjjRptQueryPlugin_41", "taxc-tctsa-report"));
        totalmap.put("yhmxb_bnxcwxzctxe#yhmxb_je", ResManager.loadKDString("四、本年形成无形资产摊销额", "YfjjRptQueryPlugin_42", "taxc-tctsa-report"));
        totalmap.put("yhmxb_yqndxcwxzcbntxe#yhmxb_je", ResManager.loadKDString("五、以前年度形成无形资产本年摊销额", "YfjjRptQueryPlugin_43", "taxc-tctsa-report"));
        totalmap.put("yhmxb_yxkcdyffyhj#yhmxb_je", ResManager.loadKDString("六、允许扣除的研发费用合计（41+43+44）", "YfjjRptQueryPlugin_44", "taxc-tctsa-report"));
        totalmap.put("yhmxb_jtssrbf#yhmxb_je", ResManager.loadKDString("减：特殊收入部分", "YfjjRptQueryPlugin_45", "taxc-tctsa-report"));
        totalmap.put("yhmxb_yxkcdyffydjtssrhdje#yhmxb_je", ResManager.loadKDString("七、允许扣除的研发费用抵减特殊收入后的金额(45-46)", "YfjjRptQueryPlugin_46", "taxc-tctsa-report"));
        totalmap.put("yhmxb_jdnxsyfhdzjxccp#yhmxb_je", ResManager.loadKDString("减：当年销售研发活动直接形成产品（包括组成部分）对应的材料部分", "YfjjRptQueryPlugin_47", "taxc-tctsa-report"));
        totalmap.put("yhmxb_jyqndxsyfhdzjxccp#yhmxb_je", ResManager.loadKDString("减：以前年度销售研发活动直接形成产品（包括组成部分）对应材料部分结转金额", "YfjjRptQueryPlugin_48", "taxc-tctsa-report"));
        totalmap.put("yhmxb_jjkcbl#yhmxb_je", ResManager.loadKDString("八、加计扣除比例（%）", "YfjjRptQueryPlugin_49", "taxc-tctsa-report"));
        // The value stored under this cell is a record id from `tpo_tccit_bizdefen_tree`, not an
        // amount. `query` resolves it to "number||projectname", and `getFilterRowMap` shows this
        // row only when the period ends on December 31.
        totalmap.put("yhmxb_jjkcbljff#yhmxb_jczl", ResManager.loadKDString("八、加计扣除比例及计算方法（%）", "YfjjRptQueryPlugin_58", "taxc-tctsa-report"));
        totalmap.put("yhmxb_bnyxjjkcdyffyze#yhmxb_je", ResManager.loadKDString("   本年允许加计扣除的研发费用总额（47-48-49）", "YfjjRptQueryPlugin_50", "taxc-tctsa-report"));
        totalmap.put("yhmxb_qzdsjdyxjjkcdyffyje#yhmxb_je", ResManager.loadKDString("       其中：第四季度允许加计扣除的研发费用金额", "YfjjRptQueryPlugin_51", "taxc-tctsa-report"));
        totalmap.put("yhmxb_qzqsjdyxjjkcdyffyje#yhmxb_je", ResManager.loadKDString("       前三季度允许加计扣除的研发费用金额（L1-L1.1）", "YfjjRptQueryPlugin_52", "taxc-tctsa-report"));
        totalmap.put("yhmxb_bnyffyjjkcze#yhmxb_je", ResManager.loadKDString("九、本年研发费用加计扣除总额（47-48-49）×50", "YfjjRptQueryPlugin_53", "taxc-tctsa-report"));
        totalmap.put("yhmxb_xsyfhdzjxccp#yhmxb_je", ResManager.loadKDString("十、销售研发活动直接形成产品（包括组成部分）对应材料部分结转以后年度扣减金额（当47-48-49≥0，本行=0；当47-48-49<0，本行=47-48-49的绝对值)", "YfjjRptQueryPlugin_57", "taxc-tctsa-report"));
    }

    /**
     * 预览展示，设定列表列
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // Any columns passed in are discarded, so the report shows only the columns described by
        // "colMap".
        columns.clear();
        // "colMap" maps each column caption to its field key and is put into the custom params by
        // `query`. Without it, or when no declaration matched, the report gets no columns.
        LinkedHashMap<String, String> colMap = (LinkedHashMap<String, String>) getQueryParam().getCustomParam().get("colMap");
        if (MapUtils.isEmpty(colMap)) {
            return columns;
        }
        for (Map.Entry<String, String> entry : colMap.entrySet()) {
            ReportColumn column = new ReportColumn();
            column.setCaption(new LocaleString(entry.getKey()));
            column.setFieldKey(entry.getValue());
            column.setFieldType("text");
            // Only the "item" caption column keeps default alignment; every organization column
            // holds figures and is right-aligned.
            if (!"item".equals(entry.getValue())) {
                ColumnStyle columnStyle = new ColumnStyle();
                columnStyle.setTextAlign("right");
                column.setStyle(columnStyle);
            }
            columns.add(column);
        }
        return columns;
    }

    /**
     * 预览展示，查询计算，返回DataSet
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        // Column layout in display order: caption to field key, with the "item" column first and
        // then one entry per organization.
        Map<String, String> colMap = new LinkedHashMap<>(8);
        DataSet dataSource = this.genDataset(reportQueryParam);
        // `genDataset` returns null when no declaration matched. An empty layout is then stored
        // and an empty one-column dataset is returned, so the report renders with no rows.
        if (dataSource == null) {
            this.getQueryParam().getCustomParam().put("colMap", colMap);
            RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{
                    "field"
            }, new DataType[]{
                    DataType.StringType
            });
            CollectionInput inputs = new CollectionInput(rowMeta, new ArrayList<>());
            return Algo.create(this.getClass().getName()).createDataSet(inputs);
        }
        // Gives one row per organization in ascending organization number. Both the column fields
        // and `orgList` below are read from this dataset, which keeps header order and value order
        // in step.
        DataSet orgDataset = dataSource.copy().select(new String[]{"orgid", "orgname", "orgnumber"}).distinct().orderBy(new String[]{"orgnumber asc"});

        // 项目列
        String xm = ResManager.loadKDString("项目", "YfjjRptQueryPlugin_56", "taxc-tctsa-report");
        colMap.put(xm, "item");
        List<String> fields = new ArrayList<>();
        fields.add("item");
        // A copy is iterated because reading a DataSet consumes it, and `orgDataset` is read again
        // below for `orgList`.
        DataSet copy = orgDataset.copy();
        for (Row row : copy) {
            // Column field keys are organization ids, so each data row must later add its values
            // in the same org order as `fields`.
            colMap.put(row.getString("orgname"), row.getString("orgid"));
            fields.add(row.getString("orgid"));
        }
        copy.close();

        // 列赋值
        this.getQueryParam().getCustomParam().put("colMap", colMap);
        // Every column, including the organization columns, is typed as a string because the
        // values are preformatted text such as "1,234.00" or "number||projectname".
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fields.toArray(new String[0]),
                fields.stream().map(m -> DataType.StringType).toArray(StringType[]::new));

        // 组织+行号 -》 value 值映射
        DataSet mapDataset = dataSource.copy();
        // Lookup from "orgid#cellnumber" to the raw cell value. For example, org 100 with cell
        // "yhmxb_zzfy#yhmxb_je" gives the key "100#yhmxb_zzfy#yhmxb_je". When two detail rows
        // share a key, the later row wins.
        Map<String, String> map = new HashMap<>();
        for (Row row : mapDataset) {
            String s = row.getString("orgid") + "#" + row.getString("cellnumber");
            String value = row.getString("value");
            map.put(s, value);
        }
        mapDataset.close();
        // Organization ids in the same order as the column fields, used to place each value under
        // its matching column.
        List<String> orgList = new ArrayList<>(8);
        DataSet orgDatasetCopy = orgDataset.copy();
        for (Row row : orgDatasetCopy) {
            orgList.add(row.getString("orgid"));
        }
        orgDatasetCopy.close();
        // All source datasets are closed here; the rest of the method works only on the in-memory
        // map and list.
        orgDataset.close();
        dataSource.close();

        // The row set depends on the date filter; see `getFilterRowMap`.
        Map<String, String> rowMap = this.getFilterRowMap(reportQueryParam);
        Collection<Object[]> result = new ArrayList<>(12);
        for (Map.Entry<String, String> entry : rowMap.entrySet()) {
            List<String> row = new ArrayList<>(8);
            String itemName = entry.getValue();
            String key = entry.getKey();
            row.add(itemName);
            // Builds one cell per organization. A missing key, for example when the org had no
            // detail row for this cell, gives a null value handled below.
            for (String orgId : orgList) {
                String s = orgId + "#" + entry.getKey();
                String value = map.get(s);
                // 处理加计扣除比例及计算方法
                if ("yhmxb_jjkcbljff#yhmxb_jczl".equals(key)) {
                    // `StringUtils.isEmpty` covers null, so an org without this cell shows a blank
                    // cell rather than "0.00".
                    if (StringUtils.isEmpty(value)) {
                        value = "";
                    } else {
                        // `Long.parseLong` throws `NumberFormatException` if the stored value is
                        // not a numeric id.
                        long id = Long.parseLong(value);
                        QFilter filter = new QFilter("id", "=", id);
                        // Runs one lookup per organization for this row only. If no record is
                        // found, the raw id is shown unchanged.
                        DynamicObject object = QueryServiceHelper.queryOne("tpo_tccit_bizdefen_tree", "number,projectname", filter.toArray());
                        if (object != null) {
                            value = object.getString("number").concat("||").concat(object.getString("projectname"));
                        }
                    }
                }

                // The project-count row and the two ratio rows are shown as stored. Every other
                // row is an amount: a missing amount becomes "0.00", and a present one is passed
                // through `DataFormatUtils.formatMicrometer`.
                if (!("yhmxb_bnkxsyffyjjkcxmsl#yhmxb_xmsl".equals(key) || "yhmxb_jjkcbl#yhmxb_je".equals(key) || "yhmxb_jjkcbljff#yhmxb_jczl".equals(key))) {
                    value = value == null ? "0.00" : DataFormatUtils.formatMicrometer(value);
                }
                // Covers the count and ratio rows, where a missing value is still shown as "0.00".
                row.add(value == null ? "0.00" : value);
            }
            // Row layout is the caption followed by one value per org, which matches `fields`:
            // "item" followed by the org ids.
            result.add(row.toArray(new String[0]));
        }
        CollectionInput inputs = new CollectionInput(rowMeta, result);
        return Algo.create(this.getClass().getName()).createDataSet(inputs);
    }

    // 过滤的特定行数据
    public Map<String, String> getFilterRowMap(ReportQueryParam reportQueryParam) {

        // Reads the same filter items as `genDataset`, but only the date matters here.
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<FilterItemInfo> list = filterInfo.getFilterItems();

        // True when the chosen period is a full year. With no date filter it stays false and the
        // non-annual row set is used.
        boolean isNdsb = false;
        for (FilterItemInfo filterItemInfo : list) {
            if (null == filterItemInfo || null == filterItemInfo.getValue()) {
                continue;
            }
            String name = filterItemInfo.getPropName();
            if ("date".equals(name)) {
                // The date is moved to the last day of its month before the check. For example,
                // any December date becomes December 31 and sets `isNdsb`, while a June date
                // becomes June 30 and does not.
                Date date = DateUtils.trunc(DateUtils.getLastDateOfMonth((Date) filterItemInfo.getValue()));
                String format = DateUtils.format(date, "yyyy-MM-dd");
                isNdsb = format.endsWith("12-31");
            }
        }

        // The result keeps the order of `totalmap`. It has exactly one of the two deduction-ratio
        // rows: the annual row set drops "yhmxb_jjkcbl#yhmxb_je", and the non-annual set drops
        // "yhmxb_jjkcbljff#yhmxb_jczl".
        Map<String, String> map = new LinkedHashMap<>(8);
        for (Map.Entry<String, String> entry : totalmap.entrySet()){
            String key = entry.getKey();
            // 年度申报，过滤加计扣除比例
            if(isNdsb && "yhmxb_jjkcbl#yhmxb_je".equals(key)){
                continue;
            }

            // 非年度申报，过滤加计扣除比例及计算方法
            if(!isNdsb && "yhmxb_jjkcbljff#yhmxb_jczl".equals(key)){
                continue;
            }

            map.put(key,entry.getValue());
        }
        return map;
    }


    /**
     * tpo_declare_main_tsd 所得税申报主表
     * tpo_declare_detail_tsd 所得税申报明细表
     *
     * @param reportQueryParam
     * @return 返回数据集
     */
    public DataSet genDataset(ReportQueryParam reportQueryParam) {

        // Stays empty when no org filter is given or its value has an unhandled type.
        List<Long> orgIds = new ArrayList<>(8);
        // Stays null when the date filter is absent. It is then used as-is in the `skssqz`
        // equality below.
        Date date = null;

        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<FilterItemInfo> list = filterInfo.getFilterItems();
        for (FilterItemInfo filterItemInfo : list) {
            if (null == filterItemInfo || null == filterItemInfo.getValue()) {
                continue;
            }
            String name = filterItemInfo.getPropName();
            // Filter items with a null value were skipped above, so each case can cast its value
            // without a null check.
            switch (name) {
                case ORGS:
                    Object value = filterItemInfo.getValue();
                    // 如果是集合（DynamicObjectCollection）类型，则按照组织Id分组，获取关联多组织
                    if (value instanceof DynamicObjectCollection) {
                        // Grouping by id keeps each organization once even if the collection
                        // repeats it. The key-set order is not relied on, since results are
                        // ordered by org number later.
                        Map<Long, List<DynamicObject>> groups = ((DynamicObjectCollection) value).stream().collect(Collectors.groupingBy(s -> s.getLong("id")));
                        orgIds = new ArrayList<>(groups.keySet());
                    } else if (value instanceof DynamicObject) {
                        orgIds = Collections.singletonList(((DynamicObject) filterItemInfo.getValue()).getLong("id"));
                    } else if (value instanceof List) {
                        List<?> orgs = (List<?>) value;
                        if (CollectionUtils.isNotEmpty(orgs)) {
                            // Ids in a plain list are kept only if they appear in the permitted
                            // tax-organization list returned by
                            // `OrgServiceHelper.getOrgListHasPermissionAll`; unpermitted ids are
                            // dropped silently.
                            List<Long> taxOrgIdsWithPerm = OrgServiceHelper.getOrgListHasPermissionAll();
                            // Each element is parsed from its string form, so a non-numeric entry
                            // throws `NumberFormatException`. Nulls are skipped and duplicates
                            // removed.
                            orgIds = orgs.stream().filter(Objects::nonNull)
                                    .map(m -> Long.parseLong(m.toString()))
                                    .filter(taxOrgIdsWithPerm::contains)
                                    .distinct().collect(Collectors.toList());
                        }
                    }

                    break;
                case "date":
                    // Normalized the same way as in `getFilterRowMap`, so a date anywhere in a
                    // month matches declarations whose `skssqz` is that month's last day.
                    date = DateUtils.trunc(DateUtils.getLastDateOfMonth((Date) filterItemInfo.getValue()));
                    break;
                default:
                    break;
            }
        }

        // 查询过滤条件
        QFilter declareMainFilter = new QFilter("templatetype", "=", "rdesd_yhmx")
                .and(new QFilter("billstatus", "in", Arrays.asList("B", "C")))
                .and(new QFilter("skssqz", "=", date));

        // An empty org list matches no declaration.
        declareMainFilter.and("org", "in", orgIds);

        // 申报主表查询结果
        DynamicObjectCollection declareMainTsd = QueryServiceHelper.query("tpo_declare_main_tsd", "id,org.id,org.number",
                declareMainFilter.toArray(),"org.number asc");
        // The first query serves only to test for matches and to collect header ids. The header
        // dataset is then re-read with `orgid`, `orgname` and `orgnumber` aliases, which `query`
        // reads by name.
        if (CollectionUtils.isNotEmpty(declareMainTsd)) {
            DataSet mainTsdDataSet = QueryServiceHelper.queryDataSet(String.valueOf(System.currentTimeMillis()),
                    "tpo_declare_main_tsd", "id,org.id orgid,org.name orgname,org.number orgnumber", declareMainFilter.toArray(), null);
            // The header ids link to the detail table's `entryid` column.
            List<Long> entryids = declareMainTsd.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
            // 申报明细表
            QFilter entryidQ = new QFilter("entryid", "in", entryids);

            // Details are sorted by cell number. Row order in the final report still comes from
            // `totalmap`, not from this sort.
            DataSet mainTsdDetailSet = QueryServiceHelper.queryDataSet(String.valueOf(System.currentTimeMillis()),
                    "tpo_declare_detail_tsd", "entryid,cellnumber,dynrowno,index,value", entryidQ.toArray(),"cellnumber asc");
            // A left join keeps headers that have no detail rows. Such an organization still gets
            // a column, with null cell fields, and every amount then shows as "0.00".
            return mainTsdDataSet.leftJoin(mainTsdDetailSet).on("id", "entryid")
                    .select(new String[]{"id", "orgid", "orgname", "orgnumber"}, new String[]{"cellnumber", "dynrowno", "index", "value"})
                    .finish();
        }

        // Null signals no matching declaration; `query` turns it into an empty report with no
        // columns.
        return null;
    }
}
