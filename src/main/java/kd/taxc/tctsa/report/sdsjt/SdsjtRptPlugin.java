/*
 * Sets up the filter form of a multi-organization report and keeps its organization filter tied to
 * the selected taxation system. registerListener hooks beforeF7Select to the orgs picker, which is
 * refused until a taxationsys is chosen and is otherwise limited to the organizations the current
 * user may access under it. Changing taxationsys clears orgs so an earlier choice cannot outlive
 * the system it was filtered for. A new form defaults to the previous calendar month. A query is
 * blocked while taxationsys is empty, and an empty orgs filter can be filled with every permitted
 * organization.
 */
package kd.taxc.tctsa.report.sdsjt;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tctsa.common.helper.OrgServiceHelper;

/**
 * @Description 递延所得税多组织调整表-报表界面插件
 */
public class SdsjtRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        // Without this registration beforeF7Select never runs and the picker shows organizations
        // with no permission filter.
        MulBasedataEdit orgs = this.getControl("orgs");
        orgs.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        List<FilterItemInfo> filterItemInfoList = queryParam.getFilter().getFilterItems();
        for (FilterItemInfo filterItemInfo : filterItemInfoList) {
            // Only an orgs filter left empty is filled; a value the user picked passes through
            // unchanged.
            if ("orgs".equalsIgnoreCase(filterItemInfo.getPropName()) && filterItemInfo.getValue() == null) {
                if ("67".equalsIgnoreCase(filterItemInfo.getCompareType())) {
                    //组织个性化权限设置
                    List<Long> taxOrgIdsWithPerm = OrgServiceHelper.getOrgListHasPermissionAll();
                    // The filter now carries a plain List of ids, a shape the query plugin's
                    // genDataset handles separately from picked objects.
                    filterItemInfo.setValue(taxOrgIdsWithPerm);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both dates come from today shifted back one month, so a form opened any day in March
        // defaults to the first through the last day of February.
        this.getModel().setValue("startdate", DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1)));
        this.getModel().setValue("enddate", DateUtils.trunc(DateUtils.getLastDateOfMonth(DateUtils.addMonth(new Date(), -1))));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("taxationsys".equals(name)) {
            // The permitted organizations depend on the taxation system, so old picks are dropped
            // whenever it changes.
            this.getModel().setValue("orgs", null);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if ("orgs".equalsIgnoreCase(name)) {
            DynamicObject taxationsys = (DynamicObject) this.getModel().getValue("taxationsys");
            // Without a taxation system there is nothing to scope permissions by, so the picker is
            // cancelled with an error notice.
            if (taxationsys == null) {
                evt.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税收制度。", "SdsjtRptPlugin_0", "taxc-tctsa-report"));
                return;
            }

            TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcOrgIdWithPerm(RequestContext.get().getCurrUserId(), taxationsys.getLong("id"));
            // With any other result code the picker opens without the id filter and without
            // multi-select being set here.
            if (StringUtil.equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
                List<Long> taxOrgIdsWithPerm = taxResult.getData();
                formShowParameter.setMultiSelect(true);
                QFilter qFilter = new QFilter("id", "in", taxOrgIdsWithPerm);
                evt.addCustomQFilter(qFilter);
            }
        }

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Returning false stops the query without a message.
        if (this.getModel().getValue("taxationsys") == null) {
            return false;
        }
        return super.verifyQuery(queryParam);
    }
}
