package org.cyberix.service.rfp;

import javax.ejb.Stateless;

import org.cyberix.model.rfp.Rfp;
import org.cyberix.service.base.PersistenceService;

/**
 * Persistence of the requests for proposal.
 */
@Stateless
public class RfpService extends PersistenceService<Rfp> {
}
