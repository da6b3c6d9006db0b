package org.cyberix.model.rating.indexation;

/**
 * Status of a price indexation line.
 */
public enum PriceIndexationStatusEnum {
    /**
     * Persisted by name, so renaming a constant breaks stored lines.
     */
    DRAFT, INVALID, PENDING, CANCELLED, SUCCESS, FAILED
}
