package org.cyberix.dto.biztalk;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A pricing condition: its type and value.
 */
@Getter
@AllArgsConstructor
public class Condition {
    /**
     * Both fields are strings, so numeric values are formatted by whoever builds the condition.
     */
    private String type;

    private String value;
}
