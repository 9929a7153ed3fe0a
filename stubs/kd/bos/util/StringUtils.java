// Stand-in of the host platform (kd.bos): StringUtils. Not the real API.
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
