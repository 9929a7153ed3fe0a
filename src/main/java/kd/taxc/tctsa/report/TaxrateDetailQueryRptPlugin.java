/*
 * Drives the filter form of a tax rate detail report. When the form opens, it sets the date range
 * to the whole previous month and picks a default organization and taxation system. Its F7 hooks
 * limit which organizations and tax types can be chosen. verifyQuery rejects incomplete or
 * cross-year filters, and beforeQuery copies display options into the query's custom parameters.
 * The organization choices in both the defaults and the F7 lookup come from queryTaxOrgWithPerm
 * for the current user, and a hyperlinked row opens a declaration view only when its taxation
 * system id is 1.
 */
package kd.taxc.tctsa.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tctsa.business.statistics.TaxStatisticsRptHelper;
import kd.taxc.tctsa.common.helper.OpenAllDeclareHelper;
import kd.taxc.tctsa.common.json.JsonUtil;
import kd.taxc.tctsa.common.rpt.RptUtils;
import kd.taxc.tctsa.common.util.EmptyCheckUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Keeps no state of its own apart from the logger. Every filter value is read from or written to
 * the form model.
 */
public class TaxrateDetailQueryRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener{

    private static Log logger = LogFactory.getLog(TaxrateDetailQueryRptPlugin.class);

