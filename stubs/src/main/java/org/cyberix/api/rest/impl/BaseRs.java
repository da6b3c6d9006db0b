// Stand-in of the platform's base of REST resource implementations.
package org.cyberix.api.rest.impl;

import org.cyberix.api.dto.ActionStatus;
import org.cyberix.api.dto.ActionStatusEnum;
import org.cyberix.api.rest.IBaseRs;
import org.cyberix.commons.utils.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseRs implements IBaseRs {

    protected Logger log = LoggerFactory.getLogger(getClass());

    /** Writes an exception on the answer: status FAIL, the exception's message (or its root cause's). */
    protected void processException(Exception e, ActionStatus status) {
        status.setStatus(ActionStatusEnum.FAIL);
        String message = e.getMessage() != null ? e.getMessage() : ExceptionUtils.getRootCause(e).getMessage();
        status.setMessage(message);
        status.setErrorCode(e.getClass().getSimpleName());
        log.error("REST call failed: {}", message);
    }
}
