package kd.taxc.tctsa.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the tax categories (bd_taxcategory).
 */
public class TctsaTaxCategoryServiceHelper {

    /** The tax categories with these ids; an empty or null list gives every enabled one. */
    public static DynamicObjectCollection queryTaxCategoryByIds(List<Long> ids) {
        QFilter filter = ids == null || ids.isEmpty() ? new QFilter("enable", "=", Boolean.TRUE) : new QFilter("id", "in", ids);
        return QueryServiceHelper.query("bd_taxcategory", "id,number,name,taxationsysid", filter.toArray());
    }
}
