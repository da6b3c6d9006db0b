/*
 * Holds one subscription with its list of ServiceDTO lines, mapped by Jackson and filled through
 * chained Lombok setters that return the same object.
 */
package org.cyberix.dto.automation;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Accessors(chain = true)
public class SubscriptionDTO {

    private String offer;
    private String salesDoc;
    private String billingCycle;
    private List<ServiceDTO> services;
    private String externalReference;
    private String trackerName;
    private String contractCode;
    private String contractDuration;
    /**
     * These three fields use capitalized JSON keys, while under default Jackson settings the
     * others keep their field names.
     */
    @JsonProperty("PONumber")
    private String poNumber;
    @JsonProperty("InvoiceSplit")
    private Double invoiceSplit;
    @JsonProperty("AnnualRate")
    private Double annualRate;

}
