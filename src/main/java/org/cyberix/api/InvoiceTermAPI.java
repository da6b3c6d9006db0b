/*
 * Exports the terminals linked to an invoice as CSV text. The terminal service finds the terminals
 * for the given invoice DTO, and the export service writes them out under a fixed header list.
 */
package org.cyberix.api;

import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.cyberix.dto.invoiceterm.InvoiceTermDTO;
import org.cyberix.dto.invoiceterm.TerminalResponseDTO;
import org.cyberix.service.exportTerminalsInvoice.ExportTerminalsInvoiceService;
import org.cyberix.service.terminal.TerminalService;

@Stateless
public class InvoiceTermAPI extends BaseApi {

	private static final Logger log = Logger.getLogger(InvoiceTermAPI.class);

	@Inject
	TerminalService terminalService;

	@Inject
	ExportTerminalsInvoiceService exportTerminalsInvoiceService;

	public String exportTerminals(InvoiceTermDTO invoiceDTO) {
		List<TerminalResponseDTO> terminals = 
				terminalService.findTerminalsByInvoiceId(invoiceDTO);

		// The header names are passed in this fixed order.
		return exportTerminalsInvoiceService.generateCsvFile(terminals, new String[] { "nomClient", "clientCode", "subscriptionCode", "produit",
				"serialNumber", "premierMoisActivation", "dateDerniereConnexion" });
	}

}
