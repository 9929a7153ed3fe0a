// Stand-in of the host platform (kd.bos): RequestContext, the current user and org (from StandInDb.context()). Not the real API.
package kd.bos.context;

import kd.bos.orm.StandInDb;
import kd.bos.orm.query.StandInOrm;

public class RequestContext {

    private RequestContext() {
    }

    public static RequestContext get() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        return number("userId");
    }

    /** The user id as numeric text. */
    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getOrgId() {
        return number("orgId");
    }

    private static long number(String key) {
        Long v = StandInOrm.toLong(StandInDb.context().get(key));
        return v == null ? 0L : v;
    }
}
