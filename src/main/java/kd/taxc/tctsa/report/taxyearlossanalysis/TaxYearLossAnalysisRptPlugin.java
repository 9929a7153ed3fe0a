/*
 * Validates the report's filter panel and prepares the filter items that the query side reads.
 * verifyQuery blocks a query until a period and a year limit are chosen, and it requires tax
 * organizations when the show type is tile. propertyChanged applies the same organization rule
 * when the show type changes. beforeQuery then replaces the showtype, orgs and showFlag items with
 * values read from the model, so the query plugin receives a single item for each of them.
 */
package kd.taxc.tctsa.report.taxyearlossanalysis;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.taxc.tctsa.common.enums.TaxrateQueryContainerEnum;
import kd.taxc.tctsa.common.enums.TreeShowTypeEnum;
import kd.taxc.tctsa.common.helper.OrgServiceHelper;
import kd.taxc.tctsa.common.util.EmptyCheckUtils;

public class TaxYearLossAnalysisRptPlugin extends AbstractReportFormPlugin {

    /**
     * Model key of the query period field; the query plugin reads the same key as a filter item
     * name.
     */
    private static final String STARTDATE = "startdate";

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The checks run in a fixed order (period, then year limit, then organizations under the
        // tile show type). The first one that fails shows its notification and returns false, so
        // the user sees one message at a time.
        Object querydate = this.getModel().getValue(STARTDATE);
        Object orgs = this.getModel().getValue("orgs");
        String showtype = getModel().getValue("showtype").toString();
        if (EmptyCheckUtils.isEmpty(querydate)) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择查询期间。", "TaxYearLossAnalysisRptPlugin_1", "taxc-tctsa-report"));
            return false;
        }
        if (EmptyCheckUtils.isEmpty(this.getModel().getValue("yearlimit"))) {
            getView().showErrorNotification(ResManager.loadKDString("统计年限。", "TaxYearLossAnalysisRptPlugin_2", "taxc-tctsa-report"));
            return false;
        }
        if (EmptyCheckUtils.isEmpty(orgs) && showtype.equals(TreeShowTypeEnum.TILE.getCode())) {
            getView().showErrorNotification(ResManager.loadKDString("展示方式为平铺时，税务组织必填。", "TaxYearLossAnalysisRptPlugin_3", "taxc-tctsa-report"));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void registerListener(EventObject e) {
        MulBasedataEdit org = this.getView().getControl(TaxrateQueryContainerEnum.ORG.getCode());
        // Opening the organization picker adds a filter to its list, so the list offers only
        // organizations returned by the permission lookup.
        org.addBeforeF7SelectListener(this::orgAddBeforeF7SelectListener);
        addItemClickListeners("toolbarap");
        addItemClickListeners("showtype");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change to the show type is handled; changes to other fields fall through without
        // action.
        String name = e.getProperty().getName();
        if ("showtype".equals(name)) {
            Object orgs = this.getModel().getValue("orgs");
            String showtype = getModel().getValue("showtype").toString();
            // Switching to tile with no organization selected is rejected by writing back the
            // value taken from the first change-set entry; any other change refreshes the view.
            if (EmptyCheckUtils.isEmpty(orgs) && showtype.equals(TreeShowTypeEnum.TILE.getCode())) {
                getView().showErrorNotification(ResManager.loadKDString("展示方式为平铺时，税务组织必填。", "TaxYearLossAnalysisRptPlugin_3", "taxc-tctsa-report"));
                String oldValue = (String) e.getChangeSet()[0].getOldValue();
                getModel().setValue("showtype", oldValue);
            } else {
                getView().refresh();
            }
        }
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // Marks the report list as a tree list after the base setup has run.
        event.setTreeReportList(true);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        List<FilterItemInfo> itemInfos = queryParam.getFilter().getFilterItems();
        // Each of the three items is removed before it is added again, so repeated queries do not
        // pile up duplicates and the value always comes from the current model.
        itemInfos.removeIf(item -> item.getPropName().equals("showtype"));
        FilterItemInfo showtypeInfo = new FilterItemInfo();
        showtypeInfo.setPropName("showtype");
        showtypeInfo.setValue(getModel().getValue("showtype"));
        queryParam.getFilter().getFilterItems().add(showtypeInfo);
        itemInfos.removeIf(item -> item.getPropName().equals("orgs"));
        FilterItemInfo orgsInfo = new FilterItemInfo();
        orgsInfo.setPropName("orgs");
        // The multi-select field yields rows that each reference an organization under
        // fbasedataid. They are reduced to distinct Long ids, and an empty selection gives an
        // empty list, which makes the query side return an empty data set.
        orgsInfo.setValue(((List<DynamicObject>) this.getModel().getValue("orgs")).stream().map(v -> v.getLong("fbasedataid.id")).distinct().collect(Collectors.toList()));
        queryParam.getFilter().getFilterItems().add(orgsInfo);
        itemInfos.removeIf(item -> item.getPropName().equals("showFlag"));
        FilterItemInfo showFlagInfo = new FilterItemInfo();
        showFlagInfo.setPropName("showFlag");
        // showFlag is false only when organizations are selected and the show type is step; in
        // every other case, including tile, it is true.
        if (!CollectionUtils.isEmpty((List) this.getModel().getValue("orgs")) && getModel().getValue("showtype").equals(TreeShowTypeEnum.STEP.getCode())) {
            showFlagInfo.setValue(false);
        } else {
            showFlagInfo.setValue(true);
        }
        queryParam.getFilter().getFilterItems().add(showFlagInfo);
        super.beforeQuery(queryParam);
    }

    /**
     * Runs before the organization picker opens and narrows its list to the ids in orgIds through
     * an id-in filter.
     */
    public void orgAddBeforeF7SelectListener(BeforeF7SelectEvent event) {
        List<Long> orgIds = OrgServiceHelper.getOrgListHasPermissionAll();
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        QFilter orgIdsFilter = new QFilter("id", "in", orgIds);
        formShowParameter.getListFilterParameter().getQFilters().add(orgIdsFilter);
    }
}
