/*
 * Applies the custom field values carried in one line of a new-order JSON request to the entities
 * they target, such as products, charges, offers, commercial orders, subscriptions, customers,
 * accounts, points of delivery and home info. execute selects the line at the context's line
 * index, walks its contrat.customFields array and passes each entry to applyCustomFieldToEntity.
 * That method converts the raw value by its declared type through getCfValueByType and resolves
 * the target code, using codes held in the context for some levels. It then makes sure a template
 * exists for the entity type via createCfIfMissing, replaces the entity's value and saves it
 * through that entity's service. Any exception is rethrown as a BusinessException, which stops the
 * remaining fields of the line.
 */
package org.cyberix.api.neworder.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.CustomFieldTemplateApi;
import org.cyberix.api.dto.CustomFieldTemplateDto;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.HomeInfo;
import org.cyberix.model.PointOfDelivery;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.catalog.ChargeTemplate;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.cpq.Product;
import org.cyberix.model.cpq.commercial.CommercialOrder;
import org.cyberix.model.cpq.commercial.OrderOffer;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.crm.custom.CustomFieldStorageTypeEnum;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.crm.custom.CustomFieldValue;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.service.HomeInfoService;
import org.cyberix.service.PointOfDeliveryService;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.billing.impl.UserAccountService;
import org.cyberix.service.catalog.impl.ChargeTemplateServiceAll;
import org.cyberix.service.catalog.impl.OfferTemplateService;
import org.cyberix.service.cpq.ProductService;
import org.cyberix.service.cpq.order.CommercialOrderService;
import org.cyberix.service.cpq.order.OrderOfferService;
import org.cyberix.service.crm.impl.CustomFieldTemplateService;
import org.cyberix.service.crm.impl.CustomerService;
import org.cyberix.service.payments.impl.CustomerAccountService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class NewOrderCustomFieldService {

    private static final Logger log = LoggerFactory.getLogger(NewOrderCustomFieldService.class);
    /**
     * Key, inside each entry of the "lines" array, of the object whose customFields array is
     * processed.
     */
    private static final String PARAM_JSON_CONTRAT = "contrat";

    /**
     * There is one lookup and update service per supported object level; the template service and
     * the template API are used only to check for templates and to create them.
     */
    @Inject private CustomFieldTemplateService customFieldTemplateService;
    @Inject private CustomFieldTemplateApi customFieldTemplateApi;
    @Inject private ProductService productService;
    @Inject private ChargeTemplateServiceAll chargeTemplateService;
    @Inject private OfferTemplateService offerTemplateService;
    @Inject private CommercialOrderService commercialOrderService;
    @Inject private SubscriptionService subscriptionService;
    @Inject private CustomerService customerService;
    @Inject private CustomerAccountService customerAccountService;
    @Inject private BillingAccountService billingAccountService;
    @Inject private OrderOfferService orderOfferService;
    @Inject private PointOfDeliveryService pointOfDeliveryService;
    @Inject private HomeInfoService homeInfoService;
    @Inject private UserAccountService userAccountService;

    /**
     * Expects context JSON shaped as {lines:[{contrat:{customFields:[...]}}]}. An index past the
     * end of the array, or a missing contrat or customFields key, raises an exception that is
     * rethrown as a BusinessException. Fields are applied in array order and the first failure
     * ends the loop, so the fields before it have already been passed to their services' update
     * calls.
     */
    public void execute(NewOrderContext context) {
        // Random id that ties the log line to this failure; it appears only in the log message,
        // not in the thrown exception.
        final String errorId = UUID.randomUUID().toString();
        final int lineIndex = context.getLineIndex();
        try {
            JsonObject jsonParams = context.getJsonParams();
            final JsonArray jsonLines = jsonParams.getAsJsonArray("lines");
            // The contrat member must be a JSON object, since getAsJsonObject throws when it is a
            // primitive, an array or null.
            final JsonObject jsonContrat = jsonLines.get(lineIndex).getAsJsonObject().get(PARAM_JSON_CONTRAT).getAsJsonObject();
            final JsonArray jsonCustomFields = jsonContrat.getAsJsonArray("customFields");
            for (int n = 0; n < jsonCustomFields.size(); n++) {
                JsonObject jsonCF = jsonCustomFields.get(n).getAsJsonObject();
                applyCustomFieldToEntity(jsonCF, context);
            }
        } catch (Exception e) {
            log.error("Error on NewOrderCustomFieldService (error id = {}): ", errorId);
            // The original exception is kept as the cause and its message is reused.
            throw  new BusinessException(e.getMessage(), e);
        }
    }

    /**
     * Each entry needs the keys customFieldObjectLevel, customFieldObjectCode, customFieldName,
     * customFieldType and customFieldValue, and a missing key fails on getAsString. The level
     * chooses the entity type, the code picks the instance, and the name serves as both the value
     * code and the template code.
     */
    private void applyCustomFieldToEntity(JsonObject jsonCF, NewOrderContext context) {
        try {
            String customFieldObjectLevel = jsonCF.get("customFieldObjectLevel").getAsString();
            String customFieldObjectCode = jsonCF.get("customFieldObjectCode").getAsString();
            String customFieldName = jsonCF.get("customFieldName").getAsString();
            String customFieldType = jsonCF.get("customFieldType").getAsString();
            // The value is converted before any lookup, so a malformed value such as "abc" with
            // type LONG fails before any entity is read or any template is created.
            Object customFieldValue = getCfValueByType(jsonCF.get("customFieldValue"), customFieldType);

            // A blank code is replaced from the context for the seven levels listed. PRODUCT,
            // CHARGE, OFFER, CONTRACT and SUBSCRIPTION have no fallback and keep the blank code
            // for their lookup. An unknown level is left unchanged here and is rejected by the
            // default branch below.
            if(customFieldObjectCode == null || customFieldObjectCode.isBlank()) {
                switch (customFieldObjectLevel) {
                    case "CUSTOMER" -> customFieldObjectCode = context.getCustomerCode();
                    case "CUSTOMERACCOUNT" -> customFieldObjectCode = context.getCustomerAccountCode();
                    case "BILLINGACCOUNT" -> customFieldObjectCode = context.getBillingAccountCode();
                    case "POINTOFDELIVERY" -> customFieldObjectCode = context.getPodElectCode();
                    case "ORDEROFFER" -> customFieldObjectCode = context.getOrderItemCode();
                    case "HOMEINFO" -> customFieldObjectCode = context.getHomeInfoCode();
                    case "USERACCOUNT" -> customFieldObjectCode = context.getUserAccountCode();
                }
            }

            // Each entity branch runs in the same order: load by code and fail if absent, ensure
            // the template exists, drop any values stored under the field name, set the new value,
            // then persist through the entity's service. The appliesTo strings passed to
            // createCfIfMissing are the entity classes' simple names.
            switch (customFieldObjectLevel) {
                case "PRODUCT" -> {
                    Product product = productService.findByCode(customFieldObjectCode);
                    if (product == null) {
                        throw new BusinessException("Product with code " + customFieldObjectCode + " doesn't exist");
                    }
                    // This runs only after the entity is found, so an unknown code never creates a
                    // template.
                    createCfIfMissing(customFieldName, "Product", customFieldType);
                    CustomFieldValues customFieldValues = product.getCfValuesNullSafe();
                    List<CustomFieldValue> values = customFieldValues.getValuesByCode().get(customFieldName);
                    // Values already stored under this name are removed before the set, and the
                    // removal is skipped when there are none.
                    if (CollectionUtils.isNotEmpty(values)) {
                        product.removeCfValue(customFieldName);
                    }
                    product.setCfValue(customFieldName, customFieldValue);
                    // Each field makes its own update call, so three fields on one product mean
                    // three updates of that product.
                    productService.updateProduct(product);
                }
                case "CHARGE" -> {
                    ChargeTemplate charge = chargeTemplateService.findByCode(customFieldObjectCode);
                    if (charge == null) {
                        throw new BusinessException("Charge with code " + customFieldObjectCode + " doesn't exist");
                    }
                    createCfIfMissing(customFieldName, "ChargeTemplate", customFieldType);
                    CustomFieldValues customFieldValues = charge.getCfValuesNullSafe();
                    List<CustomFieldValue> values = customFieldValues.getValuesByCode().get(customFieldName);
                    if (CollectionUtils.isNotEmpty(values)) {
                        charge.removeCfValue(customFieldName);
                    }
                    charge.setCfValue(customFieldName, customFieldValue);
                    chargeTemplateService.update(charge);
                }
                case "OFFER" -> {
                    OfferTemplate offer = offerTemplateService.findByCode(customFieldObjectCode);
                    if (offer == null) {
                        throw new BusinessException("Offer with code " + customFieldObjectCode + " doesn't exist");
                    }
                    createCfIfMissing(customFieldName, "OfferTemplate", customFieldType);
                    CustomFieldValues customFieldValues = offer.getCfValuesNullSafe();
                    List<CustomFieldValue> values = customFieldValues.getValuesByCode().get(customFieldName);
                    if (CollectionUtils.isNotEmpty(values)) {
                        offer.removeCfValue(customFieldName);
                    }
                    offer.setCfValue(customFieldName, customFieldValue);
                    offerTemplateService.update(offer);
                }
                case "CONTRACT" -> {
                    // Commercial orders are looked up by order number, not by code.
                    CommercialOrder commercialOrder = commercialOrderService.findByOrderNumer(customFieldObjectCode);
                    if (commercialOrder == null) {
                        throw new BusinessException("Commercial order with code " + customFieldObjectCode + " doesn't exist");
                    }
                    createCfIfMissing(customFieldName, "CommercialOrder", customFieldType);
                    CustomFieldValues customFieldValues = commercialOrder.getCfValuesNullSafe();
                    List<CustomFieldValue> values = customFieldValues.getValuesByCode().get(customFieldName);
                    if (CollectionUtils.isNotEmpty(values)) {
                        commercialOrder.removeCfValue(customFieldName);
                    }
                    commercialOrder.setCfValue(customFieldName, customFieldValue);
                    commercialOrderService.update(commercialOrder);
                }
                case "SUBSCRIPTION" -> {
                    Subscription subscription = subscriptionService.findByCode(customFieldObjectCode);
                    if (subscription == null) {
                        throw new BusinessException("Subscription with code " + customFieldObjectCode + " doesn't exist");
                    }
                    createCfIfMissing(customFieldName, "Subscription", customFieldType);
                    CustomFieldValues customFieldValues = subscription.getCfValuesNullSafe();
                    List<CustomFieldValue> values = customFieldValues.getValuesByCode().get(customFieldName);
                    if (CollectionUtils.isNotEmpty(values)) {
                        subscription.removeCfValue(customFieldName);
                    }
                    subscription.setCfValue(customFieldName, customFieldValue);
                    subscriptionService.update(subscription);
                }
                case "CUSTOMER" -> {
                    Customer customer = customerService.findByCode(customFieldObjectCode);
                    if (customer == null) {
                        throw new BusinessException("Customer with code " + customFieldObjectCode + " doesn't exist");
                    }
                    createCfIfMissing(customFieldName, "Customer", customFieldType);
                    CustomFieldValues customFieldValues = customer.getCfValuesNullSafe();
                    List<CustomFieldValue> values = customFieldValues.getValuesByCode().get(customFieldName);
                    if (CollectionUtils.isNotEmpty(values)) {
                        customer.removeCfValue(customFieldName);
                    }
                    customer.setCfValue(customFieldName, customFieldValue);
                    customerService.update(customer);
                }
                case "CUSTOMERACCOUNT" -> {
                    CustomerAccount customerAccount = customerAccountService.findByCode(customFieldObjectCode);
                    if (customerAccount == null) {
                        throw new BusinessException("Customer account with code " + customFieldObjectCode + " doesn't exist");
                    }
                    createCfIfMissing(customFieldName, "CustomerAccount", customFieldType);
                    CustomFieldValues customFieldValues = customerAccount.getCfValuesNullSafe();
                    List<CustomFieldValue> values = customFieldValues.getValuesByCode().get(customFieldName);
                    if (CollectionUtils.isNotEmpty(values)) {
                        customerAccount.removeCfValue(customFieldName);
                    }
                    customerAccount.setCfValue(customFieldName, customFieldValue);
                    customerAccountService.update(customerAccount);
                }
                case "BILLINGACCOUNT" -> {
                    BillingAccount billingAccount = billingAccountService.findByCode(customFieldObjectCode);
                    if (billingAccount == null) {
                        throw new BusinessException("Billing account with code " + customFieldObjectCode + " doesn't exist");
                    }
                    createCfIfMissing(customFieldName, "BillingAccount", customFieldType);
                    CustomFieldValues customFieldValues = billingAccount.getCfValuesNullSafe();
                    List<CustomFieldValue> values = customFieldValues.getValuesByCode().get(customFieldName);
                    if (CollectionUtils.isNotEmpty(values)) {
                        billingAccount.removeCfValue(customFieldName);
                    }
                    billingAccount.setCfValue(customFieldName, customFieldValue);
                    billingAccountService.update(billingAccount);
                }
                case "POINTOFDELIVERY" -> {
                    PointOfDelivery pointOfDelivery = pointOfDeliveryService.findByCode(customFieldObjectCode);
                    if (pointOfDelivery == null) {
                        throw new BusinessException("Point of delivery with code " + customFieldObjectCode + " doesn't exist");
                    }
                    createCfIfMissing(customFieldName, "PointOfDelivery", customFieldType);
                    CustomFieldValues customFieldValues = pointOfDelivery.getCfValuesNullSafe();
                    List<CustomFieldValue> values = customFieldValues.getValuesByCode().get(customFieldName);
                    if (CollectionUtils.isNotEmpty(values)) {
                        pointOfDelivery.removeCfValue(customFieldName);
                    }
                    pointOfDelivery.setCfValue(customFieldName, customFieldValue);
                    pointOfDeliveryService.update(pointOfDelivery);
                }
                case "ORDEROFFER" -> {
                    // The lookup is by code first; when nothing matches, the order item id held in
                    // the context is tried, so an entry with a non-matching or blank code still
                    // reaches the context's order item.
                    OrderOffer orderOffer = orderOfferService.findBusinessEntityByCode(customFieldObjectCode);
                    if(orderOffer == null) {
                        orderOffer =  orderOfferService.findById(context.getOrderItemId());
                    }
                    if (orderOffer == null) {
                        throw new BusinessException("Order offer with code " + customFieldObjectCode + " doesn't exist");
                    }
                    // The value is dated from the delivery date when that date is already past,
                    // and otherwise from now, with no end. Example: a delivery date three days ago
                    // gives a period that starts three days ago, while a delivery date next month
                    // or exactly now gives a period that starts at the current instant.
                    DatePeriod period = new DatePeriod(orderOffer.getDeliveryDate().before(new Date()) ? orderOffer.getDeliveryDate() : new Date(), null);

                    createCfIfMissing(customFieldName, "OrderOffer", customFieldType);
                    CustomFieldValues customFieldValues = orderOffer.getCfValuesNullSafe();
                    List<CustomFieldValue> values = customFieldValues.getValuesByCode().get(customFieldName);
                    if (CollectionUtils.isNotEmpty(values)) {
                        orderOffer.removeCfValue(customFieldName);
                    }
                    // Unlike the other levels, this set call also takes the period and an extra -1
                    // argument.
                    orderOffer.setCfValue(customFieldName, period, -1 , customFieldValue);
                    orderOfferService.update(orderOffer);
                }
                case "HOMEINFO" -> {
                    HomeInfo homeInfo = homeInfoService.findByCode(customFieldObjectCode);
                    if (homeInfo == null) {
                        throw new BusinessException("Home info with code " + customFieldObjectCode + " doesn't exist");
                    }
                    createCfIfMissing(customFieldName, "HomeInfo", customFieldType);
                    CustomFieldValues customFieldValues = homeInfo.getCfValuesNullSafe();
                    List<CustomFieldValue> values = customFieldValues.getValuesByCode().get(customFieldName);
                    if (CollectionUtils.isNotEmpty(values)) {
                        homeInfo.removeCfValue(customFieldName);
                    }
                    homeInfo.setCfValue(customFieldName, customFieldValue);
                    homeInfoService.update(homeInfo);
                }
                case "USERACCOUNT" -> {
                    UserAccount userAccount = userAccountService.findByCode(customFieldObjectCode);
                    if (userAccount == null) {
                        throw new BusinessException("User account with code " + customFieldObjectCode + " doesn't exist");
                    }
                    createCfIfMissing(customFieldName, "UserAccount", customFieldType);
                    CustomFieldValues customFieldValues = userAccount.getCfValuesNullSafe();
                    List<CustomFieldValue> values = customFieldValues.getValuesByCode().get(customFieldName);
                    if (CollectionUtils.isNotEmpty(values)) {
                        userAccount.removeCfValue(customFieldName);
                    }
                    userAccount.setCfValue(customFieldName, customFieldValue);
                    userAccountService.update(userAccount);
                }
                // Levels are matched case-sensitively, so "product" lands here.
                default -> throw new IllegalStateException("Unexpected value: " + customFieldObjectLevel);
            }
        } catch (Exception e) {
            // Every exception, including the BusinessExceptions thrown above, is wrapped again
            // with its cause's text appended, and execute then wraps it once more.
            throw new BusinessException(e.getMessage() + " - Cause " + e.getCause(), e);
        }
    }

    /**
     * Strict parsing rejects out-of-range parts such as month 13 or day 32 instead of rolling them
     * over. A ParseException becomes a BusinessException that does not keep the original as its
     * cause.
     */
    private Date parseDate(String date, String pattern) throws BusinessException {
        try {
            return DateUtils.parseDateStrictly(date, pattern);
        } catch (ParseException e) {
            throw new BusinessException("Invalid date format. Date must be in format yyyy-MM-dd");
        }
    }

    /**
     * Type names are upper-cased with the root locale before matching, so "long", "Long" and
     * "LONG" all give a Long; for example, value "42" with type "long" yields 42L. A JSON number
     * works as well, since getAsString returns its text. Types not listed fall through to the raw
     * string.
     */
    private Object getCfValueByType(JsonElement customFieldValue, String customFieldType) {
        switch (customFieldType.toUpperCase(Locale.ROOT)) {
            case "BOOLEAN" -> {
                // Only the text "true", in any letter case, gives true; any other text, including
                // "yes" or "1", gives false.
                return Boolean.parseBoolean(customFieldValue.getAsString());
            }
            case "DATE" -> {
                return parseDate(customFieldValue.getAsString(), "yyyy-MM-dd");
            }
            case "DOUBLE" -> {
                // Non-numeric text throws NumberFormatException, which reaches the caller's catch.
                return Double.parseDouble(customFieldValue.getAsString());
            }
            case "LONG" -> {
                // Decimal text such as "4.5" is rejected for LONG.
                return Long.parseLong(customFieldValue.getAsString());
            }
            // Turns a flat JSON object into a map keyed by its member names. Each member must be a
            // primitive, because getAsJsonPrimitive throws on a nested object, an array or null.
            case "MULTI_VALUE" -> {
                Map<String, Object> cfMapValue = new HashMap<>();
                Set<String> keys = customFieldValue.getAsJsonObject().keySet();
                for (String key : keys) {
                    if (customFieldValue.getAsJsonObject().get(key).getAsJsonPrimitive().isNumber()) {
                        // Every JSON number is stored as a Double, so {"qty": 3} maps qty to 3.0.
                        cfMapValue.put(key, customFieldValue.getAsJsonObject().get(key).getAsDouble());
                    } else if (customFieldValue.getAsJsonObject().get(key).getAsJsonPrimitive().isBoolean()) {
                        cfMapValue.put(key, customFieldValue.getAsJsonObject().get(key).getAsBoolean());
                    } else { // string by default
                        cfMapValue.put(key, customFieldValue.getAsJsonObject().get(key).getAsString());
                    }
                }
                return cfMapValue;
            }
            default -> {
               // Covers string and any other type name by returning the element's string form.
               return customFieldValue.getAsString();
            }
        }
    }

    /**
     * Builds a single-storage template whose code and description are both the field name. The
     * type string must match a CustomFieldTypeEnum constant name exactly, because valueOf is
     * case-sensitive and this path does not upper-case it. Any other text, such as "long", ends in
     * the "doesn't exist" BusinessException, even though getCfValueByType accepted it.
     */
    private void createCustomField(String customFieldName, String appliesTo, String customFieldType) throws BusinessException {
        try {
            CustomFieldTemplateDto customFieldTemplateDto = new CustomFieldTemplateDto();
            customFieldTemplateDto.setCode(customFieldName);
            customFieldTemplateDto.setDescription(customFieldName);
            CustomFieldTypeEnum customFieldTypeEnum = CustomFieldTypeEnum.valueOf(customFieldType);
            customFieldTemplateDto.setFieldType(customFieldTypeEnum);
            customFieldTemplateDto.setStorageType(CustomFieldStorageTypeEnum.SINGLE);
            customFieldTemplateDto.setAppliesTo(appliesTo);
            customFieldTemplateApi.create(customFieldTemplateDto, null);
        } catch (IllegalArgumentException e) {
            throw new BusinessException("Custom field type " +customFieldType+ " doesn't exist");
        }
    }

    /**
     * Fetches every template for the entity type as a map keyed by code, and creates one only when
     * the field name has no entry. When a template already exists it is used as is, and its
     * declared type is not compared with customFieldType.
     */
    private void createCfIfMissing(String customFieldName, String appliesTo, String customFieldType) {
        Map<String, CustomFieldTemplate> customFieldTemplates = customFieldTemplateService.findByAppliesTo(appliesTo);
        if (customFieldTemplates.get(customFieldName) == null) {
            createCustomField(customFieldName, appliesTo, customFieldType);
        }
    }
}
