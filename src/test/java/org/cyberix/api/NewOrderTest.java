/*
 * Posts JSON orders to the v0 new-order REST resource, each in its own transaction, and checks the
 * answer and the entities it leaves behind. Reference data is persisted once for all tests:
 * seller, country, currencies, payment methods, an offer with one mandatory and one optional
 * product, an active framework agreement and a numeric attribute. Each test sends the ORDER
 * template with its own customer code and POD numbers, so tests don't collide on existing PODs or
 * ongoing orders. The checks cover creation, reuse of customer, PODs and accounts, rollback of a
 * failed request, validation errors and settings read at request time.
 */
package org.cyberix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import jakarta.ws.rs.core.Response;

import org.cyberix.apiv0.rest.impl.NewOrderRsImpl;
import org.cyberix.host.Host;
import org.cyberix.model.HomeInfo;
import org.cyberix.model.PointOfDeliveryElec;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.*;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.model.cpq.OfferComponent;
import org.cyberix.model.cpq.Product;
import org.cyberix.model.cpq.ProductVersion;
import org.cyberix.model.cpq.commercial.OrderOffer;
import org.cyberix.model.cpq.commercial.OrderType;
import org.cyberix.model.cpq.contract.Contract;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.crm.CustomerCategory;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.PaymentMethodEnum;
import org.cyberix.model.payments.WirePaymentMethod;
import org.cyberix.model.securityDeposit.FinanceSettings;
import org.cyberix.model.shared.Title;
import org.cyberix.service.crm.impl.ProviderService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** POST /ve/newOrder through its REST resource, in the transaction the server gives the call. */
class NewOrderTest {

    /**
     * One contract line with the POD number left as %s. Its offer, product, attribute and custom
     * field codes match the reference data below.
     */
    private static final String LINE = """
            {"pod": {"podNumber": "%s", "energyType": "ELEC", "grid": "ENEDIS", "addressStreet": "1 rue des Lilas", "zipCode": "75001",
                     "city": "Paris", "country": "FR", "etatContractuel": "SERVC", "puissanceSouscrite": "6"},
             "homeInfo": {"consentHourly": true, "consentDaily": true, "consentMonthly": false, "consentMaxpower": false,
                          "car": {"HP": 3}, "housingType": "MAISON", "nbRooms": "4"},
             "contrat": {"profil": "RES1", "offer": "NO-OFFER", "offerVersion": "1", "requestedOptionTarifaire": "BASE",
                         "requestedPuissanceSouscrite": {"BASE": "6"}, "requestedFta": "BTINFCUST", "reqStartDate": "2025-01-15",
                         "product": [{"code": "NO-OPT", "quantity": "2", "attribute": [{"name": "NO-KVA", "value": "9"}]}],
                         "userAccount": {"addressCity": "Lyon"},
                         "customFields": [{"customFieldObjectLevel": "CUSTOMER", "customFieldObjectCode": "", "customFieldName": "no_segment",
                                           "customFieldType": "STRING", "customFieldValue": "PRO"},
                                          {"customFieldObjectLevel": "ORDEROFFER", "customFieldObjectCode": "", "customFieldName": "no_channel",
                                           "customFieldType": "STRING", "customFieldValue": "WEB"}]}}""";

