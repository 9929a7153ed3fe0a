// Stand-in of the outside tax module (kd.taxc.bdtaxr): the second date helper class ("utils"). Not the real API.
package kd.taxc.bdtaxr.common.utils.date;

import java.util.Date;

/** Date helpers; null gives null. */
public class DateUtils {

    /** The 1st of the month at 00:00. */
    public static Date getFirstDateOfMonth(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfMonth(date);
    }

    /** The last day of the month at 00:00. */
    public static Date getLastDateOfMonth(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfMonth(date);
    }

    /** The date cut to the precision of the pattern, e.g. "yyyy-MM-dd" gives the day at 00:00. */
    public static Date trunc(Date date, String pattern) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate2(
                kd.taxc.bdtaxr.common.util.date.DateUtils.format(date, pattern), pattern);
    }
}
