// Stand-in of the platform's address of an account in the API.
package org.cyberix.api.dto.account;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AddressDto {

    private String address1;
    private String address2;
    private String address3;
    private String address4;
    private String address5;
    private String zipCode;
    private String city;
    private String country;
}
