// Stand-in of the platform's request to apply a one-shot charge, with the fields the parts use.
package org.cyberix.api.dto.account;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ApplyOneShotChargeInstanceRequestDto {

    private String oneShotCharge;
    private String subscription;
    private Date operationDate;
}
