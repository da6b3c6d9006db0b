// Stand-in of the platform's request to invoice a billed entity.
package org.cyberix.api.dto.invoice;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GenerateInvoiceRequestDto {

    private String targetType;
    private String targetCode;
    private Date invoicingDate;
    private Date lastTransactionDate;
    private Boolean generateXML;
    private Boolean generatePDF;
    private Boolean generateAO;
}
