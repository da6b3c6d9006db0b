// Stand-in of the platform's offer template service.
package org.cyberix.service.catalog.impl;

import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.service.base.BusinessService;

public class OfferTemplateService extends BusinessService<OfferTemplate> {
}
