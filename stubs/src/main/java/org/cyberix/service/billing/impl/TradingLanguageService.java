// Stand-in of the platform's trading language service.
package org.cyberix.service.billing.impl;

import org.cyberix.model.billing.TradingLanguage;
import org.cyberix.service.base.PersistenceService;

public class TradingLanguageService extends PersistenceService<TradingLanguage> {

    public TradingLanguage findByTradingLanguageCode(String code) {
        return getEntityManager().createQuery("select t from TradingLanguage t where t.languageCode = :code", TradingLanguage.class).setParameter("code", code)
                .getResultStream().findFirst().orElse(null);
    }
}
