// Stand-in of the platform's Customer service.
package org.cyberix.service.crm.impl;

import org.cyberix.model.crm.Customer;
import org.cyberix.service.base.BusinessService;

public class CustomerService extends BusinessService<Customer> {
}
