// Stand-in of the platform's finance settings service.
package org.cyberix.service.securityDeposit.impl;

import org.cyberix.model.securityDeposit.FinanceSettings;
import org.cyberix.service.base.PersistenceService;

public class FinanceSettingsService extends PersistenceService<FinanceSettings> {

    /** The finance settings: the first row, null when there is none. */
    public FinanceSettings getFinanceSetting() {
        return list().stream().findFirst().orElse(null);
    }
}
