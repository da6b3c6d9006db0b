// Stand-in of the platform's DTO of an attribute value of an ordered product.
package org.cyberix.api.dto.cpq;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OrderAttributeDto {

    private String orderAttributeCode;
    private String stringValue;
    private Double doubleValue;
    private Date dateValue;
    private Boolean booleanValue;
}
