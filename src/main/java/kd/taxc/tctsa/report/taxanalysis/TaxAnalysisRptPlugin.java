/*
 * Supports a tree-style tax analysis report by checking and preparing its filter inputs and by
 * shaping the columns and filter summary the report shows. On init and reset it fills the start
 * date and end date fields with defaults. Before a query it checks required fields and month
 * order. It then rewrites filter items so that the selected orgs are cut down to permitted
 * taxpayer orgs and an empty tax type selection means every tax type. It adds showtype, orgs and
 * showFlag from the model. After columns are created it hides or shows child columns by the
 * selected tax types and the isshow switch.
 */
package kd.taxc.tctsa.report.taxanalysis;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.BindingContext;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tctsa.common.enums.TaxTypeReportIdEnum;
import kd.taxc.tctsa.common.enums.TaxrateQueryContainerEnum;
import kd.taxc.tctsa.common.enums.TreeShowTypeEnum;
import kd.taxc.tctsa.common.helper.OrgServiceHelper;
import kd.taxc.tctsa.common.json.JsonUtil;
import kd.taxc.tctsa.common.util.EmptyCheckUtils;
import kd.taxc.tctsa.common.util.OrgUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as the report form's plugin and also as a hyperlink listener, since registerListener adds
 * it to the report list control.
 */
