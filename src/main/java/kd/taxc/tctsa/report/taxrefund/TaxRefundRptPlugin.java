/*
 * Drives the filter form of the tax refund report and prepares the organisation filter that the
 * query plugin reads. On new data it sets the date range to the previous calendar month and
 * preselects one organisation. It limits the organisation F7 picker to organisations the user may
 * query. Before a query runs it fills an empty organisation filter with that same permitted list.
 * verifyQuery blocks a run with missing dates, a start after the end, or no organisation, and
 * afterCreateColumn hides two amount columns unless the showzlldtse checkbox is set.
 * OrgServiceHelper.getOrgListHasPermissionAll supplies the permitted ids for the picker, the
 * defaults and the filter.
 */
package kd.taxc.tctsa.report.taxrefund;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tctsa.common.helper.OrgServiceHelper;

/**
 * @desc 退税管理表单插件
 */
public class TaxRefundRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Field keys of the report columns that afterCreateColumn hides when showzlldtse is off; they
     * are the last two column keys declared in TaxRefundRptQueryPlugin.
     */
    private static final List<String> FILEDS = Arrays.asList("qmldse2019n3y", "zlldse");

    /**
     * Key of the multi-select organisation field, used as the control key, the model property and
     * the filter item name.
     */
    private static final String ORGS = "orgs";

    @Override
    public void registerListener(EventObject e) {
        //添加事件监听
        MulBasedataEdit orgField = this.getControl(ORGS);
        // Registering the form here lets beforeF7Select restrict the picker each time it opens.
        orgField.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        List<FilterItemInfo> filterItemInfoList = queryParam.getFilter().getFilterItems();
        for (FilterItemInfo filterItemInfo : filterItemInfoList) {
            if (ORGS.equalsIgnoreCase(filterItemInfo.getPropName())) {
                // Only an organisation item with no value and compare type "67" is replaced, and
                // it gets the full permitted id list. Otherwise the query plugin skips value-less
                // items and would query with an empty organisation list.
                if (filterItemInfo.getValue() == null && "67".equalsIgnoreCase(filterItemInfo.getCompareType())) {
                    // 获取当前用户有税务机关查询权限的组织列表
                    List<Long> taxOrgIdsWithPerm = OrgServiceHelper.getOrgListHasPermissionAll();
                    //将有权限的组织列表设置为查询参数
                    filterItemInfo.setValue(taxOrgIdsWithPerm);
                }
            }
        }
    }

    /**
     * @desc 组织f7过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // The property name is checked so only the organisation picker is changed: multi-select is
        // forced on and an id in-filter keeps the list to permitted organisations.
        if (ORGS.equalsIgnoreCase(name)) {
            // 获取当前用户有税务机关查询权限的组织列表
            List<Long> taxOrgIdsWithPerm = OrgServiceHelper.getOrgListHasPermissionAll();
            formShowParameter.setMultiSelect(true);
            //将有权限的组织列表设置为查询参数
            QFilter qFilter = new QFilter("id", "in", taxOrgIdsWithPerm);
            evt.addCustomQFilter(qFilter);
        }
    }

    /**
     * 核心部分,在这里动态设置列字段的情况
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // 获取是否显示增量留抵退税额(元)
        boolean showzlldtse = (boolean) this.getModel().getValue("showzlldtse");
        // When the checkbox is set no column is touched. When it is unset, each decimal column is
        // hidden exactly when its key is in FILEDS and is set visible otherwise.
        if (!showzlldtse) {
            event.getColumns().stream().filter(m -> m instanceof DecimalReportColumn)
                    .forEach(decimalReportColumn -> {
                        final String fieldKey = ((DecimalReportColumn) decimalReportColumn).getFieldKey();
                        ((DecimalReportColumn) decimalReportColumn).setHide(FILEDS.contains(fieldKey));
                    });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The default range is the whole previous month: a run on any day of a month gives the
        // first and last days of the month before it.
        this.getModel().setValue("startdate", DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(),-1)));
        this.getModel().setValue("enddate", DateUtils.getLastDateOfMonth(DateUtils.addMonth(new Date(),-1)));
        // 设置组织
        long org = RequestContext.get().getOrgId();
        List<Long> allPermOrgs = OrgServiceHelper.getOrgListHasPermissionAll();
        // The current organisation is preselected if it is permitted, otherwise the first
        // permitted id. With no permitted organisations the field stays empty and verifyQuery will
        // refuse to run.
        if (!ObjectUtils.isEmpty(allPermOrgs)) {
            if (allPermOrgs.contains(org)) {
                this.getModel().setValue(ORGS, Collections.singletonList(org).toArray());
            } else {
                this.getModel().setValue(ORGS, Collections.singletonList(allPermOrgs.get(0)).toArray());
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        Date startdate = (Date) this.getModel().getValue("startdate");
        // A missing start date fails without a message, while a missing end date and a reversed
        // range show a localised error.
        if (startdate == null) {
            return false;
        }
        Date enddate = (Date) this.getModel().getValue("enddate");
        if (EmptyCheckUtils.isEmpty(enddate)) {
            this.getView().showErrorNotification(ResManager.loadKDString("查询范围结束日期不能为空。", "TaxRefundRptPlugin_0", "taxc-tctsa-report"));
            return false;
        }
        // Equal dates pass, because compareTo is above zero only when the start is strictly later.
        if (startdate.compareTo(enddate) > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("查询开始日期不能晚于结束日期。", "TaxRefundRptPlugin_1", "taxc-tctsa-report"));
            return false;
        }
        Object orgs = this.getModel().getValue(ORGS);
        // An empty organisation selection also fails without a message, before the framework's own
        // checks in super.verifyQuery.
        if (EmptyCheckUtils.isEmpty(orgs)) {
            return false;
        }
        return super.verifyQuery(queryParam);
    }
}
