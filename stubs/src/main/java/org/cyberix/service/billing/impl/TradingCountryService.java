// Stand-in of the platform's trading country service.
package org.cyberix.service.billing.impl;

import org.cyberix.model.billing.TradingCountry;
import org.cyberix.service.base.BusinessService;

public class TradingCountryService extends BusinessService<TradingCountry> {
}
