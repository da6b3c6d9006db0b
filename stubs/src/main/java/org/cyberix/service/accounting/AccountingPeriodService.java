// Stand-in of the platform's accounting period service.
package org.cyberix.service.accounting;

import org.cyberix.model.accounting.AccountingPeriod;
import org.cyberix.service.base.PersistenceService;

public class AccountingPeriodService extends PersistenceService<AccountingPeriod> {
}
