// Stand-in of the outside tax module (kd.taxc.bdtaxr): declaration templates and their pages. Not the real API.
package kd.taxc.bdtaxr.common.enums;

/** Declaration templates of the export refund declare types, with the forms that show and edit them. */
public enum TemplateEnum {
    DRAWBACK("drawback", "tcetr_drawback_show", "tcetr_drawback_declare"),
    ETRSCSUM("etrscsum", "tcetr_etrscsum_show", "tcetr_etrscsum_declare");

    private final String declareType;
    private final String declareShowPage;
    private final String declarePage;

    TemplateEnum(String declareType, String declareShowPage, String declarePage) {
        this.declareType = declareType;
        this.declareShowPage = declareShowPage;
        this.declarePage = declarePage;
    }

    /** The template of the declare type, or null. */
    public static TemplateEnum getEnumByDeclareType(String declareType) {
        for (TemplateEnum value : values()) {
            if (value.declareType.equals(declareType)) {
                return value;
            }
        }
        return null;
    }

    /** Form id of the read-only view of a declared declaration. */
    public String getDeclareShowPage() {
        return declareShowPage;
    }

    /** Form id of the declaration page. */
    public String getDeclarePage() {
        return declarePage;
    }
}
