package kd.taxc.tctsa.business.tjsjb;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the tax statistics (tctb_tjsjb).
 */
public class TjsjbBusiness {

    private static final String ENTITY = "tctb_tjsjb";

    /** The selected fields of the rows passing all filters, in the given order ("skssqq asc"). */
    public static DynamicObjectCollection queryTjsjbDataWithOrder(List<QFilter> filters, String select, String orderBy) {
        return QueryServiceHelper.query(ENTITY, select, filters.toArray(new QFilter[0]), orderBy);
    }

    /** The selected fields of the rows passing all filters. */
    public static DynamicObjectCollection queryTjsjbData(List<QFilter> filters, String select) {
        return QueryServiceHelper.query(ENTITY, select, filters.toArray(new QFilter[0]));
    }

    /**
     * Rows for the tax and fee statistics: id, org (id), orgname, taxofficename, taxtype (id),
     * bqybtse and sjsj.
     */
    public static DynamicObjectCollection getTaxesAndFeesStatistics(List<QFilter> filters) {
        return queryTjsjbData(filters, "id,org,org.name orgname,taxoffice.name taxofficename,taxtype,bqybtse,sjsj");
    }
}
