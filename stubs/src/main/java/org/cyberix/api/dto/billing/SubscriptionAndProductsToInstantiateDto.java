// Stand-in of the platform's DTO of a subscription to create with its products.
package org.cyberix.api.dto.billing;

import java.util.List;

import org.cyberix.api.dto.cpq.ProductToInstantiateDto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SubscriptionAndProductsToInstantiateDto extends SubscriptionDto {

    private List<ProductToInstantiateDto> productToInstantiateDto;
}
