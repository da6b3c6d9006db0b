package org.cyberix.service.ereporting;

import jakarta.ejb.Stateless;

import org.cyberix.model.ereporting.EreportingPeriodHistory;
import org.cyberix.service.base.PersistenceService;

/**
 * History events of the e-reporting periods.
 */
@Stateless
public class EreportingPeriodHistoryService extends PersistenceService<EreportingPeriodHistory> {
}
