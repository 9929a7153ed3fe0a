/*
 * Drives a comparison report with three amount columns (jtamount, sbamount, sjamount) and lets the
 * user drill from any amount cell into the records behind it. Each report row carries a JSON
 * string in filtejson; on a hyperlink click it is parsed into a map. getCommonQfilter turns the
 * map into period, org, taxation-system and area-group conditions, and getList uses those to fetch
 * detail rows. openJtSb and openSj then turn the detail rows into primary-key sets and open bill
 * lists in new tabs. Listeners must be wired in registerListener before clicks or org selection
 * reach hyperLinkClick and beforeF7Select.
 */
package kd.taxc.tctsa.report.jtsbsjcompare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.util.KdToolUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tctsa.common.enums.ShowDeclareEnum;
import kd.taxc.tctsa.common.enums.TjSbSjEnum;
import kd.taxc.tctsa.common.enums.TysbDeclareEnum;
import kd.taxc.tctsa.common.helper.LevytypeHelper;
import kd.taxc.tctsa.common.json.JsonUtil;
import kd.taxc.tctsa.report.abstractrpt.AbstractTctsaRptPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 计提、申报、实缴数据比较报表插件
 */
public class TjSbSjCompateRptPlugin extends AbstractTctsaRptPlugin implements HyperLinkClickListener, BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // Without this registration hyperLinkClick is never called for report cells.
        ReportList reportlist = this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
        addItemClickListeners("toolbarap");

        // Hooks the orgs field so beforeF7Select can limit the selectable organisations to those
        // the user has permission for.
        MulBasedataEdit org = this.getView().getControl("orgs");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        Object exratetable = this.getModel().getValue("exratetable");
        Object convertcurrency = this.getModel().getValue("convertcurrency");
        // A conversion currency is useless without a rate table, so the query is refused before
        // the parent's checks run; without a conversion currency the rate table may stay empty.
        if (ObjectUtils.isNotEmpty(convertcurrency) && ObjectUtils.isEmpty(exratetable)) {
            this.getView().showTipNotification(ResManager.loadKDString("汇率表必填。", "TjSbSjCompateRptPlugin_0", "taxc-tctsa-report"));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A refresh rebuilds the columns, which lets afterCreateColumn move the newly chosen
        // dimension column to the front.
        if ("dimension".equals(name)) {
            this.getView().refresh(); // 切换维度
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        List<FilterItemInfo> itemInfos = queryParam.getFilter().getFilterItems();
        // Any stale dimension or isChangeDimension items are dropped, so the filter ends up with
        // exactly one dimension item taken from the current model value; isChangeDimension is not
        // added back.
        itemInfos.removeIf(item -> item.getPropName().equals("dimension") || item.getPropName().equals("isChangeDimension"));
        FilterItemInfo dimensionInfo = new FilterItemInfo();
        dimensionInfo.setPropName("dimension");
        dimensionInfo.setValue(this.getModel().getValue("dimension"));
        queryParam.getFilter().getFilterItems().add(dimensionInfo);
        super.beforeQuery(queryParam);
    }

    public void afterCreateColumn(CreateColumnEvent event) {
        List<AbstractReportColumn> list = event.getColumns();
        //按所选维度，将对应的维度列移到首列
        String dimension = (String) this.getModel().getValue("dimension");
        String fieldCol = TjSbSjEnum.getConameByCode(dimension);
        // Each matching column is swapped into index 0, and the former first column takes its
        // place. If several keys match, the last match ends up first; a match already at index 0
        // swaps with itself.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) list.get(i);
                if (StringUtils.equalsIgnoreCase(reportColumn.getFieldKey(), fieldCol)) {
                    Collections.swap(list, 0, i);
                }
            }
        }
        DynamicObject convertCurrency = (DynamicObject) this.getModel().getValue("convertcurrency");
        // With no conversion currency chosen, the four converted-amount columns are hidden rather
        // than removed, so column order and keys stay the same.
        if (ObjectUtils.isEmpty(convertCurrency)) {
            Iterator<AbstractReportColumn> abstractReportColumnIterator = list.iterator();
            while (abstractReportColumnIterator.hasNext()) {
                AbstractReportColumn abstractReportColumn = abstractReportColumnIterator.next();
                if (abstractReportColumn instanceof ReportColumn) {
                    ReportColumn reportColumn = (ReportColumn) abstractReportColumn;
                    String field = reportColumn.getFieldKey();
                    List<String> hiddenList = Arrays.asList("convertcurrencycol,convertjtamount,convertsbamount,convertsjamount".split(","));
                    if (hiddenList.contains(field)) {
                        reportColumn.setHide(true);
                    }
                }
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        //filtejson为0的行不显示超链接
        if (evt.getFormatValue() != null && StringUtils.equalsIgnoreCase(evt.getRowData().getString("filtejson"), "0")) {
            evt.getNoLinkKey().add(((ReportColumn) evt.getSource()).getFieldKey());
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Both jtamount and sbamount go to openJtSb, which later reads the field name again to
        // choose the detail entity and filters; clicks on any other column do nothing.
        switch (hyperLinkClickEvent.getFieldName()) {
            case "jtamount":
            case "sbamount":
                openJtSb(hyperLinkClickEvent);
                break;
            case "sjamount":
                openSj(hyperLinkClickEvent);
                break;
            default:
        }
    }

    private void openJtSb(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        String filtejson = rowData.getString("filtejson");
        Map<String, Object> map = JsonUtil.fromJson(filtejson, Map.class);
        // getList picks its source by the clicked field name, so the same row JSON yields accrual
        // rows for jtamount and declaration rows for sbamount.
        DynamicObjectCollection col = getList(hyperLinkClickEvent, map);
        if (CollectionUtils.isEmpty(col)) {
            this.getView().showTipNotification(ResManager.loadKDString("无详细数据", "TjSbSjCompateRptPlugin_1", "taxc-tctsa-report"));
            return;
        }
        // If even one detail row lacks sbbid or metadataid, the whole drill-down stops with a tip
        // and no tab is opened.
        boolean nullFlag = col.stream().anyMatch(v -> StringUtils.isEmpty(v.getString("sbbid")) || StringUtils.isEmpty(v.getString("metadataid")));
        if (nullFlag) {
            this.getView().showTipNotification(ResManager.loadKDString("暂不支持固定填报事项超链接跳转。", "TjSbSjCompateRptPlugin_5", "taxc-tctsa-report"));
            return;
        }
        //过滤空的sbbid，按单据标识分组
        Map<String, List<DynamicObject>> metadataidMap = col.stream().filter(v -> StringUtils.isNotEmpty(v.getString("sbbid")) && StringUtils.isNotEmpty(v.getString("metadataid"))).collect(Collectors.groupingBy(v -> v.getString("metadataid"), Collectors.toList()));
        // Each distinct metadataid gets its own new tab; for example three detail rows, two for
        // form A and one for form B, open two list tabs.
        for (Map.Entry<String, List<DynamicObject>> entry : metadataidMap.entrySet()) {
            //获取sbbid
            List<Long> pkidList = entry.getValue().stream().map(v -> v.getLong("sbbid")).collect(Collectors.toList());
            ListShowParameter param = new ListShowParameter();
            param.setBillFormId(entry.getKey());//单据标识id
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The tax type of the first row in the group stands for the whole group when building
            // the form filters.
            Long taxtypeId = CollectionUtils.isNotEmpty(entry.getValue()) ? entry.getValue().get(0).getLong("taxtype") : 0L;
            // For tcvat_zzs_declare_list the list is limited both to the clicked sbbid keys and to
            // entries whose taxtypes equals the id ShowDeclareEnum maps from the row's tax type.
            if (StringUtils.equalsIgnoreCase("tcvat_zzs_declare_list", entry.getKey())) {
                //增值税申报列表，按税种过滤
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                LinkQueryPkIdCollection collection = KdToolUtils.listToLinkQueryPkidColl(pkidList);
                param.setLinkQueryPkIdCollection(collection);//设置超链接穿透主键集合
                param.setListFilterParameter(listFilterParameter);
                listFilterParameter.setFilter(new QFilter("entryentity.taxtypes", "=", ShowDeclareEnum.getzzsIdBytaxTypeId(taxtypeId)));
                param.setListFilterParameter(listFilterParameter);
            } else if (StringUtils.equalsIgnoreCase("tcret_query_report", entry.getKey()) || StringUtils.equalsIgnoreCase("totf_tysb_declare_main", entry.getKey())) {
                //车船税查询报表、通用申报，仅申报数设置过滤条件
                if (hyperLinkClickEvent.getFieldName().equals("sbamount")) {
                    setFilterCxxQtsf(entry, param, taxtypeId, map);
                }
            } else {
                // Any other form opens restricted only by the sbbid primary keys, with an empty
                // list filter.
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                LinkQueryPkIdCollection collection = KdToolUtils.listToLinkQueryPkidColl(pkidList);
                param.setLinkQueryPkIdCollection(collection);//设置超链接穿透主键集合
                param.setListFilterParameter(listFilterParameter);
            }
            this.getView().showForm(param);
        }
    }

    //车船税查询报表、通用申报的过滤条件
    private void setFilterCxxQtsf(Map.Entry<String, List<DynamicObject>> entry, ListShowParameter param, Long taxtypeId, Map<String, Object> map) {
        // The taxtype filter uses the id ShowDeclareEnum maps for this form, and the period bounds
        // come from the row JSON as epoch milliseconds, cast straight to Long.
        if (StringUtils.equalsIgnoreCase("tcret_query_report", entry.getKey())) {
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(new QFilter("entryentity.taxtype", "=", ShowDeclareEnum.getccsIdBytaxTypeId(taxtypeId))
                    .and(new QFilter("entryentity.startdate", ">=", new Date((Long) map.get("skssqq"))))
                    .and(new QFilter("entryentity.enddate", "<=", new Date((Long) map.get("skssqz")))));
            //根据formno，获取申报表id
            List<Long> ccsIds = getccsIdList(entry.getValue());
            if (CollectionUtils.isEmpty(ccsIds)) {
                // Only a tip is shown here; execution continues and the caller still opens the
                // list with an empty key collection.
                this.getView().showTipNotification(ResManager.loadKDString("无数据，请检查申报表编号", "TjSbSjCompateRptPlugin_3", "taxc-tctsa-report"));
            }
            LinkQueryPkIdCollection collection = KdToolUtils.listToLinkQueryPkidColl(ccsIds);
            param.setLinkQueryPkIdCollection(collection);//设置超链接穿透主键集合
            param.setListFilterParameter(listFilterParameter);
        }
        if (StringUtils.equalsIgnoreCase("totf_tysb_declare_main", entry.getKey())) {
            // Same approach for totf_tysb_declare_main: primary keys come from bill numbers, and
            // the tip on an empty result does not stop the form from opening.
            List<Long> qtsfIds = getqtsfIdList(entry.getValue());
            if (CollectionUtils.isEmpty(qtsfIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("无数据，请检查申报表编号", "TjSbSjCompateRptPlugin_3", "taxc-tctsa-report"));
            }
            LinkQueryPkIdCollection collection = KdToolUtils.listToLinkQueryPkidColl(qtsfIds);
            param.setLinkQueryPkIdCollection(collection);//设置超链接穿透主键集合
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            // The value TysbDeclareEnum returns for the tax type is wrapped into a list for the
            // "in" condition on entryentity.zspm.
            List zspmList = Arrays.asList(TysbDeclareEnum.getzspmNameByTaxId(taxtypeId));
            listFilterParameter.setFilter(new QFilter("entryentity.zspm", "in", zspmList)
                    .and(new QFilter("entryentity.startdate", ">=", new Date((Long) map.get("skssqq"))))
                    .and(new QFilter("entryentity.enddate", "<=", new Date((Long) map.get("skssqz")))));
            param.setListFilterParameter(listFilterParameter);
        }
    }

    //根据申报表编号获取ccsId
    private List<Long> getccsIdList(List<DynamicObject> list) {
        // Every detail row contributes its formno, duplicates included; the "in" query on billno
        // returns each matching report id once per matching record.
        List<String> formnoList = list.stream().map(v -> v.getString("formno")).collect(Collectors.toList());
        DynamicObjectCollection ccsReportList = QueryServiceHelper.query("tcret_query_report", "id", new QFilter[]{new QFilter("billno", "in", formnoList)});
        return ccsReportList.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
    }

    //根据申报表编号获取qtsfId
    private List<Long> getqtsfIdList(List<DynamicObject> list) {
        // Mirrors getccsIdList for the other form: formno values are matched against billno, and
        // only ids are read back.
        List<String> formnoList = list.stream().map(v -> v.getString("formno")).collect(Collectors.toList());
        DynamicObjectCollection qtsfDeclareList = QueryServiceHelper.query("totf_tysb_declare_main", "id", new QFilter[]{new QFilter("billno", "in", formnoList)});
        return qtsfDeclareList.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
    }


    @SuppressWarnings("unchecked")
    private void openSj(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        String filtejson = rowData.getString("filtejson");
        Map<String, Object> map = JsonUtil.fromJson(filtejson, Map.class);
        // The row JSON must contain taxationsys, since a missing key makes toString throw. Only
        // value 1 uses declaration detail and pay records; every other value goes to the
        // refund-bill branch.
        if (Long.parseLong(map.get("taxationsys").toString()) == 1) {
            // Called with the sjamount field name, so getList takes its declaration branch
            // (tctb_tjsjb with the levy-type condition and formno).
            DynamicObjectCollection col = getList(hyperLinkClickEvent, map);
            if (CollectionUtils.isEmpty(col)) {
                this.getView().showTipNotification(ResManager.loadKDString("无详细数据", "TjSbSjCompateRptPlugin_1", "taxc-tctsa-report"));
                return;
            }
            //获取申报表id
            List<Long> sbbidList = col.stream().filter(v -> StringUtils.isNotEmpty(v.getString("sbbid")) && StringUtils.isNotEmpty(v.getString("metadataid"))).map(v -> v.getLong("sbbid")).collect(Collectors.toList());
            List<String> metadataidList = col.stream().filter(v -> (StringUtils.isNotEmpty(v.getString("sbbid")) && StringUtils.isNotEmpty(v.getString("metadataid")))).map(v -> v.getString("metadataid")).collect(Collectors.toList());
            // For these two forms the sbbid keys are replaced by ids re-queried from formno. If
            // both forms appear, the second lookup wins, because it runs last.
            if (metadataidList.contains("tcret_query_report")) {
                //车船税查询报表、通用申报按申报表编号重新获取申报表id
                sbbidList = getccsIdList(col);
            }
            if (metadataidList.contains("totf_tysb_declare_main")) {
                sbbidList = getqtsfIdList(col);
            }
            // sbbid is matched as text on the pay record, so the Long ids are turned into strings
            // before the "in" condition.
            List<String> sbbisStringList = sbbidList.stream().map(v -> v.toString()).collect(Collectors.toList());
            QFilter sbbidQFilter = new QFilter("sbbid", "in", sbbisStringList);
            // The tax type of the first detail row maps to a comma-separated id string, which is
            // split into the taxtype in-list.
            String jbdId = ShowDeclareEnum.getjndIdBytaxTypeId(col.get(0).getLong("taxtype"));
            sbbidQFilter.and(new QFilter("taxtype", "in", jbdId.split(",")));
            // Only pay records whose paystatus is "1" and whose period lies inside the row's
            // period are picked.
            sbbidQFilter.and(new QFilter("paystatus", "=", "1"));
            sbbidQFilter.and(new QFilter("skssqq", ">=", new Date((Long) map.get("skssqq"))))
                    .and(new QFilter("skssqz", "<=", new Date((Long) map.get("skssqz"))));
            DynamicObjectCollection payCollection = QueryServiceHelper.query("bdtaxr_pay_record", "id", new QFilter[]{sbbidQFilter});

            List<Long> payIdList = payCollection.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            // No matching pay record means no tab is opened, only a tip.
            if (!CollectionUtils.isNotEmpty(payIdList)) {
                this.getView().showTipNotification(ResManager.loadKDString("无缴纳单详细数据", "TjSbSjCompateRptPlugin_4", "taxc-tctsa-report"));
                return;
            }
            LinkQueryPkIdCollection collection = KdToolUtils.listToLinkQueryPkidColl(payIdList);
            ListShowParameter param = new ListShowParameter();
            param.setLinkQueryPkIdCollection(collection);//设置超链接穿透主键集合
            param.setBillFormId("bdtaxr_pay_record");//单据标识id
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        } else {
            // This branch skips the detail table and queries refund bills directly by the common
            // filter. The row's tax type is matched against taxcategory, and the bill's
            // payrefstatus must be pay or refund.
            QFilter gtcpqfilter = getCommonQfilter(map);
            if (map.containsKey("taxtype")) {
                gtcpqfilter.and(new QFilter("taxcategory", "=", map.get("taxtype")));
            }
            gtcpqfilter.and(new QFilter("payrefstatus", "in", Arrays.asList("pay,refund".split(","))));
            DynamicObjectCollection gtcppayCollection = QueryServiceHelper.query("gtcp_taxpay_refund_bill", "id", new QFilter[]{gtcpqfilter});
            List<Long> gtcppayIdList = gtcppayCollection.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(gtcppayIdList)) {
                LinkQueryPkIdCollection collection = KdToolUtils.listToLinkQueryPkidColl(gtcppayIdList);
                ListShowParameter param = new ListShowParameter();
                param.setLinkQueryPkIdCollection(collection);//设置超链接穿透主键集合
                param.setBillFormId("gtcp_taxpay_refund_bill");//单据标识id
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(param);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("无详细数据", "TjSbSjCompateRptPlugin_1", "taxc-tctsa-report"));
            }
        }
    }

    /*****
     * 获取计提或申报明细集合
     */
    public DynamicObjectCollection getList(HyperLinkClickEvent hyperLinkClickEvent, Map<String, Object> map) {
        // A key missing from the row JSON is matched as 0 rather than left out, so a row without
        // taxtype only finds detail records whose taxtype is 0.
        QFilter qfilter = getCommonQfilter(map);
        if (map.containsKey("taxtype")) {
            qfilter.and(new QFilter("taxtype", "=", map.get("taxtype")));
        } else {
            qfilter.and(new QFilter("taxtype", "=", 0l));
        }
        // jtamount reads the accrual table without formno. The declaration table also returns
        // formno, which getccsIdList and getqtsfIdList need, and adds the levy-type condition from
        // LevytypeHelper.
        if (hyperLinkClickEvent.getFieldName().equals("jtamount")) {
            return QueryServiceHelper.query("tctsa_provision_tjsjb", "taxtype,sbbid,metadataid", new QFilter[]{qfilter});
        } else {
            qfilter.and(LevytypeHelper.getLevytype());
            return QueryServiceHelper.query("tctb_tjsjb", "taxtype,sbbid,metadataid,formno", new QFilter[]{qfilter});
        }
    }

    /*****
     * 公共筛选条件
     */
    private QFilter getCommonQfilter(Map<String, Object> map) {
        // skssqq and skssqz must be present as epoch-millisecond numbers. Both bounds are
        // inclusive, so a detail period must lie fully inside the row's period: with a row period
        // running from January 1 to March 31, a February record matches but one ending April 30
        // does not.
        QFilter qfilter = new QFilter("skssqq", ">=", new Date((Long) map.get("skssqq")));
        qfilter.and(new QFilter("skssqz", "<=", new Date((Long) map.get("skssqz"))));
        // Like taxtype in getList, a missing org, taxationsys or taxareagroup becomes an equality
        // with 0, which narrows the match rather than widening it.
        if (map.containsKey("org")) {
            qfilter.and(new QFilter("org", "=", map.get("org")));
        } else {
            qfilter.and(new QFilter("org", "=", 0l));
        }
        if (map.containsKey("taxationsys")) {
            qfilter.and(new QFilter("taxationsys", "=", map.get("taxationsys")));
        } else {
            qfilter.and(new QFilter("taxationsys", "=", 0l));
        }
        if (map.containsKey("taxareagroup")) {
            qfilter.and(new QFilter("taxareagroup", "=", map.get("taxareagroup")));
        } else {
            qfilter.and(new QFilter("taxareagroup", "=", 0l));
        }
        return qfilter;
    }


    /***
     * 机构筛选加上权限
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the orgs field is restricted. When the permission lookup fails, the list is empty,
        // so the F7 offers no organisations.
        if ("orgs".equals(beforeF7SelectEvent.getProperty().getName())) {
            List<Long> taxOrgList = queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", taxOrgList));
        }
    }

    /***
     * 获取有权限的组织id
     */
    public static List<Long> queryTaxOrgWithPerm(long userId) {
        // Data is returned only when the result code equals the success code, compared ignoring
        // case; any other code yields an empty list rather than an exception.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(userId, "40", true);
        if (StringUtil.equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }
}
