package org.cyberix.service.ereporting;

import jakarta.ejb.Stateless;
import jakarta.persistence.LockModeType;

import java.util.Date;
import java.util.List;

import org.cyberix.model.admin.Seller;
import org.cyberix.model.ereporting.EreportingPeriod;
import org.cyberix.model.ereporting.EreportingPeriodStatusEnum;
import org.cyberix.service.base.PersistenceService;

/**
 * E-reporting period records, one per seller, flux and period.
 */
@Stateless
public class EreportingPeriodService extends PersistenceService<EreportingPeriod> {

    /**
     * Both bounds must match exactly, so a record with overlapping but different bounds is not
     * found.
     */
    private static final String LOOKUP = "select p from EreportingPeriod p where p.seller = :seller and p.fluxCode = :fluxCode"
            + " and p.periodStart = :start and p.periodEnd = :end";

    /**
     * The period record of a seller, flux and period, its row locked until the end of the transaction.
     *
     * @return the record, or null when there is none
     */
    public EreportingPeriod findByLookupForUpdate(Seller seller, String fluxCode, Date periodStart, Date periodEnd) {
        List<EreportingPeriod> found = getEntityManager().createQuery(LOOKUP, EreportingPeriod.class).setParameter("seller", seller)
                .setParameter("fluxCode", fluxCode).setParameter("start", periodStart).setParameter("end", periodEnd)
                .setLockMode(LockModeType.PESSIMISTIC_WRITE).getResultList();
        // If several rows match, the first one is taken, and the query sets no order.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Whether the period record of a seller, flux and period is finalized (its file is available).
     */
    public boolean existsFinalizedPeriod(Seller seller, String fluxCode, Date periodStart, Date periodEnd) {
        return !getEntityManager().createQuery(LOOKUP + " and p.status = :status", EreportingPeriod.class).setParameter("seller", seller)
                .setParameter("fluxCode", fluxCode).setParameter("start", periodStart).setParameter("end", periodEnd)
                .setParameter("status", EreportingPeriodStatusEnum.AVAILABLE).setMaxResults(1).getResultList().isEmpty();
    }

    /**
     * Creates a period record and writes it at once, so that a second record of the same period fails here.
     */
    public void createAndFlush(EreportingPeriod period) {
        create(period);
        // The flush makes a rejected insert fail inside this call rather than at commit.
        flush();
    }
}
