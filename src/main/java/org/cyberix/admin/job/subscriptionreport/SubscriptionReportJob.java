/*
 * Declares a scheduled job that builds the subscription report by handing the whole run to
 * SubscriptionReportJobBean, and defines the three custom fields a job instance can set to narrow
 * that run. The field codes returned here are the same codes the bean reads back through
 * getParamOrCFValue, so renaming one on either side breaks the filter it feeds.
 */
package org.cyberix.admin.job.subscriptionreport;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.service.job.Job;

@Stateless
public class SubscriptionReportJob extends Job {

    /**
     * Every template below is attached to job instances of this type through this appliesTo value.
     */
    private static final String APPLIES_TO_NAME = "JobInstance_SubscriptionReportJob";

    @Inject
    private SubscriptionReportJobBean subscriptionReportJobBean;

    @Override
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        // The bean runs in its own transaction and reports its errors on the result.
        subscriptionReportJobBean.execute(result, jobInstance);
        // The same result object is returned, carrying any error the bean registered on it.
        return result;
    }

    @Override
    public JobCategoryEnum getJobCategory() {
        return CyberixJobCategoryEnum.MEDIATION;
    }

    @Override
    public Map<String, CustomFieldTemplate> getCustomFields() {

        // Map keys repeat each template's code, so a lookup by code finds its template.
        Map<String, CustomFieldTemplate> result = new HashMap<>();

        CustomFieldTemplate createdDate = new CustomFieldTemplate();
        createdDate.setCode("subscriptionReportCreatedDate");
        createdDate.setAppliesTo(APPLIES_TO_NAME);
        createdDate.setActive(true);
        createdDate.setDescription("Created date");
        createdDate.setFieldType(CustomFieldTypeEnum.DATE);
        createdDate.setValueRequired(false);
        // The three fields appear on the Configuration tab as fields 1, 2 and 3, in the order they
        // are built here.
        createdDate.setGuiPosition("tab:Configuration:0;field:1");
        result.put("subscriptionReportCreatedDate", createdDate);

        CustomFieldTemplate isSelfDeclaration = new CustomFieldTemplate();
        isSelfDeclaration.setCode("subscriptionReportSelfDeclaration");
        isSelfDeclaration.setAppliesTo(APPLIES_TO_NAME);
        isSelfDeclaration.setActive(true);
        isSelfDeclaration.setDescription("Self declaration");
        isSelfDeclaration.setFieldType(CustomFieldTypeEnum.BOOLEAN);
        isSelfDeclaration.setValueRequired(false);
        isSelfDeclaration.setGuiPosition("tab:Configuration:0;field:2");
        result.put("subscriptionReportSelfDeclaration", isSelfDeclaration);

        CustomFieldTemplate status = new CustomFieldTemplate();
        status.setCode("subscriptionReportStatus");
        status.setAppliesTo(APPLIES_TO_NAME);
        status.setActive(true);
        status.setDescription("Status");
        status.setFieldType(CustomFieldTypeEnum.LIST);
        // Keys are the stored values and the lowercase strings are their labels; a chosen key such
        // as DONE reaches the bean as a String and becomes its STATUS filter.
        Map<String, String> listValues = new HashMap<>();
        listValues.put("DISCARDED", "discarded");
        listValues.put("DONE", "done");
        listValues.put("PARTIAL", "partial");
        listValues.put("RECEIVED", "received");
        listValues.put("REJECTED", "rejected");
        status.setListValues(listValues);
        status.setValueRequired(false);
        status.setGuiPosition("tab:Configuration:0;field:3");
        result.put("subscriptionReportStatus", status);

        return result;
    }
}
