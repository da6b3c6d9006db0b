// Stand-in of the platform's registration number service.
package org.cyberix.service.admin.impl;

import org.cyberix.model.RegistrationNumber;
import org.cyberix.service.base.PersistenceService;

public class RegistrationNumberService extends PersistenceService<RegistrationNumber> {
}
