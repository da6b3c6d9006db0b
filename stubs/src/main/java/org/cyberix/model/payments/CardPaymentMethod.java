// Stand-in of the platform's payment by card.
package org.cyberix.model.payments;

import java.util.List;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@DiscriminatorValue("CARD")
@Getter
@Setter
public class CardPaymentMethod extends PaymentMethod {

    private static final long serialVersionUID = 1L;

    @Column(name = "owner")
    private String owner;

    @Column(name = "card_number")
    private String cardNumber;

    @Enumerated(EnumType.STRING)
    @Column(name = "card_type")
    private CreditCardTypeEnum cardType;

    @Column(name = "year_expiration")
    private Integer yearExpiration;

    @Column(name = "month_expiration")
    private Integer monthExpiration;

    @Override
    protected List<Object> identity() {
        List<Object> identity = super.identity();
        identity.addAll(java.util.Arrays.asList(cardNumber, cardType, yearExpiration, monthExpiration));
        return identity;
    }
}
