/*
 * Marks each billing run returned by findByAllInvoiceSent with the SEND_STATUS custom field value
 * SENT, all within one new transaction.
 */
package org.cyberix.admin.job.updatecfbillingrunjob;

import java.math.BigInteger;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.job.BaseJobBean;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.billing.BillingRunServiceIngenico;
import org.cyberix.service.billing.impl.BillingRunService;

@Stateless
public class BillingRunCfUpdateJobBean extends BaseJobBean {
    @Inject
    private BillingRunServiceIngenico billingRunServiceIngenico;
    @Inject
    private BillingRunService billingRunService;

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance){
        List<BigInteger> billingRuns = billingRunServiceIngenico.findByAllInvoiceSent();
        // Runs are handled one by one with no per-item catch, so an exception on any run stops the
        // loop and leaves the rest unprocessed. Each success adds one to the processed count.
        billingRuns.forEach(brId ->{
            BillingRun br = billingRunService.findById(brId.longValue());
            customFieldInstanceService.setCFValue(br,"SEND_STATUS", "SENT");
            billingRunService.update(br);
            jobExecutionResult.addNbItemsCorrectlyProcessed(1L);
        });
    }

}
