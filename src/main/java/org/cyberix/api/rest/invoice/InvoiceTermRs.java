/*
 * Declares one JAX-RS endpoint, a POST to /invoiceTerm/exportTerminals, that reads the invoice id
 * from JSON and answers text/csv, so the implementation's Response must carry CSV content.
 */
package org.cyberix.api.rest.invoice;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.rest.IBaseRs;
import org.cyberix.dto.invoiceterm.InvoiceTermDTO;

/**
 * Exports the terminals of an invoice as a CSV file.
 */
@Path("/invoiceTerm")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ "text/csv" })
public interface InvoiceTermRs extends IBaseRs {

    @POST
    @Path("/exportTerminals")
    Response exportTerminals(InvoiceTermDTO invoiceDTO);
}
