// Stand-in of the outside tax module (kd.taxc.bdtaxr): the result of its services. Not the real API.
package kd.taxc.bdtaxr.common.dto;

import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

/**
 * A service result: a code and the data. Success is the code of TaxcErrorCode.TAXC_SUCCESS_CODE.
 */
public class TaxResult<T> {

    /** Code of a failed result. */
    private static final String FAIL_CODE = "500";

    private final String code;
    private final T data;

    public TaxResult(String code, T data) {
        this.code = code;
        this.data = data;
    }

    public static <T> TaxResult<T> success(T data) {
        return new TaxResult<>(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), data);
    }

    /** A failed result without data. */
    public static <T> TaxResult<T> fail() {
        return new TaxResult<>(FAIL_CODE, null);
    }

    public boolean isSuccess() {
        return TaxcErrorCode.TAXC_SUCCESS_CODE.getCode().equalsIgnoreCase(code);
    }

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
