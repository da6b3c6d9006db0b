// Stand-in of the platform's payment by check.
package org.cyberix.model.payments;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("CHECK")
public class CheckPaymentMethod extends PaymentMethod {

    private static final long serialVersionUID = 1L;
}
