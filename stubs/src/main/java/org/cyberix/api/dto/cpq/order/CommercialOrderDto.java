// Stand-in of the platform's commercial order in the API.
package org.cyberix.api.dto.cpq.order;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CommercialOrderDto {

    private Long id;
    private String code;
    private String status;
    private Date orderDate;
    private Date customerServiceBegin;
    private String sellerCode;
    private String billingAccountCode;
    private String userAccountCode;
}
