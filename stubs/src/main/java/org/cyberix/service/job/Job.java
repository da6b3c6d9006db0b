// Stand-in of the platform's job: the job runner's entry builds the result, runs execute in a transaction and returns it.
package org.cyberix.service.job;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.host.Host;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Job {

    protected Logger log = LoggerFactory.getLogger(getClass());

    /** The messages of the program (messages.properties). */
    protected java.util.ResourceBundle resourceMessages = java.util.ResourceBundle.getBundle("messages");

    /** Runs the job for an instance, as the platform's job runner does. */
    public JobExecutionResultImpl execute(JobInstance jobInstance) {
        JobExecutionResultImpl result = new JobExecutionResultImpl(jobInstance, JobLauncherEnum.API);
        if (runsWithoutTransaction()) {
            execute(result, jobInstance);
        } else {
            Host.inTransaction(() -> execute(result, jobInstance));
        }
        result.setEndDate(new java.util.Date());
        return result;
    }

    /** Whether the job's execute is declared with TransactionAttributeType.NEVER: then it runs with no transaction. */
    private boolean runsWithoutTransaction() {
        try {
            java.lang.reflect.Method m = getClass().getDeclaredMethod("execute", JobExecutionResultImpl.class, JobInstance.class);
            for (java.lang.annotation.Annotation a : m.getAnnotations()) {
                if (a.annotationType().getSimpleName().equals("TransactionAttribute")
                        && String.valueOf(a.annotationType().getMethod("value").invoke(a)).equals("NEVER")) {
                    return true;
                }
            }
        } catch (ReflectiveOperationException e) {
            // execute is declared higher up
        }
        return false;
    }

    protected abstract JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException;

    public abstract JobCategoryEnum getJobCategory();

    /** The class of the entities the job works on; null when it names none. */
    public Class getTargetEntityClass(JobInstance jobInstance) {
        return null;
    }

    /** The settings of a job that processes items: the number of parallel runs and the batch size, by code. */
    protected Map<String, CustomFieldTemplate> getDefaultCustomFields(boolean nbRuns, boolean batchSize, int defaultBatchSize) {
        String appliesTo = "JobInstance_" + getClass().getSimpleName();
        Map<String, CustomFieldTemplate> result = new HashMap<>();
        if (nbRuns) {
            result.put("nbRuns", org.cyberix.admin.job.utils.CustomFieldTemplateUtils.buildCF("nbRuns", "Number of parallel runs",
                    org.cyberix.model.crm.custom.CustomFieldTypeEnum.LONG, "tab:Configuration:0;fieldGroup:Configuration:0;field:0", "1", appliesTo));
        }
        if (batchSize) {
            result.put("batchSize", org.cyberix.admin.job.utils.CustomFieldTemplateUtils.buildCF("batchSize", "Batch size",
                    org.cyberix.model.crm.custom.CustomFieldTypeEnum.LONG, "tab:Configuration:0;fieldGroup:Configuration:0;field:0",
                    String.valueOf(defaultBatchSize), appliesTo));
        }
        return result;
    }

    /** The CF templates of the job's settings, by code. */
    public Map<String, CustomFieldTemplate> getCustomFields() {
        return new HashMap<>();
    }

    protected Object getParamOrCFValue(JobInstance jobInstance, String code) {
        return getParamOrCFValue(jobInstance, code, null);
    }

    /** A run-time parameter of the job instance, else its CF value of that code. */
    protected Object getParamOrCFValue(JobInstance jobInstance, String code, Object defaultValue) {
        Object value = jobInstance.getRunTimeValues().get(code);
        if (value == null) {
            value = jobInstance.getCfValue(code);
        }
        return value == null ? defaultValue : value;
    }
}
