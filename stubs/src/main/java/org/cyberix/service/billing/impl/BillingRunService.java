// Stand-in of the platform's billing run service.
package org.cyberix.service.billing.impl;

import org.cyberix.model.billing.BillingRun;
import org.cyberix.service.base.PersistenceService;

public class BillingRunService extends PersistenceService<BillingRun> {
}
