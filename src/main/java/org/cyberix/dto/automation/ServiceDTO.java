/*
 * Carries one service line as a mutable bean; Lombok generates accessors, equals and hashCode, and
 * the chained setters return the same object so they can be strung together.
 */
package org.cyberix.dto.automation;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Accessors(chain = true)
public class ServiceDTO {
    private String commandPost;

    /**
     * Read and written under the JSON key HWCode rather than the field name.
     */
    @JsonProperty("HWCode")
    private String hwCode;

    private String product;
    private Boolean isSelfdeclaration;
    private Integer quantity;
    private Double price;
    private Double salesPriceHW;
    private String currencySalesPriceHW;

    private List<PriceCondDTO> priceCond;
    private String refuseStatus;

}
