// Stand-in of the platform's payment method in the API.
package org.cyberix.api.dto.payment;

import java.util.Date;

import org.cyberix.api.dto.account.BankCoordinatesDto;
import org.cyberix.model.payments.CreditCardTypeEnum;
import org.cyberix.model.payments.PaymentMethodEnum;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(exclude = "cardNumber")
public class PaymentMethodDto {

    private PaymentMethodEnum paymentMethodType;
    private String alias;
    private String owner;
    private boolean preferred;
    private boolean disabled;
    private String mandateIdentification;
    private Date mandateDate;
    private BankCoordinatesDto bankCoordinates;
    private String cardNumber;
    private CreditCardTypeEnum cardType;
    private Integer yearExpiration;
    private Integer monthExpiration;
}
