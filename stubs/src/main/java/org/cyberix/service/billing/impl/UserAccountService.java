// Stand-in of the platform's UserAccount service.
package org.cyberix.service.billing.impl;

import org.cyberix.model.billing.UserAccount;
import org.cyberix.service.base.BusinessService;

public class UserAccountService extends BusinessService<UserAccount> {
}
