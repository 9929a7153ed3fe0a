package kd.taxc.tctsa.common.enums;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.taxc.tctsa.common.util.DateUtils;

/**
 * Turns report filter items into query filters.
 */
public enum FilterItemEnum {
    ;

    /**
     * property in (ids). The ids are the items of a List of Long, or the "id" of each row of a
     * collection of DynamicObjects; no value gives an empty list.
     */
    public static QFilter collectionValueToQFilter(FilterItemInfo item, String property) {
        List<Long> ids = new ArrayList<>();
        if (item.getValue() instanceof Collection) {
            for (Object o : (Collection<?>) item.getValue()) {
                ids.add(o instanceof DynamicObject ? ((DynamicObject) o).getLong("id")
                        : o instanceof Number ? ((Number) o).longValue() : Long.parseLong(o.toString()));
            }
        }
        return new QFilter(property, "in", ids);
    }

    /** property cp (first day of the month of the item's date). */
    public static QFilter startDateValueToQFilter(FilterItemInfo item, String cp, String property) {
        return new QFilter(property, cp, DateUtils.getFirstDateOfMonth((Date) item.getValue()));
    }

    /** property cp (last moment, 23:59:59.999, of the month of the item's date). */
    public static QFilter endDateValueToQFilter(FilterItemInfo item, String cp, String property) {
        Date end = null;
        if (item.getValue() != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(DateUtils.getFirstDateOfMonth((Date) item.getValue()));
            c.add(Calendar.MONTH, 1);
            c.add(Calendar.MILLISECOND, -1);
            end = c.getTime();
        }
        return new QFilter(property, cp, end);
    }
}
