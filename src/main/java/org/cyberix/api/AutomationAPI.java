/*
 * Synchronises one incoming account payload with billing by creating or updating the account
 * hierarchy, then creating new subscriptions or reconciling existing ones, then recording
 * contracts, then setting descriptions. The public entry point runs these steps in that fixed
 * order. Later steps depend on earlier ones: subscriptions hang off the user account built from
 * the same payload fields, and custom fields are written onto entities the earlier steps created.
 * For an existing subscription, only the HWCODE attribute, the quantity and the refuse status may
 * change. A different offer, billing cycle, product, COMMAND_POST or set subscription custom field
 * raises an exception, and nothing here catches it, so the remaining steps do not run.
 */
package org.cyberix.api;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.apache.commons.lang3.ObjectUtils;
import org.cyberix.api.account.AccountHierarchyApi;
import org.cyberix.api.billing.SubscriptionApi;
import org.cyberix.api.dto.account.AccountHierarchyDto;
import org.cyberix.api.dto.billing.SubscriptionAndProductsToInstantiateDto;
import org.cyberix.api.dto.billing.SubscriptionDto;
import org.cyberix.api.dto.cpq.OrderAttributeDto;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.api.exception.ActionForbiddenException;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.dto.automation.SubscriptionDTO;
import org.cyberix.dto.contractIng.ContractIngDTO;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.mapper.AutomationMapper;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.InstanceStatusEnum;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.service.admin.impl.SellerService;
import org.cyberix.service.automation.AutomationService;
import org.cyberix.service.billing.impl.AttributeInstanceService;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.ServiceInstanceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.contract.ContractIngService;
import org.cyberix.service.cpq.AttributeService;
import org.cyberix.service.recognizerevenue.RecognizeRevenueService;

/**
 * A stateless EJB whose fields are all injected collaborators, so no request state is kept between
 * calls and everything flows through the payload argument.
 */
@Stateless
public class AutomationAPI extends BaseApi {
    private static final Logger logger = Logger.getLogger(AutomationAPI.class.getName());

    @Inject
    private SubscriptionApi subscriptionApi;
    @Inject
    private AutomationService automationService;
    @Inject
    private AccountHierarchyApi accountHierarchyApi;
    @Inject
    private SubscriptionService subscriptionService;
    @Inject
    private SellerService sellerService;
    @Inject
    private BillingAccountService billingAccountService;
    @Inject
    private ServiceInstanceService serviceInstanceService;
    @Inject
    private AttributeInstanceService attributeInstanceService;
    @Inject
    private RecognizeRevenueService recognizeRevenueService;
    @Inject
    private ContractIngService contractIngService;
    @Inject
    private AttributeService attributeService;

