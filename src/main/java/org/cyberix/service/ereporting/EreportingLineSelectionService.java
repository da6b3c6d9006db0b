package org.cyberix.service.ereporting;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;

import java.util.Date;
import java.util.List;

import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.InvoiceLine;

/**
 * Selects the invoice lines an e-reporting period reports.
 */
@Stateless
public class EreportingLineSelectionService {

    @Inject
    private EntityManager entityManager;

    /**
     * The lines of the seller's validated (numbered) invoices dated in the period.
     *
     * @param seller the seller
     * @param periodStart the period start (included)
     * @param periodEnd the period end (excluded)
     * @return the lines, by id
     */
    public List<InvoiceLine> selectReportableLines(Seller seller, Date periodStart, Date periodEnd) {
        // Invoices with no number are left out. The end bound is excluded, as in PeriodBounds, so
        // an invoice dated at the next period's first instant belongs to the next period. Ordering
        // by line id keeps the output stable from run to run.
        return entityManager.createQuery("select l from InvoiceLine l join l.invoice i where i.seller = :seller and i.invoiceNumber is not null"
                + " and i.invoiceDate >= :start and i.invoiceDate < :end order by l.id", InvoiceLine.class)
                .setParameter("seller", seller).setParameter("start", periodStart).setParameter("end", periodEnd).getResultList();
    }
}
