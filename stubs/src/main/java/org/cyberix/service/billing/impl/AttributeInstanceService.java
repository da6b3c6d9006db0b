// Stand-in of the platform's attribute instance service.
package org.cyberix.service.billing.impl;

import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.service.base.PersistenceService;

public class AttributeInstanceService extends PersistenceService<AttributeInstance> {
}
