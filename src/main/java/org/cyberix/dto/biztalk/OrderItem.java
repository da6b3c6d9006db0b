package org.cyberix.dto.biztalk;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An item of the order: number, material, quantity, pricing conditions and texts.
 */
@Getter
@AllArgsConstructor
public class OrderItem {
    private String itemNo;

    private String material;

    /**
     * Quantity is text, not a number, like every other field here.
     */
    private String quantity;

    private List<Conditions> conditions;

    private List<Texts> texts;
}
