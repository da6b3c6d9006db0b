// Stand-in of the platform's tax category service.
package org.cyberix.service.tax;

import org.cyberix.model.tax.TaxCategory;
import org.cyberix.service.base.BusinessService;

public class TaxCategoryService extends BusinessService<TaxCategory> {
}
