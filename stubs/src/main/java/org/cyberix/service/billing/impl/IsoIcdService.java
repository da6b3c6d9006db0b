// Stand-in of the platform's ISO ICD service.
package org.cyberix.service.billing.impl;

import org.cyberix.model.billing.IsoIcd;
import org.cyberix.service.base.BusinessService;

public class IsoIcdService extends BusinessService<IsoIcd> {
}
