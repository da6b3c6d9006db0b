package org.cyberix.model.rating.indexation;

/**
 * Status of an indexation (an index series).
 */
public enum IndexationStatusEnum {
    /**
     * Stored by name. Unlike formulas, a series has no INVALID or CLOSED state.
     */
    DRAFT, PUBLISHED, IN_USE
}
