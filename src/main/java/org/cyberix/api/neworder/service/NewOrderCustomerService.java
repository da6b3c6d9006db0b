/*
 * Turns the customer, billing, payment and contract sections of a new-order JSON request into a
 * persisted chain of customer, customer account, billing account and user account, then writes
 * each level's code and id back into the NewOrderContext. execute creates a fresh
 * CustomerHierarchyWorker for every call. That worker holds the per-call state: the entity type,
 * an attribute resolver over the address and override blocks, a title cache, and the
 * customer-level registration values used as fallbacks. Depending on context.isHierarchyType,
 * accounts are either derived from the customer "ref" with generated child codes (code-CAn,
 * code-BAn, code-UAn), or looked up by codes given in the order and checked to belong together.
 * Entities are saved through the injected services, with commits after most creates and updates,
 * and any failure is rethrown as a BusinessException.
 */
package org.cyberix.api.neworder.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.persistence.Query;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.exception.ValidationException;
import org.cyberix.api.account.CustomerAccountApi;
import org.cyberix.api.dto.account.AddressDto;
import org.cyberix.api.dto.account.BankCoordinatesDto;
import org.cyberix.api.dto.account.CustomerAccountDto;
import org.cyberix.api.dto.account.NameDto;
import org.cyberix.api.dto.account.RegistrationNumberDto;
import org.cyberix.api.dto.payment.PaymentMethodDto;
import org.cyberix.api.dto.response.TitleDto;
import org.cyberix.api.exception.MissingParameterException;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.model.AccountEntity;
import org.cyberix.model.EntityTypeEnum;
import org.cyberix.model.RegistrationNumber;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.BankCoordinates;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.Country;
import org.cyberix.model.billing.IsoIcd;
import org.cyberix.model.billing.TradingCountry;
import org.cyberix.model.billing.TradingCurrency;
import org.cyberix.model.billing.TradingLanguage;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.crm.CustomerCategory;
import org.cyberix.model.payments.CardPaymentMethod;
import org.cyberix.model.payments.CheckPaymentMethod;
import org.cyberix.model.payments.CreditCardTypeEnum;
import org.cyberix.model.payments.CreditCategory;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.DDPaymentMethod;
import org.cyberix.model.payments.PaymentMethod;
import org.cyberix.model.payments.PaymentMethodEnum;
import org.cyberix.model.payments.WirePaymentMethod;
import org.cyberix.model.shared.Address;
import org.cyberix.model.shared.ContactInformation;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.model.shared.Name;
import org.cyberix.model.shared.Title;
import org.cyberix.model.tax.TaxCategory;
import org.cyberix.service.admin.impl.CountryService;
import org.cyberix.service.admin.impl.RegistrationNumberService;
import org.cyberix.service.admin.impl.SellerService;
import org.cyberix.service.admin.impl.TradingCurrencyService;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.BillingCycleService;
import org.cyberix.service.billing.impl.IsoIcdService;
import org.cyberix.service.billing.impl.TradingCountryService;
import org.cyberix.service.billing.impl.TradingLanguageService;
import org.cyberix.service.billing.impl.UserAccountService;
import org.cyberix.service.catalog.impl.TitleService;
import org.cyberix.service.crm.impl.CustomerCategoryService;
import org.cyberix.service.crm.impl.CustomerService;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.payments.impl.CreditCategoryService;
import org.cyberix.service.payments.impl.CustomerAccountService;
import org.cyberix.service.payments.impl.PaymentMethodService;
import org.cyberix.service.tax.TaxCategoryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless bean whose fields are only injected services and constants; all per-order state lives
 * in the CustomerHierarchyWorker that execute creates.
 */
@Stateless
public class NewOrderCustomerService {

    private static final Logger log = LoggerFactory.getLogger(NewOrderCustomerService.class);
    /**
     * Native table names passed to getNumCodeHierarch to find the next free -BA, -UA and -CA
     * suffix; they are concatenated into the SQL text.
     */
    public static final String BILLING_ACCOUNT_TABLE = "billing_billing_account";
    public static final String USER_ACCOUNT_TABLE = "billing_user_account";
    /**
     * Custom field of the customer account that receives customer.payment_client_external_id in
     * setCACFValues.
     */
    public static final String CF_CA_SAFEDEBIT_CONSUMER_REF = "cf_ca_safedebit_consumer_ref";

    public static final String CUSTOMER_ACCOUNT_TABLE = "ar_customer_account";
    public static final String USER_ACCOUNT = "userAccount";
    /**
     * getEntityType and updateCustomer read isCompany leniently, treating an absent value as
     * false, but the create paths call getAsBoolean on it directly, so the key must be present
     * there.
     */
    public static final String IS_COMPANY = "isCompany";
    public static final String COMPANY_NAME = "companyName";
    public static final String ADDRESS = "address";
    public static final String COUNTRY = "country";
    public static final String ADDRESS_1 = "address1";
    public static final String ADDRESS_2 = "address2";
    public static final String ADDRESS_3 = "address3";
    public static final String ADDRESS_4 = "address4";
    public static final String ADDRESS_5 = "address5";
    public static final String ZIP_CODE = "zipCode";
    public static final String CONTACT_INFORMATION = "contactInformation";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String ALIAS = "alias";
    public static final String OWNERNAME = "ownername";
    /**
     * energyType is read from the line's pod section; getDigitEnergyType accepts only GAZ and
     * ELEC, and in the mixed hierarchy the value selects the customer account.
     */
    public static final String ENERGY_TYPE = "energyType";
    public static final String MONTH_EXPIRATION = "month_expiration";
    public static final String YEAR_EXPIRATION = "year_expiration";
    public static final String CARD_TYPE = "card_type";
    public static final String CARD_NUMBER = "card_number";
    public static final String CREDITCARD = "creditcard";
    /**
     * registrationno and iso_icd are read at customer level and in the customer.customerAccount,
     * billing.billingAccount and contrat.userAccount sections. The worker keeps the customer-level
     * values as fallbacks.
     */
    public static final String REGISTRATIONNO = "registrationno";
    public static final String ISO_ICD_CODE = "iso_icd";
    /**
     * Message thrown by validateB2BRegistrationRequirements when category is B2B and either
     * registration value is missing or blank.
     */
    public static final String ERR_B2B_REGISTRATION_FIELDS_REQUIRED = "For B2B customers, both 'registrationno' and 'iso_icd' fields are mandatory. Please provide valid values for both fields.";
    /**
     * customer, billing and payment sit at the top level of the order JSON, while contrat and pod
     * are read from the entry of the lines array chosen by the context's line index.
     */
    private static final String PARAM_JSON_CUSTOMER = "customer";
    private static final String PARAM_JSON_CUSTOMER_ACCOUNT = "customerAccount";
    private static final String PARAM_JSON_BILLING_ACCOUNT = "billingAccount";
    private static final String PARAM_JSON_USER_ACCOUNT = "userAccount";
    private static final String PARAM_JSON_BILLING = "billing";
    private static final String PARAM_JSON_PAYMENT = "payment";
    private static final String PARAM_JSON_CONTRAT = "contrat";
    private static final String PARAM_JSON_POD = "pod";
    /**
     * Code passed to tradingCountryService for every billing account, whatever the address country
     * is.
     */
    private static final String TRADING_COUNTRY_FR = "FR";
    @Inject
    private ParamBeanFactory paramBeanFactory;
    @Inject
    private TitleService titleService;
    @Inject
    private CustomerCategoryService customerCategoryService;
    @Inject
    private CountryService countryService;
    @Inject
    private CustomerService customerService;
    @Inject
    private SellerService sellerService;

    /**
     * Only its entity manager is used, to run the native MAX query in getNumCodeHierarch.
     */
    @Inject
    private CustomTableService customTableService;
    @Inject
    private TradingCurrencyService tradingCurrencyService;
    @Inject
    private CreditCategoryService creditCategoryService;
    @Inject
    private CustomerAccountService customerAccountService;
    @Inject
    private BillingAccountService billingAccountService;
    @Inject
    private UserAccountService userAccountService;
    @Inject
    private BillingCycleService billingCycleService;
    @Inject
    private TradingLanguageService tradingLanguageService;
    @Inject
    private TradingCountryService tradingCountryService;
    @Inject
    private PaymentMethodService paymentMethodService;
    @Inject
    private TaxCategoryService taxCategoryService;
    /**
     * Used only by createCustomerAccount, which builds a CustomerAccountDto and lets this API
     * create the entity instead of persisting it directly.
     */
    @Inject
    private CustomerAccountApi customerAccountApi;
    @Inject
    private RegistrationNumberService registrationNumberService;
    @Inject
    private IsoIcdService isoIcdService;

    /**
     * Builds the contact block from customer.contactInformation; email and mobile are optional but
     * phone is mandatory. A null block throws MissingParameterException("CONTACT_INFORMATION"),
     * and a missing or blank phone throws MissingParameterException("CONTACT_INFORMATION_PHONE").
     * For example, a block holding only a mobile number fails even though it is not empty.
     */
    private static ContactInformation getContactInformationFromJson(JsonObject jsonContactInfo) throws MissingParameterException {
        ContactInformation contactInformation = null;
        if (jsonContactInfo != null) {
            contactInformation = new ContactInformation();
            JsonElement emailElement = jsonContactInfo.get("email");
            if(emailElement!= null && !emailElement.isJsonNull()) {
                contactInformation.setEmail(emailElement.getAsString() );
            }

            // Unlike email, mobile and phone are tested only for an absent key, not for a JSON
            // null value.
            contactInformation.setMobile(jsonContactInfo.get("mobile")!= null ? jsonContactInfo.get("mobile").getAsString(): null);
            contactInformation.setPhone(jsonContactInfo.get("phone")!= null ? jsonContactInfo.get("phone").getAsString(): null);
            if (StringUtils.isBlank(contactInformation.getPhone())) {
                throw new MissingParameterException("CONTACT_INFORMATION_PHONE");
            }
        } else {
            throw new MissingParameterException("CONTACT_INFORMATION");
        }
        return contactInformation;
    }
    /**
     * Copies optional customer fields into custom fields of the customer account: codeNAF, the
     * exoneration block and payment_client_external_id. An absent or JSON-null key leaves the
     * existing custom value untouched, so calling this on an update never clears a value.
     */
    private static void setCACFValues(JsonObject jsonCustomer,	CustomerAccount customerAccount) {
        setCfValueIfExists(jsonCustomer, customerAccount, "codeNAF", "ve_ca_code_naf");
        setExonerationValues(jsonCustomer, customerAccount);
        setCfValueIfExists(jsonCustomer, customerAccount, "payment_client_external_id", CF_CA_SAFEDEBIT_CONSUMER_REF);
    }

    /**
     * Reads customer.exoneration: its type and, when a certificate object is present, the
     * certificate id and its start and end dates parsed as yyyy-MM-dd. createBaExonerationFields
     * writes the same structure into ve_ba_ fields of billing accounts.
     */
    private static void setExonerationValues(JsonObject jsonCustomer, CustomerAccount customerAccount) {
        JsonElement exonerationElement = jsonCustomer.get("exoneration");
        if(exonerationElement != null && !exonerationElement.isJsonNull()) {
            JsonObject exoneration = exonerationElement.getAsJsonObject();
            setCfValueIfExists( exoneration, customerAccount, "type", "ve_ca_exoneration_type");
            JsonElement certificateElement = exoneration.get("certificate");
            if(certificateElement != null && !certificateElement.isJsonNull()) {
                JsonObject certificate = certificateElement.getAsJsonObject();
                setCfValueIfExists(certificate, customerAccount, "id", "ve_ca_exoneration_certificate_id");
                setDateCfValueIfExists(certificate, customerAccount, "startDate", "ve_ca_exoneration_certificate_start");
                setDateCfValueIfExists(certificate, customerAccount, "endDate", "ve_ca_exoneration_certificate_end");
            }
        }
    }

    /**
     * Writes the element's string form into the named custom field only when the key exists and is
     * not JSON null.
     */
    private static void setCfValueIfExists(JsonObject json, CustomerAccount customerAccount, String key, String cfKey) {
        JsonElement element = json.get(key);
        if (element != null && !element.isJsonNull()) {
            customerAccount.setCfValue(cfKey, element.getAsString());
        }
    }

    /**
     * Same as setCfValueIfExists but stores a Date. Text that does not match yyyy-MM-dd makes
     * stringToDate return null, and that null is then stored.
     */
    private static void setDateCfValueIfExists(JsonObject json, CustomerAccount customerAccount, String key, String cfKey) {
        JsonElement element = json.get(key);
        if (element != null && !element.isJsonNull()) {
            customerAccount.setCfValue(cfKey, NewOrderCustomerService.stringToDate(element.getAsString(), "yyyy-MM-dd"));
        }
    }
    /**
     * Chooses the direct-debit mandate date in this order: the given mandate_date when it is a
     * non-blank string, then the contract's completionDate, then the current time. For example, a
     * blank mandate_date with no contrat completionDate gives new Date(), that is, now.
     */
    private static Date getDateMandat(JsonObject jsonContrat, JsonElement element) {
        Date dateMandat;
        if (element == null || element.isJsonNull() || element.getAsString().isBlank()) {
            if (jsonContrat != null) {
                element = jsonContrat.get("completionDate");
                if (element != null && !StringUtils.isBlank(element.getAsString())) {
                    dateMandat = NewOrderCustomerService.stringToDate(element.getAsString(), "yyyy-MM-dd");
                } else {
                    dateMandat = new Date();
                }
            } else {
                dateMandat = new Date();
            }
        } else {
            dateMandat = NewOrderCustomerService.stringToDate(element.getAsString(), "yyyy-MM-dd");
        }
        return dateMandat;
    }

    /**
     * Uses a new SimpleDateFormat on every call, so no formatter is shared between threads. With a
     * ParsePosition the parse never throws: text that cannot be parsed yields null, and characters
     * after the matched part are ignored.
     */
    public static Date stringToDate(String date, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.parse(date, new ParsePosition(0));
    }

    /**
     * Each call gets its own worker, so the title cache, entity type, resolver and registration
     * fallbacks never carry over from one call to the next.
     */
    public void execute(NewOrderContext context) {
        new CustomerHierarchyWorker().execute(context);
    }

