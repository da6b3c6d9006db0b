// Stand-in of the platform's base of job beans: the job's parameters and CF values.
package org.cyberix.admin.job;

import javax.inject.Inject;

import org.cyberix.model.jobs.JobInstance;
import org.cyberix.security.CurrentUser;
import org.cyberix.security.CyberixUser;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseJobBean {

    protected Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    @CurrentUser
    protected CyberixUser currentUser;

    @Inject
    protected CustomFieldInstanceService customFieldInstanceService;

    /** A run-time parameter of the job instance, else its CF value of that code. */
    protected Object getParamOrCFValue(JobInstance jobInstance, String code) {
        return getParamOrCFValue(jobInstance, code, null);
    }

    protected Object getParamOrCFValue(JobInstance jobInstance, String code, Object defaultValue) {
        Object value = jobInstance.getRunTimeValues().get(code);
        if (value == null) {
            value = jobInstance.getCfValue(code);
        }
        return value == null ? defaultValue : value;
    }
}
