package kd.taxc.tctsa.common.enums;

/**
 * Values of the "showtype" combo of the tree reports: flat or by org level.
 */
public enum TreeShowTypeEnum {
    TILE("1"), STEP("2");

    private final String code;

    TreeShowTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