    /**
     * Non-static inner class, so it can reach the outer bean's injected services; it holds the
     * state of the single execute call that created it.
     */
    private class CustomerHierarchyWorker {
        /**
         * Read once when the worker is created; every configurable default below comes from this
         * instance.
         */
        private final ParamBean param = paramBeanFactory.getInstance();
        /**
         * Set from the customer section at the start of execute and stamped on every entity
         * created or updated afterwards.
         */
        private EntityTypeEnum entityTypeEnum = EntityTypeEnum.INDIVIDUAL;
        /**
         * Placeholder built with null sections; execute replaces it before any account method
         * reads it.
         */
        private NewOrderHierarchyAttributeResolver hierarchyResolver = new NewOrderHierarchyAttributeResolver(null, null, null);
        /**
         * Cache of Title lookups for this call. getNameFromJson keys it by the lowercased code,
         * while addCotitulaireBA keys it by the code as given. A lookup that returned null is
         * stored, but is treated as a miss the next time.
         */
        private final Map<String, Title> titleCache = new HashMap<>();
        /**
         * Customer-level registrationno and iso_icd, kept as the fallback for sections that lack
         * their own values in getRegistrationNumbers and createRegistrationNumber.
         */
        private JsonElement globalElementRegNO = null;
        private JsonElement globalElementIsoIcd = null;

        void execute(NewOrderContext context) {
            // Random id written to the error log, so the log entry can be matched to this failure.
            String errorId = UUID.randomUUID().toString();
            try {
                JsonObject jsonParams = context.getJsonParams();
                int lineIndex = context.getLineIndex();
                boolean useHierarchyType = context.isHierarchyType();
                JsonObject jsonCustomer = jsonParams.getAsJsonObject(NewOrderCustomerService.PARAM_JSON_CUSTOMER);
                JsonObject jsonBilling = jsonParams.getAsJsonObject(PARAM_JSON_BILLING);
                JsonArray jsonLines = jsonParams.getAsJsonArray("lines");
                // pod and contrat come from the lines entry at the context's line index. A missing
                // lines array, an index out of range, or a missing pod or contrat throws, and the
                // catch below wraps the error.
                JsonObject jsonPod = jsonLines.get(lineIndex).getAsJsonObject().get(PARAM_JSON_POD).getAsJsonObject();
                JsonObject jsonPayment = jsonParams.getAsJsonObject(PARAM_JSON_PAYMENT);
                JsonObject jsonContrat = jsonLines.get(lineIndex).getAsJsonObject().get(PARAM_JSON_CONTRAT).getAsJsonObject();

                // Captured before any account is built, since both registration helpers fall back
                // to these values.
                globalElementRegNO = jsonCustomer.get(REGISTRATIONNO);
                globalElementIsoIcd = jsonCustomer.get(ISO_ICD_CODE);

                // Must run before the create and update calls, which copy entityTypeEnum onto each
                // entity.
                entityTypeEnum = getEntityType(jsonCustomer);

                JsonObject jsonCustomerAccountSection = jsonCustomer.getAsJsonObject(NewOrderCustomerService.PARAM_JSON_CUSTOMER_ACCOUNT);
                // The billing section is tested for null here, but createBillingAccount and
                // createOrUpdateCRMUsingCodes read jsonBilling without a null check.
                JsonObject jsonBillingAccountSection = jsonBilling != null ? jsonBilling.getAsJsonObject(PARAM_JSON_BILLING_ACCOUNT) : null;
                JsonObject jsonUserAccountSection = jsonContrat.getAsJsonObject(NewOrderCustomerService.PARAM_JSON_USER_ACCOUNT);
                JsonObject jsonCustomerAddressBlock = jsonCustomer.getAsJsonObject(NewOrderCustomerService.ADDRESS);
                JsonObject jsonBillingAddressBlock = jsonBilling != null ? jsonBilling.getAsJsonObject(NewOrderCustomerService.ADDRESS) : null;
                // The resolver receives the customer and billing address blocks and the customer
                // account, billing account and user account sections. The account methods later
                // ask it for each level's effective address and overrides.
                hierarchyResolver = new NewOrderHierarchyAttributeResolver(jsonCustomerAddressBlock, jsonCustomerAccountSection, jsonBillingAddressBlock, jsonBillingAccountSection, jsonUserAccountSection);
                // Input rejections are only logged as warnings; processing continues with whatever
                // the resolver kept.
                if (!hierarchyResolver.getInputRejections().isEmpty()) {
                    log.warn("CI detect-only : {} rejet(s) detecte(s) sur cet appel newOrder", hierarchyResolver.getInputRejections().size());
                    for (NewOrderHierarchyAttributeResolver.InputRejection rejection : hierarchyResolver.getInputRejections()) {
                        log.warn("CI detect-only : {}", rejection);
                    }
                }
                // An empty string stands for "no billing account code supplied", which the code
                // path tests with isEmpty.
                String billingAccountCode = context.getBillingAccountCode() != null ? context.getBillingAccountCode() : "";

                UserAccount userAccount;
                // The hierarchy path derives every account code from the customer's ref; the other
                // path reuses the accounts named by code in the order.
                if (useHierarchyType) {
                    userAccount = createOrUpdateCRMAccountHierarch(jsonCustomer, jsonBilling, jsonPayment, jsonPod, jsonContrat);
                } else {
                    userAccount = createOrUpdateCRMUsingCodes(jsonCustomer, jsonBilling, jsonPayment, jsonContrat, jsonPod, billingAccountCode);
                }
                // The returned user account leads to the whole chain, so the codes and ids of all
                // four levels are read from it and published on the context.
                BillingAccount billingAccount = userAccount.getBillingAccount();
                CustomerAccount customerAccount = billingAccount.getCustomerAccount();
                Customer customer = customerAccount.getCustomer();
                context.setCustomerCode(customer.getCode());
                context.setCustomerId(customer.getId());
                context.setCustomerAccountCode(customerAccount.getCode());
                context.setCustomerAccountId(customerAccount.getId());
                context.setBillingAccountCode(billingAccount.getCode());
                context.setBillingAccountId(billingAccount.getId());
                context.setUserAccountCode(userAccount.getCode());
                context.setUserAccountId(userAccount.getId());
            } catch (Exception e) {
                log.error("Error on NewOrderCustomerService (error id = {}): ", errorId, e);
                String causeMessage = e.getCause() != null ? " - Cause: " + e.getCause().getMessage() : "";
                throw new BusinessException(e.getMessage() + causeMessage, e);
            }
        }

        /**
         * Maps isCompany and category to an entity type. A company whose category is exactly B2G
         * is GOVERNMENT, any other company is COMPANY, and everything else, including a
         * non-company with B2G, is INDIVIDUAL. An isCompany that is absent or JSON null counts as
         * false.
         */
        private EntityTypeEnum getEntityType(JsonObject jsonCustomer) {
            String category = null;
            JsonElement isCompanyElement = jsonCustomer.get(NewOrderCustomerService.IS_COMPANY);
            boolean isCompany = isCompanyElement != null && !isCompanyElement.isJsonNull() ? isCompanyElement.getAsBoolean() : false;
            JsonElement categoryElement = jsonCustomer.get("category");
            if (categoryElement != null && !categoryElement.isJsonNull()) {
                category = categoryElement.getAsString();
            }
            if (!StringUtils.isBlank(category) && isCompany && "B2G".equals(category)) {
                return EntityTypeEnum.GOVERNMENT;
            } else if (isCompany) {
                return EntityTypeEnum.COMPANY;
            }
            return EntityTypeEnum.INDIVIDUAL;
        }
        /**
         * Hierarchy path: looks the customer up by its ref value. When found, the customer and its
         * hierarchy are updated; otherwise everything is created. Any exception is wrapped with
         * the method name and the cause's message.
         */
        private UserAccount createOrUpdateCRMAccountHierarch(JsonObject jsonCustomer, JsonObject jsonBilling, JsonObject jsonPayment, JsonObject jsonPod, JsonObject jsonContrat) throws BusinessException {
            try {
                String refClient = null;
                JsonElement element = jsonCustomer.get("ref");
                if (element != null && !element.isJsonNull()) {
                    refClient = element.getAsString();
                }

                UserAccount userAccount;

                Customer customer = customerService.findByCode(refClient);
                if (customer != null) {
                    userAccount = updateCRMAccountHierarch(customer, jsonCustomer, jsonBilling, jsonPayment, jsonPod, jsonContrat);
                } else {
                    userAccount = createCRMAccountHierarch(jsonCustomer, jsonBilling, jsonPayment, jsonContrat, jsonPod, refClient);
                }
                return userAccount;
            } catch (Exception e) {
                String causeMessage = e.getCause() != null ? " --> Cause: " + e.getCause().getMessage() : "";
                throw new BusinessException("Error on createOrUpdateCRMAccountHierarch " + e.getMessage() + causeMessage, e);
            }
        }

        /**
         * Existing customer: the customer is updated, and its customer account is created or
         * reused by createOrUpdateCustomerAccount. A new billing account and a new user account
         * are always added. For example, customer C1 holding C1-BA1 and C1-UA1 gains C1-BA2 and
         * C1-UA2.
         */
        private UserAccount updateCRMAccountHierarch(Customer customer, JsonObject jsonCustomer, JsonObject jsonBilling, JsonObject jsonPayment, JsonObject jsonPod, JsonObject jsonContrat) {
            String customerCode = customer.getCode();
            updateCustomer(customer, jsonCustomer);

            // The -CA number is computed even when an existing customer account is reused;
            // createOrUpdateCustomerAccount uses it only when it creates one.
            long numCodeCustomerHierarch = getNumCodeHierarch(customerCode, NewOrderCustomerService.CUSTOMER_ACCOUNT_TABLE, "CA");
            CustomerAccount customerAccount = createOrUpdateCustomerAccount(customer, jsonCustomer, jsonPayment, jsonContrat, jsonPod, numCodeCustomerHierarch);
            BillingAccount billingAccount = createBillingAccount(customerCode, customerAccount, jsonCustomer, jsonBilling, jsonPayment, jsonPod, jsonContrat);
            // The variable is reused for the user account number; the billing account computes its
            // own number inside createBillingAccount.
            numCodeCustomerHierarch = getNumCodeHierarch(customerCode, USER_ACCOUNT_TABLE, "UA");
            String uaCode = customerCode + "-UA" + numCodeCustomerHierarch;
            // contrat.userAccount must be present, because createUserAccount reads its
            // registrationno and iso_icd.
            JsonObject jsonUserAccount = jsonContrat.getAsJsonObject(NewOrderCustomerService.PARAM_JSON_USER_ACCOUNT);
            return createUserAccount(jsonCustomer, jsonUserAccount, billingAccount, uaCode);
        }

        /**
         * Builds and persists a new user account with the given code under the billing account.
         * Name, title and company flag come from customer.name, the address comes from the
         * resolver, and the overrides are applied next. Contact information and VAT number are
         * copied from the billing account.
         */
        private UserAccount createUserAccount(JsonObject jsonCustomer, JsonObject jsonUserAccount, BillingAccount billingAccount, String userAccountCode) {
            UserAccount userAccount;
            userAccount = new UserAccount();
            userAccount.setBillingAccount(billingAccount);
            userAccount.setCode(userAccountCode);

            JsonObject jsonName = jsonCustomer.getAsJsonObject("name");
            boolean isCompany = jsonCustomer.get(NewOrderCustomerService.IS_COMPANY).getAsBoolean();
            userAccount.setIsCompany(isCompany);
            Name name = getNameFromJson(jsonName, isCompany);
            userAccount.setName(name);
            userAccount.setLegalEntityType(name.getTitle());
            // The if/else just below replaces this description: the company name for companies,
            // first and last name otherwise.
            userAccount.setDescription(name.getFirstName() + " " + name.getLastName());
            userAccount.setEntityType(entityTypeEnum);
            if (isCompany) {
                userAccount.setDescription(jsonName.get(NewOrderCustomerService.COMPANY_NAME).getAsString());
            } else {
                userAccount.setDescription(name.getFirstName() + " " + name.getLastName());
            }

            Address address = new Address();
            // When the resolver has no user account address, the Address stays empty instead of
            // copying the customer's address.
            applyAddressBlock(hierarchyResolver.getUserAccountEffectiveAddress(), address);
            userAccount.setAddress(address);

            // External overrides — highest priority, overwrite anything above
            applyHierarchyOverridesToUserAccount(hierarchyResolver.getUserAccountEffectiveOverrides(), userAccount);

            // A new ContactInformation is filled field by field, so the user account does not
            // share the billing account's contact object.
            ContactInformation baCI = billingAccount.getContactInformation();
            if (baCI != null) {
                ContactInformation uaCI = new ContactInformation();
                uaCI.setEmail(baCI.getEmail());
                uaCI.setMobile(baCI.getMobile());
                uaCI.setPhone(baCI.getPhone());
                userAccount.setContactInformation(uaCI);
            }
            if (!StringUtils.isBlank(billingAccount.getVatNo())) {
                userAccount.setVatNo(billingAccount.getVatNo());
            }
            // The account is persisted and committed first, so the registration number created
            // next points at a stored user account.
            userAccountService.createUserAccount(billingAccount, userAccount);
            userAccountService.commit();
            // Registration number from contrat.userAccount; createRegistrationNumber falls back to
            // the customer-level value for each blank field.
            createRegistrationNumber(jsonUserAccount.get("registrationno"), jsonUserAccount.get("iso_icd"), userAccount);
            return userAccount;
        }

        /**
         * Refreshes an existing user account from the order and moves it under the given billing
         * account. Unlike creation, the address is replaced only when the resolver provides a
         * block, the existing contact object is reused, and no registration number is created.
         */
        private UserAccount updateUserAccount(JsonObject jsonCustomer, JsonObject jsonUserAccount, BillingAccount billingAccount, UserAccount userAccount) {
            userAccount.setBillingAccount(billingAccount);

            JsonObject jsonName = jsonCustomer.getAsJsonObject("name");
            boolean isCompany = jsonCustomer.get(NewOrderCustomerService.IS_COMPANY).getAsBoolean();
            userAccount.setIsCompany(isCompany);
            Name name = getNameFromJson(jsonName, isCompany);
            userAccount.setName(name);
            userAccount.setLegalEntityType(name.getTitle());
            userAccount.setDescription(name.getFirstName() + " " + name.getLastName());
            userAccount.setEntityType(entityTypeEnum);
            if (isCompany) {
                userAccount.setDescription(jsonName.get(NewOrderCustomerService.COMPANY_NAME).getAsString());
            } else {
                userAccount.setDescription(name.getFirstName() + " " + name.getLastName());
            }

            Map<String, String> uaAddressBlock = hierarchyResolver.getUserAccountEffectiveAddress();
            if (uaAddressBlock != null) {
                Address address = new Address();
                applyAddressBlock(uaAddressBlock, address);
                userAccount.setAddress(address);
            }

            userAccount.setBillingAccount(billingAccount);

            // External overrides — highest priority, overwrite anything above
            applyHierarchyOverridesToUserAccount(hierarchyResolver.getUserAccountEffectiveOverrides(), userAccount);

            ContactInformation baCI = billingAccount.getContactInformation();
            if (baCI != null) {
                // The existing contact object is kept and its three fields are overwritten, even
                // with nulls taken from the billing account.
                ContactInformation uaCI = userAccount.getContactInformation();
                if (uaCI == null) {
                    uaCI = new ContactInformation();
                }
                uaCI.setEmail(baCI.getEmail());
                uaCI.setMobile(baCI.getMobile());
                uaCI.setPhone(baCI.getPhone());
                userAccount.setContactInformation(uaCI);
            }
            if (!StringUtils.isBlank(billingAccount.getVatNo())) {
                userAccount.setVatNo(billingAccount.getVatNo());
            }
            userAccountService.update(userAccount);
            userAccountService.commit();
            return userAccount;
        }

