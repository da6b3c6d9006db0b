/*
 * Carries a subscription code with optional tracker name and external reference, plus a map from
 * string keys to long quantities. Lombok generates accessors, equals, hashCode and toString, and
 * setters return the instance so calls can chain.
 */
package org.cyberix.dto.terminal;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SubscriptionTerminalDTO {
    /**
     * Every constructor starts with this empty map, never null, so callers can add entries
     * straight away.
     */
    private Map<String, Long> commandPostAndQuantityMap = new HashMap<>();
    private String subscriptionCode;
    private String trackerName;
    private String externalReference;
    public SubscriptionTerminalDTO(String subscriptionCode) {
        this.subscriptionCode = subscriptionCode;
    }

    public SubscriptionTerminalDTO(String subscriptionCode, String trackerName, String externalReference) {
        this.subscriptionCode = subscriptionCode;
        this.trackerName = trackerName;
        this.externalReference = externalReference;
    }

    public SubscriptionTerminalDTO() {
    }
}
