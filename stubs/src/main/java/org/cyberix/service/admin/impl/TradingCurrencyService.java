// Stand-in of the platform's trading currency service.
package org.cyberix.service.admin.impl;

import org.cyberix.model.billing.TradingCurrency;
import org.cyberix.service.base.PersistenceService;

public class TradingCurrencyService extends PersistenceService<TradingCurrency> {

    public TradingCurrency findByTradingCurrencyCode(String code) {
        return getEntityManager().createQuery("select t from TradingCurrency t where t.currencyCode = :code", TradingCurrency.class).setParameter("code", code)
                .getResultStream().findFirst().orElse(null);
    }
}
