// Stand-in of the outside tax module (kd.taxc.bdtaxr): list helpers for the host list. Not the real API.
package kd.taxc.bdtaxr.common.util;

import java.util.List;

import kd.bos.list.LinkQueryPkIdCollection;

/** Conversions for host list parameters. */
public class KdToolUtils {

    /** The ids as a LinkQueryPkIdCollection, in the given order. */
    public static LinkQueryPkIdCollection listToLinkQueryPkidColl(List<Long> pkIds) {
        LinkQueryPkIdCollection collection = new LinkQueryPkIdCollection();
        collection.addAll(pkIds);
        return collection;
    }
}
