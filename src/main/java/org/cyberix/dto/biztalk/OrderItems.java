package org.cyberix.dto.biztalk;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The items of the order.
 */
@Getter
@AllArgsConstructor
public class OrderItems {
    /**
     * No setter exists. The list is given once, through the constructor.
     */
    private List<OrderItem> orderItem;
}
