/*
 * Posts account hierarchies to the automation REST resource and checks what gets created, updated
 * or refused. Setup persists the reference data a request needs: a seller tied to trading country
 * NL, a country, two offers, two billing cycles, three products and five attributes. Each request
 * is built from one baseline account through account(), with a consumer applying the test's
 * change. Each post runs in its own transaction, and checks that walk entity associations run
 * inside transactions too.
 */
package org.cyberix.api.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.cyberix.api.dto.ActionStatus;
import org.cyberix.api.dto.ActionStatusEnum;
import org.cyberix.api.rest.automation.impl.AutomationRsImpl;
import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.dto.automation.PriceCondDTO;
import org.cyberix.dto.automation.ServiceDTO;
import org.cyberix.dto.automation.SubscriptionDTO;
import org.cyberix.host.Host;
import org.cyberix.model.BusinessEntity;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.Country;
import org.cyberix.model.billing.InstanceStatusEnum;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.TradingCountry;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.model.cpq.Product;
import org.cyberix.service.base.CyberixFunctionMapper;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.billing.impl.UserAccountService;
import org.cyberix.service.custom.CustomTableService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The account hierarchy automation (POST account hierarchy) through its REST resource. */
class AutomationTest {

    /**
     * This is the user account code the hierarchy produces: the baseline's sales org, payer,
     * bill-to and sold-to joined by underscores, AUS + PAY + BILL + SOLD.
     */
    private static final String UA = "AUS_PAY_BILL_SOLD";

    @BeforeAll
    static void data() {
        Host.inTransaction(() -> {
            TradingCountry tradingCountry = code(new TradingCountry(), "NL");
            Seller seller = code(new Seller(), "AUS");
            // Set after persist; the entity is managed inside the transaction, so the link is
            // still written on commit.
            seller.setTradingCountry(tradingCountry);
            code(new Country(), "NL");
            code(new OfferTemplate(), "AU-OFFER");
            code(new OfferTemplate(), "AU-OFFER2");
            // Requests name BC_MONTHLY_25TH and BC_YEARLY_25TH, while these stored codes carry an
            // extra middle part; the test expects the request codes to resolve to these cycles.
            code(new BillingCycle(), "BC_ANDROID_MONTHLY_25TH");
            code(new BillingCycle(), "BC_ANDROID_YEARLY_25TH");
            for (String product : List.of("AU-PR1", "AU-PR2", "AU-PR3")) {
                code(new Product(), product);
            }
            for (String attribute : List.of("ZA01", "PRICE", "HWCODE", "COMMAND_POST", "REFUSE_STATUS")) {
                code(new Attribute(), attribute);
            }
            return null;
        });
    }

    /**
     * Sets the code, persists the entity and returns it so the caller can keep configuring it;
     * this needs an open transaction.
     */
    private static <T extends BusinessEntity> T code(T entity, String code) {
        entity.setCode(code);
        Host.em().persist(entity);
        return entity;
    }

    /**
     * The baseline has AU-SUB1, monthly, with AU-PR1 (quantity 2, post CP1, HW1) and AU-PR3 (4,
     * CP3, HW3), and AU-SUB2, yearly, with AU-PR2 (3, CP2, HW2). The consumer runs last on this
     * freshly built object, so every call starts from the same baseline.
     */
    private static AccountDTO account(Consumer<AccountDTO> change) {
        List<SubscriptionDTO> subscriptions = new ArrayList<>();
        subscriptions.add(subscription("AU-SUB1", "BC_MONTHLY_25TH", service("AU-PR1", 2, "CP1", "HW1")));
        subscriptions.get(0).getServices().add(service("AU-PR3", 4, "CP3", "HW3"));
        subscriptions.add(subscription("AU-SUB2", "BC_YEARLY_25TH", service("AU-PR2", 3, "CP2", "HW2")));
        AccountDTO account = new AccountDTO().setSalesOrg("AUS").setPayer("PAY").setBillTo("BILL").setSoldTo("SOLD").setCurrency("EUR")
                .setDescriptionPayer("Payer").setDescriptionBillTo("Bill-to").setDescriptionSoldTo("Sold-to").setSubscriptions(subscriptions);
        change.accept(account);
        return account;
    }

