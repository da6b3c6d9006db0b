/*
 * Creates a new commercial order for one contract line of a new-order request and links it to a
 * point of delivery. execute reads the "contrat" object at the context's line index and checks
 * that the customer exists. It then creates the order through the API layer and creates one order
 * offer holding custom fields, an optional framework-agreement contract, and order products with
 * their attributes. Afterwards it finalizes the order, records an event map on the point of
 * delivery, and writes the order and offer identifiers back into the context. Failures at each
 * level are rethrown as BusinessException, so the outer message carries the inner messages.
 */
package org.cyberix.api.neworder.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.cpq.CommercialOrderApi;
import org.cyberix.api.dto.cpq.order.CommercialOrderDto;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.PointOfDelivery;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.model.cpq.ProductVersion;
import org.cyberix.model.cpq.commercial.CommercialOrder;
import org.cyberix.model.cpq.commercial.OfferLineTypeEnum;
import org.cyberix.model.cpq.commercial.OrderAttribute;
import org.cyberix.model.cpq.commercial.OrderOffer;
import org.cyberix.model.cpq.commercial.OrderProduct;
import org.cyberix.model.cpq.commercial.OrderType;
import org.cyberix.model.cpq.contract.Contract;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.PointOfDeliveryService;
import org.cyberix.service.billing.impl.BillingCycleService;
import org.cyberix.service.billing.impl.UserAccountService;
import org.cyberix.service.catalog.impl.OfferTemplateService;
import org.cyberix.service.catalog.impl.ProductTemplateService;
import org.cyberix.service.cpq.AttributeService;
import org.cyberix.service.cpq.OfferComponentService;
import org.cyberix.service.cpq.ProductVersionService;
import org.cyberix.service.cpq.order.CommercialOrderService;
import org.cyberix.service.cpq.order.OrderAttributeService;
import org.cyberix.service.cpq.order.OrderOfferService;
import org.cyberix.service.cpq.order.OrderProductService;
import org.cyberix.service.cpq.order.OrderTypeService;
import org.cyberix.service.crm.impl.CustomerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless session bean: the injected services are its only instance fields, so no request data
 * is kept between calls.
 */
@Stateless
public class NewOrderCommercialOrderService {
    private static final Logger logger = LoggerFactory.getLogger(NewOrderCommercialOrderService.class);

    /**
     * Key of the contract object inside each element of the request's "lines" array.
     */
    private static final String PARAM_JSON_CONTRAT = "contrat";

    /**
     * Custom field that is forced to false when the payload sets renounceWithdrawalPeriod to
     * false.
     */
    private static final String VE_ORDEROFFER_CUSTOMER_RETRACTS = "ve_orderoffer_customer_retracts";
    @Inject
    private UserAccountService userAccountService;
    @Inject
    private CommercialOrderService commercialOrderService;

    @Inject
    private CustomerService customerService;
    @Inject
    private CommercialOrderApi commercialOrderApi;
    @Inject
    private OrderOfferService orderOfferService;
    @Inject
    private OfferTemplateService offerTemplateService;
    @Inject
    private OrderTypeService orderTypeService;
    @Inject
    private PointOfDeliveryService pointOfDeliveryService;
    @Inject
    private OfferComponentService offerComponentService;
    @Inject
    private ProductTemplateService productTemplateService;
    @Inject
    private ProductVersionService productVersionService;
    @Inject
    private AttributeService attributeService;
    @Inject
    private OrderProductService orderProductService;
    @Inject
    private OrderAttributeService orderAttributeService;
    @Inject
    private BillingCycleService billingCycleService;
    @Inject
    private org.cyberix.service.cpq.ContractService contractService;
    @Inject
    private org.cyberix.service.securityDeposit.impl.FinanceSettingsService financeSettingsService;
    @Inject
    private org.cyberix.service.settings.impl.AdvancedSettingsService advancedSettingsService;

