// Stand-in of the host platform (kd.bos): ResManager, the text resources. Not the real API.
package kd.bos.dataentity.resource;

/**
 * Gives the text as written (one language); {0}, {1}.. are replaced by the arguments if any.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        String s = text;
        for (int i = 0; s != null && args != null && i < args.length; i++) {
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }
}
