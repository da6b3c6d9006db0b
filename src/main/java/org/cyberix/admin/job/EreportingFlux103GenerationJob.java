/*
 * Declares the flux 10.3 e-reporting job: execution is handed to an injected bean with the
 * framework's result object, and the job reports itself in the accounting category with
 * EreportingPeriod as target entity. Its configurable fields are the default job fields plus three
 * of its own on one Configuration tab: a forced re-generation boolean, a period date and an
 * optional seller reference. The constants hold the field codes, so the bean can read them by the
 * same codes.
 */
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
 * Job that produces the e-reporting flux 10.3 for e-reporting sellers.
 *
 * @see EreportingFlux103GenerationJobBean
 * @see org.cyberix.service.ereporting.EreportingGenerationService
 */
@Stateless
public class EreportingFlux103GenerationJob extends Job {

    /**
     * Custom field code allowing to force the re-generation of the due period even when it is already finalized.
     */
    public static final String CF_FORCED_REGENERATION = "JobInstance_EreportingFlux103GenerationJob_forcedRegeneration";

    /**
     * Custom field code of the date selecting the period to generate.
     */
    public static final String CF_PERIOD_DATE = "JobInstance_EreportingFlux103GenerationJob_periodDate";

    /**
     * Custom field code of the seller to process.
     */
    public static final String CF_SELLER = "JobInstance_EreportingFlux103GenerationJob_seller";

    @Inject
    private EreportingFlux103GenerationJobBean ereportingFlux103GenerationJobBean;

    /**
     * NEVER makes the container reject a call made within an active transaction, so the method
     * always starts outside one.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        // The bean receives the same result instance that is returned, so anything it records on
        // it appears in the returned result.
        ereportingFlux103GenerationJobBean.execute(result, jobInstance);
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
        // Defaults go in first; any later put using the same code replaces a default entry in the
        // HashMap.
        result.putAll(super.getDefaultCustomFields(true, true, 100));
        // Boolean field with default "false", so a run without the field set is not forced; it
        // sits at position 1 of the group.
        result.put(CF_FORCED_REGENERATION,
                CustomFieldTemplateUtils.buildCF(
                        CF_FORCED_REGENERATION,
                        resourceMessages.getString("jobExecution.ereportingFlux103.forcedRegeneration"),
                        CustomFieldTypeEnum.BOOLEAN,
                        "tab:Configuration:0;fieldGroup:Configuration:0;field:1",
                        "false",
                        "JobInstance_EreportingFlux103GenerationJob"));
        // Date field built without a default value, placed at position 2.
        result.put(CF_PERIOD_DATE,
                CustomFieldTemplateUtils.buildCF(
                        CF_PERIOD_DATE,
                        resourceMessages.getString("jobExecution.ereportingFlux103.periodDate"),
                        CustomFieldTypeEnum.DATE,
                        "tab:Configuration:0;fieldGroup:Configuration:0;field:2",
                        "JobInstance_EreportingFlux103GenerationJob"));
        // Seller field is built field by field, with ENTITY type and the Seller class, placed at
        // position 3 after the boolean (1) and the date (2).
        CustomFieldTemplate sellerCF = new CustomFieldTemplate();
        sellerCF.setCode(CF_SELLER);
        sellerCF.setAppliesTo("JobInstance_EreportingFlux103GenerationJob");
        sellerCF.setActive(true);
        sellerCF.setDescription(resourceMessages.getString("jobExecution.ereportingFlux103.seller"));
        sellerCF.setFieldType(CustomFieldTypeEnum.ENTITY);
        // The class is given by its fully qualified name as a string, so a rename of Seller would
        // not be caught by the compiler here.
        sellerCF.setEntityClazz("org.cyberix.model.admin.Seller");
        // The value is not required, so the job instance can be saved without choosing a seller.
        sellerCF.setValueRequired(false);
        sellerCF.setGuiPosition("tab:Configuration:0;fieldGroup:Configuration:0;field:3");
        result.put(CF_SELLER, sellerCF);
        return result;
    }
}
