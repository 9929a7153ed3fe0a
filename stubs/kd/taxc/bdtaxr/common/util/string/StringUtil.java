// Stand-in of the outside tax module (kd.taxc.bdtaxr): string helpers. Not the real API.
package kd.taxc.bdtaxr.common.util.string;

/** String helpers. */
public class StringUtil {

    /** Case-insensitive equality; two nulls are equal. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