        /**
         * New customer: creates the customer from the order, then a customer account, a billing
         * account and a user account whose codes extend the customer code. For example, a new
         * customer C1 yields C1-CA1, C1-BA1 and C1-UA1.
         */
        private UserAccount createCRMAccountHierarch(JsonObject jsonCustomer, JsonObject jsonBilling, JsonObject jsonPayment, JsonObject jsonContrat, JsonObject jsonPod, String refClient) throws BusinessException {
            try {
                // create customer
                Customer customer = createCustomer(jsonCustomer, refClient);
                //  update/create the customerAccount
                String customerCode = customer.getCode();
                long numCodeCustomerHierarch = getNumCodeHierarch(customerCode, NewOrderCustomerService.CUSTOMER_ACCOUNT_TABLE, "CA");
                CustomerAccount customerAccount = createOrUpdateCustomerAccount(customer, jsonCustomer, jsonPayment, jsonContrat, jsonPod, numCodeCustomerHierarch);
                //  create the billingAccount
                BillingAccount billingAccount = createBillingAccount(customerCode, customerAccount, jsonCustomer, jsonBilling, jsonPayment, jsonPod, jsonContrat);
                //  create the userAccount
                numCodeCustomerHierarch = getNumCodeHierarch(customerCode, USER_ACCOUNT_TABLE, "UA");
                String uaCode = customerCode + "-UA" + numCodeCustomerHierarch;
                JsonObject jsonUserAccount = jsonContrat.getAsJsonObject(NewOrderCustomerService.PARAM_JSON_USER_ACCOUNT);
                return createUserAccount(jsonCustomer, jsonUserAccount, billingAccount, uaCode);
            } catch (BusinessException e) {
                throw e;
            } catch (Exception e) {
                String causeMessage = e.getCause() != null ? " ---> Cause: " + e.getCause().getMessage() : "";
                throw new BusinessException("Error on createCRMAccountHierarch " + e.getMessage() + causeMessage, e);
            }
        }

        /**
         * Refreshes an existing customer account from the order: custom fields, trading language
         * and currency, address, name and entity data copied from the customer, credit category
         * and VAT. It then adds the order's payment method unless an equal one exists, applies
         * overrides and the email, and saves with a commit.
         */
        private CustomerAccount updateCustomerAccount(CustomerAccount customerAccount, Customer customer, JsonObject jsonCustomer, JsonObject jsonPayment, JsonObject jsonContrat) {
            TradingLanguage tradingLanguage;
            TradingCurrency tradingCurrency;
            // Defaults used when the customer section has no tradingCurrencyId or tradingLanguage.
            String defaultTradingCurrency = param.getProperty("tradingCurrency.default", "EUR");
            String defaultTradingLanguage = param.getProperty("tradingLanguage.default", "FRA");
            customerAccount.setCustomer(customer);
            setCACFValues(jsonCustomer, customerAccount);
            tradingLanguage = getTradingLanguageFromJson(jsonCustomer, defaultTradingLanguage);
            tradingCurrency = getTradingCurrencyFromJson(jsonCustomer, defaultTradingCurrency);
            customerAccount.setTradingLanguage(tradingLanguage);
            customerAccount.setTradingCurrency(tradingCurrency);
            // A few lines below, this value is overwritten by customer.getLegalEntityType().
            customerAccount.setLegalEntityType(customer.getName().getTitle());

            // A null block leaves the current address as it is; a non-null block replaces every
            // field, as applyAddressBlock describes.
            Map<String, String> caAddressBlock = hierarchyResolver.getCustomerAccountEffectiveAddress();
            if (caAddressBlock != null) {
                Address caAddress = new Address();
                applyAddressBlock(caAddressBlock, caAddress);
                customerAccount.setAddress(caAddress);
            }

            customerAccount.setIsCompany(customer.getIsCompany());
            customerAccount.setName(customer.getName());
            customerAccount.setLegalEntityType(customer.getLegalEntityType());
            customerAccount.setEntityType(entityTypeEnum);
            // The description is the customer's last name, which for a company holds the company
            // name (see getNameFromJson).
            customerAccount.setDescription(customer.getName().getLastName());
            JsonElement element = jsonCustomer.get("creditCategoryId");
            if (element != null && !StringUtils.isBlank(element.getAsString())) {
                // The lookup result is set as returned, with no check for an unknown credit
                // category code.
                customerAccount.setCreditCategory(creditCategoryService.findByCode(element.getAsString()));
            }
            element = jsonCustomer.get("vatno");
            if (element != null && !StringUtils.isBlank(element.getAsString())) {
                customerAccount.setVatNo(element.getAsString());
            }
            element = jsonCustomer.get(REGISTRATIONNO);
            JsonElement elementIsoIcd = jsonCustomer.get(ISO_ICD_CODE);
            // Validation runs before the payment method is built, so a B2B failure leaves the
            // payment methods untouched. The values checked come from the top level of the
            // customer section.
            validateB2BRegistrationRequirements(jsonCustomer, element, elementIsoIcd);

            List<PaymentMethod> paymentMethods = customerAccount.getPaymentMethods();
            // The payment method is built, and for check and wire transfer also persisted, before
            // the duplicate test. A duplicate is detected by equals on the other existing methods
            // (a persisted check can already be in the list), and then removed again.
            PaymentMethod paymentMethod = createPaymentMethod(customer, customerAccount, jsonPayment, jsonContrat);
            boolean found = false;
            for (PaymentMethod pm: paymentMethods) {
                if (pm != paymentMethod && pm.equals(paymentMethod)) {
                    log.error("Payment method already exists for customerAccount {} => {} == {}", customerAccount.getCode(), pm, paymentMethod);
                    found = true;
                    break;
                }
            }
            // A duplicate that was already persisted (a check or wire transfer) is taken out of
            // the list and deleted. A card or direct debit duplicate was never persisted and is
            // simply not added.
            if (found && paymentMethod.getId() != null) {
                paymentMethods.removeIf(pm -> pm == paymentMethod);
                paymentMethodService.remove(paymentMethod);
            }
            // New method: every existing method loses its preferred flag and the new one becomes
            // the only preferred method. For example, with two existing methods of which one was
            // preferred, neither stays preferred and the added third one is.
            if (!found) {
                log.info("Adding payment method to customerAccount {} => {}", customerAccount.getCode(), paymentMethod);
                paymentMethods.forEach(payment -> {
                    payment.setPreferred(false);
                });
                paymentMethod.setPreferred(true);
                customerAccount.addPaymentMethod(paymentMethod);
            }

            // External overrides — highest priority, overwrite anything above
            Map<String, String> caOverrides = hierarchyResolver.getCustomerAccountEffectiveOverrides();
            // applyCustomerAccountEmail runs after the general overrides because it reads the
            // email override key itself, falling back to the customer's email.
            applyHierarchyOverridesToCustomerAccount(caOverrides, customerAccount);
            applyCustomerAccountEmail(customer, caOverrides, customerAccount);

            // Saved and committed before the caller moves on to the billing account.
            customerAccountService.update(customerAccount);
            customerAccountService.commit();
            return customerAccount;
        }

        /**
         * Decides how the customer's customer account is found or made, based on the
         * default_customer_hierarchy property, which is "universal" when unset.
         */
        private CustomerAccount createOrUpdateCustomerAccount(Customer customer, JsonObject jsonCustomer, JsonObject jsonPayment, JsonObject jsonContrat, JsonObject jsonPod, long numCodeCustomerHierarch) {
            String hierarchyType = this.param.getProperty("default_customer_hierarchy", "universal");
            switch (hierarchyType) {
                // universal: one customer account per customer. With none, a new one is created;
                // exactly one is updated; more than one is rejected with a BusinessException.
                case "universal" -> {
                    List<CustomerAccount> customerAccounts = customer.getCustomerAccounts();
                    if (customerAccounts == null || customerAccounts.isEmpty()) {
                        CustomerAccount customerAccount = this.createCustomerAccount(customer, jsonCustomer, jsonPayment, jsonContrat, numCodeCustomerHierarch);
                        // The new account is also added to the customer's collection and the
                        // customer is saved, so the next line of the order finds it.
                        customer.getCustomerAccounts().add(customerAccount);
                        customerService.update(customer);
                        return customerAccount;
                    } else if (customerAccounts.size() > 1) {
                        throw new BusinessException("More than one customer account found for customer " + customer.getCode());
                    } else {
                        return this.updateCustomerAccount(customerAccounts.get(0), customer, jsonCustomer, jsonPayment, jsonContrat);
                    }
                }
                // mixed: one customer account per energy type, matched by comparing the
                // ve_ca_energy_type custom field with the line's pod energyType. For example, a
                // customer with a GAZ account placing an ELEC order gets a second account. Two
                // matches are rejected.
                case "mixed" -> {
                    List<CustomerAccount> customerAccounts = customer.getCustomerAccounts();
                    List<CustomerAccount> filteredCustomerAccounts = customerAccounts
                            .stream().filter(ca -> jsonPod.get(NewOrderCustomerService.ENERGY_TYPE).getAsString().equals(ca.getCfValue("ve_ca_energy_type"))).toList();
                    if (! filteredCustomerAccounts.isEmpty()) {
                        if (filteredCustomerAccounts.size() > 1) {
                            throw new BusinessException("More than one customer account found for customer/energy type " + customer.getCode());
                        }
                        return this.updateCustomerAccount(filteredCustomerAccounts.get(0), customer, jsonCustomer, jsonPayment, jsonContrat);
                    }
                    CustomerAccount customerAccount = this.createCustomerAccount(customer, jsonCustomer, jsonPayment, jsonContrat, numCodeCustomerHierarch);
                    // The account is marked with its energy type, the one the filter above matches.
                    customerAccount.setCfValue("ve_ca_energy_type", jsonPod.get(NewOrderCustomerService.ENERGY_TYPE).getAsString());
                    customerAccountService.update(customerAccount);
                    customer.getCustomerAccounts().add(customerAccount);
                    customerService.update(customer);
                    return customerAccount;
                }
                // Any other value always creates a new customer account and does not add it to the
                // customer's list.
                default -> {
                    return this.createCustomerAccount(customer, jsonCustomer, jsonPayment, jsonContrat, numCodeCustomerHierarch);
                }
            }
        }

        /**
         * This path reuses accounts named by code in the order. The customer is found or created
         * by "ref". The customer account and billing account codes must belong to that customer,
         * or a BusinessException is thrown. The customer.customerAccount and contrat.userAccount
         * sections must be present; billing.billingAccount may be absent.
         */
        private UserAccount createOrUpdateCRMUsingCodes(JsonObject jsonCustomer, JsonObject jsonBilling, JsonObject jsonPayment, JsonObject jsonContrat, JsonObject jsonPod, String baCode) {
            // Codes are read up front. In the tests below, a JSON null or blank code counts as
            // absent; userAccountCode is tested later, in createOrUpdateUserAccount.
            JsonElement customerAccountCode = jsonCustomer.getAsJsonObject(NewOrderCustomerService.PARAM_JSON_CUSTOMER_ACCOUNT).get("code");
            JsonElement billingAccountCode = Optional.ofNullable(jsonBilling.getAsJsonObject(NewOrderCustomerService.PARAM_JSON_BILLING_ACCOUNT)).map(ba -> ba.get("code")).orElse(null);
            JsonElement userAccountCode = jsonContrat.getAsJsonObject(NewOrderCustomerService.PARAM_JSON_USER_ACCOUNT).get("code");
            // Placeholder; every branch below replaces it.
            BillingAccount billingAccount = new BillingAccount();

            try {
                JsonElement element = jsonCustomer.get("ref");
                String refClient = Optional.ofNullable(element)
                        .filter(e -> !e.isJsonNull())
                        .map(JsonElement::getAsString)
                        .orElse(null);

                Customer customer = createOrUpdateCustomer(jsonCustomer, refClient);

                // A non-blank billing account code means an existing billing account is reused and
                // updated; otherwise one is looked up by the context code or created.
                if (Optional.ofNullable(billingAccountCode)
                        .filter(e -> !e.isJsonNull())
                        .map(JsonElement::getAsString)
                        .filter(StringUtils::isNotBlank)
                        .isPresent()) {

                    billingAccount = getBillingAccount(billingAccountCode);

                    if (Optional.ofNullable(customerAccountCode)
                            .filter(e -> !e.isJsonNull())
                            .map(JsonElement::getAsString)
                            .filter(StringUtils::isNotBlank)
                            .isPresent()) {

                        // With both codes given, the customer account must belong to the customer
                        // and the billing account to that customer account. For example, code
                        // C1-CA1 owned by customer C2 fails with a BusinessException before the
                        // customer account is updated.
                        CustomerAccount customerAccount = getCustomerAccount(customerAccountCode);
                        validateAssociations(customerAccountCode, customerAccount.getCustomer().getCode(), customer.getCode(), "Customer account ", " is not associated to customer ");
                        validateAssociations(billingAccountCode, billingAccount.getCustomerAccount().getCode(), customerAccountCode.getAsString(), "Billing account ", " is not associated to customer account");
                        updateCustomerAccount(customerAccount, customer, jsonCustomer, jsonPayment, jsonContrat);

                    } else {

                        // Without a customer account code, the billing account's own customer
                        // account is used, after checking that it belongs to the customer.
                        validateAssociations(billingAccountCode, billingAccount.getCustomerAccount().getCustomer().getCode(), customer.getCode(), "Billing account ", " is not associated to customer ");
                        updateCustomerAccount(billingAccount.getCustomerAccount(), customer, jsonCustomer, jsonPayment, jsonContrat);

                    }
                    updateBillingAccount(billingAccount, jsonCustomer, jsonBilling, jsonPayment, jsonPod, jsonContrat);

                } else {
                    // No billing account code in the order: the eight-argument
                    // createBillingAccount decides based on the customer account code and the
                    // context's billing account code.
                    billingAccount = createBillingAccount(jsonCustomer, jsonBilling, jsonPayment, jsonContrat, jsonPod, baCode, customerAccountCode, customer);
                }

                // The user account is reused, created with the given code, or created with the
                // next generated code; see createOrUpdateUserAccount.
                return createOrUpdateUserAccount(jsonCustomer, jsonContrat, userAccountCode, billingAccount, customer);
            } catch (Exception e) {
                log.error("Error on createOrUpdateCRMUsingCodes : " + e.getMessage(), e);
                String causeMessage = e.getCause() != null ? " - Cause: " + e.getCause().getMessage() : "";
                throw new BusinessException("Error on createOrUpdateCRMUsingCodes " + e.getMessage() + causeMessage, e);
            }
        }

