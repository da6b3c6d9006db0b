// Stand-in of the platform's status of a price version.
package org.cyberix.model.cpq.enums;

public enum VersionStatusEnum {
    PUBLISHED
}
