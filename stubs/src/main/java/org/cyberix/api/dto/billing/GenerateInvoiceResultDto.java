// Stand-in of the platform's result of an invoice generation: the invoice made.
package org.cyberix.api.dto.billing;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GenerateInvoiceResultDto {

    private Long invoiceId;
    private String invoiceNumber;
}
