package kd.taxc.tctsa.common.enums;

/**
 * Grouping dimensions of the comparison report (values of the "dimension" combo), with the column
 * key and column index that carry the dimension.
 */
public enum TjSbSjEnum {
    ORG("1", "orgcol", 0), TAXCATEGORY("2", "taxtypecol", 3), TAXATIONSYS("3", "taxationsyscol", 2),
    TAXAREA("4", "taxareagroupcol", 4);

    private final String code;
    private final String colName;
    private final int index;

    TjSbSjEnum(String code, String colName, int index) {
        this.code = code;
        this.colName = colName;
        this.index = index;
    }

    public String getCode() {
        return code;
    }

    /** Column key of the dimension, null for an unknown code. */
    public static String getConameByCode(String code) {
        TjSbSjEnum e = of(code);
        return e == null ? null : e.colName;
    }

    /** Column index of the dimension, 0 for an unknown code. */
    public static int getindexFiledByCode(String code) {
        TjSbSjEnum e = of(code);
        return e == null ? 0 : e.index;
    }

    private static TjSbSjEnum of(String code) {
        for (TjSbSjEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
