// Stand-in of the platform's base of scripts: the context keys, the logger and the lookup of services.
package org.cyberix.service.script;

import java.io.Serializable;
import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.EjbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Script implements ScriptInterface, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String CONTEXT_ENTITY = "CONTEXT_ENTITY";
    public static final String CONTEXT_ACTION = "CONTEXT_ACTION";
    public static final String RESULT_VALUE = "RESULT_VALUE";
    public static final String JOB_RESULT_NB_OK = "RESULT_NB_OK";
    public static final String JOB_RESULT_NB_WARN = "RESULT_NB_WARN";
    public static final String JOB_RESULT_NB_KO = "RESULT_NB_KO";
    public static final String JOB_RESULT_REPORT = "RESULT_REPORT";

    protected Logger log = LoggerFactory.getLogger(getClass());

    /** The service of that simple class name. */
    public Object getServiceInterface(String simpleClassName) {
        return EjbUtils.getServiceInterface(simpleClassName);
    }

    @Override
    public void execute(Map<String, Object> context) throws BusinessException {
    }
}
