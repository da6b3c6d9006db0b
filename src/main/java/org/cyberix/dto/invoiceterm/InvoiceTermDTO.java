package org.cyberix.dto.invoiceterm;

import lombok.Data;

/**
 * The invoice whose terminals are exported.
 */
@Data
public class InvoiceTermDTO {
    /**
     * Boxed, so an absent id stays null rather than zero.
     */
    private Long invoiceId;
}
