// Stand-in of the platform's account hierarchy DTO: one customer, customer account, billing account and user account of one code.
package org.cyberix.api.dto.account;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AccountHierarchyDto {

    private String customerCode;
    private String customerCategoryCode;
    private String sellerCode;
    private String currencyCode;
    private String countryCode;
    private String languageCode;
    private String titleCode;
    private String lastName;
    private String billingCycleCode;
    private String email;
    private Boolean usePrefix;
    private String taxCategoryCode;
}
