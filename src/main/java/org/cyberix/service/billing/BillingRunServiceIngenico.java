/*
 * Native query helper for billing runs, reading a JSON custom-field value of their invoices.
 */
package org.cyberix.service.billing;

import java.math.BigInteger;
import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.billing.BillingRun;
import org.cyberix.service.base.PersistenceService;

/**
 * Ingenico queries of the billing runs.
 */
@Stateless
public class BillingRunServiceIngenico extends PersistenceService<BillingRun> {

    /**
     * A run qualifies when it has at least one invoice and no invoice whose first
     * BIZTALK_SEND_STATUS string differs from :sent. Coalesce turns a missing value into an empty
     * string, so an invoice without the field also keeps its run out.
     */
    private static final String FIND_BY_ALL_INVOICE_SENT = "select br.id from billing_billing_run br "
            + "where exists (select 1 from billing_invoice i where i.billing_run_id = br.id) "
            + "and not exists (select 1 from billing_invoice i where i.billing_run_id = br.id "
            + "and coalesce(i.cf_values -> 'BIZTALK_SEND_STATUS' -> 0 ->> 'string', '') <> :sent) order by br.id";

    /**
     * The ids of the billing runs whose invoices all have BIZTALK_SEND_STATUS SENT.
     */
    public List<BigInteger> findByAllInvoiceSent() {
        List<?> ids = getEntityManager().createNativeQuery(FIND_BY_ALL_INVOICE_SENT).setParameter("sent", "SENT").getResultList();
        // Each id is read as a Number and widened, whatever numeric type the native query returns.
        return ids.stream().map(id -> BigInteger.valueOf(((Number) id).longValue())).toList();
    }
}
