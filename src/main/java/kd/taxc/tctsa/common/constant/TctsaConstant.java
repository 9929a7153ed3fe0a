package kd.taxc.tctsa.common.constant;

/**
 * Constants shared by the tax statistics reports.
 */
public final class TctsaConstant {

    /** Date pattern of period texts such as "2026-01-01~2026-03-31"; keeps the day and sorts as text. */
    public static final String FORMAT = "yyyy-MM-dd";

    private TctsaConstant() {
    }
}
