// Stand-in of the platform's payment method service.
package org.cyberix.service.payments.impl;

import org.cyberix.model.payments.PaymentMethod;
import org.cyberix.service.base.PersistenceService;

public class PaymentMethodService extends PersistenceService<PaymentMethod> {
}
