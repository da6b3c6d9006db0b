/*
 * Serves a REST export of the terminals linked to an invoice as a downloadable CSV. InvoiceTermAPI
 * builds the CSV text, which is returned as UTF-8 bytes. Any failure becomes a 500 response.
 */
package org.cyberix.api.rest.invoice.impl;

import java.nio.charset.StandardCharsets;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.cyberix.api.InvoiceTermAPI;
import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.api.rest.invoice.InvoiceTermRs;
import org.cyberix.dto.invoiceterm.InvoiceTermDTO;

@RequestScoped
@Interceptors({ WsRestApiInterceptor.class })
public class InvoiceTermRsImpl extends BaseRs implements InvoiceTermRs {
    private static final Logger log = Logger.getLogger(InvoiceTermRsImpl.class);

    @Inject
    private InvoiceTermAPI invoiceAPI;

    @Override
    public Response exportTerminals(InvoiceTermDTO invoiceDTO) {
        try {
            log.info("Début de l'export des terminaux liés à une facture");
            // The CSV is encoded in UTF-8, whatever the server's default charset, and says so.
            byte[] csvData = invoiceAPI.exportTerminals(invoiceDTO).getBytes(StandardCharsets.UTF_8);
            Response.ResponseBuilder responseBuilder = Response.ok(csvData, "text/csv; charset=UTF-8");
            // attachment makes clients save the body as terminaux.csv instead of displaying it.
            responseBuilder.header("Content-Disposition", "attachment; filename=terminaux.csv");
            log.info("Fin de l'export des terminaux liés à une facture");
            return responseBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error exporting CSV").build();
        }
    }
}
