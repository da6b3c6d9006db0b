package org.cyberix.dto.biztalk;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A line of text of an item.
 */
@Getter
@AllArgsConstructor
public class Text {
    /**
     * One line per node. Several lines need several Texts entries.
     */
    private String value;
}
