// Stand-in of the platform's UserAccount service.
package org.cyberix.service.billing.impl;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.service.base.BusinessService;

public class UserAccountService extends BusinessService<UserAccount> {

    /** Creates a user account under a billing account; its code must be free. */
    public void createUserAccount(BillingAccount billingAccount, UserAccount userAccount) throws BusinessException {
        if (findByCode(userAccount.getCode()) != null) {
            throw new BusinessException("User account " + userAccount.getCode() + " already exists");
        }
        userAccount.setBillingAccount(billingAccount);
        create(userAccount);
    }
}
