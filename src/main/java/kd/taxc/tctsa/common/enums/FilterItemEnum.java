package kd.taxc.tctsa.common.enums;

import java.util.Calendar;
import java.util.Date;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.taxc.tctsa.common.rpt.RptUtils;
import kd.taxc.tctsa.common.util.DateUtils;

/**
 * Turns report filter items into query filters.
 */
public enum FilterItemEnum {
    ;

    /** property in (the item's ids, a List of Long; no value gives an empty list). */
    public static QFilter collectionValueToQFilter(FilterItemInfo item, String property) {
        return new QFilter(property, "in", RptUtils.getFilterValueIds(item));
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
