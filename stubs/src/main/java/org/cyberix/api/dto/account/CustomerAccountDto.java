// Stand-in of the platform's customer account in the API.
package org.cyberix.api.dto.account;

import java.util.List;
import java.util.Set;

import org.cyberix.api.dto.payment.PaymentMethodDto;
import org.cyberix.api.dto.response.TitleDto;
import org.cyberix.model.EntityTypeEnum;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CustomerAccountDto {

    private String code;
    private String description;
    private String customer;
    private String currency;
    private String language;
    private Boolean isCompany;
    private EntityTypeEnum entityType;
    private NameDto name;
    private TitleDto legalEntityType;
    private AddressDto address;
    private ContactInformationDto contactInformation = new ContactInformationDto();
    private String vatNo;
    private String externalRef1;
    private String creditCategory;
    private List<PaymentMethodDto> paymentMethods;
    private Set<RegistrationNumberDto> registrationNumbers;
}
