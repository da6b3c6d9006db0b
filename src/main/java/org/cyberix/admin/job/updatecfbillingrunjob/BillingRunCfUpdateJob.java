package org.cyberix.admin.job.updatecfbillingrunjob;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.job.Job;

/**
 * Marks SEND_STATUS = SENT on every billing run whose invoices are all sent. It has no custom
 * fields: the bean reads none.
 */
@Stateless
public class BillingRunCfUpdateJob extends Job {

    @Inject
    private BillingRunCfUpdateJobBean billingRunCfUpdateJobBean;

    @Override
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        // The bean counts each billing run it marks on the result.
        billingRunCfUpdateJobBean.execute(result, jobInstance);
        // Returns the caller's own result instance, so the counts the bean added are the ones the
        // job reports. A failure in the bean propagates and nothing is returned.
        return result;
    }

    @Override
    public JobCategoryEnum getJobCategory() {
        return CyberixJobCategoryEnum.INVOICING;
    }
}
