/*
 * Builds the filter summary text of the statistics reports. formatShowFilterString reads each
 * listed field's value through its control from the model's data entity, gets display text for it
 * from getValueDesc by property type, and joins the non-empty parts in the order of the fields
 * list.
 */
package kd.taxc.tctsa.business.statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.BindingContext;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.taxc.tctsa.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Filter summary text of the statistics reports.
 */
public class TaxStatisticsRptHelper {

    /**
     * Joins "DisplayName: value" of the fields with ";  ", leaving out empty values: basedata as
     * their names joined by ";", combos as the item name, dates as yyyy-MM, booleans as 是/否.
     * Null when a field has no control.
     */
    public static String formatShowFilterString(List<String> fields, IDataModel model, IFormView view) {
        StringBuilder msg = new StringBuilder();
        // One binding context over the model's data entity serves every field.
        BindingContext bindingContext = new BindingContext(model.getDataEntity());
        for (String field : fields) {
            FieldEdit fieldEdit = view.getControl(field);
            if (fieldEdit == null) {
                // A single field without a control drops the whole summary, including parts
                // already built.
                return null;
            }
            String valueDesc = getValueDesc(fieldEdit.getBindingValue(bindingContext), fieldEdit.getProperty());
            // Fields with empty text are left out, and the separator goes only between parts, e.g.
            // "Org: A;  Type: X".
            if (StringUtils.isNotEmpty(valueDesc)) {
                if (msg.length() > 0) {
                    msg.append(";  ");
                }
                msg.append(fieldEdit.getProperty().getDisplayName()).append(": ").append(valueDesc);
            }
        }
        return msg.toString();
    }

    /** The display text of a bound value; "" for null. Basedata values are Object[]{id, name} (a list of them when multiple). */
    private static String getValueDesc(Object value, IDataEntityProperty prop) {
        if (value == null) {
            return "";
        }
        if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
            // A single basedata value is wrapped in a one-element list so that both shapes go
            // through the same loop.
            List<?> values = value instanceof List ? (List<?>) value : Collections.singletonList(value);
            List<String> names = new ArrayList<>();
            for (Object v : values) {
                Object[] array = (Object[]) v;
                // Entries with no non-empty name are skipped; if none has a name the result is ""
                // and the field is left out of the summary.
                if (array.length >= 2 && array[1] != null && StringUtils.isNotEmpty(array[1].toString())) {
                    names.add(array[1].toString());
                }
            }
            return String.join(";", names);
        }
        if (prop instanceof ComboProp) {
            return ((ComboProp) prop).getItemByName(value.toString());
        }
        if (prop instanceof DateProp || prop instanceof DateTimeProp) {
            // A text value is parsed with DateUtils.stringToDate; the yyyy-MM pattern drops the
            // day.
            Date date = value instanceof Date ? (Date) value : DateUtils.stringToDate(value.toString());
            return DateUtils.format(date, "yyyy-MM");
        }
        if (prop instanceof BooleanProp) {
            // Boolean.parseBoolean gives true only for "true" in any case, so any other text shows
            // as 否.
            return Boolean.parseBoolean(value.toString())
                    ? ResManager.loadKDString("是", "TaxStatisticsRptHelper_0", "taxc-tctsa-business")
                    : ResManager.loadKDString("否", "TaxStatisticsRptHelper_1", "taxc-tctsa-business");
        }
        return value.toString();
    }
}
