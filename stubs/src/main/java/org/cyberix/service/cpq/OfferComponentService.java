// Stand-in of the platform's offer component service.
package org.cyberix.service.cpq;

import org.cyberix.model.cpq.OfferComponent;
import org.cyberix.service.base.PersistenceService;

public class OfferComponentService extends PersistenceService<OfferComponent> {
}
