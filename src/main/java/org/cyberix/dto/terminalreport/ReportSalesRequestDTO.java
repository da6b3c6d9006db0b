/*
 * One sales document within a report request, holding its reference, tracker, command post and
 * terminal list.
 */
package org.cyberix.dto.terminalreport;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ReportSalesRequestDTO {

    private String salesDoc;
    private String externalReference;
    /**
     * Lombok derives getTracker and setTracker from this capitalized name.
     */
    private String Tracker;
    private String commandPost;
    private List<ReportTerminalRequestDTO> terminals;
}