        /**
         * Resolves the billing account when the order names none. With a customer account code,
         * that account is updated; then a new billing account is created under it if the context
         * code is empty, or the context code is looked up. Without a customer account code, an
         * empty context code creates a new customer account and billing account; otherwise the
         * context code is looked up.
         */
        private BillingAccount createBillingAccount(JsonObject jsonCustomer, JsonObject jsonBilling, JsonObject jsonPayment, JsonObject jsonContrat, JsonObject jsonPod, String baCode, JsonElement customerAccountCode, Customer customer) {
            BillingAccount billingAccount;

            if (Optional.ofNullable(customerAccountCode)
                    .filter(e -> !e.isJsonNull())
                    .map(JsonElement::getAsString)
                    .filter(StringUtils::isNotBlank)
                    .isPresent()) {

                CustomerAccount customerAccount = getCustomerAccount(customerAccountCode);
                updateCustomerAccount(customerAccount, customer, jsonCustomer, jsonPayment, jsonContrat);

                if (baCode.isEmpty()) {
                    billingAccount = createBillingAccount(customer.getCode(), customerAccount, jsonCustomer, jsonBilling, jsonPayment, jsonPod, jsonContrat);
                } else {
                    // The billing account found by the context code is returned as found and is
                    // not updated from the order.
                    billingAccount = billingAccountService.findByCode(baCode);
                }

            } else {

                if (baCode.isEmpty()) {
                    long numCodeCustomerHierarch = getNumCodeHierarch(customer.getCode(), NewOrderCustomerService.CUSTOMER_ACCOUNT_TABLE, "CA");
                    CustomerAccount customerAccount = createCustomerAccount(customer, jsonCustomer, jsonPayment, jsonContrat, numCodeCustomerHierarch);

                    billingAccount = createBillingAccount(customer.getCode(), customerAccount, jsonCustomer, jsonBilling, jsonPayment, jsonPod, jsonContrat);
                } else {
                    billingAccount = billingAccountService.findByCode(baCode);
                }

            }
            return billingAccount;
        }
        /**
         * Throws a BusinessException when the linked code differs from the expected one.
         * String.join adds a space between parts that already end or start with spaces. For
         * example, prefix "Billing account ", code C1-BA1, suffix " is not associated to customer
         * " and expected C2 produce a message with double spaces around the code.
         */
        private void validateAssociations(JsonElement accountCode, String linkedCode, String expectedCode, String prefix, String suffix) {
            if (!linkedCode.equals(expectedCode)) {
                String message = String.join(" ", prefix, accountCode.getAsString(), suffix, expectedCode);
                throw new BusinessException(message);
            }
        }

        private UserAccount createOrUpdateUserAccount(JsonObject jsonCustomer, JsonObject jsonContrat, JsonElement userAccountCode, BillingAccount billingAccount, Customer customer) {
            // Only an empty string counts as absent here, so a code made of spaces is looked up as
            // it is.
            if (userAccountCode == null || userAccountCode.isJsonNull() || userAccountCode.getAsString().isEmpty()) {
                // No code given: the next free -UA number for the customer is used, for example
                // C1-UA3 when C1-UA1 and C1-UA2 exist.
                long numCodeCustomerHierarch = getNumCodeHierarch(customer.getCode(), USER_ACCOUNT_TABLE, "UA");
                String uaCode = customer.getCode() + "-UA" + numCodeCustomerHierarch;
                JsonObject jsonUserAccount = jsonContrat.getAsJsonObject(PARAM_JSON_USER_ACCOUNT);
                return createUserAccount(jsonCustomer, jsonUserAccount, billingAccount, uaCode);
            } else {
                UserAccount userAccount = userAccountService.findByCode(userAccountCode.getAsString());
                JsonObject jsonUserAccount = jsonContrat.getAsJsonObject(PARAM_JSON_USER_ACCOUNT);
                // A code that matches no user account becomes the new account's code instead of
                // causing a failure.
                if (userAccount == null) {
                    return createUserAccount(jsonCustomer, jsonUserAccount, billingAccount, userAccountCode.getAsString());
                } else {
                    return updateUserAccount(jsonCustomer, jsonUserAccount, billingAccount, userAccount);
                }
            }
        }

        /**
         * Throws a BusinessException when no customer account has the code; callers first check
         * that the code is non-blank.
         */
        private CustomerAccount getCustomerAccount(JsonElement customerAccountCode) {
            CustomerAccount customerAccount = customerAccountService.findByCode(customerAccountCode.getAsString());
            if (customerAccount == null) {
                throw new BusinessException("No customer account found with code + " + customerAccountCode.getAsString());
            }
            return customerAccount;
        }

        /**
         * Same lookup and failure rule, applied to billing accounts.
         */
        private BillingAccount getBillingAccount(JsonElement billingAccountCode) {
            BillingAccount billingAccount = billingAccountService.findByCode(billingAccountCode.getAsString());
            if (billingAccount == null) {
                throw new BusinessException("No billing account found with code + " + billingAccountCode.getAsString());
            }
            return billingAccount;
        }

        /**
         * Finds the customer by ref and updates it from the order, or creates it when none is
         * found.
         */
        private Customer createOrUpdateCustomer(JsonObject jsonCustomer, String refClient) {
            Customer customer = customerService.findByCode(refClient);
            if (customer == null) {
                customer = createCustomer(jsonCustomer, refClient);
            } else {
                updateCustomer(customer, jsonCustomer);
            }
            return customer;
        }

        /**
         * Builds and persists a new billing account with the next -BA code for the customer. It
         * sets the billing cycle, custom fields (billing type, energy type letter, co-holder,
         * reference day, first recurring and billing dates, exoneration), contact, name, trading
         * data and address. It requires a VAT number for companies, applies the overrides, then
         * creates the registration number.
         */
        private BillingAccount createBillingAccount(String customerCode, CustomerAccount customerAccount,
                JsonObject jsonCustomer, JsonObject jsonBilling, JsonObject jsonPayment,
                JsonObject jsonPod, JsonObject jsonContrat)
                throws MissingParameterException {
            String numCodeCustomerHierarch = String.valueOf(getNumCodeHierarch(customerCode, NewOrderCustomerService.BILLING_ACCOUNT_TABLE, "BA"));
            TradingLanguage tradingLanguage;
            TradingCurrency tradingCurrency;
            BillingCycle billingCycle;
            String defaultTradingLanguage = param.getProperty("tradingLanguage.default", "FRA");
            String defaultTradingCurrency = param.getProperty("tradingCurrency.default", "EUR");
            BillingAccount billingAccount = new BillingAccount();
            // For example, customer C1 that already has C1-BA1 and C1-BA2 gets C1-BA3.
            billingAccount.setCode(customerCode + "-BA" + numCodeCustomerHierarch);
            billingAccount.setCustomerAccount(customerAccount);
            String billingCycleCode;
            JsonElement billingCycleElement = jsonBilling.get("billingCycle");
            if (billingCycleElement != null && !billingCycleElement.isJsonNull() && !StringUtils.isBlank(billingCycleElement.getAsString())) {
                billingCycleCode = billingCycleElement.getAsString();
            } else {
                // Fallback billing cycle taken from billingCycle.default; getBillingCycle throws
                // if the code is unknown.
                billingCycleCode = param.getProperty("billingCycle.default", "BC_MONTHLY_ONE_PERIOD");
            }
            billingCycle = getBillingCycle(billingCycleCode);
            billingAccount.setBillingCycle(billingCycle);
            JsonElement element = jsonBilling.get("billingType");
            Optional.ofNullable(element)
	            .map(JsonElement::getAsString)
	            .ifPresent(value -> billingAccount.setCfValue("ve_ba_billing_type", value));
            element = jsonCustomer.get("tax_category");
            Optional.ofNullable(element)
	            .map(JsonElement::getAsString)
	            .ifPresent(value -> {
	                TaxCategory taxCategory = taxCategoryService.findByCode(value);
	                billingAccount.setTaxCategory(taxCategory);
	            });
            // tax_categry is read after tax_category, so when both keys are present the
            // tax_categry value is the one kept.
            element = jsonCustomer.get("tax_categry");
            Optional.ofNullable(element)
	            .map(JsonElement::getAsString)
	            .ifPresent(value -> {
	                TaxCategory taxCategory = taxCategoryService.findByCode(value);
	                billingAccount.setTaxCategory(taxCategory);
	            });
            // Stored as a single letter: G for GAZ and P for ELEC; getDigitEnergyType throws for
            // any other energy type.
            billingAccount.setCfValue("ve_ba_energy_type", getDigitEnergyType(jsonPod.get(NewOrderCustomerService.ENERGY_TYPE).getAsString()));
            // An absent or blank electronicBilling means true.
            boolean electronicBilling = getElectronicBillingFromJson(jsonBilling.get("electronicBilling"));
            billingAccount.setElectronicBilling(electronicBilling);
            addCotitulaireBA(jsonBilling, billingAccount);

            // Set from the customer account here, but replaced below by the title taken from the
            // name.
            billingAccount.setLegalEntityType(customerAccount.getLegalEntityType());

            // The reference day comes from billing.referenceDay, or from payment.paymentDay when
            // the first is absent or blank. With neither, no recurring date is computed here.
            element = jsonBilling.get("referenceDay");
            if (element == null || StringUtils.isBlank(element.getAsString())) {
                element = jsonPayment.get("paymentDay");
            }
            if (element != null && !StringUtils.isBlank(element.getAsString())) {
                billingAccount.setCfValue("ve_ba_reference_day", element.getAsString());
                // The value must be numeric; otherwise Long.parseLong throws NumberFormatException
                // and the order fails.
                long paymentDay = Long.parseLong((String) billingAccount.getCfValue("ve_ba_reference_day"));

                LocalDate currentDate = LocalDate.now();
                // The anchor date is the contract's requested start date when one is given,
                // otherwise today.
                element = jsonContrat.get("reqStartDate");
                if(element != null && !element.isJsonNull() && !StringUtils.isBlank(element.getAsString())) {
                    currentDate = convertToLocalDateViaInstant(NewOrderDateHelper.stringToDate(element.getAsString(), "yyyy-MM-dd"));
                }
                LocalDate previousMonth = currentDate.minusMonths(1);
                int lastDayOfCurrentMonth = currentDate.lengthOfMonth();
                int lastDayOfPreviousMonth = previousMonth.lengthOfMonth();
                // Clamping keeps the day valid in short months: reference day 31 in a 30-day month
                // becomes the 30th.
                int validDayForCurrentMonth = (int) Math.min(paymentDay, lastDayOfCurrentMonth);
                int validDayForPreviousMonth = (int) Math.min(paymentDay, lastDayOfPreviousMonth);

                LocalDate newDate;
                // If the anchor day is already past the reference day, the date falls in the
                // anchor's month; otherwise it falls in the previous month. For example, an anchor
                // on the 15th with reference day 10 gives the 10th of that month. An anchor on the
                // 5th with reference day 31 and a 30-day previous month gives the 30th of the
                // previous month.
                if(currentDate.getDayOfMonth() > (int) paymentDay) {
                    newDate = currentDate.withDayOfMonth(validDayForCurrentMonth);
                } else {
                    newDate = previousMonth.withDayOfMonth(validDayForPreviousMonth);
                }

                java.sql.Date paymentDate = java.sql.Date.valueOf(newDate);
                // Stored as java.sql.Date, a subclass of Date, so the (Date) cast below can read
                // it back.
                billingAccount.setCfValue("ve_ba_init_rec_calendar", paymentDate);
            }
            // The due date delay is mandatory: resolveDueDateDelay throws a ValidationException
            // when none of its sources provides one.
            String delay = resolveDueDateDelay(billingAccount, customerAccount, jsonPayment);
            Date paymentDate = (Date) billingAccount.getCfValue("ve_ba_init_rec_calendar");
            // The first billing date is the recurring date minus the delay in days. For example, a
            // recurring date on the 10th with a delay of 5 gives the 5th. The delay must parse as
            // an integer.
            Date billingDate = DateUtils.addDaysToDate(paymentDate, -Integer.parseInt(delay));
            billingAccount.setCfValue("ve_ba_init_billing_date", billingDate);

            JsonObject jsonContactInfo = jsonCustomer.getAsJsonObject(NewOrderCustomerService.CONTACT_INFORMATION);
            // Contact information with a phone is mandatory; a missing block throws before the
            // name is built.
            ContactInformation contactInformation = getContactInformationFromJson(jsonContactInfo);
            billingAccount.setContactInformation(contactInformation);
            JsonObject jsonName = jsonCustomer.getAsJsonObject("name");
            boolean isCompany = jsonCustomer.get(NewOrderCustomerService.IS_COMPANY).getAsBoolean();
            billingAccount.setIsCompany(isCompany);
            Name name = getNameFromJson(jsonName, isCompany);
            // use the contact's first name and last name for the billingAccount name
            if (jsonContactInfo != null) {
                // contactInformation must then hold firstName and lastName, which replace the
                // names from customer.name; the title and company flag still come from
                // customer.name.
                name.setFirstName(jsonContactInfo.get(NewOrderCustomerService.FIRST_NAME).getAsString());
                name.setLastName(jsonContactInfo.get(NewOrderCustomerService.LAST_NAME).getAsString());
            }
            billingAccount.setName(name);
            billingAccount.setLegalEntityType(name.getTitle());
            billingAccount.setEntityType(entityTypeEnum);
            TradingCountry tradingCountry = tradingCountryService.findByCode(TRADING_COUNTRY_FR);
            tradingLanguage = getTradingLanguageFromJson(jsonCustomer, defaultTradingLanguage);
            tradingCurrency = getTradingCurrencyFromJson(jsonCustomer, defaultTradingCurrency);
            // billing.address is required and needs a country, or getAddressFromJson throws
            // MissingParameterException, even when the resolver block then replaces its fields.
            Address address = getAddressFromJson(jsonBilling.getAsJsonObject(NewOrderCustomerService.ADDRESS));
            // If address fields are present on billingAccount, they override the base
            applyAddressBlock(hierarchyResolver.getBillingAccountEffectiveAddress(), address);
            billingAccount.setTradingCountry(tradingCountry);
            billingAccount.setTradingLanguage(tradingLanguage);
            billingAccount.setTradingCurrency(tradingCurrency);
            billingAccount.setAddress(address);

            // The description is the company name for companies, otherwise the contact's first and
            // last name.
            if (isCompany) {
                billingAccount.setDescription(jsonName.get(NewOrderCustomerService.COMPANY_NAME).getAsString());
            } else {
                billingAccount.setDescription(name.getFirstName() +" " +name.getLastName());
            }
            // The VAT number comes from the customer account, and a company without one fails with
            // MissingParameterException("VATNO"). The check runs before the overrides, so a vat_no
            // override cannot satisfy it.
            billingAccount.setVatNo(customerAccount.getVatNo());
            if (isCompany && StringUtils.isBlank(billingAccount.getVatNo())) {
                throw new MissingParameterException("VATNO");
            }
            JsonElement exonerationElement = jsonCustomer.get("exoneration");
            createBaExonerationFields(exonerationElement, billingAccount);


            // External overrides — highest priority, overwrite anything above
            applyHierarchyOverridesToBillingAccount(hierarchyResolver.getBillingAccountEffectiveOverrides(), billingAccount);

            // Registration numbers are created after the account is persisted, so they refer to
            // it. Those of billing.billingAccount come first, with customer-level values as the
            // fallback.
            billingAccountService.createBillingAccount(billingAccount);
            // An absent billing.billingAccount section is replaced by an empty object, so both
            // keys read as absent and the customer-level fallbacks apply.
            JsonObject jsonBillingAccount = Optional.ofNullable(jsonBilling.getAsJsonObject(NewOrderCustomerService.PARAM_JSON_BILLING_ACCOUNT)).orElseGet(JsonObject::new);
            createRegistrationNumber(jsonBillingAccount.get("registrationno"), jsonBillingAccount.get("iso_icd"), billingAccount);
            return billingAccount;
        }