    private static SubscriptionDTO subscription(String salesDoc, String billingCycle, ServiceDTO service) {
        // The service list is copied into an ArrayList because List.of is immutable and callers
        // add and remove services.
        return new SubscriptionDTO().setSalesDoc(salesDoc).setOffer("AU-OFFER").setBillingCycle(billingCycle).setServices(new ArrayList<>(List.of(service)))
                .setExternalReference("EXT-" + salesDoc).setTrackerName("TRACKER").setContractCode("AU-CONTRACT").setContractDuration("36");
    }

    private static ServiceDTO service(String product, int quantity, String commandPost, String hwCode) {
        // Every service has price 12.5 and one price condition, ZA01 at 10.0, which the created
        // instance exposes as its ZA01 attribute.
        return new ServiceDTO().setProduct(product).setQuantity(quantity).setCommandPost(commandPost).setHwCode(hwCode).setPrice(12.5)
                .setPriceCond(List.of(new PriceCondDTO().setName("ZA01").setPrice(10.0)));
    }

    private static ActionStatus post(AccountDTO account) {
        return Host.inTransaction(() -> Host.get(AutomationRsImpl.class).createOrUpdateHierarchy(account));
    }

    /**
     * Picks the instance whose code equals the product code, and get() throws
     * NoSuchElementException when none does; call it inside a transaction, since it walks the
     * instance list.
     */
    private static ServiceInstance serviceInstance(String subscription, String product) {
        return Host.get(SubscriptionService.class).findByCode(subscription).getServiceInstances().stream()
                .filter(si -> si.getCode().equals(product)).findFirst().get();
    }

