// Stand-in of the platform's customer account API: creates an account of a customer from its DTO.
package org.cyberix.api.account;

import jakarta.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.BaseApi;
import org.cyberix.api.dto.account.CustomerAccountDto;
import org.cyberix.api.dto.account.RegistrationNumberDto;
import org.cyberix.api.dto.payment.PaymentMethodDto;
import org.cyberix.api.exception.MissingParameterException;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.model.RegistrationNumber;
import org.cyberix.model.billing.BankCoordinates;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.payments.CardPaymentMethod;
import org.cyberix.model.payments.CheckPaymentMethod;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.DDPaymentMethod;
import org.cyberix.model.payments.PaymentMethod;
import org.cyberix.model.payments.WirePaymentMethod;
import org.cyberix.model.shared.Address;
import org.cyberix.model.shared.ContactInformation;
import org.cyberix.model.shared.Name;
import org.cyberix.service.admin.impl.CountryService;
import org.cyberix.service.admin.impl.RegistrationNumberService;
import org.cyberix.service.admin.impl.TradingCurrencyService;
import org.cyberix.service.billing.impl.IsoIcdService;
import org.cyberix.service.billing.impl.TradingLanguageService;
import org.cyberix.service.catalog.impl.TitleService;
import org.cyberix.service.crm.impl.CustomerService;
import org.cyberix.service.payments.impl.CreditCategoryService;
import org.cyberix.service.payments.impl.CustomerAccountService;

public class CustomerAccountApi extends BaseApi {

    @Inject
    private CustomerAccountService customerAccountService;
    @Inject
    private CustomerService customerService;
    @Inject
    private TradingCurrencyService tradingCurrencyService;
    @Inject
    private TradingLanguageService tradingLanguageService;
    @Inject
    private TitleService titleService;
    @Inject
    private CountryService countryService;
    @Inject
    private CreditCategoryService creditCategoryService;
    @Inject
    private IsoIcdService isoIcdService;
    @Inject
    private RegistrationNumberService registrationNumberService;

    /** Creates the account, its payment methods and registration numbers; codes of the DTO must name existing entities. */
    public CustomerAccount create(CustomerAccountDto dto) throws BusinessException {
        if (StringUtils.isBlank(dto.getCode()) || StringUtils.isBlank(dto.getCustomer())) {
            throw new MissingParameterException(StringUtils.isBlank(dto.getCode()) ? "code" : "customer");
        }
        if (customerAccountService.findByCode(dto.getCode()) != null) {
            throw new BusinessException("Customer account " + dto.getCode() + " already exists");
        }
        CustomerAccount ca = new CustomerAccount();
        ca.setCode(dto.getCode());
        ca.setDescription(dto.getDescription());
        ca.setCustomer(required(customerService.findByCode(dto.getCustomer()), "Customer", dto.getCustomer()));
        if (dto.getCurrency() != null) {
            ca.setTradingCurrency(required(tradingCurrencyService.findByTradingCurrencyCode(dto.getCurrency()), "Trading currency", dto.getCurrency()));
        }
        if (dto.getLanguage() != null) {
            ca.setTradingLanguage(required(tradingLanguageService.findByTradingLanguageCode(dto.getLanguage()), "Trading language", dto.getLanguage()));
        }
        if (dto.getCreditCategory() != null) {
            ca.setCreditCategory(required(creditCategoryService.findByCode(dto.getCreditCategory()), "Credit category", dto.getCreditCategory()));
        }
        ca.setIsCompany(dto.getIsCompany());
        ca.setEntityType(dto.getEntityType());
        ca.setVatNo(dto.getVatNo());
        ca.setExternalRef1(dto.getExternalRef1());
        if (dto.getLegalEntityType() != null && dto.getLegalEntityType().getCode() != null) {
            ca.setLegalEntityType(titleService.findByCode(dto.getLegalEntityType().getCode()));
        }
        if (dto.getName() != null) {
            Name name = new Name();
            name.setTitle(dto.getName().getTitle() == null ? null : titleService.findByCode(dto.getName().getTitle()));
            name.setFirstName(dto.getName().getFirstName());
            name.setLastName(dto.getName().getLastName());
            ca.setName(name);
        }
        if (dto.getAddress() != null) {
            Address address = new Address();
            address.setAddress1(dto.getAddress().getAddress1());
            address.setAddress2(dto.getAddress().getAddress2());
            address.setAddress3(dto.getAddress().getAddress3());
            address.setAddress4(dto.getAddress().getAddress4());
            address.setAddress5(dto.getAddress().getAddress5());
            address.setZipCode(dto.getAddress().getZipCode());
            address.setCity(dto.getAddress().getCity());
            address.setCountry(dto.getAddress().getCountry() == null ? null : countryService.findByCode(dto.getAddress().getCountry()));
            ca.setAddress(address);
        }
        if (dto.getContactInformation() != null) {
            ContactInformation ci = new ContactInformation();
            ci.setEmail(dto.getContactInformation().getEmail());
            ci.setMobile(dto.getContactInformation().getMobile());
            ci.setPhone(dto.getContactInformation().getPhone());
            ca.setContactInformation(ci);
        }
        if (dto.getPaymentMethods() != null) {
            for (PaymentMethodDto pmDto : dto.getPaymentMethods()) {
                ca.addPaymentMethod(toEntity(pmDto));
            }
        }
        customerAccountService.create(ca);
        if (dto.getRegistrationNumbers() != null) {
            for (RegistrationNumberDto rn : dto.getRegistrationNumbers()) {
                registrationNumberService.create(new RegistrationNumber(rn.getRegistrationNo(), isoIcdService.findByCode(rn.getIsoIcdCode()), ca));
            }
        }
        return ca;
    }

    private static <T> T required(T entity, String kind, String code) {
        if (entity == null) {
            throw new BusinessException(kind + " " + code + " does not exist");
        }
        return entity;
    }

    private static PaymentMethod toEntity(PaymentMethodDto dto) {
        PaymentMethod pm;
        switch (dto.getPaymentMethodType()) {
        case DIRECTDEBIT -> {
            DDPaymentMethod dd = new DDPaymentMethod();
            dd.setMandateIdentification(dto.getMandateIdentification());
            dd.setMandateDate(dto.getMandateDate());
            if (dto.getBankCoordinates() != null) {
                BankCoordinates bc = new BankCoordinates();
                bc.setAccountOwner(dto.getBankCoordinates().getAccountOwner());
                bc.setIban(dto.getBankCoordinates().getIban());
                bc.setBic(dto.getBankCoordinates().getBic());
                bc.setBankName(dto.getBankCoordinates().getBankName());
                dd.setBankCoordinates(bc);
            }
            pm = dd;
        }
        case CARD -> {
            CardPaymentMethod card = new CardPaymentMethod();
            card.setOwner(dto.getOwner());
            card.setCardNumber(dto.getCardNumber());
            card.setCardType(dto.getCardType());
            card.setYearExpiration(dto.getYearExpiration());
            card.setMonthExpiration(dto.getMonthExpiration());
            pm = card;
        }
        case CHECK -> pm = new CheckPaymentMethod();
        case WIRETRANSFER -> pm = new WirePaymentMethod();
        default -> throw new BusinessException("Payment method " + dto.getPaymentMethodType() + " is not supported");
        }
        pm.setPaymentType(dto.getPaymentMethodType());
        pm.setAlias(dto.getAlias());
        pm.setPreferred(dto.isPreferred());
        pm.setDisabled(dto.isDisabled());
        return pm;
    }
}
