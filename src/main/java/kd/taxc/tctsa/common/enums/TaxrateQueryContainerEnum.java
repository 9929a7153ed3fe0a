/*
 * Names the report filter field keys ORG ("orgs") and TAX_TYPE ("taxtype"), which are read through
 * getCode.
 */
package kd.taxc.tctsa.common.enums;

/**
 * Keys of report filter fields.
 */
public enum TaxrateQueryContainerEnum {
    ORG("orgs"), TAX_TYPE("taxtype");

    private final String code;

    TaxrateQueryContainerEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
