package org.cyberix.admin.job;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.utils.CustomFieldTemplateUtils;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.ereporting.EreportingPeriod;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.service.job.Job;

/**
 * Job that produces the e-reporting flux 10.1 for every enabled e-reporting seller, processing each seller in a new transaction so a failure
 * for one seller does not roll back the work done for other sellers.
 *
 * @see EreportingFlux101GenerationJobBean
 * @see org.cyberix.service.ereporting.EreportingGenerationService
 */
@Stateless
public class EreportingFlux101GenerationJob extends Job {

    /**
     * Custom field code allowing to force the re-generation of the due period even when it is already finalized.
     */
    public static final String CF_FORCED_REGENERATION = "JobInstance_EreportingFlux101GenerationJob_forcedRegeneration";

    @Inject
    private EreportingFlux101GenerationJobBean ereportingFlux101GenerationJobBean;

    /**
     * With NEVER, the job runs outside any transaction; the bean opens a new transaction per
     * seller, so one seller's rollback leaves the others' work in place.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        ereportingFlux101GenerationJobBean.execute(result, jobInstance);
        return result;
    }

    @Override
    public JobCategoryEnum getJobCategory() {
        return CyberixJobCategoryEnum.ACCOUNTING;
    }

    @Override
    public Class getTargetEntityClass(JobInstance jobInstance) {
        return EreportingPeriod.class;
    }

    @Override
    public Map<String, CustomFieldTemplate> getCustomFields() {
        Map<String, CustomFieldTemplate> result = new HashMap<>();
        result.putAll(super.getDefaultCustomFields(true, true, 100));
        // The default is "false", so unless the flag is set, routine runs leave out sellers whose
        // due period is already finalized. It sits at field 1 of the Configuration tab.
        result.put(CF_FORCED_REGENERATION,
                CustomFieldTemplateUtils.buildCF(
                        CF_FORCED_REGENERATION,
                        resourceMessages.getString("jobExecution.ereportingFlux101.forcedRegeneration"),
                        CustomFieldTypeEnum.BOOLEAN,
                        "tab:Configuration:0;fieldGroup:Configuration:0;field:1",
                        "false",
                        "JobInstance_EreportingFlux101GenerationJob"));
        return result;
    }
}