    /**
     * The full order for customer NO-C1 with two lines, on PODs NO-PRM-1 and NO-PRM-2, and a
     * direct debit payment block.
     */
    private static final String ORDER = """
            {"params": {
              "customer": {"ref": "NO-C1", "isCompany": true, "category": "B2B", "codeSeller": "NO-SELLER", "vatno": "FR12345678901",
                           "registrationno": "12345678900011", "iso_icd": "0009",
                           "contactInformation": {"email": "jo@example.org", "phone": "0102030405", "firstName": "Jo", "lastName": "Doe"},
                           "name": {"title": "sas", "companyName": "Doe SAS"},
                           "address": {"address1": "1 rue des Lilas", "zipCode": "75001", "city": "Paris", "country": "FR"},
                           "customerAccount": {"description": "Compte principal"}},
              "billing": {"address": {"address1": "2 rue des Roses", "zipCode": "75002", "city": "Paris", "country": "FR"}, "billingAccount": {}},
              "payment": {"type": "DIRECTDEBIT", "paymentDay": "10", "dueDateDelay": "5", "ownername": "Doe SAS",
                          "directdebit": {"iban": "FR7630006000011234567890189", "mandate_date": "2024-12-01", "mandate_reference": "RUM-1"}},
              "lines": [%s, %s]}}""".formatted(LINE.formatted("NO-PRM-1"), LINE.formatted("NO-PRM-2"));

    @BeforeAll
    static void referenceData() {
        Host.inTransaction(() -> {
            Seller seller = persist(new Seller(), "NO-SELLER");
            persist(new Title(), "sas");
            persist(new org.cyberix.model.billing.Country(), "FR");
            persist(new TradingCountry(), "FR");
            persist(new IsoIcd(), "0009");
            persist(new BillingCycle(), "BC_MONTHLY_ONE_PERIOD");
            persist(new CustomerCategory(), "B2B");
            persist(new OrderType(), "new");
            TradingCurrency currency = new TradingCurrency();
            currency.setCurrencyCode("EUR");
            Host.em().persist(currency);
            TradingLanguage language = new TradingLanguage();
            language.setLanguageCode("FRA");
            Host.em().persist(language);
            // The provider gets both direct debit and wire transfer, the two payment types the
            // tests send.
            Provider provider = Host.get(ProviderService.class).getProvider();
            provider.getPaymentMethods().add(PaymentMethodEnum.DIRECTDEBIT);
            provider.getPaymentMethods().add(PaymentMethodEnum.WIRETRANSFER);
            Host.em().persist(provider);
            OfferTemplate offer = persist(new OfferTemplate(), "NO-OFFER");
            // Only NO-MANDATORY is a mandatory component of NO-OFFER; a line that lists no
            // products is later checked to get exactly that one.
            for (String code : new String[] { "NO-MANDATORY", "NO-OPT" }) {
                Product product = persist(new Product(), code);
                ProductVersion version = new ProductVersion();
                version.setProduct(product);
                version.setCurrentVersion(1);
                Host.em().persist(version);
                OfferComponent component = new OfferComponent();
                component.setOfferTemplate(offer);
                component.setProduct(product);
                component.setMandatory(code.equals("NO-MANDATORY"));
                Host.em().persist(component);
            }
            // Enables framework agreements, which the by-code test uses through contract NO-FA;
            // the contract is active and belongs to the seller the orders name.
            FinanceSettings financeSettings = new FinanceSettings();
            financeSettings.setHandleFrameworkAgreement(true);
            Host.em().persist(financeSettings);
            Contract contract = persist(new Contract(), "NO-FA");
            contract.setSeller(seller);
            contract.setStatus("ACTIVE");
            // NO-KVA is numeric, matching the value "9" the template's product attribute sends.
            Attribute kva = persist(new Attribute(), "NO-KVA");
            kva.setAttributeType("NUMERIC");
            return seller;
        });
    }

    /**
     * Sets the code and persists the entity; the caller must be inside a transaction.
     */
    private static <T extends org.cyberix.model.BusinessEntity> T persist(T entity, String code) {
        entity.setCode(code);
        Host.em().persist(entity);
        return entity;
    }

    /** The order of another customer, on its own PODs. */
    private static String order(String ref) {
        // Swaps in a new customer code and POD prefix; for example, order("NO-C6") gives customer
        // NO-C6 with PODs NO-C6-PRM-1 and NO-C6-PRM-2.
        return ORDER.replace("NO-C1", ref).replace("NO-PRM-", ref + "-PRM-");
    }

