package org.cyberix.dto.biztalk;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The order sent to BizTalk, as its JSON root.
 */
@Getter
@AllArgsConstructor
public class BiztalkDTO {
    /**
     * Set once through the constructor. No setter exists.
     */
    private Order order;
}
