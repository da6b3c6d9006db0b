// Stand-in of the platform's invoice service.
package org.cyberix.service.billing.impl;

import org.cyberix.model.billing.Invoice;
import org.cyberix.service.base.BusinessService;

public class InvoiceService extends BusinessService<Invoice> {
}
