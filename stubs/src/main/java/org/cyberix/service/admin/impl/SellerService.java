// Stand-in of the platform's seller service.
package org.cyberix.service.admin.impl;

import org.cyberix.model.admin.Seller;
import org.cyberix.service.base.BusinessService;

public class SellerService extends BusinessService<Seller> {
}
