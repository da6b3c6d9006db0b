package org.cyberix.dto.biztalk;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A node holding one text.
 */
@Getter
@AllArgsConstructor
public class Texts {
    /**
     * Wraps one text. OrderItem holds a list of these nodes.
     */
    private Text text;
}