    /**
     * The answer entity must be a JSON object string. The HTTP status is added to it as httpStatus
     * so tests can check it alongside the body.
     */
    private static JsonObject post(String body) {
        Response response = Host.inTransaction(() -> Host.get(NewOrderRsImpl.class).createNewOrder(body));
        JsonObject answer = JsonParser.parseString((String) response.getEntity()).getAsJsonObject();
        answer.addProperty("httpStatus", response.getStatus());
        return answer;
    }

    private static long count(Class<?> entity) {
        // The JPQL entity name is taken from the class's simple name, so this only works where
        // that matches the mapped entity name.
        return Host.em().createQuery("select count(e) from " + entity.getSimpleName() + " e", Long.class).getSingleResult();
    }

    private static <T> T find(Class<T> entity, String code) {
        // getSingleResult throws when no entity, or more than one, has the code, so each find also
        // checks that the code is unique.
        return Host.em().createQuery("select e from " + entity.getSimpleName() + " e where e.code = :code", entity).setParameter("code", code).getSingleResult();
    }

    @Test
    void createsTheOrderThenReusesCustomerAndPodsAndKeepsNothingOfAFailure() {
        JsonObject answer = post(ORDER);
        assertEquals(200, answer.get("httpStatus").getAsInt(), answer.toString());
        JsonObject first = answer.getAsJsonArray("contracts").get(0).getAsJsonObject();
        assertEquals("NO-C1", first.getAsJsonObject("customer").get("code").getAsString());
        assertEquals("NO-C1-CA1", first.getAsJsonObject("customer").getAsJsonObject("customerAccount").get("code").getAsString());
        assertEquals("NO-C1-BA1", first.getAsJsonObject("customer").getAsJsonObject("billingAccount").get("code").getAsString());
        // Each line gets its own user account, numbered per customer, so the second line's is
        // NO-C1-UA2.
        assertEquals("NO-C1-UA2", answer.getAsJsonArray("contracts").get(1).getAsJsonObject().getAsJsonObject("customer").getAsJsonObject("userAccount")
                .get("code").getAsString());

        Customer customer = find(Customer.class, "NO-C1");
        assertEquals("PRO", customer.getCfValue("no_segment"));
        CustomerAccount ca = find(CustomerAccount.class, "NO-C1-CA1");
        assertEquals("Compte principal", ca.getDescription());
        // The customer account holds a single payment method after the order.
        assertEquals(1, ca.getPaymentMethods().size());
        BillingAccount ba = find(BillingAccount.class, "NO-C1-BA1");
        assertEquals("P", ba.getCfValue("ve_ba_energy_type"));
        assertEquals("Paris", ba.getAddress().getCity());
        assertEquals("Lyon", find(UserAccount.class, "NO-C1-UA1").getAddress().getCity());
        PointOfDeliveryElec pod = find(PointOfDeliveryElec.class, "NO-PRM-1");
        assertEquals("RES", pod.getCfValue("ve_pod_cat_client"));
        // The HomeInfo code joins the user account code and the POD code with an underscore.
        assertEquals("NO-C1-UA1_NO-PRM-1", find(HomeInfo.class, "NO-C1-UA1_NO-PRM-1").getCode());
        OrderOffer offer = find(OrderOffer.class, first.getAsJsonObject("order").getAsJsonObject("orderOffer").get("code").getAsString());
        assertEquals(pod.getId(), offer.getCfValue("ve_orderoffer_pod_id"));
        assertEquals("FINALIZED", offer.getOrder().getStatus());
        assertEquals("WEB", offer.getCfValue("no_channel"));
        OrderOffer lastOffer = find(OrderOffer.class, answer.getAsJsonArray("contracts").get(1).getAsJsonObject().getAsJsonObject("order")
                .getAsJsonObject("orderOffer").get("code").getAsString());
        assertEquals("WEB", lastOffer.getCfValue("no_channel"));
        assertEquals(2L, Host.em().createQuery("select count(p) from OrderProduct p where p.orderOffer = :o", Long.class).setParameter("o", offer)
                .getSingleResult());

        // The PODs are on ongoing orders: the POD step fails after the customer step, and nothing of the request stays.
        long billingAccounts = count(BillingAccount.class);
        // Posting the same order again hits PODs that are already on ongoing orders. The billing
        // account count is taken first to show that the customer step's writes are rolled back.
        JsonObject refused = post(ORDER);
        assertEquals("ERR_FORMAT_DATA", refused.get("status").getAsString());
        assertTrue(refused.get("reason").getAsString().contains("POD already exists on another ongoing order"), refused.toString());
        assertEquals(billingAccounts, count(BillingAccount.class));

        // Marking every commercial order completed frees the PODs. Clearing the persistence
        // context makes the later finds read the committed state, not cached entities.
        Host.inTransaction(() -> Host.em().createQuery("update CommercialOrder o set o.status = 'COMPLETED'").executeUpdate());
        Host.em().clear();
        // a contract line with no product list gets the offer's mandatory products
        JsonObject again = post(ORDER.replace("\"product\": [{\"code\": \"NO-OPT\", \"quantity\": \"2\", \"attribute\": [{\"name\": \"NO-KVA\", \"value\": \"9\"}]}],", ""));
        assertEquals(200, again.get("httpStatus").getAsInt(), again.toString());
        JsonObject reused = again.getAsJsonArray("contracts").get(0).getAsJsonObject();
        assertEquals(List.of("NO-MANDATORY"), Host.em().createQuery("select p.productVersion.product.code from OrderProduct p where p.orderOffer.code = :o", String.class)
                .setParameter("o", reused.getAsJsonObject("order").getAsJsonObject("orderOffer").get("code").getAsString()).getResultList());
        // The existing customer, customer account and POD are reused by id and code, while a new
        // billing account NO-C1-BA3 is created.
        assertEquals(customer.getId().toString(), reused.getAsJsonObject("customer").get("id").getAsString());
        assertEquals("NO-C1-CA1", reused.getAsJsonObject("customer").getAsJsonObject("customerAccount").get("code").getAsString());
        assertEquals(pod.getId().toString(), reused.getAsJsonObject("pod").get("id").getAsString());
        assertEquals("NO-C1-BA3", reused.getAsJsonObject("customer").getAsJsonObject("billingAccount").get("code").getAsString());
        assertEquals(1, find(CustomerAccount.class, "NO-C1-CA1").getPaymentMethods().size());
        // The POD's ve_pod_cat_client now holds two values, one from each successful order.
        assertEquals(2, find(PointOfDeliveryElec.class, "NO-PRM-1").getCfValuesNullSafe().getValuesByCode().get("ve_pod_cat_client").size());
    }

