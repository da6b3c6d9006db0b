package org.cyberix.dto.automation;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A price condition of a service: its name and price.
 */
@Data
@Accessors(chain = true)
public class PriceCondDTO {
    /**
     * The mapper turns each condition into an order attribute. The name becomes the attribute code
     * and the price its double value.
     */
    private String name;
    private Double price;
}
