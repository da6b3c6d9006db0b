// Stand-in of the platform's contact information in the API.
package org.cyberix.api.dto.account;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ContactInformationDto {

    private String email;
    private String mobile;
    private String phone;
}
