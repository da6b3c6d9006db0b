package org.cyberix.dto.contractIng;

import lombok.Data;

/**
 * An Ingenico contract: its code, price and command post.
 */
@Data
public class ContractIngDTO {
    private String code;
    /**
     * A boxed Double, so a missing price stays null rather than zero.
     */
    private Double price;
    private String commandPost;
}
