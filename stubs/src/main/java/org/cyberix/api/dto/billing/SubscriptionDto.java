// Stand-in of the platform's subscription DTO, with the fields the parts use.
package org.cyberix.api.dto.billing;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SubscriptionDto {

    private String code;
    private String userAccount;
    private String offerTemplate;
    private String billingCycle;
}