    @Test
    void updatesTheAccountsTheRequestNamesByCode() {
        String order = ORDER.replace("NO-C1", "NO-C3").replace("NO-PRM-", "NO-PRM-C3-");
        assertEquals(200, post(order).get("httpStatus").getAsInt());
        long billingAccounts = count(BillingAccount.class);
        // Second order for NO-C3 on new PODs. It names the existing customer account, billing
        // account and user account by code, gives a billing cycle and adds the framework agreement
        // NO-FA to each line.
        String byCode = order.replace("NO-PRM-C3-", "NO-PRM-C3B-").replace("{\"description\": \"Compte principal\"}", "{\"code\": \"NO-C3-CA1\"}")
                .replace("\"billingAccount\": {}", "\"billingCycle\": \"BC_MONTHLY_ONE_PERIOD\", \"billingAccount\": {\"code\": \"NO-C3-BA1\"}")
                .replace("{\"addressCity\": \"Lyon\"}", "{\"code\": \"NO-C3-UA1\"}").replace("\"profil\"", "\"frameworkAgreement\": \"NO-FA\", \"profil\"");
        JsonObject answer = post(byCode);
        assertEquals(200, answer.get("httpStatus").getAsInt(), answer.toString());
        JsonObject customer = answer.getAsJsonArray("contracts").get(1).getAsJsonObject().getAsJsonObject("customer");
        assertEquals("NO-C3-BA1", customer.getAsJsonObject("billingAccount").get("code").getAsString());
        assertEquals("NO-C3-UA1", customer.getAsJsonObject("userAccount").get("code").getAsString());
        assertEquals("NO-FA", answer.getAsJsonArray("contracts").get(1).getAsJsonObject().getAsJsonObject("order").getAsJsonObject("orderOffer")
                .get("frameworkAgreement").getAsString());
        // Naming the billing account by code creates no new one.
        assertEquals(billingAccounts, count(BillingAccount.class));

        // Pointing to NO-C3-BA2 with user account NO-C3-UA1 is refused, since that user account
        // belongs to NO-C3-BA1; new PODs keep the refusal from coming from POD reuse.
        JsonObject refused = post(byCode.replace("NO-C3-BA1", "NO-C3-BA2").replace("NO-PRM-C3B-", "NO-PRM-C3C-"));
        assertEquals("ERR_FORMAT_DATA", refused.get("status").getAsString());
        assertTrue(refused.get("reason").getAsString().contains("User account NO-C3-UA1 is not associated to billing account NO-C3-BA2"), refused.toString());
    }

