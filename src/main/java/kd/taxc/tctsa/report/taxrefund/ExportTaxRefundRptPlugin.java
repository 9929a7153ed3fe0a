/*
 * Drives the export tax refund report form. New forms default to the whole previous month and to
 * one permitted organization. An empty organization filter and the organization picker are both
 * limited to the organizations the user has permission for, and a query runs only with a valid
 * date range and at least one organization. Clicking a row's period cell looks up declared refund
 * declarations for that row's organization, period and type: one match opens its declaration page
 * read-only, and several matches open a list of them. The listeners registered in registerListener
 * route those picker and click events here.
 */
package kd.taxc.tctsa.report.taxrefund;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.KdToolUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tctsa.common.constant.TctsaConstant;
import kd.taxc.tctsa.common.helper.OrgServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ExportTaxRefundRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {
    /**
     * 组织
     */
    private static final String ORGS = "orgs";
    /**
     * Key of the report grid whose hyperlink cells trigger hyperLinkClick.
     */
    private static final String REPORTLISTAP = "reportlistap";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";

    /**
     * Custom parameter key for the organization id; showDeclarePage reads it back under the same
     * literal and parses it as a String.
     */
    private static final String ORGID_KEY = "orgid";
    private static final String ORGNAME_KEY ="orgname";

    @Override
    public void registerListener(EventObject e) {
        // Both registrations are needed, or hyperLinkClick and beforeF7Select are never called.
        ReportList reportList = getControl(REPORTLISTAP);
        reportList.addHyperClickListener(this);
        MulBasedataEdit orgField = getControl(ORGS);
        orgField.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        //过滤器 -- 组织为空时默认查询当前用户有权限的所有组织信息。
        List<FilterItemInfo> filterItemInfoList = queryParam.getFilter().getFilterItems();
        // Only an organization item with no value and compare type "67" is rewritten, to the full
        // permitted list, so an empty selection queries every permitted organization instead of
        // none; other items pass unchanged.
        for(FilterItemInfo filterItemInfo: filterItemInfoList){
            if(ORGS.equalsIgnoreCase(filterItemInfo.getPropName())
                    && Objects.isNull(filterItemInfo.getValue())
                    && "67".equalsIgnoreCase(filterItemInfo.getCompareType())){
                List<Long>  taxOrgIdsWithPerm = OrgServiceHelper.getOrgListHasPermissionAll();
                filterItemInfo.setValue(taxOrgIdsWithPerm);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // The cast expects the organization picker to open as a list.
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (ORGS.equalsIgnoreCase(name)) {
            List<Long> taxOrgIdsWithPerm = OrgServiceHelper.getOrgListHasPermissionAll();
            formShowParameter.setMultiSelect(true);
            // Picker rows are limited to the same permitted ids used by beforeQuery, so the picker
            // and the default filter cover the same organizations.
            QFilter qFilter = new QFilter("id", "in", taxOrgIdsWithPerm);
            evt.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //默认查询日期是当前统计上月
        this.getModel().setValue("startdate", DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(),-1)));
        this.getModel().setValue("enddate", DateUtils.getLastDateOfMonth(DateUtils.addMonth(new Date(),-1)));
        //默认查询组织
        long org = RequestContext.get().getOrgId();
        List<Long>  allPermOrgs = OrgServiceHelper.getOrgListHasPermissionAll();
        if (!ObjectUtils.isEmpty(allPermOrgs)) {
            if (allPermOrgs.contains(org)) {
                // The multi-select organization field is set from an array of ids.
                this.getModel().setValue(ORGS, Collections.singletonList(org).toArray());
            } else {
                this.getModel().setValue(ORGS, Collections.singletonList(allPermOrgs.get(0)).toArray());
            }
        }
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        //设置隐藏列
        event.getColumns().stream().filter(m -> m instanceof ReportColumn &&
                        ("type".equals(((ReportColumn) m).getFieldKey()) || "org".equals(((ReportColumn) m).getFieldKey())))
                .forEach(m -> ((ReportColumn) m).setHide(true));
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        Date startdate = (Date) this.getModel().getValue("startdate");
        Date enddate = (Date) this.getModel().getValue("enddate");
        // Equal dates pass because only start after end is rejected; missing dates or no
        // organization return false without a message.
        if (startdate != null && enddate != null) {
            if(startdate.compareTo(enddate) > 0){
                getView().showErrorNotification(ResManager.loadKDString("查询开始日期不能晚于结束日期。", "ExportTaxRefundRptPlugin_1", "taxc-tctsa-report"));
                return false;
            }
            Object orgs = this.getModel().getValue(ORGS);
            if(EmptyCheckUtils.isEmpty(orgs)){
                return false;
            }
        }else{
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        ReportList reportList = (ReportList)evt.getSource();
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        // The period cell holds "start~end" text, split on "~" and parsed with
        // TctsaConstant.FORMAT to match the declarations' exact period bounds.
        if ("skssqqz".equalsIgnoreCase(evt.getFieldName())) {
            String orgId = String.valueOf(rowData.get("org.id"));// 组织
            String type = String.valueOf(rowData.get("type"));// 类型
            String skssqqz = String.valueOf(rowData.get("skssqqz"));
            String[] split = skssqqz.split("~");
            Date startDate = DateUtils.stringToDate2(split[0], TctsaConstant.FORMAT);
            Date endDate = DateUtils.stringToDate2(split[1], TctsaConstant.FORMAT);
            QFilter mainFilter = getFilter(Long.parseLong(orgId), startDate, endDate,type);
            // 申报记录表
            DynamicObjectCollection declareMainList = QueryServiceHelper.query("tcetr_declare_main", "id,billno",
                    new QFilter[]{mainFilter});
            // No matching declaration means the click does nothing.
            if (CollectionUtils.isEmpty(declareMainList)) {
                return;
            }
            // With exactly one match the full record is loaded, since the query fetched only id
            // and billno.
            if (declareMainList.size() == 1) {
                DynamicObject dyo = BusinessDataServiceHelper.loadSingle(declareMainList.get(0).getLong("id"),
                        "tcetr_declare_main");
                Map<String, Object> customParams = new HashMap<>(4);
                customParams.put("sbbid",dyo.getString("id"));
                // The organization id is stored as a String because showDeclarePage parses it with
                // Long.parseLong.
                customParams.put(ORGID_KEY,dyo.getDynamicObject("org").getString("id"));
                customParams.put(ORGNAME_KEY, dyo.getDynamicObject("org").getString("name"));
                Date skssqq = dyo.getDate("skssqq");
                Date skssqz = dyo.getDate("skssqz");
                customParams.put("type",type);
                customParams.put("templatetype",type);
                customParams.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
                customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
                // The tax period is the year-month prefix of the start date, the first seven
                // characters of its yyyy-MM-dd form.
                customParams.put("taxlimit", DateUtils.getTaxLimit(skssqq, skssqz));
                customParams.put("taxperiod", DateUtils.format(skssqq, "yyyy-MM-dd").substring(0, 7));
                // 只读-表示否可编辑
                customParams.put("readonly", Boolean.TRUE);
                customParams.put("from", "history");
                customParams.put("modifytime",dyo.getDate("modifytime"));
                String declarestatus = dyo.getString("declarestatus");
                String dataType = dyo.getString("sourcetype");
                customParams.put("sourcetype", dataType);
                customParams.put("month", dyo.getString("month"));
                customParams.put("batchno", dyo.getString("batchno"));
                showDeclarePage(StringUtils.trimToEmpty(type), customParams, declarestatus, dyo);
            } else {
                // Several matches open a list page in a new main tab instead, with the period
                // bounds passed as the original split text.
                Map<String, Object> customParams = new HashMap<>(4);
                customParams.put("orgId", orgId);
                customParams.put(SKSSQQ, split[0]);
                customParams.put(SKSSQZ, split[1]);
                customParams.put("templatetype", type);
                String title = ResManager.loadKDString("退税申报查询", "ExportTaxRefundRptPlugin_3", "taxc-tctsa-report");
                // The filter is rebuilt with the same arguments, so the list shows the same
                // declarations counted above.
                showBillList(ShowType.MainNewTabPage, "tcetr_declare_main", this.getView(), customParams, title,
                        getFilter(Long.parseLong(orgId), startDate, endDate, type));
            }
        }
    }
    /**
     * Opens a list of tcetr_declare_main records by querying the ids matching the filter, passing
     * them as link-query keys, and also adding the filter to the list's own filters. A null
     * parameter map becomes an empty one, and a null title keeps the default caption.
     */
    public static void showBillList(ShowType showType, String pageName, IFormView view, Map<String, Object> customParams, String title, QFilter filter) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(pageName);
        listShowParameter.setFormId("bos_list");
        DynamicObjectCollection declareMainList = QueryServiceHelper.query("tcetr_declare_main", "id,billno",
                new QFilter[]{filter});
        List<Long> pkidList = declareMainList.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        LinkQueryPkIdCollection collection = KdToolUtils.listToLinkQueryPkidColl(pkidList);
        listShowParameter.setLinkQueryPkIdCollection(collection);
        if (customParams == null) {
            listShowParameter.setCustomParams(new HashMap());
        }else {
            listShowParameter.setCustomParams(customParams);
        }
        if (filter != null) {
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
        listShowParameter.getOpenStyle().setShowType(showType);
        if (title != null) {
            listShowParameter.setCaption(title);
        }
        view.showForm(listShowParameter);
    }
    /**
     * All conditions are joined with AND: the organization, the exact start and end dates, bill
     * status "C", declare status "declared" and the template type.
     */
    private QFilter getFilter(Long orgId, Date startDate, Date endDate, String type){
        QFilter mainFilter = new QFilter("org", "=", orgId);
        mainFilter.and("skssqq", "=", startDate);
        mainFilter.and("skssqz", "=", endDate);
        mainFilter.and("billstatus", "=", "C");
        mainFilter.and("declarestatus", "=", "declared");
        mainFilter.and("type", "=", type);
        return mainFilter;
    }
    /**
     * 根据状态跳转申报单
     *
     * @param type
     * @param customParams
     * @param declarestatus
     */
    private void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus,
                                 DynamicObject object) {
        // The form is chosen through TemplateEnum from the declaration type: a declared record
        // opens the show page with a serialized read request, and any other status opens the
        // declare page.
        FormShowParameter param = new FormShowParameter();
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        if ("declared".equals(declarestatus)) {
            param.setFormId(templateEnum.getDeclareShowPage());
            DeclareRequestModel requestModel = new DeclareRequestModel();
            // Reads the organization id that hyperLinkClick stored under the "orgid" key.
            requestModel.setOrgId(Long.parseLong((String) customParams.get("orgid")));
            requestModel.setTemplateType(type);
            requestModel.setId(object.getLong("id"));
            requestModel.setSkssqq(DateUtils.format(object.getDate("skssqq")));
            requestModel.setSkssqz(DateUtils.format(object.getDate("skssqz")));
            // The request is marked read-only and not refreshed, so the show page displays the
            // stored declaration as it is.
            requestModel.setOperation("read");
            requestModel.setRefresh(Boolean.FALSE);
            customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        } else {
            param.setFormId(templateEnum.getDeclarePage());
        }
        // 申报表
        customParams.put("declarenumber", object.getString("billno"));
        param.setCustomParams(customParams);
        String str = ResManager.loadKDString("申报", "ExportTaxRefundRptPlugin_2", "taxc-tctsa-report");
        // The caption is the type's name from TemplateTypeConstant plus a localized suffix; a type
        // missing from that map gives a caption starting with "null".
        param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + str);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }
}
