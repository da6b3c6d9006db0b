// Stand-in of the platform's CustomerAccount service.
package org.cyberix.service.payments.impl;

import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.service.base.BusinessService;

public class CustomerAccountService extends BusinessService<CustomerAccount> {
}
