// Stand-in of the platform's rounding modes, each with its java.math rounding mode.
package org.cyberix.model.catalog;

import java.math.RoundingMode;

public enum RoundingModeEnum {
    HALF_EVEN(RoundingMode.HALF_EVEN);

    private final RoundingMode roundingMode;

    RoundingModeEnum(RoundingMode roundingMode) {
        this.roundingMode = roundingMode;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }
}
