// Stand-in of the outside tax module (kd.taxc.bdtaxr): exchange rate lookup. Not the real API.
package kd.taxc.bdtaxr.common.helper.bd.exchangerate;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Exchange rates (bd_exrate). */
public class ExchangeRateDataServiceHelper {

    /**
     * The rate from source to target currency in the given rate table: the row with the latest
     * effectdate on or before the date. The same currency gives 1; no rate gives a failed result.
     */
    public static TaxResult<BigDecimal> getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long targetCurrencyId, Date date) {
        if (srcCurrencyId != null && srcCurrencyId.equals(targetCurrencyId)) {
            return TaxResult.success(BigDecimal.ONE);
        }
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("orgcur", "=", srcCurrencyId)
                .and("cur", "=", targetCurrencyId).and("effectdate", "<=", date);
        DynamicObject latest = null;
        for (DynamicObject row : QueryServiceHelper.query("bd_exrate", "excval,effectdate", filter.toArray())) {
            if (latest == null || row.getDate("effectdate").after(latest.getDate("effectdate"))) {
                latest = row;
            }
        }
        if (latest == null) {
            return TaxResult.fail();
        }
        return TaxResult.success(latest.getBigDecimal("excval"));
    }
}
