package org.cyberix.dto.invoiceterm;

import java.util.Date;

import lombok.Data;

/**
 * A terminal of an invoice, as exported: its customer, subscription, product, serial number, first month of
 * activation and last connection.
 */
@Data
public class TerminalResponseDTO {
    private String nomClient;
    private String clientCode;
    private String subscriptionCode;
    private String produit;
    private String serialNumber;
    /**
     * The first month of activation is kept as text, while the last connection is a Date.
     */
    private String premierMoisActivation;
    private Date dateDerniereConnexion;
}
