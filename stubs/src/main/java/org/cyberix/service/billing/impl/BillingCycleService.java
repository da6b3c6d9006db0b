// Stand-in of the platform's billing cycle service.
package org.cyberix.service.billing.impl;

import org.cyberix.model.billing.BillingCycle;
import org.cyberix.service.base.BusinessService;

public class BillingCycleService extends BusinessService<BillingCycle> {
}
