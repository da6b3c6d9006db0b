// Stand-in of the platform's base of the first-version REST resource implementations.
package org.cyberix.apiv0.base.rest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseRs implements IBaseRs {

    protected Logger log = LoggerFactory.getLogger(getClass());
}
