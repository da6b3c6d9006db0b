// Stand-in of the platform's name of an account holder in the API.
package org.cyberix.api.dto.account;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NameDto {

    private String title;
    private String firstName;
    private String lastName;
}
