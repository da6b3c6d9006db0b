// Stand-in of the platform's contract service.
package org.cyberix.service.cpq;

import org.cyberix.model.cpq.contract.Contract;
import org.cyberix.service.base.BusinessService;

public class ContractService extends BusinessService<Contract> {
}
