// Stand-in of the platform's payment by direct debit: the mandate and the bank coordinates.
package org.cyberix.model.payments;

import java.util.Date;
import java.util.List;

import jakarta.persistence.*;

import org.cyberix.model.billing.BankCoordinates;

import lombok.Getter;
import lombok.Setter;

@Entity
@DiscriminatorValue("DIRECTDEBIT")
@Getter
@Setter
public class DDPaymentMethod extends PaymentMethod {

    private static final long serialVersionUID = 1L;

    @Column(name = "mandate_identification")
    private String mandateIdentification;

    @Temporal(TemporalType.DATE)
    @Column(name = "mandate_date")
    private Date mandateDate;

    @Embedded
    private BankCoordinates bankCoordinates;

    @Override
    protected List<Object> identity() {
        List<Object> identity = super.identity();
        identity.add(mandateIdentification);
        identity.add(bankCoordinates == null ? null : bankCoordinates.getIban());
        return identity;
    }
}
