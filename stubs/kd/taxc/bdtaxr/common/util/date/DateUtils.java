// Stand-in of the outside tax module (kd.taxc.bdtaxr): date helpers. Not the real API.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Date helpers. Every method gives null for a null date or text. */
public class DateUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /** The date as yyyy-MM-dd. */
    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The 1st of the month at 00:00. */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar cal = truncCal(date);
        if (cal == null) {
            return null;
        }
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /** The last day of the month at 00:00. */
    public static Date getLastDateOfMonth(Date date) {
        Calendar cal = truncCal(date);
        if (cal == null) {
            return null;
        }
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /** The last day of the month at 00:00, as a date bound. */
    public static Date getLastDateOfMonth2(Date date) {
        return getLastDateOfMonth(date);
    }

    /** The same day at 23:59:59. */
    public static Date getDayLast(Date date) {
        Calendar cal = truncCal(date);
        if (cal == null) {
            return null;
        }
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        return cal.getTime();
    }

    /** January 1st of the year at 00:00. */
    public static Date getFirstDateOfYear(Date date) {
        Calendar cal = truncCal(date);
        if (cal == null) {
            return null;
        }
        cal.set(Calendar.DAY_OF_YEAR, 1);
        return cal.getTime();
    }

    /** December 31st of the year at 00:00. */
    public static Date getLastDateOfYear(Date date) {
        Calendar cal = truncCal(date);
        if (cal == null) {
            return null;
        }
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        cal.set(Calendar.DAY_OF_MONTH, 31);
        return cal.getTime();
    }

    public static int getYearOfDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.YEAR);
    }

    /** The same day at 00:00:00.000. */
    public static Date trunc(Date date) {
        Calendar cal = truncCal(date);
        return cal == null ? null : cal.getTime();
    }

    /** Parses yyyy-MM-dd HH:mm:ss or yyyy-MM-dd; null when it is neither. */
    public static Date stringToDate(String text) {
        Date date = stringToDate2(text, "yyyy-MM-dd HH:mm:ss");
        return date != null ? date : stringToDate2(text);
    }

    /** Parses yyyy-MM-dd, the inverse of format(Date). */
    public static Date stringToDate2(String text) {
        return stringToDate2(text, DEFAULT_PATTERN);
    }

    /** Parses the text with the pattern, the inverse of format(Date, pattern); null when it does not fit. */
    public static Date stringToDate2(String text, String pattern) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The tax period kind of a range by its number of months: "month", "season" or "year". */
    public static String getTaxLimit(Date start, Date end) {
        if (start == null || end == null) {
            return null;
        }
        Calendar s = truncCal(start);
        Calendar e = truncCal(end);
        int months = (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + e.get(Calendar.MONTH) - s.get(Calendar.MONTH) + 1;
        if (months >= 12) {
            return "year";
        }
        return months >= 3 ? "season" : "month";
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    private static Calendar truncCal(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
