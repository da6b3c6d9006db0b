// Stand-in of the platform's type of a price version.
package org.cyberix.model.cpq.enums;

public enum PriceVersionTypeEnum {
    FIXED
}