    /**
     * Registers this plugin as the listener for hyperlinks in reportlistap and for F7 lookups on
     * orgs and taxtypes. Without this, hyperLinkClick and beforeF7Select would not receive those
     * events.
     */
    @Override
    public void registerListener(EventObject e) {
        ReportList reportlist = this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
        this.addItemClickListeners("toolbarap");
        MulBasedataEdit orgs = getControl("orgs");
        orgs.addBeforeF7SelectListener(this);
        MulBasedataEdit taxtypes = this.getControl("taxtypes");
        taxtypes.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // Starts from every org the user may see. When taxation systems are selected, it keeps
        // only orgs whose bastax_taxorg entries include at least one of them. Example: with
        // permitted orgs {10, 20} and selected system {1}, if only org 10 has an entry for system
        // 1, the lookup offers just org 10.
        if ("orgs".equalsIgnoreCase(name)) {
            MulBasedataDynamicObjectCollection taxsystems = (MulBasedataDynamicObjectCollection)this.getModel().getValue("taxsystems");
            List<Long> allPermOrgs = queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
            if (CollectionUtils.isNotEmpty(taxsystems)) {
                Set<Long> taxsystemIds = taxsystems.stream().map(m -> m.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                // 根据选择的税收制度过滤出关联的税务组织
                Set<Long> ids = new HashSet<>(8);
                // Loads all permitted orgs with their entries in a single query, then matches each
                // org's entries in memory.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bastax_taxorg", "org.id,entryentity,entry_taxationsys.id", new QFilter[]{new QFilter("org", "in", allPermOrgs)});
                for (DynamicObject bastaxTaxorg : dynamicObjects) {
                    DynamicObjectCollection entryEntity = bastaxTaxorg.getDynamicObjectCollection("entryentity");
                    Set<Long> taxtionsysIds = entryEntity.stream().map(m -> m.getLong("entry_taxationsys.id")).collect(Collectors.toSet());
                    for (Long taxtionsysId : taxtionsysIds) {
                        if (taxsystemIds.contains(taxtionsysId)) {
                            ids.add(bastaxTaxorg.getLong("org.id"));
                            // One matching system is enough to keep the org, so the loop stops at
                            // the first hit.
                            break;
                        }
                    }
                }
                // Intersects the permitted list with the matched orgs. When no taxation system is
                // chosen, this step is skipped and every permitted org stays selectable.
                allPermOrgs.retainAll(ids);
            }
            QFilter qFilter=new QFilter("id","in",allPermOrgs);
            evt.addCustomQFilter(qFilter);
        }else if ("taxtypes".equalsIgnoreCase(name)) {
            // Allows tax types with ids 1, 3 and 7, plus any type whose taxationsysid is not 1. So
            // types of taxation system 1 are narrowed to those three, while types of other systems
            // pass through.
            List<Long> ids = Arrays.asList(1L, 3L, 7L);
            formShowParameter.setMultiSelect(true);
            QFilter qFilter= new QFilter("id","in",ids).or("taxationsysid","!=",1L);
            evt.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // taxsystemcol is a reference column, so its id is read by path only when the reference is
        // present. A null reference falls through to the error branch.
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        String id = rowData.getString("sbbid");
        String taxsystemcol = rowData.get("taxsystemcol") == null ? null : rowData.getString("taxsystemcol.id");
        // Only rows of taxation system 1 open a declaration view, passing the row's sbbid and
        // sbbnocol. Every other system gets an error notification instead.
        if("1".equals(taxsystemcol)){
            String sbbnocol = rowData.getString("sbbnocol");
            OpenAllDeclareHelper.openTjsjb(this.getView(),id, sbbnocol);
        }else {
            this.getView().showErrorNotification(ResManager.loadKDString("暂不支持海外税超链接。",
                    "TaxrateDetailQueryRptPlugin_6", "taxc-tctsa-report"));
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks run in a fixed order and stop at the first failure, each with its own message.
        // Taxation systems, orgs and tax types must be non-empty in the submitted filter. Then
        // both dates must be set, the start month must not follow the end month, and both dates
        // must fall in the same year. Only after all of these pass is the superclass check
        // consulted.
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();
        List<Long> taxsystems = RptUtils.getFilterValueIds(filterItems, "taxsystems");
        List<Long> orgs = RptUtils.getFilterValueIds(filterItems, "orgs");
        List<Long> taxtypes = RptUtils.getFilterValueIds(filterItems, "taxtypes");
        if (CollectionUtils.isEmpty(taxsystems)) {
            this.getView().showErrorNotification(ResManager.loadKDString("税收制度不能为空", "TaxrateDetailQueryRptPlugin_7",
                    "taxc-tctsa-report"));
            return false;
        }
        if (CollectionUtils.isEmpty(orgs)) {
            this.getView().showErrorNotification(ResManager.loadKDString("税务组织不能为空", "TaxrateDetailQueryRptPlugin_8",
                    "taxc-tctsa-report"));
            return false;
        }
        if (CollectionUtils.isEmpty(taxtypes)) {
            this.getView().showErrorNotification(ResManager.loadKDString("税种不能为空。", "TaxrateDetailQueryRptPlugin_14",
                    "taxc-tctsa-report"));
            return false;
        }
        // The dates come from the form model, not from the filter items read above.
        Date startDate = (Date) this.getModel().getValue("startdate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        if (EmptyCheckUtils.isEmpty(startDate) || EmptyCheckUtils.isEmpty(endDate)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("起止日期必须同时维护。", "TaxrateDetailQueryRptPlugin_1", "taxc-tctsa-report"));
            return false;
        }
        boolean result = validateDate(startDate, endDate);
        if (!result) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("开始月份不能大于结束月份，请重新选择。", "TaxrateDetailQueryRptPlugin_2", "taxc-tctsa-report"));
            return false;
        }
        boolean isSame = this.validateSameDateYear(startDate, endDate);
        if (!isSame) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("不支持跨年度查询，请重新选择查询范围。", "TaxrateDetailQueryRptPlugin_3", "taxc-tctsa-report"));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam reportQueryParam) {
        // Each model value is stored under the same key name in the custom parameters, so the
        // query side can read it back by that name.
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        String dimension = (String)this.getModel().getValue("dimension");
        customParam.put("dimension", dimension);

        boolean showsntq = (boolean)this.getModel().getValue("showsntq");
        boolean showcksfl = (boolean)this.getModel().getValue("showcksfl");
        boolean showtotal = (boolean)this.getModel().getValue("showtotal");
        customParam.put("showsntq", showsntq);
        customParam.put("showcksfl", showcksfl);
        customParam.put("showtotal", showtotal);

    }

    /**
     * 校验起止日期的年度是否相同
     */
    private boolean validateSameDateYear(Date date, Date dateend) {
        // Null dates pass here because verifyQuery rejects them earlier. Example: a start in
        // November and an end in January of the next year give different years and fail.
        if (null == date || null == dateend) {
            return true;
        }
        int dateYear = DateUtils.getYearOfDate(date);
        int dateendYear = DateUtils.getYearOfDate(dateend);
        return dateYear == dateendYear;
    }

