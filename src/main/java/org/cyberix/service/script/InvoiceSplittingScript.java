/*
 * Splits one group of invoice lines into separate groups for a billing account. execute reads the
 * group and the account from the script context and checks the account's split custom field. When
 * splitting is on, each line goes to a HARDWARE or SOFTWARE group based on its first rated
 * transaction code; otherwise every line goes into one SOFTWARE group. Each new group copies the
 * source group's header fields, and the list of groups becomes the script result.
 */
package org.cyberix.service.script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceLinesGroup;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;

public class InvoiceSplittingScript extends Script {

    private final CustomFieldInstanceService customFieldInstanceService = (CustomFieldInstanceService) getServiceInterface(CustomFieldInstanceService.class.getSimpleName());

    public void execute(Map<String, Object> context) throws BusinessException {
        log.info("Starting splitting..................");
        log.trace("EXECUTE context {}", context);
        context.forEach((key, value) -> log.info("{}={}", key, value));

        InvoiceLinesGroup defaultGroup = (InvoiceLinesGroup) context.get("invoiceLinesGroup");
        Map<String, InvoiceLinesGroup> allInvoiceLinesGroups = new HashMap<>();
        BillingAccount billingAccount = (BillingAccount) context.get("CONTEXT_ENTITY");
        // Splitting is on only when the custom field holds a non-zero number; a missing value or
        // 0.0 keeps all lines together.
        Double invoiceSplitFlag = (Double) customFieldInstanceService.getCFValue(billingAccount, "CF_BA_INVOICE_SPLIT");
        boolean splitIsActive = invoiceSplitFlag != null && invoiceSplitFlag != 0;

        // The underscore separates the source key from the suffix, so a source key of INV1 yields
        // INV1_HARDWARE or INV1_SOFTWARE.
        String invoiceKey = defaultGroup.getInvoiceKey() + "_";

        if (splitIsActive) {
            sortingInvoiceLines(invoiceKey, allInvoiceLinesGroups, defaultGroup);
        } else {
            // Without splitting, exactly one group is returned, even when the source group has no
            // lines.
            invoiceKey = invoiceKey + "SOFTWARE";
            InvoiceLinesGroup invoiceLinesGroup = defaultGroupToNewInvoiceLineGroupMapping(defaultGroup, invoiceKey);
            allInvoiceLinesGroups.put(invoiceKey, invoiceLinesGroup);
            invoiceLinesGroup.getInvoiceLines().addAll(defaultGroup.getInvoiceLines());
        }

        // The groups come from a HashMap, so their order in the result list is not fixed; with
        // splitting on and no lines, the list is empty.
        context.put(Script.RESULT_VALUE, new ArrayList<>(allInvoiceLinesGroups.values()));
    }

    /**
     * Method for splitting invoice lines inside invoice into separated collection depending on invoice key
     *
     * @param mainInvoiceKey invoice key
     * @param allInvoiceLinesGroups invoice lines groups by invoice key
     * @param defaultGroup default invoice lines group holding the lines to split
     */
    private void sortingInvoiceLines(String mainInvoiceKey, Map<String, InvoiceLinesGroup> allInvoiceLinesGroups, InvoiceLinesGroup defaultGroup) {
        // Lines keep their source order within each target group, and the same line objects are
        // added rather than copies.
        for (InvoiceLine invoiceLine : defaultGroup.getInvoiceLines()) {
            String invoiceKey = buildInvoiceKey(mainInvoiceKey, invoiceLine);
            InvoiceLinesGroup invoiceLinesGroup = allInvoiceLinesGroups.get(invoiceKey);
            // A group is created the first time its key is seen, so at most two groups result, one
            // per suffix.
            if (invoiceLinesGroup == null) {
                invoiceLinesGroup = defaultGroupToNewInvoiceLineGroupMapping(defaultGroup, invoiceKey);
                allInvoiceLinesGroups.put(invoiceKey, invoiceLinesGroup);
            }
            invoiceLinesGroup.getInvoiceLines().add(invoiceLine);
        }
    }

    private String buildInvoiceKey(String newCode, InvoiceLine invoiceLine) {
        // Only the first rated transaction decides; lines with no rated transactions or a null
        // first code fall back to SOFTWARE.
        if (invoiceLine.getRatedTransactions() != null && !invoiceLine.getRatedTransactions().isEmpty() &&
                invoiceLine.getRatedTransactions().get(0).getCode() != null &&
                invoiceLine.getRatedTransactions().get(0).getCode().contains("HARDWARE")) {
            return newCode + "HARDWARE";
        } else
            return newCode + "SOFTWARE";
    }

    /**
     * Mapper for a new instance of InvoiceLinesGroup
     * @param defaultGroup initial instance of InvoiceLinesGroup
     * @param invoiceKey new invoice key
     * @return new instance of InvoiceLinesGroup
     */
    private InvoiceLinesGroup defaultGroupToNewInvoiceLineGroupMapping(InvoiceLinesGroup defaultGroup, String invoiceKey) {
        // Only header fields are carried over; the lines are not copied here, and callers add them
        // afterwards.
        InvoiceLinesGroup invoiceLinesGroup = new InvoiceLinesGroup();
        invoiceLinesGroup.setInvoiceKey(invoiceKey);
        invoiceLinesGroup.setBillingAccount(defaultGroup.getBillingAccount());
        invoiceLinesGroup.setBillingCycle(defaultGroup.getBillingCycle());
        invoiceLinesGroup.setSeller(defaultGroup.getSeller());
        invoiceLinesGroup.setInvoiceType(defaultGroup.getInvoiceType());
        invoiceLinesGroup.setPaymentMethod(defaultGroup.getPaymentMethod());
        invoiceLinesGroup.setOpenOrderNumber(defaultGroup.getOpenOrderNumber());
        return invoiceLinesGroup;
    }

}
