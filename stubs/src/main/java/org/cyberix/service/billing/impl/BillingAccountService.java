// Stand-in of the platform's BillingAccount service.
package org.cyberix.service.billing.impl;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.service.base.BusinessService;

public class BillingAccountService extends BusinessService<BillingAccount> {

    /** Creates a billing account; its code must be free. */
    public void createBillingAccount(BillingAccount billingAccount) throws BusinessException {
        if (findByCode(billingAccount.getCode()) != null) {
            throw new BusinessException("Billing account " + billingAccount.getCode() + " already exists");
        }
        create(billingAccount);
    }
}
