package org.cyberix.dto.terminalreport;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A V2 sale: its sales document and its command posts with their terminals.
 */
@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportSalesRequestDTO_V2 {
    /**
     * Unknown keys are ignored here too. Terminals nest under each command post, not under the
     * sale.
     */
    private String salesDoc;
    private List<PostSapDTO> postSap;
}
