// Stand-in of the platform's base of API classes: the logger and the services that API classes inherit.
package org.cyberix.api;

import javax.inject.Inject;

import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.security.CurrentUser;
import org.cyberix.security.CyberixUser;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseApi {

    protected Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    protected ParamBeanFactory paramBeanFactory;

    @Inject
    @CurrentUser
    protected CyberixUser currentUser;

    @Inject
    protected CustomFieldInstanceService customFieldInstanceService;
}