        /**
         * Resolves the due date delay in days and stores it on the billing account. Sources, in
         * order: payment.dueDateDelay, then the seller's ve_sel_flow_delay, then whatever
         * ve_ba_due_date_delay already holds. Values are trimmed, so " 5 " becomes "5", and a
         * blank result throws a ValidationException. Callers parse the result with
         * Integer.parseInt.
         */
        private String resolveDueDateDelay(BillingAccount billingAccount, CustomerAccount customerAccount, JsonObject jsonPayment) {
            JsonElement dueDateDelay = jsonPayment.get("dueDateDelay");
            if (dueDateDelay == null || dueDateDelay.isJsonNull() || StringUtils.isBlank(dueDateDelay.getAsString())) {
                // The seller is reached through customerAccount.customer; a missing link at either
                // step simply skips the seller value.
                Seller seller = customerAccount != null && customerAccount.getCustomer() != null
                        ? customerAccount.getCustomer().getSeller() : null;
                // The seller custom field is cast to String, so it must be stored as text.
                String sellerDelay = seller != null ? (String) seller.getCfValue("ve_sel_flow_delay") : null;
                if (!StringUtils.isBlank(sellerDelay)) {
                    billingAccount.setCfValue("ve_ba_due_date_delay", sellerDelay.trim());
                }
            } else {
                billingAccount.setCfValue("ve_ba_due_date_delay", dueDateDelay.getAsString().trim());
            }
            String delay = (String) billingAccount.getCfValue("ve_ba_due_date_delay");
            if (StringUtils.isBlank(delay)) {
                throw new ValidationException("Delai de traitement des flux non configure : renseigner 'dueDateDelay' dans la commande, ou le champ 've_sel_flow_delay' du vendeur, ou 've_ba_due_date_delay' sur le compte de facturation");
            }
            return delay.trim();
        }

        /**
         * Looks up the billing cycle by code and throws a BusinessException when it does not
         * exist. The message names billingCycle.default whether the code came from that property
         * or from the order.
         */
        private BillingCycle getBillingCycle(String billingCycleCode) {
            BillingCycle billingCycle;
            billingCycle = billingCycleService.findByCode(billingCycleCode);
            if (billingCycle == null) {
                throw new BusinessException("Billing cycle " + billingCycleCode + " (defined in billingCycle.default) does not exist");
            }
            return billingCycle;
        }

        /**
         * Refreshes an existing billing account from the order, much like creation, with these
         * differences. billingType and electronicBilling change only when given. The reference day
         * can only move the first recurring date earlier. There is no VAT check. It ends with
         * update and commit, instead of create plus registration number.
         */
        private BillingAccount updateBillingAccount(BillingAccount billingAccount, JsonObject jsonCustomer, JsonObject jsonBilling, JsonObject jsonPayment, JsonObject jsonPod, JsonObject jsonContrat) {
            TradingLanguage tradingLanguage;
            TradingCurrency tradingCurrency;
            String defaultTradingLanguage = param.getProperty("tradingLanguage.default", "FRA");
            String defaultTradingCurrency = param.getProperty("tradingCurrency.default", "EUR");
            BillingCycle billingCycle;
            String billingCycleCode;
            JsonElement billingCycleElement = jsonBilling.get("billingCycle");
            if (billingCycleElement != null && !billingCycleElement.isJsonNull() && !StringUtils.isBlank(billingCycleElement.getAsString())) {
                billingCycleCode = billingCycleElement.getAsString();
            } else {
                // The default code here is BC_OC_MONTHLY_1ST, while the creation path uses
                // BC_MONTHLY_ONE_PERIOD.
                billingCycleCode = param.getProperty("billingCycle.default", "BC_OC_MONTHLY_1ST");
            }
            billingCycle = getBillingCycle(billingCycleCode);
            billingAccount.setBillingCycle(billingCycle);
            JsonElement element = jsonBilling.get("billingType");
            if (element != null && !StringUtils.isBlank(element.getAsString())) {
                billingAccount.setCfValue("ve_ba_billing_type", element.getAsString());
            }
            billingAccount.setCfValue("ve_ba_energy_type", getDigitEnergyType(jsonPod.get(NewOrderCustomerService.ENERGY_TYPE).getAsString()));
            element = jsonBilling.get("electronicBilling");
            if (element != null && !StringUtils.isBlank(element.getAsString())) {
                boolean electronicBilling = getElectronicBillingFromJson(element);
                billingAccount.setElectronicBilling(electronicBilling);
            }
            addCotitulaireBA(jsonBilling, billingAccount);

            // The account must already hold a numeric ve_ba_reference_day and a recurring date.
            // Both are kept so they can be restored when the new day does not give an earlier
            // date.
            long oldPaymentDay = Long.parseLong((String) billingAccount.getCfValue("ve_ba_reference_day"));
            Date oldPaymentDate = (Date) billingAccount.getCfValue("ve_ba_init_rec_calendar");

            // Only payment.paymentDay is read here; billing.referenceDay is not.
            element = jsonPayment.get("paymentDay");
            if (element != null && !StringUtils.isBlank(element.getAsString())) {
                billingAccount.setCfValue("ve_ba_reference_day", element.getAsString());
                long paymentDay = Long.parseLong((String) billingAccount.getCfValue("ve_ba_reference_day"));

                LocalDate currentDate = LocalDate.now();
                element = jsonContrat.get("reqStartDate");
                if(element != null && !element.isJsonNull() && !StringUtils.isBlank(element.getAsString())) {
                    currentDate = convertToLocalDateViaInstant(NewOrderDateHelper.stringToDate(element.getAsString(), "yyyy-MM-dd"));
                }
                LocalDate previousMonth = currentDate.minusMonths(1);
                int lastDayOfCurrentMonth = currentDate.lengthOfMonth();
                int lastDayOfPreviousMonth = previousMonth.lengthOfMonth();
                int validDayForCurrentMonth = (int) Math.min(paymentDay, lastDayOfCurrentMonth);
                int validDayForPreviousMonth = (int) Math.min(paymentDay, lastDayOfPreviousMonth);

                LocalDate newDate;
                if(currentDate.getDayOfMonth() > (int) paymentDay) {
                    newDate = currentDate.withDayOfMonth(validDayForCurrentMonth);
                } else {
                    newDate = previousMonth.withDayOfMonth(validDayForPreviousMonth);
                }

                java.sql.Date paymentDate = java.sql.Date.valueOf(newDate);
                // The new recurring date is kept only when it is strictly earlier than the stored
                // one. Otherwise the reference day goes back to its old value and the stored date
                // stays. For example, with a stored date on the 10th, a new reference day of 5 and
                // an anchor on the 20th of that month, the result is the 5th, which is kept.
                if(paymentDate.before(oldPaymentDate)) {
                    billingAccount.setCfValue("ve_ba_init_rec_calendar", paymentDate);
                } else {
                    billingAccount.setCfValue("ve_ba_reference_day", String.valueOf(oldPaymentDay));
                }
            }
            // The delay and first billing date are recomputed on every update, from the recurring
            // date left by the check above.
            String delay = resolveDueDateDelay(billingAccount, billingAccount.getCustomerAccount(), jsonPayment);
            Date paymentDate = (Date) billingAccount.getCfValue("ve_ba_init_rec_calendar");
            Date billingDate = DateUtils.addDaysToDate(paymentDate, -Integer.parseInt(delay));
            billingAccount.setCfValue("ve_ba_init_billing_date", billingDate);

            JsonObject jsonContactInfo = jsonCustomer.getAsJsonObject(NewOrderCustomerService.CONTACT_INFORMATION);
            ContactInformation contactInformation = getContactInformationFromJson(jsonContactInfo);
            billingAccount.setContactInformation(contactInformation);
            JsonObject jsonName = jsonCustomer.getAsJsonObject("name");
            boolean isCompany = jsonCustomer.get(NewOrderCustomerService.IS_COMPANY).getAsBoolean();
            billingAccount.setIsCompany(isCompany);
            Name name = getNameFromJson(jsonName, isCompany);
            if (jsonContactInfo != null) {
                name.setFirstName(jsonContactInfo.get(NewOrderCustomerService.FIRST_NAME).getAsString());
                name.setLastName(jsonContactInfo.get(NewOrderCustomerService.LAST_NAME).getAsString());
            }
            billingAccount.setName(name);
            billingAccount.setLegalEntityType(name.getTitle());
            billingAccount.setEntityType(entityTypeEnum);
            TradingCountry tradingCountry = tradingCountryService.findByCode(TRADING_COUNTRY_FR);
            tradingLanguage = getTradingLanguageFromJson(jsonCustomer, defaultTradingLanguage);
            tradingCurrency = getTradingCurrencyFromJson(jsonCustomer, defaultTradingCurrency);
            Address address = getAddressFromJson(jsonBilling.getAsJsonObject(NewOrderCustomerService.ADDRESS));
            applyAddressBlock(hierarchyResolver.getBillingAccountEffectiveAddress(), address);
            billingAccount.setTradingCountry(tradingCountry);
            billingAccount.setTradingLanguage(tradingLanguage);
            billingAccount.setTradingCurrency(tradingCurrency);
            billingAccount.setAddress(address);

            if (isCompany) {
                billingAccount.setDescription(jsonName.get(NewOrderCustomerService.COMPANY_NAME).getAsString());
            } else {
                billingAccount.setDescription(name.getFirstName() +" " +name.getLastName());
            }
            JsonElement exonerationElement = jsonCustomer.get("exoneration");
            createBaExonerationFields(exonerationElement, billingAccount);

            applyHierarchyOverridesToBillingAccount(hierarchyResolver.getBillingAccountEffectiveOverrides(), billingAccount);
            billingAccountService.update(billingAccount);
            billingAccountService.commit();
            return billingAccount;
        }

        /**
         * Copies the co-holder's last name, first name and title from the billing section into
         * ve_ba_cotitulaire_ custom fields, skipping absent or blank values. The title is resolved
         * to a Title, and the stored value is the code of the Title found by the lowercased
         * lookup.
         */
        private void addCotitulaireBA(JsonObject jsonBilling, BillingAccount billingAccount) {
            JsonElement element = jsonBilling.get("cotitulaire_lastname");
            if(element != null && !StringUtils.isBlank(element.getAsString())) {
                billingAccount.setCfValue("ve_ba_cotitulaire_lastname", element.getAsString());
            }
            element = jsonBilling.get("cotitulaire_firstname");
            if(element != null && !StringUtils.isBlank(element.getAsString())) {
                billingAccount.setCfValue("ve_ba_cotitulaire_firstname", element.getAsString());
            }
            element = jsonBilling.get("cotitulaire_title");
            if(element != null && !StringUtils.isBlank(element.getAsString())) {

                String titleCode = element.getAsString();
                // Cached under the code as given, while the lookup uses the lowercase form;
                // getNameFromJson shares this cache but uses lowercase keys.
                Title existingTitle = titleCache.get(titleCode);
                Title title;
                if (existingTitle == null) {
                    title = titleService.findByCode(titleCode.toLowerCase());
                    titleCache.put(titleCode, title);
                } else {
                    title = existingTitle;
                }
                billingAccount.setCfValue("ve_ba_cotitulaire_title", title.getCode());
            }
        }

        /**
         * Absent or blank means true. Otherwise Gson's getAsBoolean applies, which for a string
         * value is true only for "true" in any letter case.
         */
        private boolean getElectronicBillingFromJson(JsonElement element) {
            boolean electronicBilling;
            if(element != null && !StringUtils.isBlank(element.getAsString())) {
                electronicBilling = element.getAsBoolean();
            } else {
                electronicBilling = true;
            }
            return electronicBilling;
        }

        /**
         * The value of tradingCurrencyId is looked up as a trading currency code. An absent, JSON
         * null or blank value uses the configured default, which is EUR unless set otherwise.
         */
        private TradingCurrency getTradingCurrencyFromJson(JsonObject jsonCustomer, String defaultTradingCurrency) {
            TradingCurrency tradingCurrency;
            JsonElement element = jsonCustomer.get("tradingCurrencyId");
            if (element == null || element.isJsonNull() || element.getAsString().isBlank()) {
                tradingCurrency = tradingCurrencyService.findByTradingCurrencyCode(defaultTradingCurrency);
            } else {
                tradingCurrency = tradingCurrencyService.findByTradingCurrencyCode(element.getAsString());
            }
            return tradingCurrency;
        }

        /**
         * Same rule for tradingLanguage, with FRA as the default unless configured otherwise.
         */
        private TradingLanguage getTradingLanguageFromJson(JsonObject jsonCustomer, String defaultTradingLanguage) {
            TradingLanguage tradingLanguage;
            JsonElement element = jsonCustomer.get("tradingLanguage");
            if (element == null || element.isJsonNull() || element.getAsString().isBlank()) {
                tradingLanguage = tradingLanguageService.findByTradingLanguageCode(defaultTradingLanguage);
            } else {
                tradingLanguage = tradingLanguageService.findByTradingLanguageCode(element.getAsString());
            }
            return tradingLanguage;
        }

