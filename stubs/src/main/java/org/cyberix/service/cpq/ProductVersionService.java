// Stand-in of the platform's product version service.
package org.cyberix.service.cpq;

import org.cyberix.model.cpq.ProductVersion;
import org.cyberix.service.base.PersistenceService;

public class ProductVersionService extends PersistenceService<ProductVersion> {
}
