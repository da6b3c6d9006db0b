// Stand-in of the platform's status of a service or charge instance.
package org.cyberix.model.billing;

public enum InstanceStatusEnum {
    INACTIVE, ACTIVE, SUSPENDED, TERMINATED, CANCELED, CLOSED
}
