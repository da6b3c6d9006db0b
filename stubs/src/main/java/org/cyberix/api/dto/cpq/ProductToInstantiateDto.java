// Stand-in of the platform's DTO of a product to instantiate on a subscription.
package org.cyberix.api.dto.cpq;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductToInstantiateDto {

    private String productCode;
    private BigDecimal quantity;
    private Date deliveryDate;
    private List<OrderAttributeDto> attributeInstances = new ArrayList<>();
}
