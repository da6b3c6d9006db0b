// Stand-in of the platform's commercial order API: creates a draft order of a user account.
package org.cyberix.api.cpq;

import java.util.Date;
import java.util.UUID;

import jakarta.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.BaseApi;
import org.cyberix.api.dto.cpq.order.CommercialOrderDto;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.cpq.commercial.CommercialOrder;
import org.cyberix.service.admin.impl.SellerService;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.UserAccountService;
import org.cyberix.service.cpq.order.CommercialOrderService;

public class CommercialOrderApi extends BaseApi {

    @Inject
    private CommercialOrderService commercialOrderService;
    @Inject
    private UserAccountService userAccountService;
    @Inject
    private BillingAccountService billingAccountService;
    @Inject
    private SellerService sellerService;

    /** Creates the order in status DRAFT, with a generated code when none is given; answers the DTO with its id. */
    public CommercialOrderDto create(CommercialOrderDto dto) throws BusinessException {
        UserAccount userAccount = userAccountService.findByCode(dto.getUserAccountCode());
        if (userAccount == null) {
            throw new BusinessException("User account " + dto.getUserAccountCode() + " does not exist");
        }
        CommercialOrder order = new CommercialOrder();
        order.setCode(dto.getCode() != null ? dto.getCode() : UUID.randomUUID().toString());
        order.setStatus("DRAFT");
        order.setUserAccount(userAccount);
        order.setBillingAccount(dto.getBillingAccountCode() != null ? billingAccountService.findByCode(dto.getBillingAccountCode()) : userAccount.getBillingAccount());
        if (order.getBillingAccount() == null) {
            throw new BusinessException("Billing account " + dto.getBillingAccountCode() + " does not exist");
        }
        order.setSeller(sellerService.findByCode(dto.getSellerCode()));
        if (order.getSeller() == null) {
            throw new BusinessException("Seller " + dto.getSellerCode() + " does not exist");
        }
        order.setOrderDate(dto.getOrderDate() != null ? dto.getOrderDate() : new Date());
        order.setCustomerServiceBegin(dto.getCustomerServiceBegin());
        commercialOrderService.create(order);
        dto.setId(order.getId());
        dto.setCode(order.getCode());
        dto.setStatus(order.getStatus());
        return dto;
    }
}
