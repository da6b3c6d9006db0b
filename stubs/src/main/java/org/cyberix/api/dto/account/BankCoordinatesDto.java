// Stand-in of the platform's bank coordinates in the API.
package org.cyberix.api.dto.account;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BankCoordinatesDto {

    private String accountOwner;
    private String iban;
    private String bic;
    private String bankName;
}
