package org.cyberix.service.automation;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.mapper.AutomationMapper;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.service.billing.impl.UserAccountService;

@Stateless
public class AutomationService {

    @Inject
    private UserAccountService userAccountService;

    /**
     * Joins the caller's transaction or starts one, so the three description updates are written
     * together.
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRED)
    public void setDescriptions(AccountDTO accountDTO) {
        String code = AutomationMapper.getCode(accountDTO);
        // The key must match the code used when the hierarchy was built. Billing account and
        // customer account are fetched with the user account because the next lines navigate them.
        UserAccount userAccount = userAccountService.findByCode(code, List.of("billingAccount", "billingAccount.customerAccount"));
        // Sold-to goes to the user account, bill-to to the billing account, and payer to the
        // customer account.
        userAccount.setDescription(accountDTO.getDescriptionSoldTo());
        userAccount.getBillingAccount().setDescription(accountDTO.getDescriptionBillTo());
        userAccount.getBillingAccount().getCustomerAccount().setDescription(accountDTO.getDescriptionPayer());
    }
}