    @Test
    void createsThenUpdatesTheHierarchyAndRefusesWhatCantChange() {
        ActionStatus created = post(account(a -> {}));
        assertEquals("Account hierarchy created successfully", created.getMessage());
        assertEquals(ActionStatusEnum.SUCCESS, created.getStatus());
        Host.inTransaction(() -> {
            UserAccount ua = Host.get(UserAccountService.class).findByCode(UA);
            BillingAccount ba = ua.getBillingAccount();
            // Descriptions map down the hierarchy: sold-to goes to the user account, bill-to to
            // the billing account and payer to the customer account.
            assertEquals("Sold-to", ua.getDescription());
            assertEquals("Bill-to", ba.getDescription());
            assertEquals("Payer", ba.getCustomerAccount().getDescription());
            assertEquals("NL", ua.getAddress().getCountry().getCode());
            assertEquals(List.of("PAY", "BILL", "SOLD"), List.of(ba.getCfValue("CF_BA_PAYER"), ba.getCfValue("CF_BA_BILL_TO"), ba.getCfValue("CF_BA_SOLD_TO")));
            Subscription sub = Host.get(SubscriptionService.class).findByCode("AU-SUB2");
            assertEquals("BC_ANDROID_YEARLY_25TH", sub.getBillingCycle().getCode());
            assertEquals(Boolean.TRUE, sub.getCfValue("CF_SUB_INITIALIZED"));
            assertEquals("EXT-AU-SUB2", sub.getCfValue("CF_SUB_EXTERNAL_REFERENCE"));
            ServiceInstance si = sub.getServiceInstances().get(0);
            assertEquals(InstanceStatusEnum.ACTIVE, si.getStatus());
            assertEquals("CP2", CyberixFunctionMapper.getProductAttributeValue(si, "COMMAND_POST"));
            assertEquals(10.0, CyberixFunctionMapper.getProductAttributeValue(si, "ZA01"));
            return null;
        });
        // There is one contract row, though both subscriptions carry contract AU-CONTRACT.
        assertEquals(1, Host.get(CustomTableService.class).list("ct_contract_ing").size());

        // This second post sends the same hierarchy, but AU-PR1 goes from quantity 2 to 5 with a
        // new hardware code and AU-PR3 gets a refuse status.
        ActionStatus updated = post(account(a -> {
            a.getSubscriptions().get(0).getServices().get(0).setQuantity(5).setHwCode("HW1B");
            a.getSubscriptions().get(0).getServices().get(1).setRefuseStatus("REFUSED");
        }));
        assertEquals(ActionStatusEnum.SUCCESS, updated.getStatus());
        Host.inTransaction(() -> {
            ServiceInstance si = serviceInstance("AU-SUB1", "AU-PR1");
            assertEquals("HW1B", CyberixFunctionMapper.getProductAttributeValue(si, "HWCODE"));
            assertEquals(5L, si.getCfValue("CF_SI_INITIAL_QUANTITY"));
            // The refused service is suspended, while AU-SUB2, posted unchanged, stays active.
            assertEquals(InstanceStatusEnum.SUSPENDED, serviceInstance("AU-SUB1", "AU-PR3").getStatus());
            assertEquals(InstanceStatusEnum.ACTIVE, serviceInstance("AU-SUB2", "AU-PR2").getStatus());
            return null;
        });
        Map<String, Object> recognized = Host.get(CustomTableService.class).list("ct_recognize_revenue").get(0);
        // The first revenue row records the AU-PR1 quantity change from 2 to 5.
        assertEquals(List.of(2L, 5L), List.of(recognized.get("previous_quantity"), recognized.get("quantity")));

        // Map.of gives no iteration order, but each case builds its own account. The billing cycle
        // message names stored codes, since the request's BC_YEARLY_25TH resolves to the yearly
        // cycle.
        Map<String, Consumer<SubscriptionDTO>> refused = Map.of(
                "Offer AU-OFFER2 is different from subscription AU-OFFER", s -> s.setOffer("AU-OFFER2"),
                "BillingCycle BC_ANDROID_YEARLY_25TH is different from subscription BC_ANDROID_MONTHLY_25TH", s -> s.setBillingCycle("BC_YEARLY_25TH"),
                "Field commandPost can't be updated", s -> s.getServices().get(0).setCommandPost("CP9"),
                "Field product can't be updated", s -> s.getServices().get(0).setProduct("AU-PR2"),
                "Field externalReference can't be updated", s -> s.setExternalReference("EXT-OTHER"));
        refused.forEach((message, change) -> {
            ActionStatus status = post(account(a -> {
                // Removes AU-SUB2 and then AU-PR3 by index, leaving AU-SUB1 with AU-PR1 as the
                // only items the change touches.
                a.getSubscriptions().remove(1);
                a.getSubscriptions().get(0).getServices().remove(1);
                change.accept(a.getSubscriptions().get(0));
            }));
            assertEquals(ActionStatusEnum.FAIL, status.getStatus());
            assertEquals(message, status.getMessage());
        });
    }

    @Test
    void refusesAnInvalidRequestOrAnUnknownSeller() {
        // A null payer fails validation and comes back as a FAIL status with a message, not as an
        // exception.
        ActionStatus invalid = post(account(a -> a.setPayer(null)));
        assertEquals(ActionStatusEnum.FAIL, invalid.getStatus());
        assertEquals("The field payer is mandatory", invalid.getMessage());
        assertEquals("IngenicoBusinessApiException", invalid.getErrorCode());
        // The mandatory check also reaches fields of a service inside a subscription.
        ActionStatus noService = post(account(a -> a.getSubscriptions().get(0).getServices().get(0).setHwCode(null)));
        assertEquals("The field HWCode is mandatory", noService.getMessage());
        // An unknown sales org fails on the seller lookup.
        ActionStatus unknownSeller = post(account(a -> a.setSalesOrg("AU-NO-SELLER")));
        assertEquals(ActionStatusEnum.FAIL, unknownSeller.getStatus());
        assertEquals("Seller with code=AU-NO-SELLER does not exists.", unknownSeller.getMessage());
    }
}
