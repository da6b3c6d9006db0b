// Stand-in of the platform's attribute service.
package org.cyberix.service.cpq;

import org.cyberix.model.cpq.Attribute;
import org.cyberix.service.base.BusinessService;

public class AttributeService extends BusinessService<Attribute> {
}
