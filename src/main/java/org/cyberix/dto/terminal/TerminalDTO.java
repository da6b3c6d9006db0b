/*
 * Holds terminal data: five serial-number and five product-number slots, billing and subscription
 * codes, connection times, a nested licence object and tracker identifiers. Lombok generates
 * accessors, equality and toString, and setters chain.
 */
package org.cyberix.dto.terminal;

import java.sql.Date;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TerminalDTO {
    private Long id;
    private String serialNumber1;
    private String serialNumber2;
    private String serialNumber3;
    private String serialNumber4;
    private String serialNumber5;
    private String productNumber1;
    private String productNumber2;
    private String productNumber3;
    private String productNumber4;
    private String productNumber5;
    /**
     * Declared as java.sql.Date, a date-only type, whereas the connection fields below use
     * java.util.Date.
     */
    private Date giDate;
    private String billingAccountCode;
    private String subscriptionCode;
    private String commentText;
    private java.util.Date firstConnection;
    private java.util.Date lastConnection;
    private TerminalLicenceDTO licenceDTO;
    private String commandPost;
    private String trackerName;
    private String externalReference;
}
