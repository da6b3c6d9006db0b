package org.cyberix.dto.biztalk;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A node holding one partner.
 */
@Getter
@AllArgsConstructor
public class Partners {
    /**
     * One partner per node. Order keeps a list of these nodes.
     */
    private Partner partner;
}