    @Test
    void refusesMissingAndInvalidData() {
        // Empty billing, payment and lines with no customer at all give 400 ERR_MISSING_DATA, with
        // ERR_NO_CUSTOMER_DATA in the reason.
        JsonObject missing = post("{\"params\": {\"billing\": {}, \"payment\": {}, \"lines\": []}}");
        assertEquals(400, missing.get("httpStatus").getAsInt());
        assertEquals("ERR_MISSING_DATA", missing.get("status").getAsString());
        assertTrue(missing.get("reason").getAsString().contains("ERR_NO_CUSTOMER_DATA"), missing.toString());

        JsonObject badEmail = post(ORDER.replace("NO-C1", "NO-C2").replace("jo@example.org", "jo@@example"));
        assertEquals("ERR_FORMAT_DATA", badEmail.get("status").getAsString());
        assertTrue(badEmail.get("reason").getAsString().contains("ERR_FORMAT_CONTACT_INFO_MAIL"), badEmail.toString());
        // The refused order leaves no NO-C2 customer behind.
        assertEquals(List.of(), Host.em().createQuery("select c from Customer c where c.code = 'NO-C2'").getResultList());
    }

    @Test
    void acceptsJsonNullFieldsAndAnOrderWithoutBillingAccount() {
        // JSON nulls for car and pptCompteur are accepted, and the customer block ends without a
        // billingAccount object; the POD still gets "L" for ve_pod_elec_ppt_compt.
        JsonObject answer = post(order("NO-C6").replace("\"car\": {\"HP\": 3}", "\"car\": null")
                .replace("\"puissanceSouscrite\": \"6\"", "\"puissanceSouscrite\": \"6\", \"pptCompteur\": null").replace(", \"billingAccount\": {}", ""));
        assertEquals(200, answer.get("httpStatus").getAsInt(), answer.toString());
        assertEquals("L", find(PointOfDeliveryElec.class, "NO-C6-PRM-1").getCfValue("ve_pod_elec_ppt_compt"));
    }

