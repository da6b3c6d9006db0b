/*
 * Stateless job that closes accounting periods by handing the whole run to an injected bean and
 * reporting itself in the accounting category. The bean gets the same result object that the job
 * then returns.
 */
package org.cyberix.admin.job;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.service.job.Job;

/**
 * Job for closing accounting periods
 */
@Stateless
public class AccountingPeriodClosingJob extends Job {

    @Inject
    private AccountingPeriodClosingJobBean accountingPeriodClosingJobBean;

    /**
     * Under EJB rules, the NEVER attribute makes this method fail when it is called inside an
     * active transaction.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
    	accountingPeriodClosingJobBean.execute(result, jobInstance);
        return result;
    }


    @Override
    public JobCategoryEnum getJobCategory() {
        return CyberixJobCategoryEnum.ACCOUNTING;
    }
}
