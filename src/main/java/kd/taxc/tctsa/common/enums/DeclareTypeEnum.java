package kd.taxc.tctsa.common.enums;

/**
 * Declaration types of refunds (values of the "declaretype" filter).
 */
public enum DeclareTypeEnum {
    DRAWBACK("drawback", "外贸企业出口退税"), ETRSCSUM("etrscsum", "生产企业出口退税"), JZJT_TSSQB("jzjt_tssqb", "即征即退");

    private final String code;
    private final String name;

    DeclareTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** Display name of a declaration type, null for an unknown code. */
    public static String gettaxtypeByCode(String code) {
        for (DeclareTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e.name;
            }
        }
        return null;
    }
}
