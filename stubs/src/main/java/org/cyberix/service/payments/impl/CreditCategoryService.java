// Stand-in of the platform's credit category service.
package org.cyberix.service.payments.impl;

import org.cyberix.model.payments.CreditCategory;
import org.cyberix.service.base.BusinessService;

public class CreditCategoryService extends BusinessService<CreditCategory> {
}