    /**
     * NEVER means the container rejects the call if the caller already has an active transaction.
     */
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void createOrUpdateAccountHierarchyAndSubscription(AccountDTO postData) throws IngenicoBusinessException {

        // The hierarchy goes first so that the billing account and user account exist before any
        // subscription is created under them.
        createOrUpdateAccountHierarchy(postData);

        createOrUpdateSubscriptions(postData);

        createContractsIfNotExists(postData);

        automationService.setDescriptions(postData);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    private void createContractsIfNotExists(AccountDTO postData) {
        // One contract DTO is built for every service of every subscription. All services of a
        // subscription share its contract code but carry their own price and command post.
        postData.getSubscriptions().forEach(subscriptionDTO -> {
            subscriptionDTO.getServices().forEach(serviceDTO -> {
                ContractIngDTO contract = new ContractIngDTO();
                contract.setCode(subscriptionDTO.getContractCode());
                contract.setPrice(serviceDTO.getPrice());
                contract.setCommandPost(serviceDTO.getCommandPost());
                contractIngService.createIfNotExist(contract);
            });
        });
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    private void createOrUpdateAccountHierarchy(AccountDTO postData) throws IngenicoBusinessException {
        // The seller's trading country overwrites whatever country code the mapper produced, so
        // the seller must exist before anything is written.
        AccountHierarchyDto accountHierarchyDto = AutomationMapper.accountDtoToHierarchyDto(postData);
        String sellerCountryCode = getSellerCountryCode(accountHierarchyDto.getSellerCode());
        accountHierarchyDto.setCountryCode(sellerCountryCode);

        accountHierarchyApi.createOrUpdate(accountHierarchyDto);

        // The customer code doubles as the billing account code. Custom fields are set only after
        // createOrUpdate, so the account can be found.
        String billingAccountCode = accountHierarchyDto.getCustomerCode();
        setBillingAccountCustomFields(billingAccountCode, postData);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    private void createOrUpdateSubscriptions(AccountDTO postData) throws IngenicoBusinessException {
        // All four fields must be non-null, because String.concat throws on a null argument.
        // Example: salesOrg FR01, payer 100, billTo 200 and soldTo 300 give FR01_100_200_300.
        String userAccountCode = postData.getSalesOrg().concat("_")
                .concat(postData.getPayer()).concat("_")
                .concat(postData.getBillTo()).concat("_")
                .concat(postData.getSoldTo());

        List<SubscriptionDTO> subscriptionDTOS = postData.getSubscriptions();
        // Each mapped element is later cast to SubscriptionAndProductsToInstantiateDto, so the
        // mapper must return that subtype or a ClassCastException follows.
        List<SubscriptionDto> subscriptionDtoCoreList = AutomationMapper.toSubscriptionsDtoCore(postData.getSubscriptions(), userAccountCode);

        for (SubscriptionDto subscriptionDtoCore : subscriptionDtoCoreList) {
            // The subscription is loaded with its service instances, offer and billing cycle
            // because both branches below read them.
            Subscription subscription = subscriptionService.findByCode(subscriptionDtoCore.getCode(), Arrays.asList("serviceInstances", "offer", "billingCycle"));
            
            if (subscription == null) {
                // A subscription code not yet known is created with its products and activated at
                // the current time.
                subscription = subscriptionApi.subscribeAndInstantiateProducts((SubscriptionAndProductsToInstantiateDto) subscriptionDtoCore);
                subscriptionApi.activateSubscription(subscription.getCode(), new Date());
    
            } else {
                // An existing subscription must keep its offer and billing cycle, otherwise the
                // whole call stops here.
                checkImpossibleUpdates(subscription, subscriptionDtoCore);
                
                // Every incoming product must match at least one active service instance, judged
                // by product code and equal COMMAND_POST. Each matching instance gets
                // updateIfNeeded, so two matches are both updated.
                for (var productInstanceDto : ((SubscriptionAndProductsToInstantiateDto) subscriptionDtoCore).getProductToInstantiateDto()) {
                    boolean found = false;
                    
                    for (var serviceInstance: subscription.getServiceInstances()) {
                        // The instance is reloaded with its attribute instances, which checkIfSame
                        // and updateIfNeeded both read.
                        serviceInstance = serviceInstanceService.findById(serviceInstance.getId(), List.of("attributeInstances"));
                        
                        if (checkIfSame(serviceInstance, productInstanceDto) && InstanceStatusEnum.ACTIVE.equals(serviceInstance.getStatus())) {
                            found = true;
                            updateIfNeeded(serviceInstance, productInstanceDto);
                        }
                    }
        
                    if (!found) {
                        throw new ActionForbiddenException("Field product can't be updated");
                    }
                }
            }
        }
        // Custom fields are handled after the loop for every payload subscription, both new and
        // existing, which is why the DTO list is kept alongside the mapped one.
        setSubscriptionCustomFields(subscriptionDTOS);
    }

    private void checkImpossibleUpdates(Subscription subscription, SubscriptionDto subscriptionDtoCore) throws IngenicoBusinessException {
        // The payload codes are the argument of equals, so a null offer template or billing cycle
        // counts as a difference and throws.
        if (!subscription.getOffer().getCode().equals(subscriptionDtoCore.getOfferTemplate())) {
            throw new IngenicoBusinessException("Offer " + subscriptionDtoCore.getOfferTemplate() + " is different from subscription " + subscription.getOffer().getCode());
        }

        if (!subscription.getBillingCycle().getCode().equals(subscriptionDtoCore.getBillingCycle())) {
            throw new IngenicoBusinessException("BillingCycle " + subscriptionDtoCore.getBillingCycle() + " is different from subscription " + subscription.getBillingCycle().getCode());
        }
    }

    /**
     * Returns true only when the incoming product carries COMMAND_POST and the product codes
     * match. Throws if the stored COMMAND_POST of the same product differs.
     */
    private boolean checkIfSame(ServiceInstance serviceInstance, ProductToInstantiateDto productInstanceDto) {
        String attributeCode = "COMMAND_POST";
        
        // Only the first order attribute coded COMMAND_POST is considered.
        Optional<OrderAttributeDto> orderAttributeDto = productInstanceDto.getAttributeInstances().stream()
                .filter(code -> code.getOrderAttributeCode().equals(attributeCode))
                .findFirst();

        // A missing COMMAND_POST or a different product code simply means "not this instance" and
        // raises no error.
        if (orderAttributeDto.isEmpty() || !serviceInstance.getCode().equals(productInstanceDto.getProductCode())) {
            return false;
        }

        // Each stored attribute instance is reloaded with its attribute to read its code. A
        // same-code instance with no stored COMMAND_POST makes get() throw NoSuchElementException.
        AttributeInstance attributeInstance = serviceInstance.getAttributeInstances().stream()
                    .map(instance -> attributeInstanceService.findById(instance.getId(), List.of("attribute")))
                    .filter(instance -> instance.getAttribute().getCode().equals(attributeCode))
                    .findFirst().get();

        if (!orderAttributeDto.get().getStringValue().equals(attributeInstance.getStringValue())) {
            logger.log(Level.SEVERE, "Field commandPost can't be updated");
            throw new ActionForbiddenException("Field commandPost can't be updated");
        }

        return true;
    }

    private void updateIfNeeded(ServiceInstance serviceInstance, ProductToInstantiateDto productInstanceDto) {
        String attributeCode = "HWCODE";

        // The incoming product and the stored instance must both carry HWCODE, and the later
        // REFUSE_STATUS lookups have the same rule; otherwise get() throws.
        OrderAttributeDto orderAttributeDto = productInstanceDto.getAttributeInstances().stream()
                .filter(code -> code.getOrderAttributeCode().equals(attributeCode))
                .findFirst().get();

        AttributeInstance attributeInstance = serviceInstance.getAttributeInstances().stream()
                .filter(instance -> instance.getAttribute().getCode().equals(attributeCode))
                .findFirst().get();

        // The attribute is written only when the product codes match and the incoming HWCODE value
        // differs from the stored one.
        boolean update = serviceInstance.getCode().equals(productInstanceDto.getProductCode())
                && !orderAttributeDto.getStringValue().equals(attributeInstance.getStringValue());
        
        if (update) {
            // The instance is reloaded with its attribute. The attribute is then loaded twice with
            // different associations, and the offer template link is copied onto the
            // product-version copy, so the attribute saved back carries both.
            attributeInstance = attributeInstanceService.findById(attributeInstance.getId(), List.of("attribute"));
            attributeInstance.setStringValue(orderAttributeDto.getStringValue());
            Attribute productVersionAttribute = attributeService.findById(attributeInstance.getAttribute().getId(), List.of("productVersionAttributes"));
            Attribute offerTemplateAttribute = attributeService.findById(attributeInstance.getAttribute().getId(), List.of("offerTemplateAttribute"));
            productVersionAttribute.setOfferTemplateAttribute(offerTemplateAttribute.getOfferTemplateAttribute());
            attributeInstance.setAttribute(productVersionAttribute);
            attributeInstanceService.update(attributeInstance);
        }


        // Compares the stored Long with the quantity's long value. A missing custom field value
        // reads as the quantity the service instance was created with.
        Long longCFInitialQuantity = (Long) Optional.ofNullable(customFieldInstanceService.getCFValue(serviceInstance, "CF_SI_INITIAL_QUANTITY"))
                .orElse(serviceInstance.getQuantity().longValue());
        // Example: a stored quantity of 5 and an incoming quantity of 7 update revenue recognition
        // with the old 5, then store 7 and save the service instance. Equal quantities skip all
        // three steps.
        if (!(longCFInitialQuantity.equals(productInstanceDto.getQuantity().longValue()))) {
            this.recognizeRevenueService.updateRevenueRecognition(serviceInstance, productInstanceDto, longCFInitialQuantity);

            customFieldInstanceService.setCFValue(serviceInstance, "CF_SI_INITIAL_QUANTITY", productInstanceDto.getQuantity().longValue());
            serviceInstanceService.updateNoCheck(serviceInstance);
        }

        // A non-empty refuse status on an active service suspends it
        String refuseStatusCode = "REFUSE_STATUS";
        OrderAttributeDto refuseOrderAttributeDto = productInstanceDto.getAttributeInstances().stream()
                .filter(code -> code.getOrderAttributeCode().equals(refuseStatusCode))
                .findFirst().get();

        AttributeInstance refuseAttributeInstance = serviceInstance.getAttributeInstances().stream()
                .filter(instance -> instance.getAttribute().getCode().equals(refuseStatusCode))
                .findFirst().get();
        // The suspension check runs on every call, whether or not HWCODE or the quantity changed.
        // A null or empty incoming refuse status leaves the service untouched.
        if(InstanceStatusEnum.ACTIVE.equals(serviceInstance.getStatus()) && refuseOrderAttributeDto.getStringValue()!=null && !refuseOrderAttributeDto.getStringValue().isEmpty()){
            refuseAttributeInstance.setStringValue(refuseOrderAttributeDto.getStringValue());
            attributeInstanceService.update(refuseAttributeInstance);
            // The instance is reloaded with its charge instances, subscription and user account
            // before suspension, which is dated now.
            serviceInstance = serviceInstanceService.findById(serviceInstance.getId(), Arrays.asList("chargeInstances", "subscription", "subscription.userAccount"));
            serviceInstanceService.serviceSuspension(serviceInstance, new Date());
        }
    }

    /**
     * Resolves a seller code to its trading country's code. An unknown seller raises
     * EntityDoesNotExistsException rather than returning null.
     */
    public String getSellerCountryCode(String sellerCode) throws IngenicoBusinessException {
        var seller = sellerService.findByCode(sellerCode, List.of("tradingCountry"));
        if (seller == null) {
            throw new EntityDoesNotExistsException(Seller.class, sellerCode);
        }
        return seller.getTradingCountry().getCountryCode();
    }

    /**
     * Each subscription is found by its salesDoc, not by the mapped subscription code.
     */
    public void setSubscriptionCustomFields(List<SubscriptionDTO> subscriptionDTOList) throws IngenicoBusinessException {
        for (SubscriptionDTO subscriptionDTO: subscriptionDTOList) {
            String code = subscriptionDTO.getSalesDoc();
            logger.log(Level.INFO, "Find Subscription by code: " + code);
            Subscription subscription = subscriptionService.findByCode(code, Arrays.asList("userAccount", "userAccount.billingAccount", "userAccount.billingAccount.customerAccount", "userAccount.billingAccount.customerAccount.paymentMethods"));

            // With a single argument, allNotNull is just a non-null check on the subscription.
            if (ObjectUtils.allNotNull(subscription)) {
                // On the first pass the flag is null or false, so it is set and the four fields
                // are written once. On later calls those fields are only compared, never
                // rewritten.
                if (!Boolean.TRUE.equals(customFieldInstanceService.getCFValue(subscription, "CF_SUB_INITIALIZED"))) {
                    customFieldInstanceService.setCFValue(subscription, "CF_SUB_INITIALIZED", Boolean.TRUE);

                    customFieldInstanceService.setCFValue(subscription, "CF_SUB_EXTERNAL_REFERENCE", subscriptionDTO.getExternalReference());
                    customFieldInstanceService.setCFValue(subscription, "CF_SUB_TRACKER_NAME", subscriptionDTO.getTrackerName());
                    customFieldInstanceService.setCFValue(subscription, "CF_CONTRACT_DURATION", subscriptionDTO.getContractDuration());
                    customFieldInstanceService.setCFValue(subscription, "CF_SUB_CONTRACT_CODE", subscriptionDTO.getContractCode());

                    subscriptionService.updateNoCheck(subscription);
                } else {
                    // A field absent from the payload is not checked. A supplied one must equal
                    // the stored value, and the contract duration is never compared.
                    if (subscriptionDTO.getExternalReference() != null && !customFieldInstanceService.getCFValue(subscription, "CF_SUB_EXTERNAL_REFERENCE").equals(subscriptionDTO.getExternalReference())) {
                        logger.log(Level.SEVERE, "Field externalReference can't be updated");
                        throw new ActionForbiddenException("Field externalReference can't be updated");
                    }
                    if (subscriptionDTO.getTrackerName() != null && !customFieldInstanceService.getCFValue(subscription, "CF_SUB_TRACKER_NAME").equals(subscriptionDTO.getTrackerName())) {
                        logger.log(Level.SEVERE, "Field trackerName can't be updated");
                        throw new ActionForbiddenException("Field trackerName can't be updated");
                    }
                    if (subscriptionDTO.getContractCode() != null && !customFieldInstanceService.getCFValue(subscription, "CF_SUB_CONTRACT_CODE").equals(subscriptionDTO.getContractCode())) {
                        logger.log(Level.SEVERE, "Field contractCode can't be updated");
                        throw new ActionForbiddenException("Field contractCode can't be updated");
                    }
                }
            } else {
                // A payload subscription that cannot be found aborts the whole call, after earlier
                // subscriptions were already processed.
                logger.log(Level.SEVERE, "Subscription not found with code: " + code);
                throw new IngenicoBusinessException("Subscription not found with code: " + code);
            }
        }
    }

    /**
     * Copies the payer, bill-to and sold-to identifiers from the payload onto the billing account
     * as custom fields, then saves it.
     */
    public void setBillingAccountCustomFields(String code, AccountDTO accountDTO) throws IngenicoBusinessException {
        logger.log(Level.INFO, "Find billing account by code: " + code);
        BillingAccount billingAccount = billingAccountService.findByCode(code);

        if (ObjectUtils.allNotNull(billingAccount)) {
            customFieldInstanceService.setCFValue(billingAccount, "CF_BA_PAYER", accountDTO.getPayer());
            customFieldInstanceService.setCFValue(billingAccount, "CF_BA_BILL_TO", accountDTO.getBillTo());
            customFieldInstanceService.setCFValue(billingAccount, "CF_BA_SOLD_TO", accountDTO.getSoldTo());

            billingAccountService.update(billingAccount);
        } else {
            logger.log(Level.SEVERE, "Billing account not found with code: " + code);
            // An unknown billing account raises EntityDoesNotExistsException before any custom
            // field is written.
            throw new EntityDoesNotExistsException(BillingAccount.class, code);
        }
    }
}
