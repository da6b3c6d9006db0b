/*
 * Runs two scripts through the script service by class name and checks what each gives back. The
 * invoice splitting script takes an invoice lines group and its billing account, and returns
 * groups whose invoice keys add a hardware or software suffix. The price plan script takes a
 * wallet operation and the attribute codes to price from, and returns a unit price. The price plan
 * script also writes the chosen attribute code and the recognised-revenue code onto the operation.
 * The helpers build the context map each script reads and unpack the result the tests compare.
 */
package org.cyberix.service.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.api.exception.MissingParameterException;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.host.Host;
import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceLinesGroup;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.cpq.Attribute;
import org.junit.jupiter.api.Test;

/** The invoice splitting and price plan scripts, run by the script service. */
class IngenicoScriptsTest {

    /**
     * Looks up the script instance service through Host and executes the script under its fully
     * qualified class name; the tests read the script's result from the map this returns.
     */
    private static Map<String, Object> run(Class<?> script, Map<String, Object> context) {
        return Host.get(ScriptInstanceService.class).execute(script.getName(), context);
    }

    /**
     * Each line holds exactly one rated transaction, whose code is what the splitting expectations
     * turn on: "RT_HARDWARE_1" lands in the hardware group and "RT_LICENCE" in the software group.
     */
    private static InvoiceLine line(String ratedTransactionCode) {
        RatedTransaction rt = new RatedTransaction();
        rt.setCode(ratedTransactionCode);
        InvoiceLine line = new InvoiceLine();
        line.getRatedTransactions().add(rt);
        return line;
    }

    /**
     * Needed for the cast of the script's result to a list of groups.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, List<InvoiceLine>> split(Double splitFlag, List<InvoiceLine> lines) {
        BillingAccount ba = new BillingAccount();
        // The flag reaches the script only as this custom field; null means the field is absent.
        ba.setCfValue("CF_BA_INVOICE_SPLIT", splitFlag);
        InvoiceLinesGroup group = new InvoiceLinesGroup();
        group.setInvoiceKey("INV1");
        group.setBillingAccount(ba);
        group.getInvoiceLines().addAll(lines);
        // Map.of is immutable, so it is copied into a HashMap that the script can write into.
        Map<String, Object> context = new HashMap<>(Map.of("invoiceLinesGroup", group, "CONTEXT_ENTITY", ba));
        Map<String, List<InvoiceLine>> groups = new HashMap<>();
        // Each returned group is keyed by its invoice key, so two groups with the same key would
        // collapse and the later one would win.
        for (InvoiceLinesGroup result : (List<InvoiceLinesGroup>) run(InvoiceSplittingScript.class, context).get(Script.RESULT_VALUE)) {
            // Every split group must still point to the same billing account as the source group.
            assertEquals(ba, result.getBillingAccount());
            groups.put(result.getInvoiceKey(), result.getInvoiceLines());
        }
        return groups;
    }

    @Test
    void splitsHardwareFromSoftwareWhenTheAccountAsksIt() {
        InvoiceLine hardware = line("RT_HARDWARE_1");
        InvoiceLine software = line("RT_LICENCE");
        // A line without any rated transaction has no code to match, and is expected in the
        // software group.
        InvoiceLine noTransaction = new InvoiceLine();
        assertEquals(Map.of("INV1_HARDWARE", List.of(hardware), "INV1_SOFTWARE", List.of(software, noTransaction)),
                split(1.0, List.of(hardware, software, noTransaction)));
        assertEquals(Map.of("INV1_SOFTWARE", List.of(hardware, software)), split(null, List.of(hardware, software)));
        assertEquals(Map.of("INV1_SOFTWARE", List.of(hardware)), split(0.0, List.of(hardware)));
    }

    /**
     * The operation is dated now and its subscription began contractYearsAgo years earlier. The
     * expectations hold when the duration "36" counts months: operation(1) is 12 months in, so
     * within the contract, and operation(4) is 48 months in, so past it.
     */
    private static WalletOperation operation(int contractYearsAgo) {
        Calendar subscribed = Calendar.getInstance();
        subscribed.add(Calendar.YEAR, -contractYearsAgo);
        Subscription sub = new Subscription();
        sub.setSubscriptionDate(subscribed.getTime());
        sub.setCfValue("CF_CONTRACT_DURATION", "36");
        ServiceInstance si = new ServiceInstance();
        si.setSubscription(sub);
        // PP-EMPTY has an attribute instance whose value is null, which is different from an
        // attribute code that has no instance at all.
        for (Object[] price : new Object[][] { { "PP-DURING", 12.5 }, { "PP-AFTER", 8.0 }, { "PP-EMPTY", null } }) {
            AttributeInstance instance = new AttributeInstance();
            instance.setAttribute(new Attribute());
            instance.getAttribute().setCode((String) price[0]);
            instance.setDoubleValue((Double) price[1]);
            si.getAttributeInstances().add(instance);
        }
        WalletOperation wo = new WalletOperation();
        wo.setServiceInstance(si);
        wo.setOperationDate(new Date());
        return wo;
    }

    /**
     * The after-contract code is fixed at PP-AFTER. PP-RECO has no attribute instance, yet it is
     * still expected to be copied to parameter1.
     */
    private static Map<String, Object> price(WalletOperation wo, String during) {
        Map<String, Object> context = new HashMap<>();
        context.put("unitPriceDuringContract", during);
        context.put("unitPriceAfterContract", "PP-AFTER");
        context.put("recoRevenueAttribute", "PP-RECO");
        context.put("CONTEXT_ENTITY", wo);
        return run(PricePlanELScript.class, context);
    }

    @Test
    void pricesByTheSubscriptionsTier() {
        // In tier 1 the price comes from the during-contract attribute. parameterExtra records the
        // attribute code that was used, and parameter1 records the recognised-revenue code.
        WalletOperation tier1 = operation(1);
        assertEquals(12.5, price(tier1, "PP-DURING").get("RESULT_VALUE"));
        assertEquals(List.of("PP-DURING", "PP-RECO"), List.of(tier1.getParameterExtra(), tier1.getParameter1()));
        WalletOperation later = operation(4);
        assertEquals(8.0, price(later, "PP-DURING").get("RESULT_VALUE"));
        assertEquals("PP-AFTER", later.getParameterExtra());
        // This is a fresh operation, so its parameterExtra starts as null; checking it after each
        // call shows that an unpriced call sets nothing.
        WalletOperation noPrice = operation(1);
        // Both an unknown attribute code and an attribute with a null value give a null price
        // rather than an error.
        assertNull(price(noPrice, "PP-NONE").get("RESULT_VALUE"));
        assertNull(noPrice.getParameterExtra());
        assertNull(price(noPrice, "PP-EMPTY").get("RESULT_VALUE"));
        assertNull(noPrice.getParameterExtra());

        // A blank during-contract code counts as a missing parameter. A null CONTEXT_ENTITY, which
        // HashMap accepts, is rejected with a business exception carrying the given message.
        assertThrows(MissingParameterException.class, () -> price(tier1, " "));
        assertEquals("WalletOperation not found from context", assertThrows(IngenicoBusinessException.class, () -> price(null, "PP-DURING")).getMessage());
    }
}