    @Test
    void refusesCarEntriesOutOfPatternInAValidJsonAnswer() {
        // The car key XX is outside the accepted pattern. The offer code contains escaped quotes,
        // and the answer must still parse as JSON with the quotes kept in the reason.
        JsonObject refused = post(order("NO-C7").replace("\"car\": {\"HP\": 3}", "\"car\": {\"XX\": 3}")
                .replace("\"offer\": \"NO-OFFER\"", "\"offer\": \"Offre \\\"Eco\\\"\""));
        assertEquals("ERR_FORMAT_DATA", refused.get("status").getAsString());
        assertTrue(refused.get("reason").getAsString().contains("ERR_FORMAT_HOME_INFO_CAR"), refused.toString());
        assertTrue(refused.get("reason").getAsString().contains("offerTemplateCode : Offre \"Eco\""), refused.toString());
    }

    @Test
    void reusesTheCustomerAccountPerEnergyAndItsPaymentMethod() {
        assertEquals(200, post(order("ANO-C8")).get("httpStatus").getAsInt());
        // NO-C8's numbering must not count the accounts of ANO-C8
        String wire = order("NO-C8").replaceAll("(?s)\"payment\": \\{.*?\\}\\},", "\"payment\": {\"type\": \"WIRETRANSFER\", \"paymentDay\": \"10\", \"dueDateDelay\": \"5\"},");
        // The hierarchy setting is read at request time and is removed in finally so it doesn't
        // leak into other tests.
        Host.settings().setProperty("default_customer_hierarchy", "mixed");
        try {
            JsonObject first = post(wire);
            assertEquals(200, first.get("httpStatus").getAsInt(), first.toString());
            JsonObject again = post(wire.replace("NO-C8-PRM-", "NO-C8B-PRM-"));
            assertEquals(200, again.get("httpStatus").getAsInt(), again.toString());
        } finally {
            Host.settings().remove("default_customer_hierarchy");
        }
        Host.em().clear();
        // Two NO-C8 orders on different PODs share one customer account, and only one wire payment
        // method exists in the database.
        assertEquals(List.of("NO-C8-CA1"), Host.em().createQuery("select ca.code from CustomerAccount ca where ca.customer.code = 'NO-C8'", String.class).getResultList());
        assertEquals(1L, count(WirePaymentMethod.class));
    }

    @Test
    void writesCustomFieldsOfHomeInfoAndUserAccountAndDatesOn24Hours() {
        // The setting is changed only around this post, so the custom fields can target HOMEINFO
        // and USERACCOUNT instead of CUSTOMER and ORDEROFFER.
        Host.settings().setProperty("customField.customFieldObjectLevelPattern", "^(HOMEINFO||USERACCOUNT)");
        try {
            // The activation request date carries a time, 15:30, and the two custom fields are
            // moved to the HomeInfo and the user account levels.
            JsonObject answer = post(order("NO-C9").replace("\"reqStartDate\"", "\"activationRequestDate\": \"2025-01-10 15:30:00\", \"reqStartDate\"")
                    .replace("\"CUSTOMER\", \"customFieldObjectCode\"", "\"HOMEINFO\", \"customFieldObjectCode\"")
                    .replace("\"ORDEROFFER\", \"customFieldObjectCode\"", "\"USERACCOUNT\", \"customFieldObjectCode\""));
            assertEquals(200, answer.get("httpStatus").getAsInt(), answer.toString());
        } finally {
            Host.settings().remove("customField.customFieldObjectLevelPattern");
        }
        // The checks use the second line's HomeInfo and user account, NO-C9-UA2.
        assertEquals("PRO", find(HomeInfo.class, "NO-C9-UA2_NO-C9-PRM-2").getCfValue("no_segment"));
        assertEquals("WEB", find(UserAccount.class, "NO-C9-UA2").getCfValue("no_channel"));
        PointOfDeliveryElec pod = find(PointOfDeliveryElec.class, "NO-C9-PRM-1");
        // The cat client value's period starts at the activation request date, with its hour kept
        // in 24-hour form: 15:30, not 03:30.
        assertEquals("2025-01-10 15:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(pod.getCfValuesNullSafe().getValuesByCode().get("ve_pod_cat_client").get(0).getPeriod().getFrom()));
    }
}
