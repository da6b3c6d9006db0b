// Stand-in of the platform's payment by wire transfer.
package org.cyberix.model.payments;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("WIRETRANSFER")
public class WirePaymentMethod extends PaymentMethod {

    private static final long serialVersionUID = 1L;
}