        /**
         * Builds an Address from a JSON address object that must not be null. Every field is
         * optional except country, whose absence throws
         * MissingParameterException("ADDRESS_COUNTRY").
         */
        private Address getAddressFromJson(JsonObject jsonAddress) throws MissingParameterException {
            Address address = new Address();

            JsonElement address1Element = jsonAddress.get(ADDRESS_1);
            if (address1Element != null && !address1Element.isJsonNull()) {
                address.setAddress1(address1Element.getAsString());
            }
            address.setAddress2(jsonAddress.get(ADDRESS_2) != null ? jsonAddress.get(ADDRESS_2).getAsString() : null);
            address.setAddress3(jsonAddress.get(ADDRESS_3) != null ? jsonAddress.get(ADDRESS_3).getAsString() : null);

            JsonElement address4Element = jsonAddress.get(ADDRESS_4);
            if (address4Element != null && !address4Element.isJsonNull()) {
                address.setAddress4(address4Element.getAsString());
            }

            JsonElement address5Element = jsonAddress.get(ADDRESS_5);
            if (address5Element != null && !address5Element.isJsonNull()) {
                address.setAddress5(address5Element.getAsString());
            }

            JsonElement zipCodeElement = jsonAddress.get(ZIP_CODE);
            if (zipCodeElement != null && !zipCodeElement.isJsonNull()) {
                address.setZipCode(zipCodeElement.getAsString());
            }

            JsonElement cityElement = jsonAddress.get("city");
            if (cityElement != null && !cityElement.isJsonNull()) {
                address.setCity(cityElement.getAsString());
            }

            JsonElement countryElement = jsonAddress.get(COUNTRY);
            if (countryElement != null && !countryElement.isJsonNull()) {
                // The country code is looked up through countryService, and the result is set as
                // returned.
                Country country = countryService.findByCode(countryElement.getAsString());
                address.setCountry(country);
            } else {
                throw new MissingParameterException("ADDRESS_COUNTRY");
            }

            return address;
        }

        /**
         * Creates a customer account through CustomerAccountApi, from a DTO built from the
         * customer, the order and the resolver. The DTO carries payment method, VAT, B2B check,
         * trading data, address, name, credit category, registration number, overrides and contact
         * data. After creation the method commits, sets the custom fields and saves again. A
         * failure in that final step is rethrown as a BusinessException carrying its message.
         */
        private CustomerAccount createCustomerAccount(Customer customer, JsonObject jsonCustomer, JsonObject jsonPayment, JsonObject jsonContrat, long numCodeCustomerHierarch) {
            CustomerAccountDto customerAccountDto = new CustomerAccountDto();
            String defaultTradingCurrency = param.getProperty("tradingCurrency.default", "EUR");
            String defaultTradingLanguage = param.getProperty("tradingLanguage.default", "FRA");
            try {
                // Only BusinessException is caught here, so any other failure while building the
                // payment DTO still stops creation.
                List<PaymentMethodDto> paymentMethodDtoList = createPaymentMethod(customer, jsonPayment, jsonContrat);
                customerAccountDto.setPaymentMethods(paymentMethodDtoList);
            } catch (BusinessException e) {
                // a payment method failure is only logged and does not block the customer account creation
                log.error(e.getMessage(), e);
            }

            JsonElement element = jsonCustomer.get("vatno");
            if (element != null && !StringUtils.isBlank(element.getAsString())) {
                customerAccountDto.setVatNo(element.getAsString());
            }
            JsonElement elementRegNO = jsonCustomer.get(REGISTRATIONNO);
            JsonElement elementIsoIcd = jsonCustomer.get(ISO_ICD_CODE);
            // B2B customers lacking registrationno or iso_icd are rejected before anything is
            // created.
            validateB2BRegistrationRequirements(jsonCustomer, elementRegNO, elementIsoIcd);
            customerAccountDto.setCustomer(customer.getCode());
            TradingCurrency tradingCurrency = getTradingCurrencyFromJson(jsonCustomer, defaultTradingCurrency);
            TradingLanguage tradingLanguage = getTradingLanguageFromJson(jsonCustomer, defaultTradingLanguage);
            // Both lookups must succeed, since their results are dereferenced here.
            customerAccountDto.setCurrency(tradingCurrency.getCurrencyCode());
            customerAccountDto.setLanguage(tradingLanguage.getLanguageCode());
            customerAccountDto.setIsCompany(customer.getIsCompany());

            AddressDto addressDto = new AddressDto();
            // When the resolver returns no block, the DTO address stays empty.
            applyAddressBlockToDto(hierarchyResolver.getCustomerAccountEffectiveAddress(), addressDto);
            customerAccountDto.setAddress(addressDto);

            NameDto nameDto = new NameDto();
            nameDto.setFirstName(customer.getName().getFirstName());
            nameDto.setLastName(customer.getName().getLastName());
            // The customer's name must carry a title and the customer must have a legal entity
            // type, because both codes are read here.
            nameDto.setTitle(customer.getName().getTitle().getCode());
            customerAccountDto.setName(nameDto);

            TitleDto titleDto = new TitleDto();
            titleDto.setCode(customer.getLegalEntityType().getCode());
            customerAccountDto.setLegalEntityType(titleDto);
            // The code is the customer code plus -CA and the number from getNumCodeHierarch, for
            // example C1-CA1 for a new customer.
            customerAccountDto.setCode(customer.getCode() + "-CA" + numCodeCustomerHierarch);
            customerAccountDto.setEntityType(entityTypeEnum);
            JsonElement creditCategoryElement = jsonCustomer.get("creditCategoryId");
            if (creditCategoryElement != null && !StringUtils.isBlank(creditCategoryElement.getAsString())) {
                String creditCategoryCode = creditCategoryElement.getAsString();
                CreditCategory creditCategory = creditCategoryService.findByCode(creditCategoryCode);
                // Unknown credit category codes are rejected here with a BusinessException.
                if (creditCategory == null) {
                    throw new BusinessException("Unknown credit category code: " + creditCategoryCode);
                }
                customerAccountDto.setCreditCategory(creditCategoryCode);
                log.info("Credit category set on DTO: {}", customerAccountDto.getCreditCategory());
            } else {
                log.info("No credit category provided in payload (creditCategoryId field)");
            }
            customerAccountDto.setDescription(customer.getName().getLastName());
            // The registration number comes from customer.customerAccount when that section has a
            // non-blank registrationno, otherwise from the customer-level values. The result is
            // null when neither has one.
            customerAccountDto.setRegistrationNumbers(getRegistrationNumbers(jsonCustomer.getAsJsonObject(NewOrderCustomerService.PARAM_JSON_CUSTOMER_ACCOUNT)));

            Map<String, String> caOverrides = hierarchyResolver.getCustomerAccountEffectiveOverrides();
            // The overrides change the name and title in place on nameDto and titleDto, then set
            // VAT, external reference and description on the DTO.
            if (!caOverrides.isEmpty()) {
                applyHierarchyNameOverridesToDto(caOverrides, nameDto, titleDto);
                customerAccountDto.setName(nameDto);
                customerAccountDto.setAddress(addressDto);
                if (caOverrides.containsKey("vat_no")) {
                    customerAccountDto.setVatNo(caOverrides.get("vat_no"));
                }
                if (caOverrides.containsKey("external_ref_1")) {
                    customerAccountDto.setExternalRef1(caOverrides.get("external_ref_1"));
                }
                if (caOverrides.containsKey("description")) {
                    customerAccountDto.setDescription(caOverrides.get("description"));
                }
            }

            // The email is the override when non-blank, otherwise the customer's email; mobile and
            // phone are copied only when non-blank.
            String caEmail = resolveCustomerAccountEmail(customer, caOverrides);
            if (caEmail != null) {
                customerAccountDto.getContactInformation().setEmail(caEmail);
            }
            if (customer.getContactInformation() != null) {
                String mobile = customer.getContactInformation().getMobile();
                String phone = customer.getContactInformation().getPhone();
                if (!StringUtils.isBlank(mobile)) {
                    customerAccountDto.getContactInformation().setMobile(mobile);
                }
                if (!StringUtils.isBlank(phone)) {
                    customerAccountDto.getContactInformation().setPhone(phone);
                }
            }
            try {
                // The API creates the entity; custom fields are then set on the returned entity
                // and saved with a second update.
                CustomerAccount ca = customerAccountApi.create(customerAccountDto);
                customerAccountService.commit();
                setCACFValues(jsonCustomer, ca);
                customerAccountService.update(ca);
                return ca;
            } catch (Exception e) {
                throw new BusinessException("can not create customer account because of " + e.getMessage());
            }
        }

        /**
         * Builds the payment method entity for payment.type, compared ignoring case. DIRECTDEBIT,
         * CARD and WIRETRANSFER each have their own builder; any other value gives a check. Check
         * and wire transfer methods are persisted here, while card and direct debit are only built
         * and are added by the caller.
         */
        private PaymentMethod createPaymentMethod(Customer customer, CustomerAccount customerAccount, JsonObject jsonPayment, JsonObject jsonContrat) throws BusinessException {
            log.info("Creating payment method for customer account {} ==> {}", customerAccount.getCode(), jsonPayment);
            PaymentMethod paymentMethod;
            JsonElement element = jsonPayment.get("type");
            // payment.type is required; a missing key makes this line throw.
            String typePayment = element.getAsString();
            if ("DIRECTDEBIT".equalsIgnoreCase(typePayment)) {
                paymentMethod = createDirectDebitPaymentMethod(customer, customerAccount, jsonPayment, jsonContrat);
            } else if ("CARD".equalsIgnoreCase(typePayment)) {
                paymentMethod = createCardPaymentMethod(customerAccount, jsonPayment);
            } else if ("WIRETRANSFER".equalsIgnoreCase(typePayment)) {
                paymentMethod = createWireTransferPaymentMethod(jsonPayment);
            } else {
                CheckPaymentMethod checkPaymentMethod = new CheckPaymentMethod();
                checkPaymentMethod.setPaymentType(PaymentMethodEnum.CHECK);
                checkPaymentMethod.setCustomerAccount(customerAccount);
                checkPaymentMethod.setPreferred(true);
                if (jsonPayment.get(ALIAS) != null) {
                    checkPaymentMethod.setAlias(jsonPayment.get(ALIAS).getAsString());
                }
                paymentMethod = checkPaymentMethod;
                // Persist the check payment method.
                paymentMethodService.create(paymentMethod);
            }
            return paymentMethod;
        }

        /**
         * Marked preferred and persisted, but given no customer account here; the caller adds it
         * with addPaymentMethod.
         */
        private PaymentMethod createWireTransferPaymentMethod(JsonObject jsonPayment) {
            WirePaymentMethod wireTransfer = new WirePaymentMethod();
            wireTransfer.setPaymentType(PaymentMethodEnum.WIRETRANSFER);
            wireTransfer.setPreferred(true);
            if (jsonPayment.get(ALIAS) != null) {
                wireTransfer.setAlias(jsonPayment.get(ALIAS).getAsString());
            }
            // Persist the wire transfer method.
            paymentMethodService.create(wireTransfer);
            return wireTransfer;
        }

        /**
         * Card details come from payment.creditcard, which must be present. card_type must match a
         * CreditCardTypeEnum constant name exactly, or valueOf throws IllegalArgumentException.
         * The expiration year and month are parsed as integers.
         */
        private PaymentMethod createCardPaymentMethod(CustomerAccount customerAccount, JsonObject jsonPayment) {
            JsonObject creditCard = jsonPayment.get(NewOrderCustomerService.CREDITCARD).getAsJsonObject();
            CardPaymentMethod card = new CardPaymentMethod();
            card.setPaymentType(PaymentMethodEnum.CARD);
            card.setCustomerAccount(customerAccount);
            card.setPreferred(true);
            if (jsonPayment.get(NewOrderCustomerService.OWNERNAME) != null
                    && !jsonPayment.get(NewOrderCustomerService.OWNERNAME).getAsString().isEmpty()) {
                card.setOwner(jsonPayment.get(NewOrderCustomerService.OWNERNAME).getAsString());
            }
            if (creditCard.get(CARD_NUMBER) != null) {
                card.setCardNumber(creditCard.get(CARD_NUMBER).getAsString());
            }
            if (creditCard.get(CARD_TYPE) != null) {
                card.setCardType(CreditCardTypeEnum.valueOf(creditCard.get(CARD_TYPE).getAsString()));
            }
            if (creditCard.get(YEAR_EXPIRATION) != null) {
                card.setYearExpiration(Integer.parseInt(creditCard.get(YEAR_EXPIRATION).getAsString()));
            }
            if (creditCard.get(MONTH_EXPIRATION) != null) {
                card.setMonthExpiration(Integer.parseInt(creditCard.get(MONTH_EXPIRATION).getAsString()));
            }
            if (jsonPayment.get(ALIAS) != null) {
                card.setAlias(jsonPayment.get(ALIAS).getAsString());
            }

            return card;
        }

        /**
         * payment.directdebit and its mandate_reference are required. The mandate date follows
         * getDateMandat, and the bank details follow getBankCoordinates.
         */
        private PaymentMethod createDirectDebitPaymentMethod(Customer customer, CustomerAccount customerAccount, JsonObject jsonPayment, JsonObject jsonContrat) {
            DDPaymentMethod dDPaymentMethod = new DDPaymentMethod();
            dDPaymentMethod.setPaymentType(PaymentMethodEnum.DIRECTDEBIT);
            dDPaymentMethod.setPreferred(true);
            dDPaymentMethod.setCustomerAccount(customerAccount);

            JsonObject directdebit = jsonPayment.get("directdebit").getAsJsonObject();
            dDPaymentMethod.setMandateIdentification(directdebit.get("mandate_reference").getAsString());
            if (jsonPayment.get(ALIAS) != null) {
                dDPaymentMethod.setAlias(jsonPayment.get(ALIAS).getAsString());
            }
            JsonElement element = directdebit.get("mandate_date");
            Date dateMandat = getDateMandat(jsonContrat, element);
            dDPaymentMethod.setMandateDate(dateMandat);
            BankCoordinates bankCoordinates = getBankCoordinates(customer, jsonPayment, directdebit);

            dDPaymentMethod.setBankCoordinates(bankCoordinates);
            return dDPaymentMethod;
        }

        /**
         * The account owner is payment.ownername when non-blank, otherwise the customer's full
         * name. iban, bic and bank_name are set only when non-blank.
         */
        private BankCoordinates getBankCoordinates(Customer customer, JsonObject jsonPayment, JsonObject directdebit) {
            BankCoordinates bankCoordinates = new BankCoordinates();
            JsonElement element = jsonPayment.get(NewOrderCustomerService.OWNERNAME);
            if (element == null || element.getAsString().isBlank()) {
                bankCoordinates.setAccountOwner(customer.getName().getFullName());
            } else {
                bankCoordinates.setAccountOwner(element.getAsString());
            }

            element = directdebit.get("iban");
            if (element != null && !element.getAsString().isBlank()) {
                bankCoordinates.setIban(element.getAsString());
            }
            element = directdebit.get("bic");
            if (element != null && !element.getAsString().isBlank()) {
                bankCoordinates.setBic(element.getAsString());
            }
            element = directdebit.get("bank_name");
            if (element != null && !element.getAsString().isBlank()) {
                bankCoordinates.setBankName(element.getAsString());
            }
            return bankCoordinates;
        }

