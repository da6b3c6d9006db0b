// Stand-in of the platform's credit card types.
package org.cyberix.model.payments;

public enum CreditCardTypeEnum {
    VISA, MASTERCARD, AMERICAN_EXPRESS, CB
}
