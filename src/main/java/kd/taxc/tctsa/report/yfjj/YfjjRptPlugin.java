/*
 * Report form plugin that limits the "orgs" filter to the organizations the user has permission
 * on. The same permitted-org list from getOrgIds feeds both the multi-select organization picker,
 * as an id "in" filter, and beforeQuery, which fills an "orgs" filter item left empty. New data
 * gets a default "date", and verifyQuery will not run the query while that field is empty.
 */
package kd.taxc.tctsa.report.yfjj;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tctsa.common.helper.OrgServiceHelper;

public class YfjjRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        MulBasedataEdit orgs = this.getControl("orgs");
        orgs.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Takes the last date of the current year, truncates it, then shifts it back one year to
        // give the default.
        this.getModel().setValue("date", DateUtils.addYear(DateUtils.trunc(DateUtils.getLastDateOfYear(new Date())), -1));
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        List<FilterItemInfo> filterItemInfoList = queryParam.getFilter().getFilterItems();
        for (FilterItemInfo filterItemInfo : filterItemInfoList) {
            // Only an "orgs" item with no value and compare type "67" is filled, so a user's own
            // selection is kept unchanged.
            if ("orgs".equalsIgnoreCase(filterItemInfo.getPropName()) && filterItemInfo.getValue() == null && "67".equalsIgnoreCase(filterItemInfo.getCompareType())) {
                List<Long> taxOrgIdsWithPerm = getOrgIds();
                filterItemInfo.setValue(taxOrgIdsWithPerm);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if ("orgs".equalsIgnoreCase(name)) {
            formShowParameter.setMultiSelect(true);
            List<Long> taxOrgIds = getOrgIds();
            QFilter qFilter = new QFilter("id", "in", taxOrgIds);
            evt.addCustomQFilter(qFilter);
        }
    }

    /**
     * 获取有权限的所有组织
     */
    private List<Long> getOrgIds() {
        return OrgServiceHelper.getOrgListHasPermissionAll();

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        Date startdate = (Date) this.getModel().getValue("date");
        // A missing date stops the query here, before the superclass checks run.
        if (startdate == null) {
            return false;
        }
        return super.verifyQuery(queryParam);
    }
}