        /**
         * Overwrites an existing customer from the customer section. Seller changes only when
         * codeSeller is given; contact information needs a phone; the company flag is false when
         * absent; category changes only when given; the address needs a country; VAT is set only
         * when non-blank. Name, legal entity type, entity type, description and marketing consent
         * are always set. Saved with update; this method does not commit.
         */
        private void updateCustomer(Customer customer, JsonObject jsonCustomer) {
            // update seller if exists
            JsonElement codeSellerElement = jsonCustomer.get("codeSeller");
            if (codeSellerElement != null && !codeSellerElement.isJsonNull()) {
                Seller seller = sellerService.findByCode(codeSellerElement.getAsString());
                customer.setSeller(seller);
            }
            JsonObject jsonContactInfo = jsonCustomer.getAsJsonObject(NewOrderCustomerService.CONTACT_INFORMATION);

            ContactInformation contactInformation = getContactInformationFromJson(jsonContactInfo);

            customer.setContactInformation(contactInformation);

            JsonObject jsonName = jsonCustomer.getAsJsonObject("name");

            JsonElement isCompanyElement = jsonCustomer.get(IS_COMPANY);
            boolean isCompany = isCompanyElement != null && !isCompanyElement.isJsonNull() ? isCompanyElement.getAsBoolean() : false;

            customer.setIsCompany(isCompany);
            Name name = getNameFromJson(jsonName, isCompany);

            customer.setName(name);
            customer.setLegalEntityType(name.getTitle());
            JsonElement categoryElement = jsonCustomer.get("category");
            if (categoryElement != null && !categoryElement.isJsonNull()) {
                customer.setCustomerCategory(customerCategoryService.findByCode(categoryElement.getAsString()));
            }
            customer.setEntityType(entityTypeEnum);
            if (isCompany) {
                customer.setDescription(jsonName.get(NewOrderCustomerService.COMPANY_NAME).getAsString());
            } else {
                customer.setDescription(name.getFirstName() + " " + name.getLastName());
            }
            Address address = getAddressFromJson(jsonCustomer.getAsJsonObject("address"));

            customer.setAddress(address);
            JsonElement element = jsonCustomer.get("vatno");
            if (element != null && !StringUtils.isBlank(element.getAsString())) {
                customer.setVatNo(element.getAsString());
            }
            element = jsonCustomer.get("consent_marketing_internal");
            if (element != null && !StringUtils.isBlank(element.getAsString())) {
                // The consent flag comes from consent_marketing_internal when non-blank, and is
                // reset to false when absent or blank.
                customer.setCfValue("cf_customer_consent_newsletter_Oc", element.getAsBoolean());
            } else {
                customer.setCfValue("cf_customer_consent_newsletter_Oc", false);
            }
            customerService.update(customer);
        }

        /**
         * Computes the next free numeric suffix for a child code built as "<code>-<prefix><n>".
         * The query strips "<code>-<prefix>" from every code starting with it, casts the rest to int and
         * takes the maximum, then adds one. For example, with C1-CA1 and C1-CA2 already present,
         * the query returns 2 and the method returns 3. When nothing matches, MAX yields null and
         * the method returns 1. The cast requires every matching code to reduce to a pure integer,
         * so a code such as C1-CA2-X would make the query fail.
         */
        private long getNumCodeHierarch(String code, String tableName, String prefix) {
            // The table name is concatenated into the SQL; every caller passes one of the three
            // table constants of this class.
            String numQuery = "SELECT MAX(CAST(replace (code, ?1, '' ) as int)) FROM " + tableName + " where code like ?2";
            Query query = customTableService.getEntityManager().createNativeQuery(numQuery);
            query.setParameter(1, code + "-" + prefix);
            // The LIKE pattern keeps the codes that start with "<code>-<prefix>", so those of another
            // customer whose code ends with this one are not counted.
            query.setParameter(2, code + "-" + prefix + "%");
            return query.getSingleResult() == null ? 1 : Long.parseLong(query.getSingleResult().toString()) + 1;
        }

        /**
         * A section is used only when its registrationno is non-blank; its iso_icd then applies,
         * and if that is blank the configured default code is used. Otherwise both customer-level
         * values are used. For example, a section with only a registrationno gets the default ISO
         * ICD code, not the customer-level iso_icd.
         */
        private Set<RegistrationNumberDto> getRegistrationNumbers(JsonObject jsonObject) {
            JsonElement elementRegNO = null;
            JsonElement elementIsoIcd = null;
            if (jsonObject != null && jsonObject.get(NewOrderCustomerService.REGISTRATIONNO) != null && !StringUtils.isBlank(jsonObject.get(NewOrderCustomerService.REGISTRATIONNO).getAsString()) ) {
                elementRegNO = jsonObject.get(NewOrderCustomerService.REGISTRATIONNO);
                elementIsoIcd = jsonObject.get(NewOrderCustomerService.ISO_ICD_CODE);
            } else {
                elementRegNO = globalElementRegNO;
                elementIsoIcd = globalElementIsoIcd;
            }
            if (elementRegNO != null && !StringUtils.isBlank(elementRegNO.getAsString())) {
                RegistrationNumberDto registrationNumberDto = new RegistrationNumberDto();
                registrationNumberDto.setRegistrationNo(elementRegNO.getAsString());
                if (elementIsoIcd != null && !StringUtils.isBlank(elementIsoIcd.getAsString())) {
                    registrationNumberDto.setIsoIcdCode(elementIsoIcd.getAsString());
                } else {
                    registrationNumberDto.setIsoIcdCode(param.getProperty("params.customer.default_iso_icd_code", "0002"));
                }
                return Set.of(registrationNumberDto);
            }
            return null;
        }

        /**
         * Creates and persists a new customer from the customer section of the order.
         */
        private Customer createCustomer(JsonObject jsonCustomer, String refClient) throws BusinessException {
            try {
                // The code policy comes from pkey_generation_policy, which is EXTERNAL_ID unless
                // configured; that policy keeps the order's ref as the customer code.
                String pkeyGenerationPolicy = param.getProperty("pkey_generation_policy", "EXTERNAL_ID");
                Customer customer = new Customer();

                customer.setCode(getCustomerCodeByPkeyPolicy(pkeyGenerationPolicy, refClient));

                // codeSeller and category are required here, while updateCustomer treats both as
                // optional.
                Seller seller = sellerService.findByCode(jsonCustomer.get("codeSeller").getAsString());
                customer.setSeller(seller);

                JsonObject jsonContactInfo = jsonCustomer.getAsJsonObject(NewOrderCustomerService.CONTACT_INFORMATION);

                ContactInformation contactInformation = getContactInformationFromJson(jsonContactInfo);

                customer.setContactInformation(contactInformation);
                JsonObject jsonName = jsonCustomer.getAsJsonObject("name");
                boolean isCompany = jsonCustomer.get(NewOrderCustomerService.IS_COMPANY).getAsBoolean();
                customer.setIsCompany(isCompany);
                Name name = getNameFromJson(jsonName, isCompany);
                customer.setName(name);
                customer.setEntityType(entityTypeEnum);
                if (isCompany) {
                    customer.setDescription(jsonName.get(NewOrderCustomerService.COMPANY_NAME).getAsString());
                } else {
                    customer.setDescription(name.getFirstName() + " " + name.getLastName());
                }
                customer.setLegalEntityType(name.getTitle());
                customer.setCustomerCategory(customerCategoryService.findByCode(jsonCustomer.get("category").getAsString()));
                Address address = getAddressFromJson(jsonCustomer.getAsJsonObject("address"));

                customer.setAddress(address);
                JsonElement element = jsonCustomer.get("vatno");
                if (element != null && !StringUtils.isBlank(element.getAsString())) {
                    customer.setVatNo(element.getAsString());
                }
                element = jsonCustomer.get("consent_marketing_internal");
                if (element != null && !StringUtils.isBlank(element.getAsString())) {
                    customer.setCfValue("cf_customer_consent_newsletter_Oc", element.getAsBoolean());
                } else {
                    customer.setCfValue("cf_customer_consent_newsletter_Oc", false);
                }
                // Created and committed before the registration number, which then points at the
                // stored customer.
                customerService.create(customer);
                customerService.commit();
                createRegistrationNumber(jsonCustomer.get(REGISTRATIONNO), jsonCustomer.get(ISO_ICD_CODE), customer);
                return customer;
            } catch (Exception e) {
                String causeMessage = e.getCause() != null ? " - Cause: " + e.getCause().getMessage() : "";
                throw new BusinessException("Error while creating customer : " + e.getMessage() + causeMessage, e);
            }
        }

        /**
         * Builds a Name from customer.name. The title code is lowercased and resolved through the
         * worker's title cache, so each code is looked up once per call. A person gets firstName
         * and lastName; a company gets only lastName, set to companyName.
         */
        private Name getNameFromJson(JsonObject jsonName, boolean isCompany) {
            Name name = new Name();
            String titleCode = jsonName.get("title").getAsString().toLowerCase();
            Title existingTitle = titleCache.get(titleCode);
            Title title;
            if (existingTitle == null) {
                title = titleService.findByCode(titleCode);
                titleCache.put(titleCode, title);
                name.setTitle(title);
            } else {
                name.setTitle(existingTitle);
            }
            if (!isCompany) {
                name.setFirstName(jsonName.get(NewOrderCustomerService.FIRST_NAME).getAsString());
                name.setLastName(jsonName.get(NewOrderCustomerService.LAST_NAME).getAsString());
            } else {
                name.setLastName(jsonName.get(NewOrderCustomerService.COMPANY_NAME).getAsString());
            }
            return name;
        }

        /**
         * OC_DB_ID gives cust_ plus a random UUID. OC_INT_SEQ gives cust_ plus the counter stored
         * in params, then stores the counter incremented: a current value of 7 gives cust_7 and
         * stores 8. When no current value is stored, the init value is used, which is 1 unless
         * set. Any other policy returns the ref, which is null when the order has none.
         */
        private String getCustomerCodeByPkeyPolicy(String pkeyGenerationPolicy, String refClient) {
            String code;
            switch (pkeyGenerationPolicy) {
                case "OC_DB_ID" -> code = "cust_".concat(UUID.randomUUID().toString());
                case "OC_INT_SEQ" -> {
                    String initValue = param.getProperty("params.customer.codeSequence.initValue", "1");
                    String currentValue = param.getProperty("params.customer.codeSequence.currentValue", initValue);
                    code = "cust_".concat(currentValue);
                    param.setProperty("params.customer.codeSequence.currentValue", String.valueOf(Integer.parseInt(currentValue) + 1));
                }
                default -> code = refClient;
            }

            return code;
        }

        private String getDigitEnergyType(String energyType) {
            if(Objects.equals(energyType, "GAZ")) {
                return "G";
            } else if(Objects.equals(energyType, "ELEC")) {
                return "P";
            } else {
                throw new BusinessException("Unknown energy type: " + energyType);
            }
        }

        /**
         * Converts using the JVM's default time zone.
         */
        public LocalDate convertToLocalDateViaInstant(Date dateToConvert) {
            return dateToConvert.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        }

        @SuppressWarnings("unused")
        private void setFieldWithConsumer(JsonObject json, String key, Consumer<String> setter) {
            JsonElement element = json.get(key);
            if (element != null && !StringUtils.isBlank(element.getAsString())) {
                setter.accept(element.getAsString());
            }
        }

        /**
         * Builds a one-element list holding the payment method DTO for a new customer account.
         * payment.type is matched case-sensitively: DIRECTDEBIT, CARD, WIRETRANSFER and CHECK map
         * to themselves, while CASH or any other value, including lower-case spellings, maps to
         * CASH. Every DTO is enabled and preferred.
         */
        private List<PaymentMethodDto> createPaymentMethod(Customer customer,
                                                           JsonObject jsonPayment, JsonObject jsonContrat) throws BusinessException {
            List<PaymentMethodDto> paymentMethodDtoList = new ArrayList<>();
            JsonElement element = jsonPayment.get("type");
            String typePayment = element.getAsString();
            log.info("createPaymentMethod for customer account {} ==> {}", customer.getCode(), jsonPayment);
            PaymentMethodDto paymentMethodDto = new PaymentMethodDto();
            switch (typePayment) {
                case "DIRECTDEBIT" : {
                    paymentMethodDto.setPaymentMethodType(PaymentMethodEnum.DIRECTDEBIT);
                    JsonObject directdebit = jsonPayment.get("directdebit").getAsJsonObject();
                    paymentMethodDto.setMandateIdentification(directdebit.get("mandate_reference").getAsString());
                    element = directdebit.get("mandate_date");
                    Date dateMandat = getDateMandat(jsonContrat, element);
                    paymentMethodDto.setMandateDate(dateMandat);
                    // Direct debit reuses getBankCoordinates and copies its four fields into the
                    // DTO.
                    BankCoordinates bankCoordinates = getBankCoordinates(customer, jsonPayment, directdebit);
                    BankCoordinatesDto bankCoordinatesDto = new BankCoordinatesDto();
                    bankCoordinatesDto.setBankName(bankCoordinates.getBankName());
                    bankCoordinatesDto.setAccountOwner(bankCoordinates.getAccountOwner());
                    bankCoordinatesDto.setBic(bankCoordinates.getBic());
                    bankCoordinatesDto.setIban(bankCoordinates.getIban());
                    paymentMethodDto.setBankCoordinates(bankCoordinatesDto);
                    break;
                }
                case "CARD" : {
                    JsonObject creditCard = jsonPayment.get(NewOrderCustomerService.CREDITCARD).getAsJsonObject();
                    paymentMethodDto.setPaymentMethodType(PaymentMethodEnum.CARD);
                    paymentMethodDto.setCardNumber(Optional.ofNullable( creditCard.get(CARD_NUMBER)).map(JsonElement::getAsString).orElse(null));
                    // Card fields are optional here, but a card_type that is present must still be
                    // an exact enum constant name.
                    paymentMethodDto.setCardType(Optional.ofNullable(creditCard.get(CARD_TYPE)).map(JsonElement::getAsString).map(CreditCardTypeEnum::valueOf).orElse(null));
                    paymentMethodDto.setYearExpiration(Optional.ofNullable( creditCard.get(YEAR_EXPIRATION)). map(JsonElement::getAsString).map(Integer::parseInt).orElse(null));
                    paymentMethodDto.setMonthExpiration( Optional.ofNullable( creditCard.get(MONTH_EXPIRATION)). map(JsonElement::getAsString).map(Integer::parseInt).orElse(null));
                    break;
                }
                case "WIRETRANSFER" : {
                    paymentMethodDto.setPaymentMethodType(PaymentMethodEnum.WIRETRANSFER);
                    break;
                }
                case "CHECK" : {
                    paymentMethodDto.setPaymentMethodType(PaymentMethodEnum.CHECK);
                    break;
                }
                case "CASH"  :
                default: {
                    paymentMethodDto.setPaymentMethodType(PaymentMethodEnum.CASH);
                    break;
                }
            }
            if (jsonPayment.get(ALIAS)!= null) {
                paymentMethodDto.setAlias(jsonPayment.get(ALIAS).getAsString());
            }
            if (jsonPayment.get(NewOrderCustomerService.OWNERNAME)!= null &&
                    !jsonPayment.get(NewOrderCustomerService.OWNERNAME).getAsString().isEmpty()) {
                paymentMethodDto.setOwner(jsonPayment.get(NewOrderCustomerService.OWNERNAME).getAsString());
            }
            paymentMethodDto.setDisabled(false);
            paymentMethodDto.setPreferred(true);
            log.info("createPaymentMethod : {}", paymentMethodDto);
            paymentMethodDtoList.add(paymentMethodDto);
            return paymentMethodDtoList;
        }
        private boolean isElementNotNull(JsonElement element) {
            return element != null && !element.isJsonNull() && !StringUtils.isBlank(element.getAsString());
        }