    /**
     * Compares whole months: the start moves to the first day of its month and the end to the last
     * day of its month. So a start late in a month and an end earlier in that same month still
     * pass. If getLastDateOfMonth returns null, the check passes.
     */
    private boolean validateDate(Date start, Date end) {
        Date enddate = DateUtils.getLastDateOfMonth(end);
        if (null != enddate) {
            Date startdate = DateUtils.getFirstDateOfMonth(start);
            return !startdate.after(enddate);
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Changing dimension refreshes the whole view. Only an emptied taxation-system selection
        // clears the orgs; adding or changing systems leaves already chosen orgs in place.
        if ("dimension".equals(name)) {
            this.getView().refresh();
        }else if ("taxsystems".equals(name)) {
            MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            if (CollectionUtils.isEmpty(newValue)) {
                this.getModel().getDataEntity().set("orgs", null);
                this.getView().updateView("orgs");
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults to the whole previous month, with the end truncated by DateUtils.trunc. Opened
        // in January, the range is the previous December, so start and end share a year and the
        // cross-year check passes.
        Date now = new Date();
        Date startdate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(now, -1));
        Date enddate = DateUtils.trunc(DateUtils.getLastDateOfMonth(DateUtils.addMonth(now, -1)));
        this.getView().getModel().setValue("startdate", startdate);
        this.getView().getModel().setValue("enddate", enddate);
        //默认取当前初始组织
        Long defultOrg = RequestContext.get().getOrgId();
        // The login org is kept only if the user has permission on it; otherwise the first
        // permitted org is used. With no permitted org, the form keeps blank filters and
        // verifyQuery will ask for them.
        List<Long> allPermOrgs = queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
        if (CollectionUtils.isNotEmpty(allPermOrgs)) {
            if (!allPermOrgs.contains(defultOrg)) {
                defultOrg = allPermOrgs.get(0);
            }
        }else {
            //无权限的情况下
            return;
        }
        logger.info("获取默认组织id：{}" , defultOrg);
        if (defultOrg != null) {
            this.getModel().setValue("orgs", new Long[]{defultOrg});
            // Reads the default org's taxation-system entries. If the org has no bastax_taxorg
            // record, no taxation system is set and the user must pick one before querying.
            DynamicObject bastaxTaxorg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "entryentity,entry_taxationsys.id", new QFilter[]{new QFilter("org", "=",defultOrg)});
            if (bastaxTaxorg == null) {
                return;
            }
            DynamicObjectCollection entryEntity = bastaxTaxorg.getDynamicObjectCollection("entryentity");
            List<Long> taxtionsysIds = entryEntity.stream().map(m -> m.getLong("entry_taxationsys.id")).collect(Collectors.toList());
            // Taxation system 1 is preferred when the default org has it; otherwise the system of
            // its first entry is used. With no entry, only the org is defaulted.
            if (taxtionsysIds.contains(1L)) {
                this.getModel().setValue("taxsystems", new Long[]{1L});
            }else if (CollectionUtils.isNotEmpty(taxtionsysIds)) {
                this.getModel().setValue("taxsystems", new Long[]{taxtionsysIds.get(0)});
            }
        }

    }

    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
        IDataModel iDataModel = this.getView().getModel();
        ReportFilter reportFilter = this.getView().getControl("reportfilterap");
        String showFields = reportFilter.getShowFilterFields();
        if (StringUtils.isNotBlank(showFields)) {
            List<String> showFieldList = JsonUtil.fromJson(showFields, List.class);
            String msg = TaxStatisticsRptHelper.formatShowFilterString(showFieldList, iDataModel, this.getView());
            evt.setFormatedFilterString(msg);
        }
    }
    /**
     * Asks the combined data service for org ids the user may see, passing "40" and true as given.
     * Any result code other than TAXC_SUCCESS_CODE yields a new empty list, so both callers get no
     * orgs instead of an exception.
     */
    public static List<Long> queryTaxOrgWithPerm(long userId) {
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(userId, "40", true);
        if(StringUtil.equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())){
            return taxResult.getData();
        }
        return new ArrayList<>();
    }
}
