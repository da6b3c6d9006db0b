/*
 * Finds the open accounting periods whose end date is before the start of today and hands their
 * ids, one by one, to the inherited iterator-based run, which calls closePeriod for each id. The
 * selection and the closing are linked only by id, so each period is read again when it is closed.
 * The execute override is marked NEVER, so it must not be called inside an existing transaction.
 */
package org.cyberix.admin.job;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.model.accounting.AccountingPeriod;
import org.cyberix.model.accounting.AccountingPeriodStatusEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.accounting.AccountingPeriodService;

/**
 * Bean for {@link AccountingPeriodClosingJob}. Closes the open accounting periods whose last day has passed, each in its own new
 * transaction.
 */
@Stateless
public class AccountingPeriodClosingJobBean extends IteratorBasedJobBean<Long> {

    private static final long serialVersionUID = 1L;

    @Inject
    private AccountingPeriodService accountingPeriodService;

    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
        // The first lambda builds the list of ids once for the run; the second runs once per id
        // and does not use the job result it is given.
        super.execute(jobExecutionResult, jobInstance, jer -> initJobAndGetDataToProcess(), (periodId, jer) -> closePeriod(periodId), null, null, null);
    }

    /**
     * Select the open accounting periods that ended before today.
     *
     * @return Iterator over the periods to close
     */
    private Optional<Iterator<Long>> initJobAndGetDataToProcess() {
        // This is midnight of today in the server's default time zone. With the strict less-than
        // in the query, a period that ends yesterday is selected, while one that ends today stays
        // open until the next day's run.
        Date today = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        // Only ids are loaded, in id order, so periods are handed out in a stable order. Each
        // entity is fetched fresh when it is closed.
        List<Long> periodIds = accountingPeriodService.getEntityManager()
                .createQuery("select p.id from AccountingPeriod p where p.accountingPeriodStatus = :open and p.endDate < :today order by p.id", Long.class)
                .setParameter("open", AccountingPeriodStatusEnum.OPEN).setParameter("today", today).getResultList();
        log.info("{} accounting periods to close", periodIds.size());
        // The Optional is always present. An empty list gives a run with nothing to close.
        return Optional.of(new SynchronizedIterator<>(periodIds));
    }

    /**
     * Close one accounting period.
     *
     * @param periodId Accounting period ID
     */
    private void closePeriod(Long periodId) {
        AccountingPeriod period = accountingPeriodService.findById(periodId);
        // Only the status changes; the start and end dates stay as they were, and update writes
        // the change.
        period.setAccountingPeriodStatus(AccountingPeriodStatusEnum.CLOSED);
        accountingPeriodService.update(period);
        log.info("Accounting period [{}, {}] closed", period.getStartDate(), period.getEndDate());
    }
}
