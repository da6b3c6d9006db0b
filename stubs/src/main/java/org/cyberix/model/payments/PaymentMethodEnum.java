// Stand-in of the platform's payment method types.
package org.cyberix.model.payments;

public enum PaymentMethodEnum {
    CHECK, DIRECTDEBIT, WIRETRANSFER, CARD, CASH
}
