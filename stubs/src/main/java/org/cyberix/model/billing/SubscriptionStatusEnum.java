// Stand-in of the platform's subscription status.
package org.cyberix.model.billing;

public enum SubscriptionStatusEnum {
    CREATED, ACTIVE, SUSPENDED, RESILIATED, CANCELED, CLOSED
}
