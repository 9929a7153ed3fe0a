package kd.taxc.tctsa.common.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.form.IFormView;

/**
 * Default and check of the start and end date filters.
 */
public final class CheckDateUtils {

    private CheckDateUtils() {
    }

    /** startdate = 1 January of this year, enddate = last day of this month. */
    public static void setDefaultDate(IFormView view) {
        Date today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.getFirstDateOfMonth(today));
        c.set(Calendar.MONTH, Calendar.JANUARY);
        view.getModel().setValue("startdate", c.getTime());
        view.getModel().setValue("enddate", DateUtils.getLastDateOfMonth(today));
    }

    /** False when the start month lies after the end month. */
    public static boolean validateDate(Date start, Date end) {
        return !DateUtils.getFirstDateOfMonth(start).after(DateUtils.getLastDateOfMonth(end));
    }
}
