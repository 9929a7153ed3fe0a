// Stand-in of the host platform (kd.bos): the data model of a report form, values kept in one DynamicObject. Not the real API.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * setValue converts as the host does: ids (or DynamicObjects) become the basedata row, a
 * multi-basedata field becomes rows holding it under "fbasedataid", a boolean is never null. It
 * fires no event.
 */
public class DataModel implements IDataModel {
    private final Map<String, IDataEntityProperty> props;
    private final DynamicObject dataEntity = new DynamicObject();

    public DataModel(Map<String, IDataEntityProperty> props) {
        this.props = props;
    }

    @Override
    public Object getValue(String key) {
        Object value = dataEntity.get(key);
        if (value == null && props.get(key) instanceof MulBasedataProp) {
            value = new MulBasedataDynamicObjectCollection();
            dataEntity.set(key, value);
        }
        return value;
    }

    @Override
    public void setValue(String key, Object value) {
        IDataEntityProperty prop = props.get(key);
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = load(value, ((BasedataProp) prop).getBaseEntityId());
        } else if (prop instanceof MulBasedataProp) {
            value = toRows(value, ((MulBasedataProp) prop).getBaseEntityId());
        } else if (prop instanceof BooleanProp && value == null) {
            value = Boolean.FALSE;
        }
        dataEntity.set(key, value);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    private static MulBasedataDynamicObjectCollection toRows(Object value, String entity) {
        Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value
                : value == null ? Collections.emptyList() : Collections.singletonList(value);
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
        for (Object item : items) {
            DynamicObject obj = !(item instanceof DynamicObject) ? load(item, entity)
                    : ((DynamicObject) item).containsProperty("fbasedataid")
                    ? ((DynamicObject) item).getDynamicObject("fbasedataid") : (DynamicObject) item;
            if (obj != null) {
                DynamicObject row = new DynamicObject();
                row.set("fbasedataid", obj);
                rows.add(row);
            }
        }
        return rows;
    }

    /** The whole row of entity with that id (a number or numeric text), or null. */
    public static DynamicObject load(Object id, String entity) {
        if (id instanceof String && ((String) id).matches("-?\\d+")) {
            id = Long.valueOf((String) id);
        } else if (id instanceof Number) {
            id = ((Number) id).longValue();
        }
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
