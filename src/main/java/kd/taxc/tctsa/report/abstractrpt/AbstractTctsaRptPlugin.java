/*
 * Fills default organisation and date filters when the query parameters are first initialised and
 * again after a "reset" operation. verifyQuery then allows a query only when organisations are
 * selected and both period bounds are set in a valid order. Before each query it clears the
 * current user's saved grid settings for the form and shows the "flexpanelap" panel. It limits the
 * organisation picker to organisations the user has permission for. It also rebuilds the filter
 * summary text from the report filter's shown fields, describing each value according to its
 * property type.
 */
package kd.taxc.tctsa.report.abstractrpt;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.BindingContext;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.taxc.tctsa.common.enums.TaxrateQueryContainerEnum;
import kd.taxc.tctsa.common.helper.OrgServiceHelper;
import kd.taxc.tctsa.common.json.JsonUtil;
import kd.taxc.tctsa.common.util.CheckDateUtils;
import kd.taxc.tctsa.common.util.DateUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public abstract class AbstractTctsaRptPlugin extends AbstractReportFormPlugin {


    /**
     * Model field keys for the period bounds that verifyQuery reads.
     */
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        OrgServiceHelper.initOrgArrNew(getView());
        CheckDateUtils.setDefaultDate(getView());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        Object orgs = getModel().getValue("orgs");
        // An empty organisation selection refuses the query without showing any notification.
        if (ObjectUtils.isEmpty(orgs)) {
            return false;
        }
        Date startDate = (Date) getModel().getValue(START_DATE);
        Date endDate = (Date) getModel().getValue(END_DATE);
        // Both dates must be present, or the else branch rejects the query. The order check is
        // left to CheckDateUtils.validateDate, and a false result shows the message about the
        // start month being after the end month.
        if(!ObjectUtils.isEmpty(startDate) && !ObjectUtils.isEmpty(endDate)){
            boolean result = CheckDateUtils.validateDate(startDate, endDate);
            if(result==false){
                getView().showErrorNotification(ResManager.loadKDString("月份选择不符合要求，开始月份不能大于结束月份。","AbstractTctsaRptPlugin_1","taxc-tctsa-report"));
                return false;
            }
        }else{
            getView().showErrorNotification(ResManager.loadKDString("起止日期必须同时维护。","AbstractTctsaRptPlugin_0","taxc-tctsa-report"));
            return false;
        }
        // Base verification runs only after both local checks pass.
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        clearUserSetting();
        getView().setVisible(Boolean.TRUE,"flexpanelap");
        super.beforeQuery(queryParam);
    }

    private void clearUserSetting() {
        // The settings key is the formId custom parameter plus a fixed grid suffix, so formId
        // "abc" gives "abc_reportlistap_gridConfig". Only the current user's entry is cleared.
        String formId = (String)getView().getFormShowParameter().getCustomParams().get("formId");
        String configKey = formId + "_reportlistap_gridConfig";
        UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), configKey);
    }

    @Override
    public void registerListener(EventObject e) {
        // The organisation control is looked up by the code of TaxrateQueryContainerEnum.ORG and
        // is cast to MulBasedataEdit.
        MulBasedataEdit org = getView().getControl(TaxrateQueryContainerEnum.ORG.getCode());
        org.addBeforeF7SelectListener(this::orgAddBeforeF7SelectListener);
    }

    public void orgAddBeforeF7SelectListener(BeforeF7SelectEvent event) {
        ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
        List<Long> orgIds = OrgServiceHelper.getOrgListHasPermissionAll();
        // When the permission list is empty, no id filter is added and the picker keeps its
        // default list filters.
        if (CollectionUtils.isEmpty(orgIds)) {
            return;
        }
        QFilter orgIdsFilter = new QFilter("id", "in", orgIds);
        formShowParameter.getListFilterParameter().getQFilters().add(orgIdsFilter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After the reset operation, the same defaults as in initDefaultQueryParam are applied
        // again.
        if ("reset".equals(afterDoOperationEventArgs.getOperateKey())){
            OrgServiceHelper.initOrgArrNew(getView());
            CheckDateUtils.setDefaultDate(getView());
        }
    }

    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
        IDataModel iDataModel = getView().getModel();
        ReportFilter reportFilter = this.getView().getControl("reportfilterap");
        String showFields = reportFilter.getShowFilterFields();
        // showFields is parsed as a JSON list of field keys. A blank value leaves the text
        // produced by the base class.
        if (StringUtils.isNotBlank(showFields)) {
            List<String> showFieldList = JsonUtil.fromJson(showFields,List.class);
            String msg = this.formatShowFilter(showFieldList,iDataModel);
            evt.setFormatedFilterString(msg);
        }
    }
    /**
     * Walks the field keys in order and appends "DisplayName: description" for each field whose
     * description is non-empty, separating entries with ";  ". For example, two non-empty fields
     * give "A: x;  B: y". It returns null as soon as any key has no control, and that null becomes
     * the formatted filter string.
     */
    private String formatShowFilter(List<String> fields, IDataModel model) {
        StringBuilder msg = new StringBuilder();
        BindingContext bindingContext = new BindingContext(model.getDataEntity());
        Iterator<String> iterator = fields.iterator();

        while(iterator.hasNext()) {
            String field = iterator.next();
            FieldEdit fieldEdit = getView().getControl(field);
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
     * Chooses a description by property type. Null gives "". Basedata and multi-basedata take
     * element 1 of the value array. Combo looks up the item by name. Date and datetime are
     * formatted as yyyy-MM. Boolean gives the localized yes or no. Any other type returns the
     * value unchanged.
     */
    private Object getValueDesc(Object value, IDataEntityProperty prop) {
        Object valDesc = "";
        if (value == null) {
            return valDesc;
        } else if (!(prop instanceof BasedataProp) && !(prop instanceof MulBasedataProp)) {
            if (prop instanceof ComboProp) {
                valDesc = ((ComboProp)prop).getItemByName(value.toString());
            } else if (!(prop instanceof DateProp) && !(prop instanceof DateTimeProp)) {
                if (prop instanceof BooleanProp) {
                    valDesc = Boolean.parseBoolean(value.toString()) ? ResManager.loadKDString("是", "AbstractTctsaRptPlugin_2", "taxc-tctsa-report") : ResManager.loadKDString("否", "AbstractTctsaRptPlugin_3", "taxc-tctsa-report");
                } else {
                    valDesc = value;
                }
            } else {
                // The value is cast to String before parsing, so this branch expects the date
                // binding value to arrive as a string.
                valDesc = DateUtils.format(DateUtils.stringToDate((String)value), "yyyy-MM");
            }
        } else {
            Object[] valArray;
            // A multi-select value is handled as a list of Object[] rows. Element 1 of each row is
            // the text, rows without it are dropped, and the rest are joined with ";". For
            // example, rows {1,"A"} and {2,null} give "A".
            if (value instanceof ArrayList) {
                List<String> valueDescList = new ArrayList<>();
                Iterator iterator = ((List)value).iterator();

                while(iterator.hasNext()) {
                    Object valueArray = iterator.next();
                    valArray = (Object[]) valueArray;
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
                // A single basedata value is one Object[]. An array shorter than two elements
                // leaves the description as "".
                valArray = (Object[]) value;
                if (valArray.length >= 2) {
                    valDesc = valArray[1] == null ? "" : valArray[1].toString();
                }
            }

            return valDesc;
        }

        return valDesc;
    }
}
