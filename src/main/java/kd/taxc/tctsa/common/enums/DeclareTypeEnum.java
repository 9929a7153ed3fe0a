package kd.taxc.tctsa.common.enums;

/**
 * Declaration types of refunds (values of the "declaretype" filter).
 */
public enum DeclareTypeEnum {
    DRAWBACK("drawback", "外贸企业出口退税"), ETRSCSUM("etrscsum", "生产企业出口退税"), JZJT_TSSQB("jzjt_tssqb", "即征即退");

    private final String code;
    private final String displayName;

    DeclareTypeEnum(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    /** Display name of a declaration type, null for an unknown code. */
    public static String gettaxtypeByCode(String code) {
        for (DeclareTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e.displayName;
            }
        }
        return null;
    }
}
