// Stand-in of the platform's product template service.
package org.cyberix.service.catalog.impl;

import org.cyberix.model.cpq.Product;
import org.cyberix.service.base.BusinessService;

public class ProductTemplateService extends BusinessService<Product> {
}