    /**
     * Preconditions: the context holds JSON params with a "lines" array that has an element at
     * lineIndex, and that element has a "contrat" object; it also holds a numeric POD id, the
     * energy type and the codes. The order is created before the offer because the offer takes its
     * order and user account from it, and the order is finalized only after the offer and products
     * exist.
     */
    public void execute(NewOrderContext context) {
        // The id appears only in the error log line; it is not added to the rethrown message.
        String errorId = UUID.randomUUID().toString();
        int lineIndex = context.getLineIndex();
        CommercialOrder commercialOrder = null;
        try {
            logger.debug("##################### Starting of {}", getClass().getSimpleName());
            // Read json params
            JsonObject jsonParams = context.getJsonParams();

            JsonArray jsonLines = jsonParams.getAsJsonArray("lines");
            // An out-of-range lineIndex or a missing "contrat" key throws here, and the catch
            // below turns it into a BusinessException.
            JsonObject jsonContrat = jsonLines.get(lineIndex).getAsJsonObject().get(PARAM_JSON_CONTRAT).getAsJsonObject();
            // Read from context
            String podId = context.getPodElectId().toString();
            String energyType = context.getPodEnergyType().toString();
            String podCode = context.getPodElectCode();
            String customerCode = context.getCustomerCode();
            String userAccountCode = context.getUserAccountCode();

            // The customer is only checked for existence; the order's billing account and seller
            // come from the user account instead.
            Customer customer = customerService.findByCode(customerCode);
            OrderOffer orderOffer = null;

            if (customer == null) {
                throw new BusinessException("Error Failed WS new order NO customer by code " + customerCode);
            }

            commercialOrder = createCommercialOrderHierarchy(jsonContrat, userAccountCode);

            // Create orderOffer
            orderOffer = createAndReturnOrderOffer(jsonContrat, commercialOrder, podId, energyType, podCode);

            // "change status -> finalize"
            commercialOrder.setStatus("FINALIZED");

            // orderType
            OrderType orderType = orderTypeService.findByCode("new");
            // If no order type has the code "new", a null is set.
            commercialOrder.setOrderType(orderType);

            // orderNumber
            commercialOrder.setOrderNumber(commercialOrder.getCode());

            // description
            String description = orderOffer.getOfferTemplate().getCode();
            // populateOrderProducts has already dereferenced the template found by the "offer"
            // code, so it is non-null by the time execution reaches this line.
            commercialOrder.setDescription(description);
            
            // Set contract on commercialOrder (copying from orderOffer)
            if (orderOffer.getContract() != null) {
                // A contract is present only when the payload named a framework agreement that
                // passed every check in createOrderOffer.
                commercialOrder.setContract(orderOffer.getContract());
            }
            
            // A single update persists the status, type, number, description and contract.
            commercialOrderService.update(commercialOrder);

            // The lookup result is used without a null check, so an unknown POD id makes the whole
            // call fail through the outer catch.
            PointOfDelivery pod = pointOfDeliveryService.findById(Long.valueOf(podId));
            orderOffer.setCfValue("ve_orderoffer_pod_entity", pod);
            orderOfferService.update(orderOffer);
            // Example event: {OrderCode: order code, OrderOfferCode: offer code, UserAccountCode:
            // account code, Status: FINALIZED}, plus DeliveryDate or TerminationDate when they are
            // set. Both dates use Date.toString formatting.
            Map<String, String> podEvents = new HashMap<>();
            podEvents.put("OrderCode", commercialOrder.getCode());
            podEvents.put("OrderOfferCode", orderOffer.getCode());
            podEvents.put("UserAccountCode", userAccountCode);
            if (orderOffer.getDeliveryDate() != null) {
                podEvents.put("DeliveryDate", orderOffer.getDeliveryDate().toString());
            }

            if (orderOffer.getTerminationDate() != null) {
                podEvents.put("TerminationDate", orderOffer.getTerminationDate().toString());
            }
            // The value is always "FINALIZED" at this point, because it was set above and nothing
            // changes it in between.
            podEvents.put("Status", commercialOrder.getStatus());

            pod.setCfValue("ve_pod_event", podEvents);
            pointOfDeliveryService.update(pod);
            // stock context value
            context.setOrderCode(commercialOrder.getCode());
            context.setOrderId(commercialOrder.getId());
            context.setOrderItemCode(orderOffer.getCode());
            context.setOrderItemId(orderOffer.getId());
            // When no contract was linked, the framework agreement already in the context is left
            // unchanged.
            if (orderOffer.getContract() != null) {
                context.setFrameworkAgreement(orderOffer.getContract().getCode());
            }
            logger.debug("##################### Ending of {}", getClass().getSimpleName());
        } catch (Exception e) {
            // Only the error id is logged here; the exception details travel in the message of the
            // rethrown BusinessException.
            logger.error("Error on NewOrderCommercialOrderService (error id = {}): ", errorId);
            // When e has no cause the message ends in " - Cause null". The original exception is
            // kept as the cause.
            throw new BusinessException(e.getMessage()
                    + " - Cause " + e.getCause(), e);
        }
    }

