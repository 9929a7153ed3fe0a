// Stand-in of the host platform (kd.bos): the edit control of a filter field. Not the real API.
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private final IDataEntityProperty property;

    public FieldEdit(String key, IDataEntityProperty property) {
        super(key);
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    /**
     * The value as the client gets it: basedata as Object[]{id, name}, multi-basedata as an
     * ArrayList of those, a date as yyyy-MM-dd text, others as they are.
     */
    public Object getBindingValue(BindingContext context) {
        Object value = context.getDataEntity().get(getKey());
        if (value instanceof DynamicObject) {
            return idName((DynamicObject) value);
        }
        if (value instanceof List || value == null && this instanceof MulBasedataEdit) {
            List<Object[]> list = new ArrayList<>();
            if (value != null) {
                for (Object row : (List<?>) value) {
                    list.add(idName(((DynamicObject) row).getDynamicObject("fbasedataid")));
                }
            }
            return list;
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value) : value;
    }

    private static Object[] idName(DynamicObject obj) {
        return new Object[]{obj.get("id"), obj.getString("name")};
    }
}
