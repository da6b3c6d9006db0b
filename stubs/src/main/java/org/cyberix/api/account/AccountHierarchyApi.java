// Stand-in of the platform's account hierarchy API: a customer, customer account, billing account and user account of one code.
package org.cyberix.api.account;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.cyberix.api.BaseApi;
import org.cyberix.api.dto.account.AccountHierarchyDto;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Country;
import org.cyberix.model.billing.TradingCurrency;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.shared.Address;
import org.cyberix.model.shared.Name;
import org.cyberix.model.shared.Title;
import org.cyberix.service.admin.impl.SellerService;
import org.cyberix.service.base.BusinessEntityService;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.UserAccountService;
import org.cyberix.service.crm.impl.CustomerService;
import org.cyberix.service.payments.impl.CustomerAccountService;

public class AccountHierarchyApi extends BaseApi {

    @Inject
    private SellerService sellerService;
    @Inject
    private CustomerService customerService;
    @Inject
    private CustomerAccountService customerAccountService;
    @Inject
    private BillingAccountService billingAccountService;
    @Inject
    private UserAccountService userAccountService;
    @Inject
    private BusinessEntityService businessEntityService;

    /** Creates the four accounts of the customer code, or updates those that exist. */
    public void createOrUpdate(AccountHierarchyDto dto) {
        Seller seller = sellerService.findByCode(dto.getSellerCode());
        if (seller == null) {
            throw new EntityDoesNotExistsException(Seller.class, dto.getSellerCode());
        }
        String code = dto.getCustomerCode();
        Customer customer = customerService.findByCode(code);
        if (customer == null) {
            customer = new Customer();
            customer.setCode(code);
        }
        customer.setSeller(seller);
        customerService.update(customer);

        CustomerAccount customerAccount = customerAccountService.findByCode(code);
        if (customerAccount == null) {
            customerAccount = new CustomerAccount();
            customerAccount.setCode(code);
        }
        customerAccount.setCustomer(customer);
        List<TradingCurrency> currencies = customerAccountService.getEntityManager()
                .createQuery("select c from TradingCurrency c where c.currencyCode = :code", TradingCurrency.class).setParameter("code", dto.getCurrencyCode()).getResultList();
        customerAccount.setTradingCurrency(currencies.isEmpty() ? null : currencies.get(0));
        customerAccountService.update(customerAccount);

        BillingAccount billingAccount = billingAccountService.findByCode(code);
        if (billingAccount == null) {
            billingAccount = new BillingAccount();
            billingAccount.setCode(code);
            billingAccount.setSubscriptionDate(new Date());
        }
        billingAccount.setCustomerAccount(customerAccount);
        billingAccountService.update(billingAccount);

        UserAccount userAccount = userAccountService.findByCode(code);
        if (userAccount == null) {
            userAccount = new UserAccount();
            userAccount.setCode(code);
        }
        userAccount.setBillingAccount(billingAccount);
        Name name = new Name();
        name.setTitle(businessEntityService.findByEntityClassAndCode(Title.class, dto.getTitleCode()));
        name.setLastName(dto.getLastName());
        userAccount.setName(name);
        Address address = new Address();
        address.setCountry(businessEntityService.findByEntityClassAndCode(Country.class, dto.getCountryCode()));
        userAccount.setAddress(address);
        userAccountService.update(userAccount);
    }
}
