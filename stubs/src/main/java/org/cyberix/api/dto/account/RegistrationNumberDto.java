// Stand-in of the platform's registration number in the API.
package org.cyberix.api.dto.account;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RegistrationNumberDto {

    private String registrationNo;
    private String isoIcdCode;
}
