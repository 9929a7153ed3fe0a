// Stand-in of the host platform (kd.bos): the user's saved settings; the stand-in keeps none. Not the real API.
package kd.bos.servicehelper.user;

public class UserConfigServiceHelper {
    /** Nothing is saved in the stand-in, so there is nothing to clear. */
    public static void clearSetting(long userId, String key) {
    }
}
