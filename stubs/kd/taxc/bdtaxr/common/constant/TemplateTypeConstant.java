// Stand-in of the outside tax module (kd.taxc.bdtaxr): declaration template types. Not the real API.
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

/** Declaration template types. */
public class TemplateTypeConstant {

    private static final Map<String, String> NSRTYPEMAP = new HashMap<>();

    static {
        NSRTYPEMAP.put("drawback", "外贸企业出口退税");
        NSRTYPEMAP.put("etrscsum", "生产企业出口退税");
    }

    /** Declare type -> display name. */
    public static Map<String, String> getNsrtypemap() {
        return NSRTYPEMAP;
    }
}
