/*
 * Holds the three text fields of a refused new order's body, with descriptions for the generated
 * API schema. errorCode carries the HTTP status as a string, such as 400.
 */
package org.cyberix.api.dto.neworder;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * The body of a refused new order (HTTP 400).
 */
@Getter
@Setter
@Schema(description = "Error of a new order")
public class NewOrderErrorResponseDto {

    @Schema(description = "ERR_MISSING_DATA (missing data), ERR_FORMAT_DATA (invalid data or processing error), ERR_VALIDATION or error", example = "ERR_MISSING_DATA")
    private String status;

    @Schema(description = "The HTTP status", example = "400")
    private String errorCode;

    @Schema(description = "Why: the error id and the codes or message of the failure")
    private String reason;
}
