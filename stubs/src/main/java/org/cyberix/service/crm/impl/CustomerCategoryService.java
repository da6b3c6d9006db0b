// Stand-in of the platform's customer category service.
package org.cyberix.service.crm.impl;

import org.cyberix.model.crm.CustomerCategory;
import org.cyberix.service.base.BusinessService;

public class CustomerCategoryService extends BusinessService<CustomerCategory> {
}