public class TaxAnalysisRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    /**
     * Model field keys for the date range, shared by verifyQuery and setDefaultDate.
     */
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    /**
     * Marks the report list as a tree report so its rows can nest rather than show as a flat grid.
     */
    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        event.setTreeReportList(true);
    }

    /**
     * Cells whose formatted text is "-" or the literal word "null" are shown blank instead.
     */
    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        if ("-".equals(event.getFormatValue())||"null".equals(event.getFormatValue())) {
            event.setFormatValue("");
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only the "reset" operation key puts back the default range; other toolbar operations
        // keep the dates the user chose.
        if("reset".equals(afterDoOperationEventArgs.getOperateKey())){
            //重置开始日期和截止日期，计算重置开始日期和截止日期
            setDefaultDate();
        }
    }

    /**
     * Runs its checks in order and stops at the first failure, showing a notification and
     * returning false so the query does not run; only when every check passes does the base class
     * get to validate.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        Object orgs = this.getModel().getValue("orgs");
        String showtype =this.getModel().getValue("showtype").toString();
        // Tile display needs at least one tax org; other display types allow an empty org
        // selection.
        if(EmptyCheckUtils.isEmpty(orgs)&&showtype.equals(TreeShowTypeEnum.TILE.getCode())) {
            this.getView().showErrorNotification(ResManager.loadKDString("展示方式为平铺时，税务组织必填。","TaxAnalysisRptPlugin_2","taxc-tctsa-report"));
            return false;
        }
        Date startDate = (Date)this.getModel().getValue(START_DATE);
        Date endDate = (Date)this.getModel().getValue(END_DATE);
        if(EmptyCheckUtils.isEmpty(startDate)||EmptyCheckUtils.isEmpty(endDate)) {
            this.getView().showErrorNotification(ResManager.loadKDString("起止日期必须同时维护。","TaxAnalysisRptPlugin_0","taxc-tctsa-report"));
            return false;
        }
        // The order check works at month level, so a start on the 20th and an end on the 5th of
        // the same month pass.
        Boolean result = validateDate(startDate,endDate);
        if(!result){
            this.getView().showErrorNotification(ResManager.loadKDString("开始月份不能大于结束月份，请重新选择。","TaxAnalysisRptPlugin_1","taxc-tctsa-report"));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * Moves the end to the last day of its month and the start to the first day of its month
     * before comparing. For example, start in March and end in March gives 1 March vs 31 March,
     * which is valid, while start in May and end in April gives 1 May after 30 April, which is
     * rejected. A null month end counts as valid.
     */
    private boolean validateDate(Date start, Date end) {
        Date enddate = DateUtils.getLastDateOfMonth(end);
        if(null != enddate){
            Date startdate = DateUtils.getFirstDateOfMonth(start);
            if(startdate.after(enddate)){
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the same tile-requires-orgs rule as verifyQuery, but at edit time.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty()
                .getName();
        if("showtype".equals(name)){
            Object orgs = this.getModel().getValue("orgs");
            String showtype =this.getModel().getValue("showtype").toString();
            if(EmptyCheckUtils.isEmpty(orgs)&&showtype.equals(TreeShowTypeEnum.TILE.getCode())) {
                this.getView().showErrorNotification(ResManager.loadKDString("展示方式为平铺时，税务组织必填。","TaxAnalysisRptPlugin_2","taxc-tctsa-report"));
                // The first change-set entry's old value is written back, so the display type
                // returns to what it was before the blocked change.
                String oldValue = (String) e.getChangeSet()[0].getOldValue();
                this.getModel().setValue("showtype",oldValue);
            }else{
                // Any accepted change of display type refreshes the view.
                getView().refresh();
            }
        }
    }

    /**
     * Fills the org field through OrgServiceHelper.initOrgArr and sets the default date range
     * before the first query.
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        OrgServiceHelper.initOrgArr(getView(), true);
        setDefaultDate();
    }

    /**
     * The default range runs from the first day of the current year to the date that
     * getLastDateOfMonth2 returns for today.
     */
    private void setDefaultDate() {
        getView().getModel().setValue(START_DATE, DateUtils.getFirstDateOfYear(new Date()));
        getView().getModel().setValue(END_DATE, DateUtils.getLastDateOfMonth2(new Date()));
    }

    /**
     * The panel "flexpanelap" stays hidden on a new form; beforeQuery makes it visible once a
     * query starts.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        OrgServiceHelper.initOrgArr(getView(), true);
        this.getView()
                .setVisible(false, "flexpanelap");
    }



    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
    }

    /**
     * Connects hyperlink clicks on the report list, item clicks on "toolbarap" and "showtype", and
     * the F7 picker filter on the org field.
     */
    @Override
    public void registerListener(EventObject e) {
        ReportList reportlist = this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
        this.addItemClickListeners("toolbarap");
        this.addItemClickListeners("showtype");
        MulBasedataEdit org = this.getView().getControl(TaxrateQueryContainerEnum.ORG.getCode());
        org.addBeforeF7SelectListener(this::orgAddBeforeF7SelectListener);
    }
    /**
     * Limits the org picker's list to the ids that OrgServiceHelper.getOrgListHasPermissionAll
     * returns, by adding an "id in" filter to the list's own filters.
     */
    public void orgAddBeforeF7SelectListener(BeforeF7SelectEvent event) {
        List<Long> orgIds = OrgServiceHelper.getOrgListHasPermissionAll();
        ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
        QFilter orgIdsFilter = new QFilter("id", "in", orgIds);
        formShowParameter.getListFilterParameter().getQFilters().add(orgIdsFilter);
    }
    //清除用户个人设置
    private void clearUserSetting() {
        // The key combines the "formId" custom parameter with "_reportlistap_gridConfig", so a
        // missing parameter produces a key starting with "null_".
        String formId = (String) this.getView().getFormShowParameter().getCustomParams().get("formId");
        String configKey = formId + "_reportlistap_gridConfig";
        UserConfigServiceHelper.clearSetting(Long.parseLong(RequestContext.get().getUserId()), configKey);
    }

    /**
     * Tax types come from the "taxtype" multi-select as distinct ids; when none are selected,
     * every id from TaxTypeReportIdEnum.getAllPashTaxTypeIds is used. Each id is turned into a
     * name that child column keys are matched against.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event){

        ReportQueryParam queryParam = this.getQueryParam();
        Map<String, Object> map = queryParam.getCustomParam();
        String isVisble = map != null ? (String) map.get("isVisble") : "1";
        Boolean isshow = (Boolean) this.getView().getModel().getValue("isshow");
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getView().getModel().getValue("taxtype");
        List<Long> finalTypeList = dynamicObjects.stream().map(v->v.getDynamicObject("fbasedataid").getLong("id")).distinct().collect(Collectors.toList());
        List<String> nameList=new ArrayList<>(16);
        if(finalTypeList.size()==0){
            finalTypeList= TaxTypeReportIdEnum.getAllPashTaxTypeIds();
        }
        for(long taxtype:finalTypeList){
            String name=TaxTypeReportIdEnum.getTaxNameByType(taxtype);
            nameList.add(name);
        }
        List<AbstractReportColumn> list = event.getColumns();
        ReportColumnGroup columnGroup;
        ReportColumn columnson;
        List<AbstractReportColumn> abstractReportColumnList;
        Iterator<AbstractReportColumn> columnIterator =list.iterator();

        while(columnIterator.hasNext()) {
            AbstractReportColumn abstractReportColumn = columnIterator.next();
            if (abstractReportColumn instanceof ReportColumnGroup) {
                columnGroup = (ReportColumnGroup) abstractReportColumn;
                abstractReportColumnList = columnGroup.getChildren();
                Iterator<AbstractReportColumn> childIterator = abstractReportColumnList.iterator();
                while(childIterator.hasNext()) {
                    AbstractReportColumn column = childIterator.next();
                    if (column instanceof ReportColumn) {
                        columnson = (ReportColumn) column;
                        // Every child column starts hidden, so only a match in the loop below can
                        // make it visible again.
                        columnson.setHide(true);
                        for (String name : nameList) {
                            if(isshow){

                                    String columnsonFieldKey = columnson.getFieldKey();
                                    // Child field keys must contain "_", since the second
                                    // "_"-separated segment is compared with the tax name.
                                    String id = columnsonFieldKey.split("_")[1];
                                    if (name.equals(id)) {
                                        columnson.setHide(false);
                                        break;
                                    }

                            }else{
                                    String columnsonFieldKey = columnson.getFieldKey();
                                    String id = columnsonFieldKey.split("_")[1];
                                    String prefix = columnsonFieldKey.split("_")[0];
                                    // With isshow off, only columns with the "bq" prefix are
                                    // shown, at a fixed 100px width. For example, "bq_X" is
                                    // visible for tax name X but any other prefix with X stays
                                    // hidden; with isshow on, both are visible.
                                    if (name.equals(id)&&"bq".equals(prefix)) {
                                        columnson.setHide(false);
                                        columnson.setWidth(new LocaleString("100px"));
                                        break;
                                    }
                            }

                        }

                    }
                }
            }
            // Top-level plain columns are left as they are, except the "issumline" column, which
            // is always hidden.
            if (abstractReportColumn instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) abstractReportColumn;
                String field = reportColumn.getFieldKey();
                if ("issumline".equals(field)) {
                    reportColumn.setHide(true);
                }
            }
        }
    }

    /**
     * Builds the filter summary only when the filter control lists fields to show. That list is a
     * JSON array of control keys, and it replaces the default summary text.
     */
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
        IDataModel iDataModel = this.getView().getModel();
        ReportFilter reportFilter = this.getView().getControl("reportfilterap");
        String showFields = reportFilter.getShowFilterFields();
        if (StringUtils.isNotBlank(showFields)) {
            List<String> showFieldList = JsonUtil.fromJson(showFields, List.class);
            String msg = this.formatShowFilter(showFieldList, iDataModel);
            evt.setFormatedFilterString(msg);
        }
    }
    /**
     * Produces entries like "Name: value" joined by ";  " and skips fields whose description is
     * null or empty. If any listed field has no matching edit control, the whole result is null.
     */
    private String formatShowFilter(List<String> fields, IDataModel model) {
        StringBuilder msg = new StringBuilder();
        BindingContext bindingContext = new BindingContext(model.getDataEntity());
        Iterator<String> fieldIterator = fields.iterator();

        while(fieldIterator.hasNext()) {
            String field = fieldIterator.next();
            FieldEdit fieldEdit = this.getView().getControl(field);
            if (fieldEdit == null) {
                return null;
            }

            Object value = fieldEdit.getBindingValue(bindingContext);
            Object valDesc = this.getValueDesc(value, fieldEdit.getProperty());
            if (valDesc != null && StringUtils.isNotEmpty(valDesc.toString())) {
                if (msg.length() > 0) {
                    msg.append(";  ");
                }

                msg.append(fieldEdit.getProperty().getDisplayName()).append(':').append(' ').append(valDesc);
            }
        }
        return msg.toString();
    }

    /**
     * Turns a bound value into display text; a null value gives an empty string. Basedata values
     * are read as Object arrays whose second element is the display text. A list of such arrays is
     * joined with ";", and arrays shorter than two elements or with empty text add nothing. Combo
     * values are looked up by item name, date values must arrive as strings and are shown as
     * yyyy-MM, and booleans become localized yes/no.
     */
    private Object getValueDesc(Object value, IDataEntityProperty prop) {
        Object valDesc = "";
        if (value == null) {
            return valDesc;
        } else {
            if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
                if (value instanceof ArrayList) {
                    List<String> valueDescList = new ArrayList<>();
                    Iterator valueIterator = ((List)value).iterator();

                    while(valueIterator.hasNext()) {
                        Object valueArray = valueIterator.next();
                        Object[] valArray = (Object[]) valueArray;
                        String newValueDesc = null;
                        if (valArray.length >= 2) {
                            newValueDesc = valArray[1] == null ? "" : valArray[1].toString();
                        }

                        if (kd.bos.util.StringUtils.isNotEmpty(newValueDesc)) {
                            valueDescList.add(newValueDesc);
                        }
                    }

                    valDesc = String.join(";", valueDescList);
                } else {
                    Object[] valArray = (Object[]) value;
                    if (valArray.length >= 2) {
                        valDesc = valArray[1] == null ? "" : valArray[1].toString();
                    }

                }
            } else if (prop instanceof ComboProp) {
                valDesc = ((ComboProp)prop).getItemByName(value.toString());
            } else if (prop instanceof DateProp || prop instanceof DateTimeProp) {
                valDesc = DateUtils.format(DateUtils.stringToDate((String) value),"yyyy-MM");
            } else if (prop instanceof BooleanProp) {
                valDesc = Boolean.parseBoolean(value.toString()) ? ResManager.loadKDString("是", "TaxAnalysisRptPlugin_3", "taxc-tctsa-report") : ResManager.loadKDString("否", "TaxAnalysisRptPlugin_4", "taxc-tctsa-report");
            } else {
                valDesc = value;
            }

            return valDesc;
        }
    }

    /**
     * Clears the user's saved grid layout and shows the result panel, then prepares the filter.
     * After the permission and tax type rewrite, it removes any showtype, orgs and showFlag items
     * and adds each one back once from the current model, so stale values from the filter cannot
     * remain.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam){
        this.clearUserSetting();
        this.getView().setVisible(true, "flexpanelap");

        createTrueQFilterList(queryParam);
        List<FilterItemInfo> itemInfos=queryParam.getFilter().getFilterItems();
        itemInfos.removeIf(item->item.getPropName().equals("showtype"));
        FilterItemInfo showtypeInfo=new FilterItemInfo();
        showtypeInfo.setPropName("showtype");
        showtypeInfo.setValue(this.getModel().getValue("showtype"));
        queryParam.getFilter().getFilterItems().add(showtypeInfo);

        itemInfos.removeIf(item->item.getPropName().equals("orgs"));
        FilterItemInfo orgsInfo=new FilterItemInfo();
        orgsInfo.setPropName("orgs");
        // Orgs are passed as distinct ids taken from each row's "fbasedataid.id".
        orgsInfo.setValue(((List<DynamicObject>)this.getModel().getValue("orgs")).stream().map(v->
                v.getLong("fbasedataid.id")).distinct().collect(Collectors.toList()));
        queryParam.getFilter().getFilterItems().add(orgsInfo);
        itemInfos.removeIf(item->item.getPropName().equals("showFlag"));
        FilterItemInfo showFlagInfo=new FilterItemInfo();
        showFlagInfo.setPropName("showFlag");
        // showFlag is false only when orgs are selected and the display type is STEP; every other
        // combination sends true.
        if(!CollectionUtils.isEmpty((List<DynamicObject>)this.getModel().getValue("orgs"))
                &&this.getModel().getValue("showtype").equals(TreeShowTypeEnum.STEP.getCode())){
            showFlagInfo.setValue(false);
        }else {
            showFlagInfo.setValue(true);
        }
        queryParam.getFilter().getFilterItems().add(showFlagInfo);

        super.beforeQuery(queryParam);
    }


    /**
     * Gets the permitted taxpayer org ids from each row's "orgid". When getOrgList returns null
     * the allowed list stays empty, so every selected org is dropped. For the org item, selected
     * ids keep their order but only those in the allowed list survive: selecting 1, 2 and 3 with
     * 2, 3 and 5 allowed leaves 2 and 3. Org values that are not a DynamicObjectCollection are
     * left as they are.
     */
    private void createTrueQFilterList(ReportQueryParam queryParam){
        List<FilterItemInfo> itemInfos=queryParam.getFilter().getFilterItems();
        DynamicObjectCollection orgs = getOrgList();
        List<Long> orgsList=new ArrayList<>(16);
        if(orgs!=null) {
            orgsList = orgs.stream().map(v -> v.getLong("orgid")).distinct().collect(Collectors.toList());
        }
        for(FilterItemInfo items:itemInfos) {
            if (TaxrateQueryContainerEnum.ORG.getCode().equals(items.getPropName())) {
                //税务组织设置真正的筛选结果集
                Object value = items.getValue();
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection orgcolls = (DynamicObjectCollection) items.getValue();
                    List<Long> selectedorgs = orgcolls.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
                    List<Long> ids = selectedorgs.stream().filter(orgsList::contains).collect(Collectors.toList());
                    items.setValue(ids);
                }
            } else if (TaxrateQueryContainerEnum.TAX_TYPE.getCode().equals(items.getPropName())) {
                Object value = items.getValue();
                // An empty tax type filter is widened to all tax type ids, matching what
                // afterCreateColumn shows when nothing is selected.
                if (EmptyCheckUtils.isEmpty(value)) {
                    items.setValue(TaxTypeReportIdEnum.getAllPashTaxTypeIds());
                }
            }
        }
    }

    /**
     * 获取当前登录人拥有权限的组织，并过滤出纳税人主体
     */
    private DynamicObjectCollection getOrgList() {
        List<Long> orgIds = OrgServiceHelper.getOrgListHasPermission(getView());
        // Returns null rather than an empty collection when no permitted org ids are found; the
        // null second argument to filterNonTaxPayerOrg is passed through as it stands.
        if (CollectionUtils.isEmpty(orgIds)) {
            return null;
        }
        return OrgUtils.filterNonTaxPayerOrg(orgIds, null);
    }

}
