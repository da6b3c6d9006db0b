package org.cyberix.dto.biztalk;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A node holding one pricing condition.
 */
@Getter
@AllArgsConstructor
public class Conditions {
    /**
     * One condition per node. A list of these nodes carries several conditions.
     */
    private Condition condition;
}