    /**
     * Rewraps any failure into a new BusinessException that holds only the message. Each nesting
     * level therefore prepends its own text, for example "can not create a new orderOffer  can not
     * populate order products ...".
     */
    private OrderOffer createAndReturnOrderOffer(JsonObject jsonContrat, CommercialOrder commercialOrder, String podId, String energyType, String podCode) {
        try {
            // create an orderOffer
            return createOrderOffer(jsonContrat, commercialOrder, podId, energyType, podCode);
        } catch (Exception e) {
            logger.error("createAndReturnOrderOffer : {}", e.getMessage());
            logger.error(e.getMessage(), e);
            throw new BusinessException(e.getMessage());
        }
    }

    /**
     * Sets custom fields and the billing cycle in memory before the offer's first create, so they
     * are saved with that insert. A key that is absent or JSON null is skipped, and for
     * string-valued fields a blank value is skipped as well.
     */
    private void addCustomFieldsToOrderOffer(JsonObject jsonContrat, OrderOffer orderOffer, String podId, String energyType, String podCode) {
         orderOffer.setCfValue("ve_orderoffer_pod_type", energyType);
         orderOffer.setCfValue("ve_orderoffer_POD", podCode);
        // budgetbilling
        JsonElement element = jsonContrat.get("budgetbilling");
        // Gson's getAsBoolean reads a string primitive with Boolean.parseBoolean, so "true" gives
        // true and any other text gives false.
        if(isNotNull(element)) {
            orderOffer.setCfValue("ve_orderoffer_budgetbilling", element.getAsBoolean());
        }

        // requestedStartDate
        element = jsonContrat.get("reqStartDate");
        if(element != null && !element.isJsonNull() && !StringUtils.isBlank(element.getAsString())) {
            orderOffer.setCfValue("ve_orderoffer_customer_requested_activation_date",
                    NewOrderDateHelper.stringToDate(element.getAsString(), "yyyy-MM-dd"));
        }
        // requestedPuissanceSouscrite
        element = jsonContrat.get("requestedPuissanceSouscrite");
        // Applies only to ELEC. Each key of the object becomes a map entry with a long value, e.g.
        // {"a": 6, "b": 9} gives a→6, b→9. A non-object value or a non-numeric entry throws, and
        // the failure propagates.
        if("ELEC".equals(energyType) && isNotNull(element)) {
            Map<String, Long> requestedPuissanceSouscrite = new HashMap<>();
            Set<String> keys = element.getAsJsonObject().keySet();
            for (String key : keys) {
                requestedPuissanceSouscrite.put(key, element.getAsJsonObject().get(key).getAsLong());
            }
            orderOffer.setCfValue("ve_orderoffer_requested_puissance_souscrite", requestedPuissanceSouscrite);
        }

        // requestedFta
        element = jsonContrat.get("requestedFta");
        // Like the requested power above, the FTA is stored only for ELEC. The tariff option,
        // profile and request code below are stored for any energy type.
        if("ELEC".equals(energyType) && element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            orderOffer.setCfValue("ve_orderoffer_requested_fta", element.getAsString());
        }

        // optionTarifaire
        element = jsonContrat.get("requestedOptionTarifaire");
        if(element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            orderOffer.setCfValue("ve_orderoffer_option_tarifaire", element.getAsString());
        }

        // profil
        element = jsonContrat.get("profil");
        if(element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            orderOffer.setCfValue("ve_orderoffer_profil", element.getAsString());
        }

        // requestCode
        element = jsonContrat.get("requestCode");
        if(element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            orderOffer.setCfValue("ve_orderoffer_request_code", element.getAsString());
        }

        // renounceWithdrawal
        element = jsonContrat.get("renounceWithdrawalPeriod");
        // true stores only the renounce flag. false also sets the retracts field to false. When
        // the key is absent, neither field is touched.
        if(isNotNull(element)) {
            orderOffer.setCfValue("ve_orderoffer_renounce_withdrawal", element.getAsBoolean());
            if (element.getAsBoolean() == false) {
                orderOffer.setCfValue(VE_ORDEROFFER_CUSTOMER_RETRACTS, false);
            }
        }
        // podId
        orderOffer.setCfValue("ve_orderoffer_pod_id", Long.valueOf(podId));
        // exoTicgn
        setExoCfs(orderOffer, jsonContrat, "exo_ticgn", "ve_orderoffer_exo_ticgn");

        // exoTicfe
        setExoCfs(orderOffer, jsonContrat, "exo_ticfe", "ve_orderoffer_exo_ticfe");

        // end_agreement_date
        element = jsonContrat.get("endAgreementDate");
        // This date is parsed with DateUtils, while the other dates in this class go through
        // NewOrderDateHelper.
        if(element != null && !element.isJsonNull() && !element.getAsString().isBlank() ) {
            orderOffer.setCfValue("ve_orderoffer_end_agreement_date", DateUtils.parseDateWithPattern(element.getAsString(), "yyyy-MM-dd"));
        }

        // billing cycle from orderBillingCycle parameter
        element = jsonContrat.get("orderBillingCycle");
        // Billing-cycle problems never fail the order: a non-numeric id such as "abc" logs a
        // warning, and an unknown id such as "12" logs "not found". In both cases the offer keeps
        // no billing cycle.
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            try {
                // orderBillingCycle holds the id of the BillingCycle
                Long billingCycleId = Long.parseLong(element.getAsString());
                logger.info("Processing orderBillingCycle parameter with id: {}", billingCycleId);
                BillingCycle billingCycle = billingCycleService.findById(billingCycleId);
                if (billingCycle != null) {
                    orderOffer.setBillingCycle(billingCycle);
                    logger.info("Successfully set billing cycle {} (id: {}) on orderOffer {}",
                        billingCycle.getCode(), billingCycleId, orderOffer.getCode());
                } else {
                    logger.warn("Billing cycle with id {} not found", billingCycleId);
                }
            } catch (NumberFormatException e) {
                logger.warn("Invalid billing cycle ID format: {}", element.getAsString());
            } catch (Exception e) {
                logger.error("Error setting billing cycle: {}", e.getMessage(), e);
            }
        } else {
            logger.debug("orderBillingCycle parameter not provided or empty");
        }
    }

    /**
     * Reads an optional array of exemption lines, each needing "certificat", "rate", "startDate"
     * and "endDate". A missing key throws NullPointerException, and a non-array value throws
     * ClassCastException from getAsJsonArray. An absent array sets nothing.
     */
    private void setExoCfs(OrderOffer orderOffer, JsonObject jsonContrat, String elementName, String cfName) {
        JsonArray jsonExo = jsonContrat.getAsJsonArray(elementName);
        if (jsonExo  != null) {
            for (JsonElement jsonExoTicxxLineElement : jsonExo) {
                // One single-entry map per line, e.g. {"certificat":"C1","rate":0.5} gives
                // {C1=0.5}. It is stored with that line's date period in "yyyy-MM-dd".
                Map<String, Double> rateByCertificate = new HashMap<>();
                rateByCertificate.put(jsonExoTicxxLineElement.getAsJsonObject().get("certificat").getAsString(),
                        jsonExoTicxxLineElement.getAsJsonObject().get("rate").getAsDouble() );
                orderOffer.setCfValue(cfName,
                        new DatePeriod(
                        jsonExoTicxxLineElement.getAsJsonObject().get("startDate").getAsString(),
                        jsonExoTicxxLineElement.getAsJsonObject().get("endDate").getAsString(),
                        "yyyy-MM-dd"), null, rateByCertificate);
            }
        }
    }

    /**
     * Order of steps: in-memory fields, custom fields, create, then the optional contract link,
     * then the products, and finally a reload by id. The contract and the products need the offer
     * to exist first.
     */
    private OrderOffer createOrderOffer(JsonObject jsonContrat, CommercialOrder commercialOrder, String podId, String energyType, String podCode) {
        OrderOffer orderOffer = new OrderOffer();
        orderOffer.setOrder(commercialOrder);

        // A payload without "product" yields an empty array, so the order then receives only the
        // mandatory products.
        JsonArray jsonProduct = jsonContrat.has("product") ? jsonContrat.getAsJsonArray(
                "product") : new JsonArray();

        // deliveryDate
        JsonElement element = jsonContrat.get("reqStartDate");
        // The same reqStartDate also feeds the requested-activation custom field and the order's
        // customerServiceBegin.
        if(element != null && !element.isJsonNull() && !StringUtils.isBlank(element.getAsString())) {
            orderOffer.setDeliveryDate(NewOrderDateHelper.stringToDate(element.getAsString(), "yyyy-MM-dd"));
        }

        // offerTemplate;
        element = jsonContrat.get("offer");
        // findByCode's result is not checked here; a null template fails later in
        // populateOrderProducts.
        if(element != null && !element.isJsonNull() && !StringUtils.isBlank(element.getAsString())) {
            OfferTemplate offerTemplate = offerTemplateService.findByCode(element.getAsString());
            orderOffer.setOfferTemplate(offerTemplate);
        }

        // userAccount
        orderOffer.setUserAccount(commercialOrder.getUserAccount());

        // Every offer built here is a CREATE line, and its product list starts empty.
        orderOffer.setOrderLineType(OfferLineTypeEnum.CREATE);

        orderOffer.setProducts(new ArrayList<>());

        addCustomFieldsToOrderOffer(jsonContrat, orderOffer, podId, energyType, podCode);
        try {
            // Log billing cycle before create
            if (orderOffer.getBillingCycle() != null) {
                logger.info("Billing cycle {} set on orderOffer before create",
                    orderOffer.getBillingCycle().getCode());
            }

            // The create gives the offer the id that the contract update and the final reload rely
            // on.
            orderOfferService.create(orderOffer);

            // Set Contract (FA) if provided
            JsonElement faElement = jsonContrat.get("frameworkAgreement");
            // Checks run in this order: feature gate, contract existence, attachment to the buyer
            // (unless allowAnyContract), and effectiveness. Any failure throws, and the catch
            // below rewraps it.
            if (faElement != null && !faElement.isJsonNull() && !faElement.getAsString().isBlank()) {
                // FA Feature Gate
                org.cyberix.model.securityDeposit.FinanceSettings fs = financeSettingsService.getFinanceSetting();
                // A missing finance settings record counts as the feature being disabled.
                if (fs == null || !fs.isHandleFrameworkAgreement()) {
                    throw new BusinessException("FRAMEWORK_AGREEMENT_FEATURE_DISABLED");
                }

                String contractCode = faElement.getAsString();
                Contract contract = contractService.findByCode(contractCode);
                if (contract == null) {
                    throw new BusinessException("contract_id " + contractCode + " does not exist");
                }

                // Check allowAnyContract setting
                java.util.Map<String, Object> contractSettings = advancedSettingsService.getAdvancedSettingsMapByGroup("contract", Object.class);
                // Only a Boolean TRUE value enables this; a string "true" leaves the attachment
                // check active.
                boolean allowAnyContract = contractSettings != null && Boolean.TRUE.equals(contractSettings.get("contract.allowAnyContract"));

                if (!allowAnyContract) {
                    // Check customer/userAccount attachment
                    org.cyberix.model.billing.BillingAccount billingAccount = commercialOrder.getUserAccount().getBillingAccount();
                    org.cyberix.model.payments.CustomerAccount customerAccount = billingAccount.getCustomerAccount();
                    org.cyberix.model.crm.Customer orderCustomer = customerAccount.getCustomer();

                    // Attachments are compared by code, and one matching level is enough. For
                    // example, a contract bound only to seller S1 is accepted for any customer
                    // whose seller is S1.
                    boolean isAttachedToBA = contract.getBillingAccount() != null && contract.getBillingAccount().getCode().equals(billingAccount.getCode());
                    boolean isAttachedToCA = contract.getCustomerAccount() != null && contract.getCustomerAccount().getCode().equals(customerAccount.getCode());
                    boolean isAttachedToCustomer = contract.getCustomer() != null && contract.getCustomer().getCode().equals(orderCustomer.getCode());
                    boolean isAttachedToSeller = contract.getSeller() != null && contract.getSeller().getCode().equals(orderCustomer.getSeller().getCode());

                    if (!(isAttachedToBA || isAttachedToCA || isAttachedToCustomer || isAttachedToSeller)) {
                        throw new BusinessException("contract_id " + contractCode + " is not present for this customer");
                    }
                }

                // Validate Effectiveness
                java.util.Date orderDate = commercialOrder.getOrderDate() != null ? commercialOrder.getOrderDate() : new java.util.Date();
                // The contract must both have status ACTIVE and be effective at that date.
                if (!"ACTIVE".equals(contract.getStatus()) || !contract.isEffective(orderDate)) {
                     throw new BusinessException("contract_id " + contractCode + " is not active at order date");
                }

                orderOffer.setContract(contract);
                // A second update is needed because the offer was already created without the
                // contract.
                orderOfferService.update(orderOffer);
                logger.info("Linked Contract {} to OrderOffer {}", contractCode, orderOffer.getCode());
            }

            populateOrderProducts(jsonContrat, commercialOrder, orderOffer, jsonProduct);

        } catch (Exception e) {
            logger.error("createOrderOffer : " + e.getMessage(), e);
            throw new BusinessException("can not create a new orderOffer " + e.getMessage());
        }
        // Returns the offer as reloaded from the service, not the local instance.
        return orderOfferService.findById(orderOffer.getId());
    }

    /**
     * Works in two passes. First, every mandatory product of the offer template that is not in the
     * payload is added with quantity 1, the reqStartDate and its current version. Second, every
     * payload product is added with its attributes. Any failure is rewrapped as BusinessException.
     */
    private void populateOrderProducts(JsonObject jsonContrat,
                                       CommercialOrder commercialOrder,
                                       OrderOffer orderOffer,
                                       JsonArray jsonProduct) {

        try {

            // Requires a non-null "offer" key and a template with that code; otherwise the call
            // fails and the failure is rewrapped.
            String offerTemplateCode = jsonContrat.get("offer").getAsString();
            OfferTemplate offerTemplate = offerTemplateService.findByCode(offerTemplateCode);
            List<Long> mandatoryProductTemplatesIDs = getMandatoryProductsIds(offerTemplate.getId());
            List<String> payloadProductsCodes = getPayloadProductsCodes(jsonProduct);

            for (Long id : mandatoryProductTemplatesIDs) {

                String productCode = getProductTemplateCode(id);

                // Matching is by product code. With mandatory A and B and a payload listing only
                // B, the first pass adds A and the second pass adds B.
                if (!payloadProductsCodes.contains(productCode)) {
                    OrderProduct orderProduct = new OrderProduct();

                    orderProduct.setOrder(commercialOrder);

                    // reqStartDate is required whenever a mandatory product has to be added;
                    // without it, get returns null and this call throws.
                    Date deliveryDate = NewOrderDateHelper.stringToDate(jsonContrat.get("reqStartDate").
                            getAsString(), "yyyy-MM-dd");

                    orderProduct.setDeliveryDate(deliveryDate);
                    orderProduct.setQuantity(BigDecimal.valueOf(1));
                    int versionID = getCurrentVersion(getProductTemplateByCode(productCode));

                    // Version ids pass through int here, so they must fit in an int to be looked
                    // up unchanged.
                    ProductVersion version = productVersionService.findById((long) versionID);

                    orderProduct.setProductVersion(version);
                    orderProduct.setOrderOffer(orderOffer);
                    orderProductService.create(orderProduct);
                    // Each added mandatory product is committed on its own; payload products are
                    // not committed here.
                    orderProductService.commit();

                }
            }

            for (JsonElement jsonElement : jsonProduct) {

                JsonObject jsonProductElement = jsonElement.getAsJsonObject();

                OrderProduct orderProduct = new OrderProduct();
                orderProduct.setOrder(commercialOrder);

                // quantity
                JsonElement element = jsonProductElement.get("quantity");
                // When quantity is absent, the product's quantity is left unset rather than
                // defaulting to 1.
                if(element != null && !element.isJsonNull() && !StringUtils.isBlank(element.getAsString())) {
                    orderProduct.setQuantity(BigDecimal.valueOf(element.getAsLong()));
                }

                // deliveryDate;
                element = jsonProductElement.get("deliveryDate");
                if(element != null && !element.isJsonNull() && !StringUtils.isBlank(element.getAsString())) {
                    orderProduct.setDeliveryDate(NewOrderDateHelper.stringToDate(element.getAsString(), "yyyy-MM-dd"));
                }

                // productVersion
                element = jsonProductElement.get("productVersion");
                // An explicit productVersion id is used as given; without one, the product's
                // "code" is required to find the current version.
                if(element != null && !element.isJsonNull() && !StringUtils.isBlank(element.getAsString())) {
                    int versionID = element.getAsInt();
                    ProductVersion version = productVersionService.findById((long) versionID);
                    orderProduct.setProductVersion(version);
                } else {
                    // set the current version
                    String code = jsonProductElement.get("code").getAsString();
                    int versionID = getCurrentVersion(getProductTemplateByCode(code));
                    ProductVersion version = productVersionService.findById((long) versionID);
                    orderProduct.setProductVersion(version);
                }

                // The "attribute" array must be present, because populateOrderAttributes iterates
                // it directly.
                JsonArray attributes = jsonProductElement.getAsJsonArray("attribute");

                // orderAttributes
                orderProduct.setOrderAttributes(new ArrayList<>());
                orderProduct.setOrderOffer(orderOffer);
                // The product is created before its attributes because each attribute refers to
                // it.
                orderProductService.create(orderProduct);
                populateOrderAttributes(commercialOrder, orderProduct, attributes);
            }

        } catch (Exception e) {
            logger.error("populateOrderProducts : " + e.getMessage(), e);
            throw new BusinessException(" can not populate order products " + e.getMessage());
        }
    }

    /**
     * Creates one OrderAttribute per JSON entry, linked to both the order and the product. The
     * attribute type decides whether the value is stored as a double or as a string.
     */
    private void populateOrderAttributes(CommercialOrder commercialOrder, OrderProduct orderProduct, JsonArray attributes) {
        for (JsonElement jsonElementAttribute : attributes) {
            JsonObject jsonAttributeElement = jsonElementAttribute.getAsJsonObject();

            OrderAttribute orderAttribute = new OrderAttribute();

            orderAttribute.setCommercialOrder(commercialOrder);

            Attribute attribute = getAttribute(jsonAttributeElement, orderAttribute);
            // String.valueOf gives the enum's name. An unresolved attribute gives a null type, and
            // its value is then stored as a string.
            String attributeType = attribute != null ? String.valueOf(attribute.getAttributeType()) : null;

            JsonElement element = jsonAttributeElement.get("value");
            if (isNotNull(element) && !StringUtils.isBlank(element.getAsString())) {
                // For example, type NUMERIC with value "12.5" stores 12.5 as a double. Any other
                // type keeps the raw text, and a non-numeric value under a numeric type throws.
                if("NUMERIC".equalsIgnoreCase(attributeType) || "INTEGER".equalsIgnoreCase(attributeType)) {
                    orderAttribute.setDoubleValue(element.getAsDouble());
                } else {
                    orderAttribute.setStringValue(element.getAsString());
                }
            }

            orderAttribute.setOrderProduct(orderProduct);

            try {
                orderAttributeService.create(orderAttribute);

            } catch (Exception e) {
                // The name is appended in its JSON form, so a string name appears with quotes.
                throw new BusinessException(" can not create attribute for element " + jsonAttributeElement.get("name")
                        + " because " + e.getMessage());
            }
        }
    }

    /**
     * Also sets the looked-up attribute on orderAttribute as a side effect. A blank or missing
     * name leaves it unset and returns null.
     */
    private Attribute getAttribute(JsonObject jsonAttributeElement, OrderAttribute orderAttribute) {
        Attribute attribute = null;
        JsonElement element = jsonAttributeElement.get("name");
        if(isNotNull(element) && !StringUtils.isBlank(element.getAsString())) {
            attribute = attributeService.findByCode(element.getAsString());
            orderAttribute.setAttribute(attribute);
        }
        return attribute;
    }

    /**
     * Builds a DTO from the payload dates and the codes derived from the user account, creates the
     * order through CommercialOrderApi, and reloads the entity by the returned id so that later
     * setters and updates act on it.
     */
    private CommercialOrder createCommercialOrderHierarchy(JsonObject jsonContrat, String userAccountCode)
            throws BusinessException {
        try {
            CommercialOrderDto commercialOrderDto = new CommercialOrderDto();
            // A null user account is not checked here; it fails at getCode below and is rewrapped.
            UserAccount userAccount = getUserAccount(userAccountCode);
            // completion date
            JsonElement element = jsonContrat.get("completionDate");
            if(element != null && !element.isJsonNull() && !StringUtils.isBlank(element.getAsString())) {
                commercialOrderDto.setOrderDate(NewOrderDateHelper.stringToDate(element.getAsString(), "yyyy-MM-dd"));
            }

            // requested start date
            element = jsonContrat.get("reqStartDate");
            if(element != null && !element.isJsonNull() && !StringUtils.isBlank(element.getAsString())) {
                commercialOrderDto.setCustomerServiceBegin(NewOrderDateHelper.stringToDate(element.getAsString(), "yyyy-MM-dd"));
            }

            commercialOrderDto.setUserAccountCode(userAccount.getCode());
            commercialOrderDto.setBillingAccountCode(userAccount.getBillingAccount().getCode());
            // The seller comes from the chain billing account → customer account → customer →
            // seller.
            commercialOrderDto.setSellerCode(userAccount.getBillingAccount().getCustomerAccount().getCustomer().getSeller().getCode());
            commercialOrderDto = commercialOrderApi.create(commercialOrderDto);
            return commercialOrderService.findById(commercialOrderDto.getId());
        } catch (Exception e) {
            // The inner message follows "commercial order" with no separator, and the original
            // exception is not kept as cause.
            throw new BusinessException("Error : failed to create commercial order" + e.getMessage()
                    + " - Cause " + e.getCause());
        }
    }

    /**
     * Returns the product ids of the components flagged mandatory = 1 for the given offer
     * template.
     */
    private List<Long> getMandatoryProductsIds(Long offerTemplateID) {
        // disgard quantity, quantity = 1!!
        String query = "select product_id from cpq_offer_component where offer_template_id = :offerTemplateID and mandatory = 1 ";

        return offerComponentService.getEntityManager().createNativeQuery(query, Long.class)
                .setParameter("offerTemplateID", offerTemplateID)
                .getResultList();
    }

    private String getProductTemplateCode(Long productTemplateID) {
        String query = "select code from cpq_product where id = :productTemplateID ";

        List<String> codes = productTemplateService.getEntityManager().createNativeQuery(query, String.class)
                .setParameter("productTemplateID", productTemplateID)
                .getResultList();

        // List.getFirst throws NoSuchElementException when no product has this id.
        return codes.getFirst();

    }

    private Long getProductTemplateByCode(String productTemplateCode) {
        String query = "select id from cpq_product where code = :productTemplateCode ";

        List<Long> ids = productTemplateService.getEntityManager().createNativeQuery(query, Long.class)
                .setParameter("productTemplateCode", productTemplateCode)
                .getResultList();

        // Throws IndexOutOfBoundsException when no product has the code. If several rows match,
        // whichever the database returns first is used.
        return ids.get(0);
    }

    private Integer getCurrentVersion(Long productTemplateId) {
        // The row with the highest current_version value comes first; rows that tie have no
        // defined order.
        String query = "select id from cpq_product_version where product_id = :productTemplateId order by current_version desc";

        List<Long> versionIds = productVersionService.getEntityManager().createNativeQuery(query, Long.class)
                .setParameter("productTemplateId", productTemplateId)
                .getResultList();

        // An empty result throws NoSuchElementException, and intValue narrows the long id.
        return versionIds.getFirst().intValue();
    }

    /**
     * Collects the payload product codes, skipping entries whose code is missing, null or blank.
     */
    private List<String> getPayloadProductsCodes(JsonArray jsonProduct) {
        List<String> payloadProductsCodes = new ArrayList<>();

        for (JsonElement jsonElement : jsonProduct) {
            JsonObject jsonProductElement = jsonElement.getAsJsonObject();

            JsonElement element = jsonProductElement.get("code");
            if(element != null && !element.isJsonNull() && !StringUtils.isBlank(element.getAsString())) {
                payloadProductsCodes.add(element.getAsString());
            }
        }

        return payloadProductsCodes;
    }

    /**
     * Accepts any JSON value other than JSON null, including blank strings; the callers add blank
     * checks where needed.
     */
    private static boolean isNotNull(JsonElement element) {
        return element != null && !element.isJsonNull();
    }

    /**
     * Wraps lookup exceptions in BusinessException. A null result is returned unchanged.
     */
    private UserAccount getUserAccount(String userAccountCode) {
        try {
            return userAccountService.findByCode(userAccountCode);
        } catch (Exception e) {
            throw new BusinessException("Error to retrieve userAccount by code " + userAccountCode);
        }
    }
}
