// Stand-in of the outside tax module (kd.taxc.bdtaxr): its result codes. Not the real API.
package kd.taxc.bdtaxr.common.errorcode;

/** Result codes of the tax-module services. */
public enum TaxcErrorCode {
    TAXC_SUCCESS_CODE("200");

    private final String code;

    TaxcErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
