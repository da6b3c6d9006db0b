package org.cyberix.dto.biztalk;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A partner of the order: its role (Sold-To, Bill-To, Payer) and code.
 */
@Getter
@AllArgsConstructor
public class Partner {
    /**
     * Any string is accepted as a role. Nothing here checks it.
     */
    private String role;

    private String code;
}
