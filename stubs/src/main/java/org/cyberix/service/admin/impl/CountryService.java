// Stand-in of the platform's country service.
package org.cyberix.service.admin.impl;

import org.cyberix.model.billing.Country;
import org.cyberix.service.base.BusinessService;

public class CountryService extends BusinessService<Country> {
}