        /**
         * Only a category exactly equal to B2B (case-sensitive) is checked; registrationno and
         * iso_icd must then both be present, not JSON null and not blank. For example, category
         * b2b or B2C passes without them.
         */
        private void validateB2BRegistrationRequirements(JsonObject jsonCustomer, JsonElement elementRegNO, JsonElement elementIsoIcd) throws BusinessException {
            JsonElement categoryElement = jsonCustomer.get("category");
            if (categoryElement == null || !"B2B".equals(categoryElement.getAsString())) {
                return;
            }
            boolean isRegNoMissing = elementRegNO == null || elementRegNO.isJsonNull() || StringUtils.isBlank(elementRegNO.getAsString());
            boolean isIsoIcdMissing = elementIsoIcd == null || elementIsoIcd.isJsonNull() || StringUtils.isBlank(elementIsoIcd.getAsString());
            if (isRegNoMissing || isIsoIcdMissing) {
                throw new BusinessException(ERR_B2B_REGISTRATION_FIELDS_REQUIRED);
            }
        }

        /**
         * Creates one registration number for the account. Each value falls back separately to the
         * customer-level one when absent or blank, and the ISO ICD code then falls back to
         * params.customer.default_iso_icd_code. Without any registration number it logs and
         * returns null. For example, a section with only registrationno uses the customer's
         * iso_icd if one was given.
         */
        private RegistrationNumber createRegistrationNumber(JsonElement elementRegNO, JsonElement elementIsoIcd, AccountEntity accountEntity) {

            if (elementRegNO == null || StringUtils.isBlank(elementRegNO.getAsString())) {
                elementRegNO = globalElementRegNO;
            }
            if (elementIsoIcd == null || StringUtils.isBlank(elementIsoIcd.getAsString())) {
                elementIsoIcd = globalElementIsoIcd;
            }
            log.info("createRegistrationNumber elementRegNO: {} elementIsoIcd: {} for entity: {}",
                    elementRegNO, elementIsoIcd,
                    accountEntity != null ? accountEntity.getClass().getSimpleName() + ":" + accountEntity.getCode() : "null");
            String registrationNo = Optional.ofNullable(elementRegNO)
                    .map(JsonElement::getAsString)
                    .filter(StringUtils::isNotBlank)
                    .orElse(null);
            if (registrationNo == null) {
                log.info("No registration number provided - skipping creation for entity: {}",
                        accountEntity != null ? accountEntity.getClass().getSimpleName() + ":" + accountEntity.getCode() : "null");
                return null;
            }
            String defaultIsoIcdCode = param.getProperty("params.customer.default_iso_icd_code", "0002");
            String isoIcdCode = Optional.ofNullable(elementIsoIcd)
                    .map(JsonElement::getAsString)
                    .filter(StringUtils::isNotBlank)
                    .orElse(defaultIsoIcdCode);
            // The ISO ICD lookup result is passed, as returned, to the new RegistrationNumber.
            IsoIcd isoIcd = isoIcdService.findByCode(isoIcdCode);
            RegistrationNumber registrationNumber = new RegistrationNumber(registrationNo, isoIcd, accountEntity);
            registrationNumberService.create(registrationNumber);
            log.info("RegistrationNumber created with : {} isoIcd: {} for entity: {}",
                    registrationNumber.getRegistrationNo(), isoIcdCode,
                    accountEntity != null ? accountEntity.getClass().getSimpleName() + ":" + accountEntity.getCode() : "null");
            return registrationNumber;
        }

        /**
         * Billing account counterpart of setExonerationValues: writes the same exoneration type
         * and certificate data into ve_ba_ custom fields, with dates parsed as yyyy-MM-dd.
         */
        private void createBaExonerationFields(JsonElement exonerationElement, BillingAccount billingAccount) {
            if (exonerationElement != null && !exonerationElement.isJsonNull()) {
                JsonObject exoneration = exonerationElement.getAsJsonObject();
                JsonElement typeElement = exoneration.get("type");
                if (typeElement != null && !typeElement.isJsonNull()) {
                    billingAccount.setCfValue("ve_ba_exoneration_type", typeElement.getAsString());
                }
                JsonElement certificateElement = exoneration.get("certificate");
                if (certificateElement != null && !certificateElement.isJsonNull()) {
                    JsonObject certificate = certificateElement.getAsJsonObject();
                    JsonElement idElement = certificate.get("id");
                    if (idElement != null && !idElement.isJsonNull()) {
                        billingAccount.setCfValue("ve_ba_exoneration_certificate_id", idElement.getAsString());
                    }
                    JsonElement startDateElement = certificate.get("startDate");
                    if (startDateElement != null && !startDateElement.isJsonNull()) {
                        billingAccount.setCfValue("ve_ba_exoneration_certificate_start", NewOrderCustomerService.stringToDate(startDateElement.getAsString(), "yyyy-MM-dd"));
                    }
                    JsonElement endDateElement = certificate.get("endDate");
                    if (endDateElement != null && !endDateElement.isJsonNull()) {
                        billingAccount.setCfValue("ve_ba_exoneration_certificate_end", NewOrderCustomerService.stringToDate(endDateElement.getAsString(), "yyyy-MM-dd"));
                    }
                }
            }

        }

        /**
         * With a null block the address is left as it is. Otherwise every field is replaced from
         * the block, and blank or missing keys become null. So a block holding only address1
         * clears the city, zip code and country set earlier.
         */
        private void applyAddressBlock(Map<String, String> block, Address address) {
            if (block == null) {
                return;
            }
            address.setAddress1(blankToNull(block.get("address1")));
            address.setAddress2(blankToNull(block.get("address2")));
            address.setAddress3(blankToNull(block.get("address3")));
            address.setAddress4(blankToNull(block.get("address4")));
            address.setAddress5(blankToNull(block.get("address5")));
            address.setCity(blankToNull(block.get("addressCity")));
            address.setZipCode(blankToNull(block.get("addressZipCode")));
            // The country code is resolved to a Country; an unknown code leaves the country null
            // and logs a warning.
            address.setCountry(resolveCountry(blankToNull(block.get("addressCountry"))));
        }

        /**
         * Same mapping into the DTO, storing the resolved country's code, so an unknown code also
         * ends up as null in the DTO.
         */
        private void applyAddressBlockToDto(Map<String, String> block, AddressDto addressDto) {
            if (block == null) {
                return;
            }
            addressDto.setAddress1(blankToNull(block.get("address1")));
            addressDto.setAddress2(blankToNull(block.get("address2")));
            addressDto.setAddress3(blankToNull(block.get("address3")));
            addressDto.setAddress4(blankToNull(block.get("address4")));
            addressDto.setAddress5(blankToNull(block.get("address5")));
            addressDto.setCity(blankToNull(block.get("addressCity")));
            addressDto.setZipCode(blankToNull(block.get("addressZipCode")));
            Country country = resolveCountry(blankToNull(block.get("addressCountry")));
            addressDto.setCountry(country != null ? country.getCode() : null);
        }

        private Country resolveCountry(String countryCode) {
            if (countryCode == null) {
                return null;
            }
            Country country = countryService.findByCode(countryCode);
            if (country == null) {
                log.warn("Code pays inconnu, address_country_id restera null : {}", countryCode);
            }
            return country;
        }

        private String blankToNull(String value) {
            return StringUtils.isBlank(value) ? null : value;
        }

        /**
         * Only keys that are present change the DTO. The title code is lowercased and used both as
         * the name title and as the legal entity type; for example, MRS becomes mrs.
         */
        private void applyHierarchyNameOverridesToDto(Map<String, String> overrides, NameDto nameDto, TitleDto legalEntityTypeDto) {
            if (overrides.isEmpty()) {
                return;
            }
            if (overrides.containsKey("firstname")) {
                nameDto.setFirstName(overrides.get("firstname"));
            }
            if (overrides.containsKey("lastname")) {
                nameDto.setLastName(overrides.get("lastname"));
            }
            if (overrides.containsKey("title_id")) {
                String titleCode = overrides.get("title_id").toLowerCase();
                nameDto.setTitle(titleCode);
                if (legalEntityTypeDto != null) legalEntityTypeDto.setCode(titleCode);
            }
        }

        /**
         * Keys that are present overwrite the name parts, the title and legal entity type, the
         * external reference and the description. The title is looked up lowercased, without the
         * cache. A key present with an empty value still overwrites.
         */
        private void applyHierarchyOverridesToUserAccount(Map<String, String> overrides, UserAccount userAccount) {
            Name name = userAccount.getName();
            if (name == null) {
                name = new Name();
            }
            if (overrides.containsKey("firstname")) {
                name.setFirstName(overrides.get("firstname"));
            }
            if (overrides.containsKey("lastname")) {
                name.setLastName(overrides.get("lastname"));
            }
            if (overrides.containsKey("title_id")) {
                Title title = titleService.findByCode(overrides.get("title_id").toLowerCase());
                name.setTitle(title);
                userAccount.setLegalEntityType(title);
            }
            userAccount.setName(name);
            if (overrides.containsKey("external_ref_1")) {
                userAccount.setExternalRef1(overrides.get("external_ref_1"));
            }
            if (overrides.containsKey("description")) {
                userAccount.setDescription(overrides.get("description"));
            }
        }

        /**
         * Uses the email override when it is non-blank, otherwise the customer's email; returns
         * null when both are blank.
         */
        private String resolveCustomerAccountEmail(Customer customer, Map<String, String> caOverrides) {
            String email = caOverrides.get("email");
            if (StringUtils.isBlank(email) && customer != null && customer.getContactInformation() != null) {
                email = customer.getContactInformation().getEmail();
            }
            return StringUtils.isBlank(email) ? null : email;
        }

        /**
         * Reuses the account's contact object or creates one. Only a non-null email and a
         * non-blank mobile or phone from the customer overwrite its fields, so existing values
         * survive blank input.
         */
        private void applyCustomerAccountEmail(Customer customer, Map<String, String> caOverrides, CustomerAccount customerAccount) {
            String email = resolveCustomerAccountEmail(customer, caOverrides);
            ContactInformation ci = customerAccount.getContactInformation();
            if (ci == null) {
                ci = new ContactInformation();
            }
            if (email != null) {
                ci.setEmail(email);
            }
            if (customer != null && customer.getContactInformation() != null) {
                String mobile = customer.getContactInformation().getMobile();
                String phone = customer.getContactInformation().getPhone();
                if (!StringUtils.isBlank(mobile)) {
                    ci.setMobile(mobile);
                }
                if (!StringUtils.isBlank(phone)) {
                    ci.setPhone(phone);
                }
            }
            customerAccount.setContactInformation(ci);
        }

        /**
         * Same rules as the user account overrides, plus vat_no; the email is handled separately
         * by applyCustomerAccountEmail.
         */
        private void applyHierarchyOverridesToCustomerAccount(Map<String, String> overrides, CustomerAccount customerAccount) {
            Name name = customerAccount.getName();
            if (name == null) {
                name = new Name();
            }
            if (overrides.containsKey("firstname")) {
                name.setFirstName(overrides.get("firstname"));
            }
            if (overrides.containsKey("lastname")) {
                name.setLastName(overrides.get("lastname"));
            }
            if (overrides.containsKey("title_id")) {
                Title title = titleService.findByCode(overrides.get("title_id").toLowerCase());
                name.setTitle(title);
                customerAccount.setLegalEntityType(title);
            }
            customerAccount.setName(name);
            if (overrides.containsKey("vat_no")) {
                customerAccount.setVatNo(overrides.get("vat_no"));
            }
            if (overrides.containsKey("external_ref_1")) {
                customerAccount.setExternalRef1(overrides.get("external_ref_1"));
            }
            if (overrides.containsKey("description")) {
                customerAccount.setDescription(overrides.get("description"));
            }
        }

        /**
         * Same override rules for the billing account, which also takes vat_no and puts the email
         * into its contact object, creating that object if needed.
         */
        private void applyHierarchyOverridesToBillingAccount(Map<String, String> overrides, BillingAccount billingAccount) {
            Name name = billingAccount.getName();
            if (name == null) {
                name = new Name();
            }
            if (overrides.containsKey("firstname")) {
                name.setFirstName(overrides.get("firstname"));
            }
            if (overrides.containsKey("lastname")) {
                name.setLastName(overrides.get("lastname"));
            }
            if (overrides.containsKey("title_id")) {
                Title title = titleService.findByCode(overrides.get("title_id").toLowerCase());
                name.setTitle(title);
                billingAccount.setLegalEntityType(title);
            }
            billingAccount.setName(name);
            if (overrides.containsKey("email")) {
                ContactInformation ci = billingAccount.getContactInformation();
                if (ci == null) {
                    ci = new ContactInformation();
                }
                ci.setEmail(overrides.get("email"));
                billingAccount.setContactInformation(ci);
            }
            if (overrides.containsKey("vat_no")) {
                billingAccount.setVatNo(overrides.get("vat_no"));
            }
            if (overrides.containsKey("external_ref_1")) {
                billingAccount.setExternalRef1(overrides.get("external_ref_1"));
            }
            if (overrides.containsKey("description")) {
                billingAccount.setDescription(overrides.get("description"));
            }
        }
    }
}
