// Stand-in of the platform's service of all kinds of charge templates.
package org.cyberix.service.catalog.impl;

import org.cyberix.model.catalog.ChargeTemplate;
import org.cyberix.service.base.BusinessService;

public class ChargeTemplateServiceAll extends BusinessService<ChargeTemplate> {
}
