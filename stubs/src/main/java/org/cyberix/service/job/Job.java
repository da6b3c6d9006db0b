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
        Host.inTransaction(() -> execute(result, jobInstance));
        result.setEndDate(new java.util.Date());
        return result;
    }

    protected abstract JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException;

    public abstract JobCategoryEnum getJobCategory();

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
