// Stand-in of the platform's CPQ product service.
package org.cyberix.service.cpq;

import org.cyberix.model.cpq.Product;
import org.cyberix.service.base.BusinessService;

public class ProductService extends BusinessService<Product> {

    public Product updateProduct(Product product) {
        return update(product);
    }
}
