package org.cyberix.dto.terminalreport;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A command post of a V2 sale and its terminals.
 */
@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostSapDTO {
    /**
     * Unknown JSON keys are ignored, so extra fields in the payload do not fail the parse.
     */
    private String commandPost;
    private List<ReportTerminalRequestDTO> terminals;
}
