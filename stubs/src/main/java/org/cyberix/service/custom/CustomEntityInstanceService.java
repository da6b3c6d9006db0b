// Stand-in of the platform's custom entity instance service.
package org.cyberix.service.custom;

import org.cyberix.model.customEntities.CustomEntityInstance;
import org.cyberix.service.base.BusinessService;

public class CustomEntityInstanceService extends BusinessService<CustomEntityInstance> {
}
