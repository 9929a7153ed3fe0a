package kd.taxc.tctsa.common.enums;

/**
 * Maps a tax category id of the statistics table to the tax type values of the declaration lists.
 * Both use the tax category ids of bd_taxcategory, so an id maps to itself.
 */
public enum ShowDeclareEnum {
    ;

    /** Value of entryentity.taxtypes on the VAT declaration list. */
    public static Long getzzsIdBytaxTypeId(Long taxtypeId) {
        return taxtypeId;
    }

    /** Value of entryentity.taxtype on the vehicle and vessel tax report. */
    public static Long getccsIdBytaxTypeId(Long taxtypeId) {
        return taxtypeId;
    }

    /** Comma-separated tax type ids of the payment records. */
    public static String getjndIdBytaxTypeId(long taxtypeId) {
        return String.valueOf(taxtypeId);
    }
}
