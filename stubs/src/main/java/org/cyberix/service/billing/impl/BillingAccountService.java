// Stand-in of the platform's BillingAccount service.
package org.cyberix.service.billing.impl;

import org.cyberix.model.billing.BillingAccount;
import org.cyberix.service.base.BusinessService;

public class BillingAccountService extends BusinessService<BillingAccount> {
}
